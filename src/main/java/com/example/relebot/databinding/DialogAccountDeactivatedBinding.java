/*
 * Binds the dialog_account_deactivated layout to seven typed fields: two buttons, a LinearLayout
 * and four TextViews. inflate inflates the layout detached, optionally adds it to a parent, then
 * calls bind; bind can also be applied to an already inflated root. bind resolves each ID under
 * the root. It either returns a fully populated binding or throws, so no field is null afterwards.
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

public final class DialogAccountDeactivatedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final Button btnRestore;

  @NonNull
  public final LinearLayout llPeriodInfo;

  @NonNull
  public final TextView tvDaysRemaining;

  @NonNull
  public final TextView tvDeleteDate;

  @NonNull
  public final TextView tvMessage;

  @NonNull
  public final TextView tvTitle;

  private DialogAccountDeactivatedBinding(@NonNull LinearLayout rootView, @NonNull Button btnClose,
      @NonNull Button btnRestore, @NonNull LinearLayout llPeriodInfo,
      @NonNull TextView tvDaysRemaining, @NonNull TextView tvDeleteDate,
      @NonNull TextView tvMessage, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnRestore = btnRestore;
    this.llPeriodInfo = llPeriodInfo;
    this.tvDaysRemaining = tvDaysRemaining;
    this.tvDeleteDate = tvDeleteDate;
    this.tvMessage = tvMessage;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAccountDeactivatedBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root receives no layout params from a container and stays detached until
    // the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAccountDeactivatedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_account_deactivated, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAccountDeactivatedBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before every lookup, so when a lookup returns null and breaks out, the
    // error path below reads the ID of exactly that view. Checking stops at the first miss; later
    // views are not examined.
    missingId: {
      id = R.id.btnClose;
      Button btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnRestore;
      Button btnRestore = ViewBindings.findChildViewById(rootView, id);
      if (btnRestore == null) {
        break missingId;
      }

      id = R.id.llPeriodInfo;
      LinearLayout llPeriodInfo = ViewBindings.findChildViewById(rootView, id);
      if (llPeriodInfo == null) {
        break missingId;
      }

      id = R.id.tvDaysRemaining;
      TextView tvDaysRemaining = ViewBindings.findChildViewById(rootView, id);
      if (tvDaysRemaining == null) {
        break missingId;
      }

      id = R.id.tvDeleteDate;
      TextView tvDeleteDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDeleteDate == null) {
        break missingId;
      }

      id = R.id.tvMessage;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded. The cast assumes the layout's root is a
      // LinearLayout and throws ClassCastException otherwise.
      return new DialogAccountDeactivatedBinding((LinearLayout) rootView, btnClose, btnRestore,
          llPeriodInfo, tvDaysRemaining, tvDeleteDate, tvMessage, tvTitle);
    }
    // getResourceName turns the numeric ID into its full package:type/entry name. A missing
    // tvTitle, for instance, is reported by that name rather than an integer, which ties the
    // failure to the layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
