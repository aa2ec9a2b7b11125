/*
 * Binds the firmware update choice dialog layout, whose LinearLayout root contains two
 * LinearLayout options, optionBinFile and optionBrowser. inflate creates the view tree and
 * delegates to bind. bind requires both options to exist and otherwise throws a
 * NullPointerException naming the first one that is absent.
 */
package com.example.relebot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.relebot.R;

public final class DialogUpdateFirmwareChoiceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Both options are plain LinearLayouts, not Buttons, so any click listener a caller sets goes on
   * these containers.
   */
  @NonNull
  public final LinearLayout optionBinFile;

  @NonNull
  public final LinearLayout optionBrowser;

  private DialogUpdateFirmwareChoiceBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout optionBinFile, @NonNull LinearLayout optionBrowser) {
    this.rootView = rootView;
    this.optionBinFile = optionBinFile;
    this.optionBrowser = optionBrowser;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUpdateFirmwareChoiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUpdateFirmwareChoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the root gets parent-based layout parameters without being added;
    // addView below attaches it only on request and then needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_update_firmware_choice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUpdateFirmwareChoiceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.optionBinFile;
      LinearLayout optionBinFile = ViewBindings.findChildViewById(rootView, id);
      if (optionBinFile == null) {
        break missingId;
      }

      id = R.id.optionBrowser;
      LinearLayout optionBrowser = ViewBindings.findChildViewById(rootView, id);
      if (optionBrowser == null) {
        break missingId;
      }

      // Reached only when both options were found; the cast throws ClassCastException if the
      // layout root is not a LinearLayout.
      return new DialogUpdateFirmwareChoiceBinding((LinearLayout) rootView, optionBinFile,
          optionBrowser);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
