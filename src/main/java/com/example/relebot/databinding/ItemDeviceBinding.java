/*
 * Binds one device row whose LinearLayout root holds a settings image button, name and IP text
 * views, and a plain View under the id viewSelectedUnderline. bind finds all four children by id
 * before calling the private constructor, so a returned instance never holds a null field. Both
 * inflate calls end in bind.
 */
package com.example.relebot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.relebot.R;

/**
 * A view binding for the layout resource {@code item_device.xml}.
 */
public final class ItemDeviceBinding implements ViewBinding {
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnDeviceSettings;

  @NonNull
  public final TextView tvIp;

  @NonNull
  public final TextView tvName;

  /**
   * Typed as a plain View, so any view class under this id passes the lookup.
   */
  @NonNull
  public final View viewSelectedUnderline;

  private ItemDeviceBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnDeviceSettings, @NonNull TextView tvIp, @NonNull TextView tvName,
      @NonNull View viewSelectedUnderline) {
    this.rootView = rootView;
    this.btnDeviceSettings = btnDeviceSettings;
    this.tvIp = tvIp;
    this.tvName = tvName;
    this.viewSelectedUnderline = viewSelectedUnderline;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives layout params only; with attachToParent true, a null parent fails at
    // addView.
    View root = inflater.inflate(R.layout.item_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDeviceBinding bind(@NonNull View rootView) {
    int id;
    // A missing child breaks to the error path with id still set to that child; the lookup order
    // decides which id is named when several are absent.
    missingId: {
      id = R.id.btnDeviceSettings;
      ImageButton btnDeviceSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnDeviceSettings == null) {
        break missingId;
      }

      id = R.id.tvIp;
      TextView tvIp = ViewBindings.findChildViewById(rootView, id);
      if (tvIp == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.viewSelectedUnderline;
      View viewSelectedUnderline = ViewBindings.findChildViewById(rootView, id);
      if (viewSelectedUnderline == null) {
        break missingId;
      }

      // The LinearLayout cast runs only after all four children were found, so a wrong root type
      // shows up as a ClassCastException, not as a missing id.
      return new ItemDeviceBinding((LinearLayout) rootView, btnDeviceSettings, tvIp, tvName,
          viewSelectedUnderline);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
