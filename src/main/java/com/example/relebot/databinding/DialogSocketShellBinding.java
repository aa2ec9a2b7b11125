/*
 * Gives typed access to the socket shell dialog layout: a ScrollView root holding containers for
 * aux and socket buttons, a content frame and host, two title lines, save and cancel buttons, and
 * an included progress-track layout. inflate builds the layout and passes it to bind. bind
 * resolves each child by ID in a fixed order and throws as soon as one is missing, so no field is
 * ever null. The included layout is exposed as its own binding object rather than as a raw view.
 */
package com.example.relebot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.relebot.R;

public final class DialogSocketShellBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout auxBarContainer;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final LinearLayout contentFrame;

  @NonNull
  public final FrameLayout contentHost;

  /**
   * Wraps the included progress-track layout; reach its inner views through this binding, since
   * this class has no fields for them.
   */
  @NonNull
  public final IncludeProgressTrackBinding pbDialog;

  @NonNull
  public final LinearLayout socketButtonsContainer;

  @NonNull
  public final TextView tvSocketTitleLine1;

  @NonNull
  public final TextView tvSocketTitleLine2;

  /**
   * Private; only bind constructs instances, and it does so after confirming that every view
   * exists.
   */
  private DialogSocketShellBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout auxBarContainer, @NonNull Button btnCancel, @NonNull Button btnSave,
      @NonNull LinearLayout contentFrame, @NonNull FrameLayout contentHost,
      @NonNull IncludeProgressTrackBinding pbDialog, @NonNull LinearLayout socketButtonsContainer,
      @NonNull TextView tvSocketTitleLine1, @NonNull TextView tvSocketTitleLine2) {
    this.rootView = rootView;
    this.auxBarContainer = auxBarContainer;
    this.btnCancel = btnCancel;
    this.btnSave = btnSave;
    this.contentFrame = contentFrame;
    this.contentHost = contentHost;
    this.pbDialog = pbDialog;
    this.socketButtonsContainer = socketButtonsContainer;
    this.tvSocketTitleLine1 = tvSocketTitleLine1;
    this.tvSocketTitleLine2 = tvSocketTitleLine2;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSocketShellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSocketShellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the root gets layout parameters derived from parent but is not yet
    // added to it. addView below attaches it only when asked, and that path needs parent to be
    // non-null.
    View root = inflater.inflate(R.layout.dialog_socket_shell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSocketShellBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step sets id before its search, so breaking out leaves id on the view that failed. The
    // checks run in the listed order, so the first absent view is the one reported.
    missingId: {
      id = R.id.auxBarContainer;
      LinearLayout auxBarContainer = ViewBindings.findChildViewById(rootView, id);
      if (auxBarContainer == null) {
        break missingId;
      }

      id = R.id.btnCancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnSave;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.contentFrame;
      LinearLayout contentFrame = ViewBindings.findChildViewById(rootView, id);
      if (contentFrame == null) {
        break missingId;
      }

      id = R.id.contentHost;
      FrameLayout contentHost = ViewBindings.findChildViewById(rootView, id);
      if (contentHost == null) {
        break missingId;
      }

      id = R.id.pbDialog;
      // Found as a plain View and then handed to the nested binding's bind, which reads the
      // included layout's own children from it.
      View pbDialog = ViewBindings.findChildViewById(rootView, id);
      if (pbDialog == null) {
        break missingId;
      }
      IncludeProgressTrackBinding pbDialogBinding = IncludeProgressTrackBinding.bind(pbDialog);

      id = R.id.socketButtonsContainer;
      LinearLayout socketButtonsContainer = ViewBindings.findChildViewById(rootView, id);
      if (socketButtonsContainer == null) {
        break missingId;
      }

      id = R.id.tvSocketTitleLine1;
      TextView tvSocketTitleLine1 = ViewBindings.findChildViewById(rootView, id);
      if (tvSocketTitleLine1 == null) {
        break missingId;
      }

      id = R.id.tvSocketTitleLine2;
      TextView tvSocketTitleLine2 = ViewBindings.findChildViewById(rootView, id);
      if (tvSocketTitleLine2 == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ScrollView; any other root type raises
      // ClassCastException here, after all lookups have succeeded.
      return new DialogSocketShellBinding((ScrollView) rootView, auxBarContainer, btnCancel, btnSave,
          contentFrame, contentHost, pbDialogBinding, socketButtonsContainer, tvSocketTitleLine1,
          tvSocketTitleLine2);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
