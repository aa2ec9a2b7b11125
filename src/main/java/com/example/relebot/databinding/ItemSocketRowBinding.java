/*
 * Binds a row layout whose LinearLayout root contains two inner LinearLayout rows, two spinners,
 * two edit texts and four text views. bind looks up ten children by id in field order. It also
 * exposes the root a second time as socketBlock, so socketBlock and getRoot() return the same
 * object. Any missing child stops binding with a NullPointerException naming its id, so every
 * field of a returned instance is non-null.
 */
package com.example.relebot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.relebot.R;

/**
 * A view binding for the layout resource {@code item_socket_row.xml}.
 */
public final class ItemSocketRowBinding implements ViewBinding {
  private final LinearLayout rootView;

  @NonNull
  public final EditText etGister;

  @NonNull
  public final EditText etVal;

  @NonNull
  public final LinearLayout row1;

  @NonNull
  public final LinearLayout row2;

  /**
   * Same view as rootView; it is taken by casting the root rather than by lookup.
   */
  @NonNull
  public final LinearLayout socketBlock;

  @NonNull
  public final Spinner spAct;

  @NonNull
  public final Spinner spDir;

  @NonNull
  public final TextView tvGisterLabel;

  @NonNull
  public final TextView tvGisterUnit;

  @NonNull
  public final TextView tvSocketTitle;

  @NonNull
  public final TextView tvUnit;

  private ItemSocketRowBinding(@NonNull LinearLayout rootView, @NonNull EditText etGister,
      @NonNull EditText etVal, @NonNull LinearLayout row1, @NonNull LinearLayout row2,
      @NonNull LinearLayout socketBlock, @NonNull Spinner spAct, @NonNull Spinner spDir,
      @NonNull TextView tvGisterLabel, @NonNull TextView tvGisterUnit,
      @NonNull TextView tvSocketTitle, @NonNull TextView tvUnit) {
    this.rootView = rootView;
    this.etGister = etGister;
    this.etVal = etVal;
    this.row1 = row1;
    this.row2 = row2;
    this.socketBlock = socketBlock;
    this.spAct = spAct;
    this.spDir = spDir;
    this.tvGisterLabel = tvGisterLabel;
    this.tvGisterUnit = tvGisterUnit;
    this.tvSocketTitle = tvSocketTitle;
    this.tvUnit = tvUnit;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSocketRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSocketRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout params come from the parent, and attaching happens below; attachToParent true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.item_socket_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSocketRowBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks here with id naming the missing child. The order etGister, etVal,
    // row1, row2, spAct, spDir, then the text views, decides which child is reported first.
    missingId: {
      id = R.id.etGister;
      EditText etGister = ViewBindings.findChildViewById(rootView, id);
      if (etGister == null) {
        break missingId;
      }

      id = R.id.etVal;
      EditText etVal = ViewBindings.findChildViewById(rootView, id);
      if (etVal == null) {
        break missingId;
      }

      id = R.id.row1;
      LinearLayout row1 = ViewBindings.findChildViewById(rootView, id);
      if (row1 == null) {
        break missingId;
      }

      id = R.id.row2;
      LinearLayout row2 = ViewBindings.findChildViewById(rootView, id);
      if (row2 == null) {
        break missingId;
      }

      // The root is cast directly because findChildViewById searches only the children of
      // rootView, so a lookup by the root's own id would not find it. A non-LinearLayout root
      // throws ClassCastException here, before the spinner lookups.
      LinearLayout socketBlock = (LinearLayout) rootView;

      id = R.id.spAct;
      Spinner spAct = ViewBindings.findChildViewById(rootView, id);
      if (spAct == null) {
        break missingId;
      }

      id = R.id.spDir;
      Spinner spDir = ViewBindings.findChildViewById(rootView, id);
      if (spDir == null) {
        break missingId;
      }

      id = R.id.tvGisterLabel;
      TextView tvGisterLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvGisterLabel == null) {
        break missingId;
      }

      id = R.id.tvGisterUnit;
      TextView tvGisterUnit = ViewBindings.findChildViewById(rootView, id);
      if (tvGisterUnit == null) {
        break missingId;
      }

      id = R.id.tvSocketTitle;
      TextView tvSocketTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSocketTitle == null) {
        break missingId;
      }

      id = R.id.tvUnit;
      TextView tvUnit = ViewBindings.findChildViewById(rootView, id);
      if (tvUnit == null) {
        break missingId;
      }

      // rootView and socketBlock are passed as the same object; all ten looked-up children are
      // non-null at this point.
      return new ItemSocketRowBinding((LinearLayout) rootView, etGister, etVal, row1, row2,
          socketBlock, spAct, spDir, tvGisterLabel, tvGisterUnit, tvSocketTitle, tvUnit);
    }
    // The id is resolved to a resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
