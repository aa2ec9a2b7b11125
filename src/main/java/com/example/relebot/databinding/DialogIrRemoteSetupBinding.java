/*
 * Holds direct references to the views of the IR remote setup dialog layout, so callers reach them
 * as fields instead of repeated lookups. A caller either inflates the layout through one of the
 * two inflate methods, which both end in bind, or calls bind on a view tree it already has. bind
 * looks up each required child by ID in a fixed order and fails on the first one absent. Only when
 * all are found does it call the private constructor, so every public field of a returned object
 * is non-null. The view under pbIrRead is passed to IncludeProgressTrackBinding.bind, and that
 * result is stored instead of the raw view.
 */
package com.example.relebot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.relebot.R;

public final class DialogIrRemoteSetupBinding implements ViewBinding {
  /**
   * The root must be a ScrollView; bind casts the inflated root to that type, and getRoot returns
   * this same object.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnCancelIr;

  @NonNull
  public final Button btnIrPick1;

  @NonNull
  public final Button btnIrPick2;

  @NonNull
  public final Button btnIrPick3;

  @NonNull
  public final Button btnIrPick4;

  @NonNull
  public final Button btnReadCode;

  @NonNull
  public final Button btnSaveIrCode;

  /**
   * Not a View itself: the view found under this ID was handed to IncludeProgressTrackBinding.bind
   * to make it.
   */
  @NonNull
  public final IncludeProgressTrackBinding pbIrRead;

  @NonNull
  public final LinearLayout rowIrButtons;

  @NonNull
  public final TextView tvButtonInfo;

  @NonNull
  public final TextView tvCurrentCode;

  @NonNull
  public final TextView tvIrInstruction;

  @NonNull
  public final TextView tvIrTitle;

  @NonNull
  public final TextView tvReadCode;

  @NonNull
  public final TextView tvReadStatus;

  /**
   * Only bind calls this, after every lookup has succeeded, so each argument has already passed
   * its null check.
   */
  private DialogIrRemoteSetupBinding(@NonNull ScrollView rootView, @NonNull Button btnCancelIr,
      @NonNull Button btnIrPick1, @NonNull Button btnIrPick2, @NonNull Button btnIrPick3,
      @NonNull Button btnIrPick4, @NonNull Button btnReadCode, @NonNull Button btnSaveIrCode,
      @NonNull IncludeProgressTrackBinding pbIrRead, @NonNull LinearLayout rowIrButtons,
      @NonNull TextView tvButtonInfo, @NonNull TextView tvCurrentCode,
      @NonNull TextView tvIrInstruction, @NonNull TextView tvIrTitle, @NonNull TextView tvReadCode,
      @NonNull TextView tvReadStatus) {
    this.rootView = rootView;
    this.btnCancelIr = btnCancelIr;
    this.btnIrPick1 = btnIrPick1;
    this.btnIrPick2 = btnIrPick2;
    this.btnIrPick3 = btnIrPick3;
    this.btnIrPick4 = btnIrPick4;
    this.btnReadCode = btnReadCode;
    this.btnSaveIrCode = btnSaveIrCode;
    this.pbIrRead = pbIrRead;
    this.rowIrButtons = rowIrButtons;
    this.tvButtonInfo = tvButtonInfo;
    this.tvCurrentCode = tvCurrentCode;
    this.tvIrInstruction = tvIrInstruction;
    this.tvIrTitle = tvIrTitle;
    this.tvReadCode = tvReadCode;
    this.tvReadStatus = tvReadStatus;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogIrRemoteSetupBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so nothing is attached and the root's layout params are not
    // resolved against any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogIrRemoteSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and adding the view by hand below lets the parent supply layout params
    // during inflation while still returning the layout's own root; with true, LayoutInflater
    // would return the parent instead.
    View root = inflater.inflate(R.layout.dialog_ir_remote_setup, parent, false);
    // A non-null parent is required when attachToParent is true, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach, so a missing view throws only after the root is already in
    // the parent.
    return bind(root);
  }

  @NonNull
  public static DialogIrRemoteSetupBinding bind(@NonNull View rootView) {
    // Each lookup stores its ID first, so the error below can name the missing view.
    int id;
    // The labeled block is left by break at the first missing view, which skips the constructor
    // call and falls through to the throw below; completing normally means returning from inside
    // it.
    missingId: {
      id = R.id.btnCancelIr;
      Button btnCancelIr = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelIr == null) {
        break missingId;
      }

      id = R.id.btnIrPick1;
      Button btnIrPick1 = ViewBindings.findChildViewById(rootView, id);
      if (btnIrPick1 == null) {
        break missingId;
      }

      id = R.id.btnIrPick2;
      Button btnIrPick2 = ViewBindings.findChildViewById(rootView, id);
      if (btnIrPick2 == null) {
        break missingId;
      }

      id = R.id.btnIrPick3;
      Button btnIrPick3 = ViewBindings.findChildViewById(rootView, id);
      if (btnIrPick3 == null) {
        break missingId;
      }

      id = R.id.btnIrPick4;
      Button btnIrPick4 = ViewBindings.findChildViewById(rootView, id);
      if (btnIrPick4 == null) {
        break missingId;
      }

      id = R.id.btnReadCode;
      Button btnReadCode = ViewBindings.findChildViewById(rootView, id);
      if (btnReadCode == null) {
        break missingId;
      }

      id = R.id.btnSaveIrCode;
      Button btnSaveIrCode = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveIrCode == null) {
        break missingId;
      }

      // Looked up as a plain View, since only the nested binding needs its concrete type.
      id = R.id.pbIrRead;
      View pbIrRead = ViewBindings.findChildViewById(rootView, id);
      if (pbIrRead == null) {
        break missingId;
      }
      // The nested bind runs only after the null check, so it never receives null from this path.
      IncludeProgressTrackBinding binding_pbIrRead = IncludeProgressTrackBinding.bind(pbIrRead);

      id = R.id.rowIrButtons;
      LinearLayout rowIrButtons = ViewBindings.findChildViewById(rootView, id);
      if (rowIrButtons == null) {
        break missingId;
      }

      id = R.id.tvButtonInfo;
      TextView tvButtonInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvButtonInfo == null) {
        break missingId;
      }

      id = R.id.tvCurrentCode;
      TextView tvCurrentCode = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentCode == null) {
        break missingId;
      }

      id = R.id.tvIrInstruction;
      TextView tvIrInstruction = ViewBindings.findChildViewById(rootView, id);
      if (tvIrInstruction == null) {
        break missingId;
      }

      id = R.id.tvIrTitle;
      TextView tvIrTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvIrTitle == null) {
        break missingId;
      }

      id = R.id.tvReadCode;
      TextView tvReadCode = ViewBindings.findChildViewById(rootView, id);
      if (tvReadCode == null) {
        break missingId;
      }

      id = R.id.tvReadStatus;
      TextView tvReadStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvReadStatus == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a ScrollView, even when every child
      // was found.
      return new DialogIrRemoteSetupBinding((ScrollView) rootView, btnCancelIr, btnIrPick1,
          btnIrPick2, btnIrPick3, btnIrPick4, btnReadCode, btnSaveIrCode, binding_pbIrRead,
          rowIrButtons, tvButtonInfo, tvCurrentCode, tvIrInstruction, tvIrTitle, tvReadCode,
          tvReadStatus);
    }
    // id still holds the ID of the lookup that failed; for example, if btnCancelIr through
    // btnIrPick3 exist but btnIrPick4 does not, the message names the btnIrPick4 resource.
    String missingId = rootView.getResources().getResourceName(id);
    // Any missing view aborts the whole bind, so no partly filled binding is ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
