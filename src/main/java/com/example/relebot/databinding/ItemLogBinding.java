/*
 * Binds a log row: a LinearLayout root holding a single TextView for the message, which bind finds
 * by id after inflate builds the row.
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
 * A view binding for the layout resource {@code item_log.xml}.
 */
public final class ItemLogBinding implements ViewBinding {
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvLogMessage;

  private ItemLogBinding(@NonNull LinearLayout rootView, @NonNull TextView tvLogMessage) {
    this.rootView = rootView;
    this.tvLogMessage = tvLogMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand below, so the parent can supply layout params without the inflater
    // adding the row; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.item_log, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLogBinding bind(@NonNull View rootView) {
    int id;
    // With only one lookup, breaking out means tvLogMessage is absent, and the code after the
    // block resolves its id name for a NullPointerException.
    missingId: {
      id = R.id.tvLogMessage;
      TextView tvLogMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvLogMessage == null) {
        break missingId;
      }

      return new ItemLogBinding((LinearLayout) rootView, tvLogMessage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
