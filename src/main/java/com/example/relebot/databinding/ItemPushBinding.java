/*
 * Binds a row whose LinearLayout root holds title, time and body text views, exposed as public
 * fields. inflate builds the row and delegates to bind. bind finds the three children by id and
 * constructs the binding only when every lookup succeeds; otherwise it throws a
 * NullPointerException naming the missing id.
 */
package com.example.relebot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.relebot.R;

/**
 * A view binding for the layout resource {@code item_push.xml}.
 */
public final class ItemPushBinding implements ViewBinding {
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvPushItemBody;

  @NonNull
  public final TextView tvPushItemTime;

  @NonNull
  public final TextView tvPushItemTitle;

  private ItemPushBinding(@NonNull LinearLayout rootView, @NonNull TextView tvPushItemBody,
      @NonNull TextView tvPushItemTime, @NonNull TextView tvPushItemTitle) {
    this.rootView = rootView;
    this.tvPushItemBody = tvPushItemBody;
    this.tvPushItemTime = tvPushItemTime;
    this.tvPushItemTitle = tvPushItemTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPushBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPushBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent lends layout params without the row being attached by the inflater; attaching
    // happens below only on request and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_push, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPushBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run body, time, title. The first one that returns null breaks out with id left on
    // it, and the code after the block reports that id by resource name.
    missingId: {
      id = R.id.tvPushItemBody;
      TextView tvPushItemBody = ViewBindings.findChildViewById(rootView, id);
      if (tvPushItemBody == null) {
        break missingId;
      }

      id = R.id.tvPushItemTime;
      TextView tvPushItemTime = ViewBindings.findChildViewById(rootView, id);
      if (tvPushItemTime == null) {
        break missingId;
      }

      id = R.id.tvPushItemTitle;
      TextView tvPushItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPushItemTitle == null) {
        break missingId;
      }

      // Reached only after all three lookups returned non-null views; the root must be a
      // LinearLayout or the cast throws ClassCastException.
      return new ItemPushBinding((LinearLayout) rootView, tvPushItemBody, tvPushItemTime,
          tvPushItemTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
