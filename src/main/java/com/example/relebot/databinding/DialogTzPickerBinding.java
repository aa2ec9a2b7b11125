/*
 * Wraps the tz picker dialog layout. inflate builds it, and bind checks that its one NumberPicker,
 * npTz, is present before exposing it together with the LinearLayout root.
 */
package com.example.relebot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.relebot.R;

public final class DialogTzPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final NumberPicker npTz;

  private DialogTzPickerBinding(@NonNull LinearLayout rootView, @NonNull NumberPicker npTz) {
    this.rootView = rootView;
    this.npTz = npTz;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTzPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTzPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A non-null parent only supplies layout parameters here; the view is added to it below, and
    // only when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_tz_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTzPickerBinding bind(@NonNull View rootView) {
    int id;
    // Even with a single lookup, the labelled block routes the failure to the shared throw, where
    // id names npTz.
    missingId: {
      id = R.id.npTz;
      NumberPicker npTz = ViewBindings.findChildViewById(rootView, id);
      if (npTz == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a LinearLayout.
      return new DialogTzPickerBinding((LinearLayout) rootView, npTz);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
