/*
 * Wraps an inflated utilities dialog whose root is a ScrollView and exposes its buttons, command
 * spinner, text views and two progress tracks as final fields. Both inflate calls build the view
 * tree and pass it to bind. bind looks up each required child by id and wraps the two progress
 * children in IncludeProgressTrackBinding. Only then does it call the private constructor, so
 * every field of a returned instance is non-null, and a missing child stops binding with a
 * NullPointerException that names the resource id.
 */
package com.example.relebot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.relebot.R;

/**
 * A view binding for the layout resource {@code dialog_utilities.xml}.
 */
public final class DialogUtilitiesBinding implements ViewBinding {
  /**
   * Root of the inflated tree, returned by getRoot; the cast in bind requires the layout's top
   * view to be a ScrollView, otherwise a ClassCastException is raised.
   */
  private final ScrollView rootView;

  @NonNull
  public final Button btnClearErrorLog;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final Button btnRefreshErrorLog;

  @NonNull
  public final Button btnSendCommand;

  /**
   * Child bindings for the two included progress tracks; each wraps the child view found under
   * that id, which IncludeProgressTrackBinding.bind casts to a LinearProgressIndicator.
   */
  @NonNull
  public final IncludeProgressTrackBinding pbErrorLog;

  @NonNull
  public final IncludeProgressTrackBinding pbUtilities;

  @NonNull
  public final Spinner spCommand;

  @NonNull
  public final TextView tvCommandDescription;

  @NonNull
  public final TextView tvErrorLog;

  @NonNull
  public final TextView tvResponse;

  @NonNull
  public final TextView tvUtilitiesTitle;

  private DialogUtilitiesBinding(@NonNull ScrollView rootView,
      @NonNull Button btnClearErrorLog, @NonNull Button btnClose,
      @NonNull Button btnRefreshErrorLog, @NonNull Button btnSendCommand,
      @NonNull IncludeProgressTrackBinding pbErrorLog,
      @NonNull IncludeProgressTrackBinding pbUtilities, @NonNull Spinner spCommand,
      @NonNull TextView tvCommandDescription, @NonNull TextView tvErrorLog,
      @NonNull TextView tvResponse, @NonNull TextView tvUtilitiesTitle) {
    this.rootView = rootView;
    this.btnClearErrorLog = btnClearErrorLog;
    this.btnClose = btnClose;
    this.btnRefreshErrorLog = btnRefreshErrorLog;
    this.btnSendCommand = btnSendCommand;
    this.pbErrorLog = pbErrorLog;
    this.pbUtilities = pbUtilities;
    this.spCommand = spCommand;
    this.tvCommandDescription = tvCommandDescription;
    this.tvErrorLog = tvErrorLog;
    this.tvResponse = tvResponse;
    this.tvUtilitiesTitle = tvUtilitiesTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUtilitiesBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater builds no layout params from a container for the root, and
    // the root stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUtilitiesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root; attachToRoot
    // is false because attaching is done below, and attachToParent true with a null parent fails
    // at addView.
    View root = inflater.inflate(R.layout.dialog_utilities, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUtilitiesBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labeled block with id still holding the resource being
    // searched for, skipping the return so the code after the block can report it. Lookups run in
    // field order, so if both btnClose and tvResponse are absent the error names btnClose.
    missingId: {
      id = R.id.btnClearErrorLog;
      Button btnClearErrorLog = ViewBindings.findChildViewById(rootView, id);
      if (btnClearErrorLog == null) {
        break missingId;
      }

      id = R.id.btnClose;
      Button btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnRefreshErrorLog;
      Button btnRefreshErrorLog = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshErrorLog == null) {
        break missingId;
      }

      id = R.id.btnSendCommand;
      Button btnSendCommand = ViewBindings.findChildViewById(rootView, id);
      if (btnSendCommand == null) {
        break missingId;
      }

      id = R.id.pbErrorLog;
      View pbErrorLog = ViewBindings.findChildViewById(rootView, id);
      if (pbErrorLog == null) {
        break missingId;
      }
      // pbErrorLog is looked up as a plain View because the nested bind's cast checks its concrete
      // type.
      IncludeProgressTrackBinding binding_pbErrorLog = IncludeProgressTrackBinding.bind(pbErrorLog);

      id = R.id.pbUtilities;
      View pbUtilities = ViewBindings.findChildViewById(rootView, id);
      if (pbUtilities == null) {
        break missingId;
      }
      IncludeProgressTrackBinding binding_pbUtilities = IncludeProgressTrackBinding.bind(pbUtilities);

      id = R.id.spCommand;
      Spinner spCommand = ViewBindings.findChildViewById(rootView, id);
      if (spCommand == null) {
        break missingId;
      }

      id = R.id.tvCommandDescription;
      TextView tvCommandDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvCommandDescription == null) {
        break missingId;
      }

      id = R.id.tvErrorLog;
      TextView tvErrorLog = ViewBindings.findChildViewById(rootView, id);
      if (tvErrorLog == null) {
        break missingId;
      }

      id = R.id.tvResponse;
      TextView tvResponse = ViewBindings.findChildViewById(rootView, id);
      if (tvResponse == null) {
        break missingId;
      }

      id = R.id.tvUtilitiesTitle;
      TextView tvUtilitiesTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvUtilitiesTitle == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeeded; the ScrollView cast runs here, after the
      // id checks, so a wrong root type surfaces as ClassCastException rather than a missing id.
      return new DialogUtilitiesBinding((ScrollView) rootView, btnClearErrorLog, btnClose,
          btnRefreshErrorLog, btnSendCommand, binding_pbErrorLog, binding_pbUtilities, spCommand,
          tvCommandDescription, tvErrorLog, tvResponse, tvUtilitiesTitle);
    }
    // Turns the numeric id into its full resource name for the message; the exception type is
    // NullPointerException even though the cause is a child absent from the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
