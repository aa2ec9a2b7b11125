/*
 * Binds the content_dialog_signals layout, whose root LinearLayout is the only view exposed. Both
 * inflate overloads end in bind, which validates the root and wraps it; no child views are looked
 * up.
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

public final class ContentDialogSignalsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Refers to the root itself, not a child: it is the same instance that getRoot returns.
   */
  @NonNull
  public final LinearLayout signalsRows;

  private ContentDialogSignalsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout signalsRows) {
    this.rootView = rootView;
    this.signalsRows = signalsRows;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentDialogSignalsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentDialogSignalsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.content_dialog_signals, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentDialogSignalsBinding bind(@NonNull View rootView) {
    // The explicit check yields a NullPointerException labelled rootView instead of a failure at
    // the cast below. A root of another type raises ClassCastException there.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    LinearLayout signalsRows = (LinearLayout) rootView;

    return new ContentDialogSignalsBinding((LinearLayout) rootView, signalsRows);
  }
}
