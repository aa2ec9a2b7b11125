/*
 * Gives typed access to an OTA progress dialog's progress bar and status text under a LinearLayout
 * root. Both inflate methods finish in bind. bind finds the two children by ID and throws a
 * NullPointerException naming the first missing one, so the constructor only ever receives
 * non-null views.
 */
package com.example.relebot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.relebot.R;

public final class DialogOtaProgressBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The bar is looked up first, so when both views are absent the error names this one.
   */
  @NonNull
  public final ProgressBar pbOtaUpload;

  @NonNull
  public final TextView tvOtaStatus;

  private DialogOtaProgressBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar pbOtaUpload, @NonNull TextView tvOtaStatus) {
    this.rootView = rootView;
    this.pbOtaUpload = pbOtaUpload;
    this.tvOtaStatus = tvOtaStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogOtaProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogOtaProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated detached and attached afterwards, which keeps parent layout params
    // while returning the layout's own root; parent must be non-null if attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_ota_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogOtaProgressBinding bind(@NonNull View rootView) {
    // Each lookup stores its ID first, so the error below can name the missing view.
    int id;
    missingId: {
      id = R.id.pbOtaUpload;
      ProgressBar pbOtaUpload = ViewBindings.findChildViewById(rootView, id);
      if (pbOtaUpload == null) {
        break missingId;
      }

      id = R.id.tvOtaStatus;
      TextView tvOtaStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvOtaStatus == null) {
        break missingId;
      }

      return new DialogOtaProgressBinding((LinearLayout) rootView, pbOtaUpload, tvOtaStatus);
    }
    // id holds the ID of the lookup that failed, because break leaves it untouched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
