/*
 * Binds content_dialog_events, whose top-level LinearLayout is the only view it exposes. inflate
 * creates the tree and passes it to bind, which null-checks the argument and casts it, so rootView
 * and automationRows hold the same object.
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

public final class ContentDialogEventsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout automationRows;

  private ContentDialogEventsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout automationRows) {
    this.rootView = rootView;
    this.automationRows = automationRows;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentDialogEventsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentDialogEventsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.content_dialog_events, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentDialogEventsBinding bind(@NonNull View rootView) {
    // Checked explicitly because casting null succeeds in Java, so without this check the binding
    // would be built around a null root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No child lookup happens here: the root view itself becomes automationRows, and a root of any
    // other type throws ClassCastException.
    LinearLayout automationRows = (LinearLayout) rootView;

    return new ContentDialogEventsBinding((LinearLayout) rootView, automationRows);
  }
}
