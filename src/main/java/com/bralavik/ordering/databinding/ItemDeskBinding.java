/*
 * Holds typed references to one desk card's views, where the card itself is the root view. The
 * inflate overloads load R.layout.item_desk and pass the root to bind. bind casts the root to
 * MaterialCardView and then finds six required children by id. A missing child ends in a
 * NullPointerException that names its id.
 */
package com.bralavik.ordering.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.bralavik.ordering.R;

public final class ItemDeskBinding implements ViewBinding {
  /**
   * Same object as cardDesk; bind assigns both from the one root view.
   */
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Not a child lookup: it is the root cast to MaterialCardView, so card styling applies to the
   * whole item.
   */
  @NonNull
  public final MaterialCardView cardDesk;

  @NonNull
  public final View ratioHelper;

  @NonNull
  public final TextView tvAmount;

  @NonNull
  public final TextView tvDeskNo;

  @NonNull
  public final TextView tvDeskState;

  @NonNull
  public final TextView tvOpenTime;

  @NonNull
  public final View viewStatusStrip;

  /**
   * Private, so instances come only from bind with every view already resolved.
   */
  private ItemDeskBinding(@NonNull MaterialCardView rootView, @NonNull MaterialCardView cardDesk,
      @NonNull View ratioHelper, @NonNull TextView tvAmount, @NonNull TextView tvDeskNo,
      @NonNull TextView tvDeskState, @NonNull TextView tvOpenTime, @NonNull View viewStatusStrip) {
    this.rootView = rootView;
    this.cardDesk = cardDesk;
    this.ratioHelper = ratioHelper;
    this.tvAmount = tvAmount;
    this.tvDeskNo = tvDeskNo;
    this.tvDeskState = tvDeskState;
    this.tvOpenTime = tvOpenTime;
    this.viewStatusStrip = viewStatusStrip;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeskBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDeskBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attached during inflation; the parent only contributes layout params, and addView
    // below attaches when requested.
    View root = inflater.inflate(R.layout.item_desk, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDeskBinding bind(@NonNull View rootView) {
    // Each missing child view breaks out with its id for the error message.
    int id;
    missingId: {
      // The cast comes first, so a root that is not a MaterialCardView throws ClassCastException
      // before any child lookup runs.
      MaterialCardView cardDesk = (MaterialCardView) rootView;

      // Bound as a plain View, so the binding exposes only View methods for it.
      id = R.id.ratioHelper;
      View ratioHelper = ViewBindings.findChildViewById(rootView, id);
      if (ratioHelper == null) {
        break missingId;
      }

      id = R.id.tvAmount;
      TextView tvAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvAmount == null) {
        break missingId;
      }

      id = R.id.tvDeskNo;
      TextView tvDeskNo = ViewBindings.findChildViewById(rootView, id);
      if (tvDeskNo == null) {
        break missingId;
      }

      id = R.id.tvDeskState;
      TextView tvDeskState = ViewBindings.findChildViewById(rootView, id);
      if (tvDeskState == null) {
        break missingId;
      }

      id = R.id.tvOpenTime;
      TextView tvOpenTime = ViewBindings.findChildViewById(rootView, id);
      if (tvOpenTime == null) {
        break missingId;
      }

      id = R.id.viewStatusStrip;
      View viewStatusStrip = ViewBindings.findChildViewById(rootView, id);
      if (viewStatusStrip == null) {
        break missingId;
      }

      // rootView and cardDesk are passed as the same object, cast twice.
      return new ItemDeskBinding((MaterialCardView) rootView, cardDesk, ratioHelper, tvAmount,
          tvDeskNo, tvDeskState, tvOpenTime, viewStatusStrip);
    }
    // Only a failed lookup reaches this, with id naming that view; the message uses its
    // package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
