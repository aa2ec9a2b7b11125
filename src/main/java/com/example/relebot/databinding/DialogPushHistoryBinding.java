/*
 * Gives typed access to the push history dialog: a close button, a delete-all image button, two
 * filter spinners, a RecyclerView, three text views and the panel, all under a root FrameLayout.
 * Both inflate methods finish in bind, which checks each child ID in the order written and stops
 * at the first missing one with a NullPointerException naming it. The backdrop field is the root
 * view itself, taken by a cast instead of a lookup, so bind never fails for lack of a separate
 * backdrop view.
 */
package com.example.relebot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.relebot.R;

public final class DialogPushHistoryBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnClosePush;

  @NonNull
  public final ImageButton btnDeleteAllPush;

  /**
   * Holds the root object, the same reference getRoot returns.
   */
  @NonNull
  public final FrameLayout pushHistoryBackdrop;

  @NonNull
  public final LinearLayout pushHistoryPanel;

  @NonNull
  public final RecyclerView recyclerPush;

  /**
   * The two spinners are fetched date first, then device, so when both are missing the date filter
   * is the one reported.
   */
  @NonNull
  public final Spinner spFilterDate;

  @NonNull
  public final Spinner spFilterDevice;

  @NonNull
  public final TextView tvPushCount;

  @NonNull
  public final TextView tvPushEmpty;

  @NonNull
  public final TextView tvPushTitle;

  private DialogPushHistoryBinding(@NonNull FrameLayout rootView, @NonNull Button btnClosePush,
      @NonNull ImageButton btnDeleteAllPush, @NonNull FrameLayout pushHistoryBackdrop,
      @NonNull LinearLayout pushHistoryPanel, @NonNull RecyclerView recyclerPush,
      @NonNull Spinner spFilterDate, @NonNull Spinner spFilterDevice, @NonNull TextView tvPushCount,
      @NonNull TextView tvPushEmpty, @NonNull TextView tvPushTitle) {
    this.rootView = rootView;
    this.btnClosePush = btnClosePush;
    this.btnDeleteAllPush = btnDeleteAllPush;
    this.pushHistoryBackdrop = pushHistoryBackdrop;
    this.pushHistoryPanel = pushHistoryPanel;
    this.recyclerPush = recyclerPush;
    this.spFilterDate = spFilterDate;
    this.spFilterDevice = spFilterDevice;
    this.tvPushCount = tvPushCount;
    this.tvPushEmpty = tvPushEmpty;
    this.tvPushTitle = tvPushTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPushHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPushHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false lets the parent supply layout params while the return value stays the layout
    // root; addView below does any attaching and needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_push_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPushHistoryBinding bind(@NonNull View rootView) {
    // Each lookup stores its ID first, so the error below can name the missing view.
    int id;
    missingId: {
      id = R.id.btnClosePush;
      Button btnClosePush = ViewBindings.findChildViewById(rootView, id);
      if (btnClosePush == null) {
        break missingId;
      }

      id = R.id.btnDeleteAllPush;
      ImageButton btnDeleteAllPush = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteAllPush == null) {
        break missingId;
      }

      // The root is reused as the backdrop, so id is not changed here; this cast throws
      // ClassCastException, not the missing-view error, if the root is not a FrameLayout.
      FrameLayout pushHistoryBackdrop = (FrameLayout) rootView;

      id = R.id.pushHistoryPanel;
      LinearLayout pushHistoryPanel = ViewBindings.findChildViewById(rootView, id);
      if (pushHistoryPanel == null) {
        break missingId;
      }

      id = R.id.recyclerPush;
      RecyclerView recyclerPush = ViewBindings.findChildViewById(rootView, id);
      if (recyclerPush == null) {
        break missingId;
      }

      id = R.id.spFilterDate;
      Spinner spFilterDate = ViewBindings.findChildViewById(rootView, id);
      if (spFilterDate == null) {
        break missingId;
      }

      id = R.id.spFilterDevice;
      Spinner spFilterDevice = ViewBindings.findChildViewById(rootView, id);
      if (spFilterDevice == null) {
        break missingId;
      }

      id = R.id.tvPushCount;
      TextView tvPushCount = ViewBindings.findChildViewById(rootView, id);
      if (tvPushCount == null) {
        break missingId;
      }

      id = R.id.tvPushEmpty;
      TextView tvPushEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvPushEmpty == null) {
        break missingId;
      }

      id = R.id.tvPushTitle;
      TextView tvPushTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPushTitle == null) {
        break missingId;
      }

      // The nine looked-up views have all passed their null checks by now; the tenth public field,
      // the backdrop, is the root from the cast above.
      return new DialogPushHistoryBinding((FrameLayout) rootView, btnClosePush, btnDeleteAllPush,
          pushHistoryBackdrop, pushHistoryPanel, recyclerPush, spFilterDate, spFilterDevice,
          tvPushCount, tvPushEmpty, tvPushTitle);
    }
    // If only tvPushCount is missing, id equals R.id.tvPushCount here, and getResourceName turns
    // it into the resource's full name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
