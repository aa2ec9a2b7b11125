/*
 * Wraps the content_dialog_single_time layout, exposing its root LinearLayout both through getRoot
 * and as scheduleRows. inflate creates the detached tree, optionally attaches it, and delegates to
 * bind for the cast.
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

public final class ContentDialogSingleTimeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Identical to rootView, since bind assigns the cast root to both fields.
   */
  @NonNull
  public final LinearLayout scheduleRows;

  private ContentDialogSingleTimeBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout scheduleRows) {
    this.rootView = rootView;
    this.scheduleRows = scheduleRows;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentDialogSingleTimeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentDialogSingleTimeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. When attachToParent is true, the root is added with
    // addView instead, and parent must then be non-null.
    View root = inflater.inflate(R.layout.content_dialog_single_time, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentDialogSingleTimeBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    LinearLayout scheduleRows = (LinearLayout) rootView;

    return new ContentDialogSingleTimeBinding((LinearLayout) rootView, scheduleRows);
  }
}
