/*
 * Wraps the view tree of the content_dialog_measurements layout so callers get typed access to its
 * root LinearLayout. inflate builds the tree and hands it to bind, which checks and casts the
 * root; the binding then keeps these references for its lifetime.
 */
package com.example.relebot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.example.relebot.R;

public final class ContentDialogMeasurementsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as rootView: bind stores the root itself here, so rows added through this field
   * become direct children of the root.
   */
  @NonNull
  public final LinearLayout socketRows;

  private ContentDialogMeasurementsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout socketRows) {
    this.rootView = rootView;
    this.socketRows = socketRows;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentDialogMeasurementsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentDialogMeasurementsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.content_dialog_measurements, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentDialogMeasurementsBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a LinearLayout fails here with ClassCastException; no child lookup by ID
    // takes place.
    LinearLayout socketRows = (LinearLayout) rootView;

    return new ContentDialogMeasurementsBinding((LinearLayout) rootView, socketRows);
  }
}
