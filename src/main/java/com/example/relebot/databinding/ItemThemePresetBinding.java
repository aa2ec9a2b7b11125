/*
 * Binds a theme-preset card: a MaterialCardView root holding a selection image, two preview views,
 * and label and hint text views. bind exposes the root twice, as getRoot() and as cardThemePreset,
 * and then finds the other five views by id. The instance is built only when all of them exist;
 * otherwise a NullPointerException names the first missing id.
 */
package com.example.relebot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.relebot.R;
import com.google.android.material.card.MaterialCardView;

/**
 * A view binding for the layout resource {@code item_theme_preset.xml}.
 */
public final class ItemThemePresetBinding implements ViewBinding {
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialCardView cardThemePreset;

  @NonNull
  public final ImageView ivThemeSelected;

  /**
   * Plain Views, so any view class with these ids passes the lookup.
   */
  @NonNull
  public final View swPreviewAccent;

  @NonNull
  public final View swPreviewBg;

  @NonNull
  public final TextView tvThemePresetHint;

  @NonNull
  public final TextView tvThemePresetLabel;

  private ItemThemePresetBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView cardThemePreset, @NonNull ImageView ivThemeSelected,
      @NonNull View swPreviewAccent, @NonNull View swPreviewBg, @NonNull TextView tvThemePresetHint,
      @NonNull TextView tvThemePresetLabel) {
    this.rootView = rootView;
    this.cardThemePreset = cardThemePreset;
    this.ivThemeSelected = ivThemeSelected;
    this.swPreviewAccent = swPreviewAccent;
    this.swPreviewBg = swPreviewBg;
    this.tvThemePresetHint = tvThemePresetHint;
    this.tvThemePresetLabel = tvThemePresetLabel;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemThemePresetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemThemePresetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; the inflater does not attach, and attachToParent
    // true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.item_theme_preset, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemThemePresetBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Taken from the root by cast because findChildViewById looks only among rootView's
      // children. The cast also means a root that is not a MaterialCardView throws
      // ClassCastException before any lookup.
      MaterialCardView cardThemePreset = (MaterialCardView) rootView;

      id = R.id.ivThemeSelected;
      ImageView ivThemeSelected = ViewBindings.findChildViewById(rootView, id);
      if (ivThemeSelected == null) {
        break missingId;
      }

      id = R.id.swPreviewAccent;
      View swPreviewAccent = ViewBindings.findChildViewById(rootView, id);
      if (swPreviewAccent == null) {
        break missingId;
      }

      id = R.id.swPreviewBg;
      View swPreviewBg = ViewBindings.findChildViewById(rootView, id);
      if (swPreviewBg == null) {
        break missingId;
      }

      id = R.id.tvThemePresetHint;
      TextView tvThemePresetHint = ViewBindings.findChildViewById(rootView, id);
      if (tvThemePresetHint == null) {
        break missingId;
      }

      id = R.id.tvThemePresetLabel;
      TextView tvThemePresetLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvThemePresetLabel == null) {
        break missingId;
      }

      // Reached only when all five lookups succeed; the same card object fills both rootView and
      // cardThemePreset.
      return new ItemThemePresetBinding((MaterialCardView) rootView, cardThemePreset,
          ivThemeSelected, swPreviewAccent, swPreviewBg, tvThemePresetHint, tvThemePresetLabel);
    }
    // Every break leaves id on the absent view, checked in the order image, accent, background,
    // hint, label, so the message names the first one missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
