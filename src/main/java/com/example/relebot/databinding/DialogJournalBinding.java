/*
 * Keeps typed references to the journal dialog's views: two image buttons, a panel, a RecyclerView
 * and two text views, plus the root FrameLayout. Both inflate paths end in bind. bind looks up
 * each child by ID, stops at the first missing one with a NullPointerException naming it, and
 * otherwise builds the binding through the private constructor. The backdrop field is not looked
 * up at all: it is the root view itself, so rootView and journalBackdrop refer to the same
 * FrameLayout.
 */
package com.example.relebot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.relebot.R;

public final class DialogJournalBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnClearJournal;

  @NonNull
  public final ImageButton btnCopyJournal;

  /**
   * Same object as rootView, so changes made through either field affect the one root view.
   */
  @NonNull
  public final FrameLayout journalBackdrop;

  @NonNull
  public final LinearLayout journalPanel;

  @NonNull
  public final RecyclerView recyclerJournal;

  @NonNull
  public final TextView tvJournalEmpty;

  @NonNull
  public final TextView tvJournalTitle;

  private DialogJournalBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton btnClearJournal, @NonNull ImageButton btnCopyJournal,
      @NonNull FrameLayout journalBackdrop, @NonNull LinearLayout journalPanel,
      @NonNull RecyclerView recyclerJournal, @NonNull TextView tvJournalEmpty,
      @NonNull TextView tvJournalTitle) {
    this.rootView = rootView;
    this.btnClearJournal = btnClearJournal;
    this.btnCopyJournal = btnCopyJournal;
    this.journalBackdrop = journalBackdrop;
    this.journalPanel = journalPanel;
    this.recyclerJournal = recyclerJournal;
    this.tvJournalEmpty = tvJournalEmpty;
    this.tvJournalTitle = tvJournalTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogJournalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogJournalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false and adding afterwards keeps the parent's layout params
    // while still returning the layout root rather than the parent.
    View root = inflater.inflate(R.layout.dialog_journal, parent, false);
    // parent must be non-null whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogJournalBinding bind(@NonNull View rootView) {
    // Each lookup stores its ID first, so the error below can name the missing view.
    int id;
    missingId: {
      id = R.id.btnClearJournal;
      ImageButton btnClearJournal = ViewBindings.findChildViewById(rootView, id);
      if (btnClearJournal == null) {
        break missingId;
      }

      id = R.id.btnCopyJournal;
      ImageButton btnCopyJournal = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyJournal == null) {
        break missingId;
      }

      // There is no lookup and no id update here because the backdrop is the root; a later missing
      // view is still reported by its own ID, since id is set again at the next lookup.
      FrameLayout journalBackdrop = (FrameLayout) rootView;

      id = R.id.journalPanel;
      LinearLayout journalPanel = ViewBindings.findChildViewById(rootView, id);
      if (journalPanel == null) {
        break missingId;
      }

      id = R.id.recyclerJournal;
      RecyclerView recyclerJournal = ViewBindings.findChildViewById(rootView, id);
      if (recyclerJournal == null) {
        break missingId;
      }

      id = R.id.tvJournalEmpty;
      TextView tvJournalEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvJournalEmpty == null) {
        break missingId;
      }

      id = R.id.tvJournalTitle;
      TextView tvJournalTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvJournalTitle == null) {
        break missingId;
      }

      return new DialogJournalBinding((FrameLayout) rootView, btnClearJournal, btnCopyJournal,
          journalBackdrop, journalPanel, recyclerJournal, tvJournalEmpty, tvJournalTitle);
    }
    // id holds the first ID whose lookup failed; if recyclerJournal is absent, for instance, the
    // message names that resource even though the two buttons before it were found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
