/*
 * Gives typed access to four views of the content_dialog_schedule layout: two buttons, a row
 * container and a TextView. inflate creates the tree and passes it to bind. bind looks up each
 * child by ID and fails fast, naming the missing resource, if any is absent. As a result, a
 * returned binding has every field non-null.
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

public final class ContentDialogScheduleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCheckOverlaps;

  @NonNull
  public final Button btnClear;

  @NonNull
  public final LinearLayout scheduleRows;

  @NonNull
  public final TextView tvNoSchedule;

  private ContentDialogScheduleBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnCheckOverlaps, @NonNull Button btnClear,
      @NonNull LinearLayout scheduleRows, @NonNull TextView tvNoSchedule) {
    this.rootView = rootView;
    this.btnCheckOverlaps = btnCheckOverlaps;
    this.btnClear = btnClear;
    this.scheduleRows = scheduleRows;
    this.tvNoSchedule = tvNoSchedule;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentDialogScheduleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentDialogScheduleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while not attaching lets the inflater give the root layout params suited to
    // parent; attaching happens through addView below. When attachToParent is true, parent must be
    // non-null, or addView throws.
    View root = inflater.inflate(R.layout.content_dialog_schedule, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentDialogScheduleBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets each failed lookup jump to the shared error path while id still holds
    // the ID that was not found. Lookups run in field order, so if several views are missing only
    // the first one (btnCheckOverlaps before btnClear, and so on) is reported.
    missingId: {
      id = R.id.btnCheckOverlaps;
      Button btnCheckOverlaps = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckOverlaps == null) {
        break missingId;
      }

      id = R.id.btnClear;
      Button btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.scheduleRows;
      LinearLayout scheduleRows = ViewBindings.findChildViewById(rootView, id);
      if (scheduleRows == null) {
        break missingId;
      }

      id = R.id.tvNoSchedule;
      TextView tvNoSchedule = ViewBindings.findChildViewById(rootView, id);
      if (tvNoSchedule == null) {
        break missingId;
      }

      return new ContentDialogScheduleBinding((LinearLayout) rootView, btnCheckOverlaps, btnClear,
          scheduleRows, tvNoSchedule);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
