/*
 * Exposes the time picker dialog layout as typed fields: a ScrollView root with hour and minute
 * NumberPickers, start and end EditTexts, quick-set and confirm buttons, weekday and weekend
 * CheckBoxes, and the LinearLayout containers that group them. inflate builds the view tree from
 * the dialog_time_picker layout and passes it to bind. bind resolves all twenty-two children by ID
 * and fails on the first one missing. Because only bind constructs the class, holding an instance
 * guarantees that every field refers to a view in that tree; the class adds no behaviour beyond
 * these lookups.
 */
package com.example.relebot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.relebot.R;

public final class DialogTimePickerBinding implements ViewBinding {
  /**
   * The root is a ScrollView, so the whole picker can scroll when the space given to it is shorter
   * than its content.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * btnTime0000 through btnTime1800 are four separate Button references; this class sets no text
   * or time on them.
   */
  @NonNull
  public final Button btnTime0000;

  @NonNull
  public final Button btnTime0600;

  @NonNull
  public final Button btnTime1200;

  @NonNull
  public final Button btnTime1800;

  @NonNull
  public final Button btnTimeCancel;

  @NonNull
  public final Button btnTimeNow;

  @NonNull
  public final Button btnTimeOk;

  @NonNull
  public final Button btnTimePlus1;

  @NonNull
  public final Button btnTimePlus2;

  @NonNull
  public final Button btnTimePlus3;

  /**
   * The two CheckBoxes are independent references; this class does not link their checked states.
   */
  @NonNull
  public final CheckBox cbWeekdays;

  @NonNull
  public final CheckBox cbWeekends;

  @NonNull
  public final LinearLayout daysCheckboxesContainer;

  @NonNull
  public final EditText etTimeEnd;

  @NonNull
  public final EditText etTimeStart;

  /**
   * This class sets no minimum, maximum or value on npHours or npMinutes; any range comes from the
   * code that uses the binding.
   */
  @NonNull
  public final NumberPicker npHours;

  @NonNull
  public final NumberPicker npMinutes;

  @NonNull
  public final LinearLayout quickButtonsBottom;

  @NonNull
  public final LinearLayout quickButtonsTop;

  @NonNull
  public final LinearLayout timePickerContainer;

  @NonNull
  public final TextView tvTimePickerTitle;

  @NonNull
  public final LinearLayout weekdayCheckboxesContainer;

  /**
   * The constructor does no checks and depends on bind passing the found views in parameter order,
   * which matches the field list. Swapping two arguments of the same type would still compile but
   * would wire the wrong view.
   */
  private DialogTimePickerBinding(@NonNull ScrollView rootView, @NonNull Button btnTime0000,
      @NonNull Button btnTime0600, @NonNull Button btnTime1200, @NonNull Button btnTime1800,
      @NonNull Button btnTimeCancel, @NonNull Button btnTimeNow, @NonNull Button btnTimeOk,
      @NonNull Button btnTimePlus1, @NonNull Button btnTimePlus2, @NonNull Button btnTimePlus3,
      @NonNull CheckBox cbWeekdays, @NonNull CheckBox cbWeekends,
      @NonNull LinearLayout daysCheckboxesContainer, @NonNull EditText etTimeEnd,
      @NonNull EditText etTimeStart, @NonNull NumberPicker npHours, @NonNull NumberPicker npMinutes,
      @NonNull LinearLayout quickButtonsBottom, @NonNull LinearLayout quickButtonsTop,
      @NonNull LinearLayout timePickerContainer, @NonNull TextView tvTimePickerTitle,
      @NonNull LinearLayout weekdayCheckboxesContainer) {
    this.rootView = rootView;
    this.btnTime0000 = btnTime0000;
    this.btnTime0600 = btnTime0600;
    this.btnTime1200 = btnTime1200;
    this.btnTime1800 = btnTime1800;
    this.btnTimeCancel = btnTimeCancel;
    this.btnTimeNow = btnTimeNow;
    this.btnTimeOk = btnTimeOk;
    this.btnTimePlus1 = btnTimePlus1;
    this.btnTimePlus2 = btnTimePlus2;
    this.btnTimePlus3 = btnTimePlus3;
    this.cbWeekdays = cbWeekdays;
    this.cbWeekends = cbWeekends;
    this.daysCheckboxesContainer = daysCheckboxesContainer;
    this.etTimeEnd = etTimeEnd;
    this.etTimeStart = etTimeStart;
    this.npHours = npHours;
    this.npMinutes = npMinutes;
    this.quickButtonsBottom = quickButtonsBottom;
    this.quickButtonsTop = quickButtonsTop;
    this.timePickerContainer = timePickerContainer;
    this.tvTimePickerTitle = tvTimePickerTitle;
    this.weekdayCheckboxesContainer = weekdayCheckboxesContainer;
  }

  /**
   * Returns the ScrollView that bind received; adding it to a window or parent displays every view
   * held in the fields.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTimePickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTimePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A non-null parent only supplies layout parameters at this point; the root is added to it
    // below, and only when attachToParent is true, which also requires parent to be non-null.
    View root = inflater.inflate(R.layout.dialog_time_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTimePickerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each view's local variable is declared inside the block, so none of them is visible after a
    // break; only id survives to build the error message.
    missingId: {
      // Lookups follow the field order, so when several views are absent, the earliest in this
      // sequence, starting with btnTime0000, is the one reported.
      id = R.id.btnTime0000;
      Button btnTime0000 = ViewBindings.findChildViewById(rootView, id);
      if (btnTime0000 == null) {
        break missingId;
      }

      id = R.id.btnTime0600;
      Button btnTime0600 = ViewBindings.findChildViewById(rootView, id);
      if (btnTime0600 == null) {
        break missingId;
      }

      id = R.id.btnTime1200;
      Button btnTime1200 = ViewBindings.findChildViewById(rootView, id);
      if (btnTime1200 == null) {
        break missingId;
      }

      id = R.id.btnTime1800;
      Button btnTime1800 = ViewBindings.findChildViewById(rootView, id);
      if (btnTime1800 == null) {
        break missingId;
      }

      id = R.id.btnTimeCancel;
      Button btnTimeCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnTimeCancel == null) {
        break missingId;
      }

      id = R.id.btnTimeNow;
      Button btnTimeNow = ViewBindings.findChildViewById(rootView, id);
      if (btnTimeNow == null) {
        break missingId;
      }

      id = R.id.btnTimeOk;
      Button btnTimeOk = ViewBindings.findChildViewById(rootView, id);
      if (btnTimeOk == null) {
        break missingId;
      }

      id = R.id.btnTimePlus1;
      Button btnTimePlus1 = ViewBindings.findChildViewById(rootView, id);
      if (btnTimePlus1 == null) {
        break missingId;
      }

      id = R.id.btnTimePlus2;
      Button btnTimePlus2 = ViewBindings.findChildViewById(rootView, id);
      if (btnTimePlus2 == null) {
        break missingId;
      }

      id = R.id.btnTimePlus3;
      Button btnTimePlus3 = ViewBindings.findChildViewById(rootView, id);
      if (btnTimePlus3 == null) {
        break missingId;
      }

      id = R.id.cbWeekdays;
      CheckBox cbWeekdays = ViewBindings.findChildViewById(rootView, id);
      if (cbWeekdays == null) {
        break missingId;
      }

      id = R.id.cbWeekends;
      CheckBox cbWeekends = ViewBindings.findChildViewById(rootView, id);
      if (cbWeekends == null) {
        break missingId;
      }

      id = R.id.daysCheckboxesContainer;
      LinearLayout daysCheckboxesContainer = ViewBindings.findChildViewById(rootView, id);
      if (daysCheckboxesContainer == null) {
        break missingId;
      }

      id = R.id.etTimeEnd;
      EditText etTimeEnd = ViewBindings.findChildViewById(rootView, id);
      if (etTimeEnd == null) {
        break missingId;
      }

      id = R.id.etTimeStart;
      EditText etTimeStart = ViewBindings.findChildViewById(rootView, id);
      if (etTimeStart == null) {
        break missingId;
      }

      // A view that has this ID but a different class fails with ClassCastException at this
      // assignment, not with the missing-view exception.
      id = R.id.npHours;
      NumberPicker npHours = ViewBindings.findChildViewById(rootView, id);
      if (npHours == null) {
        break missingId;
      }

      id = R.id.npMinutes;
      NumberPicker npMinutes = ViewBindings.findChildViewById(rootView, id);
      if (npMinutes == null) {
        break missingId;
      }

      id = R.id.quickButtonsBottom;
      LinearLayout quickButtonsBottom = ViewBindings.findChildViewById(rootView, id);
      if (quickButtonsBottom == null) {
        break missingId;
      }

      id = R.id.quickButtonsTop;
      LinearLayout quickButtonsTop = ViewBindings.findChildViewById(rootView, id);
      if (quickButtonsTop == null) {
        break missingId;
      }

      id = R.id.timePickerContainer;
      LinearLayout timePickerContainer = ViewBindings.findChildViewById(rootView, id);
      if (timePickerContainer == null) {
        break missingId;
      }

      id = R.id.tvTimePickerTitle;
      TextView tvTimePickerTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTimePickerTitle == null) {
        break missingId;
      }

      id = R.id.weekdayCheckboxesContainer;
      LinearLayout weekdayCheckboxesContainer = ViewBindings.findChildViewById(rootView, id);
      if (weekdayCheckboxesContainer == null) {
        break missingId;
      }

      // All twenty-two lookups have succeeded by this point. The cast to ScrollView is the last
      // check and throws ClassCastException if the layout root is another type.
      return new DialogTimePickerBinding((ScrollView) rootView, btnTime0000, btnTime0600,
          btnTime1200, btnTime1800, btnTimeCancel, btnTimeNow, btnTimeOk, btnTimePlus1, btnTimePlus2,
          btnTimePlus3, cbWeekdays, cbWeekends, daysCheckboxesContainer, etTimeEnd, etTimeStart,
          npHours, npMinutes, quickButtonsBottom, quickButtonsTop, timePickerContainer,
          tvTimePickerTitle, weekdayCheckboxesContainer);
    }
    // getResourceName turns the numeric id into its package:type/name form, so the message names
    // the view rather than showing a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
