/*
 * Holds typed references to the views of the dialog_account_devices layout: a LinearLayout, a
 * close button, a ProgressBar and three TextViews. Both inflate overloads end in bind. bind
 * performs one ID lookup per child field in declaration order. It then either builds the binding
 * or throws, naming the first ID it could not find. The fields are final and assigned once by the
 * private constructor, so a binding refers to the same views for as long as it is kept.
 */
package com.example.relebot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.relebot.R;

public final class DialogAccountDevicesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout accountDevicesList;

  @NonNull
  public final Button btnAccountDevicesClose;

  @NonNull
  public final ProgressBar pbAccountDevices;

  @NonNull
  public final TextView tvAccountDevicesEmpty;

  @NonNull
  public final TextView tvAccountDevicesHint;

  @NonNull
  public final TextView tvAccountDevicesTitle;

  private DialogAccountDevicesBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout accountDevicesList, @NonNull Button btnAccountDevicesClose,
      @NonNull ProgressBar pbAccountDevices, @NonNull TextView tvAccountDevicesEmpty,
      @NonNull TextView tvAccountDevicesHint, @NonNull TextView tvAccountDevicesTitle) {
    this.rootView = rootView;
    this.accountDevicesList = accountDevicesList;
    this.btnAccountDevicesClose = btnAccountDevicesClose;
    this.pbAccountDevices = pbAccountDevices;
    this.tvAccountDevicesEmpty = tvAccountDevicesEmpty;
    this.tvAccountDevicesHint = tvAccountDevicesHint;
    this.tvAccountDevicesTitle = tvAccountDevicesTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAccountDevicesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAccountDevicesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false even when attachToParent is true. The root is attached afterwards
    // with addView, which throws if parent is null.
    View root = inflater.inflate(R.layout.dialog_account_devices, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAccountDevicesBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first, so a break leaves the failing view's ID for the message below.
    // For example, if pbAccountDevices is absent, the two earlier lookups have already succeeded
    // and the remaining three are never tried.
    missingId: {
      id = R.id.accountDevicesList;
      LinearLayout accountDevicesList = ViewBindings.findChildViewById(rootView, id);
      if (accountDevicesList == null) {
        break missingId;
      }

      id = R.id.btnAccountDevicesClose;
      Button btnAccountDevicesClose = ViewBindings.findChildViewById(rootView, id);
      if (btnAccountDevicesClose == null) {
        break missingId;
      }

      id = R.id.pbAccountDevices;
      ProgressBar pbAccountDevices = ViewBindings.findChildViewById(rootView, id);
      if (pbAccountDevices == null) {
        break missingId;
      }

      id = R.id.tvAccountDevicesEmpty;
      TextView tvAccountDevicesEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountDevicesEmpty == null) {
        break missingId;
      }

      id = R.id.tvAccountDevicesHint;
      TextView tvAccountDevicesHint = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountDevicesHint == null) {
        break missingId;
      }

      id = R.id.tvAccountDevicesTitle;
      TextView tvAccountDevicesTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountDevicesTitle == null) {
        break missingId;
      }

      // Only reached after all six lookups returned non-null. rootView itself is cast, not looked
      // up, so its type must be LinearLayout.
      return new DialogAccountDevicesBinding((LinearLayout) rootView, accountDevicesList,
          btnAccountDevicesClose, pbAccountDevices, tvAccountDevicesEmpty, tvAccountDevicesHint,
          tvAccountDevicesTitle);
    }
    // The failure surfaces as a NullPointerException carrying the resource name, not the raw
    // integer ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
