/*
 * Binds one account-device row: a LinearLayout root holding a delete button and two text views for
 * the device name and meta line. inflate creates the row and hands it to bind. bind looks up the
 * three children by id and builds the instance only if all of them are found, so every public
 * field is non-null.
 */
package com.example.relebot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.relebot.R;

/**
 * A view binding for the layout resource {@code item_account_device.xml}.
 */
public final class ItemAccountDeviceBinding implements ViewBinding {
  private final LinearLayout rootView;

  @NonNull
  public final Button btnDeleteAccountDevice;

  @NonNull
  public final TextView tvAccountDeviceMeta;

  @NonNull
  public final TextView tvAccountDeviceName;

  private ItemAccountDeviceBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnDeleteAccountDevice, @NonNull TextView tvAccountDeviceMeta,
      @NonNull TextView tvAccountDeviceName) {
    this.rootView = rootView;
    this.btnDeleteAccountDevice = btnDeleteAccountDevice;
    this.tvAccountDeviceMeta = tvAccountDeviceMeta;
    this.tvAccountDeviceName = tvAccountDeviceName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAccountDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAccountDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false lets the inflater apply layout params for that
    // container without adding the row; adding happens below only when asked, and then parent must
    // be non-null.
    View root = inflater.inflate(R.layout.item_account_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAccountDeviceBinding bind(@NonNull View rootView) {
    int id;
    // Any failed lookup breaks out of this block with id left at the missing view, skipping the
    // return. Lookups go delete button, meta, name, so when several views are absent, the first
    // one in that order is reported.
    missingId: {
      id = R.id.btnDeleteAccountDevice;
      Button btnDeleteAccountDevice = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteAccountDevice == null) {
        break missingId;
      }

      id = R.id.tvAccountDeviceMeta;
      TextView tvAccountDeviceMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountDeviceMeta == null) {
        break missingId;
      }

      id = R.id.tvAccountDeviceName;
      TextView tvAccountDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountDeviceName == null) {
        break missingId;
      }

      return new ItemAccountDeviceBinding((LinearLayout) rootView, btnDeleteAccountDevice,
          tvAccountDeviceMeta, tvAccountDeviceName);
    }
    // The id is resolved to its resource name so the exception message shows which view is
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
