/*
 * Holds typed references to the settings screen's views: a ScrollView root and twenty-two required
 * children, made up of two Buttons, six CheckBoxes, five EditTexts, five RadioButtons, two
 * RadioGroups and two TextViews. The inflate overloads load R.layout.activity_server_settings
 * without attaching it during inflation, then hand the root to bind. bind resolves each child by
 * id in a fixed order. It returns a binding only if all twenty-two are found; otherwise it throws
 * a NullPointerException naming the first missing id. Fields are final, so a binding always points
 * at the views of the one layout instance it was built from.
 */
package com.bralavik.ordering.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bralavik.ordering.R;

public final class ActivityServerSettingsBinding implements ViewBinding {
  /**
   * Typed as ScrollView because bind casts the inflated root to that type; getRoot is the only way
   * to reach it.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The two action buttons; the binding only exposes them and attaches no listeners.
   */
  @NonNull
  public final Button btnSave;

  @NonNull
  public final Button btnTest;

  /**
   * Six independent CheckBoxes; each is looked up separately, and the binding links none of them
   * to any other view.
   */
  @NonNull
  public final CheckBox cbBudgetPrintName2;

  @NonNull
  public final CheckBox cbBudgetPrintZeroPrice;

  @NonNull
  public final CheckBox cbShowId;

  @NonNull
  public final CheckBox cbShowImages;

  @NonNull
  public final CheckBox cbShowName1;

  @NonNull
  public final CheckBox cbShowName2;

  /**
   * Five text inputs. The binding holds the views only, so reading their current text is left to
   * the caller.
   */
  @NonNull
  public final EditText etDb;

  @NonNull
  public final EditText etHost;

  @NonNull
  public final EditText etPassword;

  @NonNull
  public final EditText etPrinterAddr;

  @NonNull
  public final EditText etUser;

  /**
   * The five RadioButtons are bound individually, apart from the two RadioGroups; the binding does
   * not record which button sits in which group.
   */
  @NonNull
  public final RadioButton rb58mm;

  @NonNull
  public final RadioButton rb80mm;

  @NonNull
  public final RadioButton rbPrinterLan;

  @NonNull
  public final RadioButton rbPrinterNone;

  @NonNull
  public final RadioButton rbPrinterSunmi;

  /**
   * Group containers bound as their own fields, separate from the RadioButtons above.
   */
  @NonNull
  public final RadioGroup rgPaperWidth;

  @NonNull
  public final RadioGroup rgPrinterType;

  /**
   * Two plain TextViews, looked up last in bind.
   */
  @NonNull
  public final TextView tvPrinterAddrLabel;

  @NonNull
  public final TextView tvResult;

  /**
   * Private so only bind can build an instance, and only once it has found all twenty-two
   * children.
   */
  private ActivityServerSettingsBinding(@NonNull ScrollView rootView, @NonNull Button btnSave,
      @NonNull Button btnTest, @NonNull CheckBox cbBudgetPrintName2,
      @NonNull CheckBox cbBudgetPrintZeroPrice, @NonNull CheckBox cbShowId,
      @NonNull CheckBox cbShowImages, @NonNull CheckBox cbShowName1, @NonNull CheckBox cbShowName2,
      @NonNull EditText etDb, @NonNull EditText etHost, @NonNull EditText etPassword,
      @NonNull EditText etPrinterAddr, @NonNull EditText etUser, @NonNull RadioButton rb58mm,
      @NonNull RadioButton rb80mm, @NonNull RadioButton rbPrinterLan,
      @NonNull RadioButton rbPrinterNone, @NonNull RadioButton rbPrinterSunmi,
      @NonNull RadioGroup rgPaperWidth, @NonNull RadioGroup rgPrinterType,
      @NonNull TextView tvPrinterAddrLabel, @NonNull TextView tvResult) {
    this.rootView = rootView;
    this.btnSave = btnSave;
    this.btnTest = btnTest;
    this.cbBudgetPrintName2 = cbBudgetPrintName2;
    this.cbBudgetPrintZeroPrice = cbBudgetPrintZeroPrice;
    this.cbShowId = cbShowId;
    this.cbShowImages = cbShowImages;
    this.cbShowName1 = cbShowName1;
    this.cbShowName2 = cbShowName2;
    this.etDb = etDb;
    this.etHost = etHost;
    this.etPassword = etPassword;
    this.etPrinterAddr = etPrinterAddr;
    this.etUser = etUser;
    this.rb58mm = rb58mm;
    this.rb80mm = rb80mm;
    this.rbPrinterLan = rbPrinterLan;
    this.rbPrinterNone = rbPrinterNone;
    this.rbPrinterSunmi = rbPrinterSunmi;
    this.rgPaperWidth = rgPaperWidth;
    this.rgPrinterType = rgPrinterType;
    this.tvPrinterAddrLabel = tvPrinterAddrLabel;
    this.tvResult = tvResult;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Single-argument form passes a null parent and no attach, so the root gets no parent-derived
   * layout params.
   */
  @NonNull
  public static ActivityServerSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityServerSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here; a non-null parent only shapes layout params, and addView
    // below attaches when requested, so bind always receives the detached-then-maybe-added root.
    View root = inflater.inflate(R.layout.activity_server_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityServerSettingsBinding bind(@NonNull View rootView) {
    // Each missing child view breaks out with its id for the error message.
    int id;
    // Checks run top to bottom, so with both etHost and tvResult missing the message names etHost,
    // the earlier lookup.
    missingId: {
      id = R.id.btnSave;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnTest;
      Button btnTest = ViewBindings.findChildViewById(rootView, id);
      if (btnTest == null) {
        break missingId;
      }

      id = R.id.cbBudgetPrintName2;
      CheckBox cbBudgetPrintName2 = ViewBindings.findChildViewById(rootView, id);
      if (cbBudgetPrintName2 == null) {
        break missingId;
      }

      id = R.id.cbBudgetPrintZeroPrice;
      CheckBox cbBudgetPrintZeroPrice = ViewBindings.findChildViewById(rootView, id);
      if (cbBudgetPrintZeroPrice == null) {
        break missingId;
      }

      id = R.id.cbShowId;
      CheckBox cbShowId = ViewBindings.findChildViewById(rootView, id);
      if (cbShowId == null) {
        break missingId;
      }

      id = R.id.cbShowImages;
      CheckBox cbShowImages = ViewBindings.findChildViewById(rootView, id);
      if (cbShowImages == null) {
        break missingId;
      }

      id = R.id.cbShowName1;
      CheckBox cbShowName1 = ViewBindings.findChildViewById(rootView, id);
      if (cbShowName1 == null) {
        break missingId;
      }

      id = R.id.cbShowName2;
      CheckBox cbShowName2 = ViewBindings.findChildViewById(rootView, id);
      if (cbShowName2 == null) {
        break missingId;
      }

      id = R.id.etDb;
      EditText etDb = ViewBindings.findChildViewById(rootView, id);
      if (etDb == null) {
        break missingId;
      }

      id = R.id.etHost;
      EditText etHost = ViewBindings.findChildViewById(rootView, id);
      if (etHost == null) {
        break missingId;
      }

      id = R.id.etPassword;
      EditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.etPrinterAddr;
      EditText etPrinterAddr = ViewBindings.findChildViewById(rootView, id);
      if (etPrinterAddr == null) {
        break missingId;
      }

      id = R.id.etUser;
      EditText etUser = ViewBindings.findChildViewById(rootView, id);
      if (etUser == null) {
        break missingId;
      }

      // From here the lookups move on to the radio controls; any failure still jumps past the
      // constructor call with id set to the failed view.
      id = R.id.rb58mm;
      RadioButton rb58mm = ViewBindings.findChildViewById(rootView, id);
      if (rb58mm == null) {
        break missingId;
      }

      id = R.id.rb80mm;
      RadioButton rb80mm = ViewBindings.findChildViewById(rootView, id);
      if (rb80mm == null) {
        break missingId;
      }

      id = R.id.rbPrinterLan;
      RadioButton rbPrinterLan = ViewBindings.findChildViewById(rootView, id);
      if (rbPrinterLan == null) {
        break missingId;
      }

      id = R.id.rbPrinterNone;
      RadioButton rbPrinterNone = ViewBindings.findChildViewById(rootView, id);
      if (rbPrinterNone == null) {
        break missingId;
      }

      id = R.id.rbPrinterSunmi;
      RadioButton rbPrinterSunmi = ViewBindings.findChildViewById(rootView, id);
      if (rbPrinterSunmi == null) {
        break missingId;
      }

      id = R.id.rgPaperWidth;
      RadioGroup rgPaperWidth = ViewBindings.findChildViewById(rootView, id);
      if (rgPaperWidth == null) {
        break missingId;
      }

      id = R.id.rgPrinterType;
      RadioGroup rgPrinterType = ViewBindings.findChildViewById(rootView, id);
      if (rgPrinterType == null) {
        break missingId;
      }

      id = R.id.tvPrinterAddrLabel;
      TextView tvPrinterAddrLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvPrinterAddrLabel == null) {
        break missingId;
      }

      id = R.id.tvResult;
      TextView tvResult = ViewBindings.findChildViewById(rootView, id);
      if (tvResult == null) {
        break missingId;
      }

      // The cast requires the layout's outermost view to be a ScrollView; another type throws
      // ClassCastException even though every child was found.
      return new ActivityServerSettingsBinding((ScrollView) rootView, btnSave, btnTest,
          cbBudgetPrintName2, cbBudgetPrintZeroPrice, cbShowId, cbShowImages, cbShowName1,
          cbShowName2, etDb, etHost, etPassword, etPrinterAddr, etUser, rb58mm, rb80mm,
          rbPrinterLan, rbPrinterNone, rbPrinterSunmi, rgPaperWidth, rgPrinterType,
          tvPrinterAddrLabel, tvResult);
    }
    // Only reachable through a break, so id is the view that was not found; getResourceName
    // renders it as package:type/entry for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
