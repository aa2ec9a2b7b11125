/*
 * Binds a layout whose only view is a LinearProgressIndicator, exposed through getRoot; there are
 * no child lookups, so bind just checks for null and casts.
 */
package com.example.relebot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.example.relebot.R;
import com.google.android.material.progressindicator.LinearProgressIndicator;

/**
 * A view binding for the layout resource {@code include_progress_track.xml}.
 */
public final class IncludeProgressTrackBinding implements ViewBinding {
  private final LinearProgressIndicator rootView;

  private IncludeProgressTrackBinding(@NonNull LinearProgressIndicator rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearProgressIndicator getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeProgressTrackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeProgressTrackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attachToParent true with a null parent fails at
    // addView.
    View root = inflater.inflate(R.layout.include_progress_track, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeProgressTrackBinding bind(@NonNull View rootView) {
    // A null view fails with a NullPointerException naming rootView; a view of any other type
    // fails the cast below with a ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new IncludeProgressTrackBinding((LinearProgressIndicator) rootView);
  }
}
