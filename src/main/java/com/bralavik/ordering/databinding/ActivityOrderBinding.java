/*
 * Holds typed references to the order screen's views: a LinearLayout root and nine required
 * children (four Buttons, an ImageButton, a search EditText, a category LinearLayout, a product
 * ListView and a desk info TextView). Either inflate overload loads R.layout.activity_order and
 * passes the root to bind. bind looks up each child by id and builds the binding only when every
 * lookup succeeds. Otherwise it throws a NullPointerException naming the first id that was not
 * found.
 */
package com.bralavik.ordering.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bralavik.ordering.R;

public final class ActivityOrderBinding implements ViewBinding {
  /**
   * Typed as LinearLayout because bind casts the inflated root to that type; callers reach it only
   * through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnBack;

  @NonNull
  public final Button btnBudget;

  @NonNull
  public final Button btnCart;

  @NonNull
  public final ImageButton btnSearch;

  @NonNull
  public final Button btnTransfer;

  @NonNull
  public final LinearLayout categoryContainer;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final ListView lvProducts;

  @NonNull
  public final TextView tvDeskInfo;

  /**
   * Private, so every instance comes from bind, which passes only views it has actually found.
   */
  private ActivityOrderBinding(@NonNull LinearLayout rootView, @NonNull Button btnBack,
      @NonNull Button btnBudget, @NonNull Button btnCart, @NonNull ImageButton btnSearch,
      @NonNull Button btnTransfer, @NonNull LinearLayout categoryContainer,
      @NonNull EditText etSearch, @NonNull ListView lvProducts, @NonNull TextView tvDeskInfo) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnBudget = btnBudget;
    this.btnCart = btnCart;
    this.btnSearch = btnSearch;
    this.btnTransfer = btnTransfer;
    this.categoryContainer = categoryContainer;
    this.etSearch = etSearch;
    this.lvProducts = lvProducts;
    this.tvDeskInfo = tvDeskInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the root gets no layout params from a parent and stays detached.
   */
  @NonNull
  public static ActivityOrderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOrderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here. A given parent only supplies layout params, and attaching
    // happens separately through addView, so bind receives the same root view in both cases.
    View root = inflater.inflate(R.layout.activity_order, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOrderBinding bind(@NonNull View rootView) {
    // Each missing child view breaks out with its id for the error message.
    int id;
    // Lookups run in field order, so the error reports the earliest missing view; if btnBudget and
    // tvDeskInfo were both absent, the message would name btnBudget.
    missingId: {
      id = R.id.btnBack;
      Button btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnBudget;
      Button btnBudget = ViewBindings.findChildViewById(rootView, id);
      if (btnBudget == null) {
        break missingId;
      }

      id = R.id.btnCart;
      Button btnCart = ViewBindings.findChildViewById(rootView, id);
      if (btnCart == null) {
        break missingId;
      }

      id = R.id.btnSearch;
      ImageButton btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.btnTransfer;
      Button btnTransfer = ViewBindings.findChildViewById(rootView, id);
      if (btnTransfer == null) {
        break missingId;
      }

      id = R.id.categoryContainer;
      LinearLayout categoryContainer = ViewBindings.findChildViewById(rootView, id);
      if (categoryContainer == null) {
        break missingId;
      }

      id = R.id.etSearch;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.lvProducts;
      ListView lvProducts = ViewBindings.findChildViewById(rootView, id);
      if (lvProducts == null) {
        break missingId;
      }

      id = R.id.tvDeskInfo;
      TextView tvDeskInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvDeskInfo == null) {
        break missingId;
      }

      // The cast assumes the layout's top view is a LinearLayout; any other root type throws
      // ClassCastException here, after all children were found.
      return new ActivityOrderBinding((LinearLayout) rootView, btnBack, btnBudget, btnCart,
          btnSearch, btnTransfer, categoryContainer, etSearch, lvProducts, tvDeskInfo);
    }
    // Reached only after a lookup returned null. id still holds that view's id, and
    // getResourceName gives it in package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
