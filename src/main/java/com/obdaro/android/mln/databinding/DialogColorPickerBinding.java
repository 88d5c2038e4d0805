/*
 * Binds dialog_color_picker: a RelativeLayout root with three LabeledSeekBar controls for red,
 * green and blue, a hex EditText with its prefix label, a swatch View and a set-color Button.
 * inflate creates the tree and hands it to bind, which finds all seven children by ID and passes
 * them to the private constructor. Nothing here reads or writes a colour, so the code holding the
 * binding has to link the seek bars, the hex text and the swatch. An absent child stops binding
 * with a NullPointerException naming its ID.
 */
package com.obdaro.android.mln.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaro.android.mln.R;
import com.obdaro.android.ui.components.LabeledSeekBar;

public final class DialogColorPickerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LabeledSeekBar pickerBlueSeek;

  @NonNull
  public final LabeledSeekBar pickerGreenSeek;

  @NonNull
  public final EditText pickerHexEdit;

  @NonNull
  public final TextView pickerHexPrefix;

  @NonNull
  public final LabeledSeekBar pickerRedSeek;

  @NonNull
  public final Button pickerSetColor;

  /**
   * Typed as a plain View, so only View methods such as setBackgroundColor are available without a
   * cast.
   */
  @NonNull
  public final View pickerSwatch;

  private DialogColorPickerBinding(@NonNull RelativeLayout rootView,
      @NonNull LabeledSeekBar pickerBlueSeek, @NonNull LabeledSeekBar pickerGreenSeek,
      @NonNull EditText pickerHexEdit, @NonNull TextView pickerHexPrefix,
      @NonNull LabeledSeekBar pickerRedSeek, @NonNull Button pickerSetColor,
      @NonNull View pickerSwatch) {
    this.rootView = rootView;
    this.pickerBlueSeek = pickerBlueSeek;
    this.pickerGreenSeek = pickerGreenSeek;
    this.pickerHexEdit = pickerHexEdit;
    this.pickerHexPrefix = pickerHexPrefix;
    this.pickerRedSeek = pickerRedSeek;
    this.pickerSetColor = pickerSetColor;
    this.pickerSwatch = pickerSwatch;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogColorPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the dialog root without LayoutParams from a container; use the other
    // overload when the host ViewGroup is known.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogColorPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attaching here keeps the returned view the RelativeLayout root, which bind needs;
    // attaching afterwards with addView has the same end effect.
    View root = inflater.inflate(R.layout.dialog_color_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogColorPickerBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be named in the exception.
    int id;
    missingId: {
      id = R.id.picker_blue_seek;
      LabeledSeekBar pickerBlueSeek = ViewBindings.findChildViewById(rootView, id);
      if (pickerBlueSeek == null) {
        break missingId;
      }

      id = R.id.picker_green_seek;
      LabeledSeekBar pickerGreenSeek = ViewBindings.findChildViewById(rootView, id);
      if (pickerGreenSeek == null) {
        break missingId;
      }

      id = R.id.picker_hex_edit;
      EditText pickerHexEdit = ViewBindings.findChildViewById(rootView, id);
      if (pickerHexEdit == null) {
        break missingId;
      }

      id = R.id.picker_hex_prefix;
      TextView pickerHexPrefix = ViewBindings.findChildViewById(rootView, id);
      if (pickerHexPrefix == null) {
        break missingId;
      }

      // Lookups follow field order, which is alphabetical, so red is checked after the hex views.
      // If both the red seek bar and the swatch are absent, the exception names picker_red_seek.
      id = R.id.picker_red_seek;
      LabeledSeekBar pickerRedSeek = ViewBindings.findChildViewById(rootView, id);
      if (pickerRedSeek == null) {
        break missingId;
      }

      id = R.id.picker_set_color;
      Button pickerSetColor = ViewBindings.findChildViewById(rootView, id);
      if (pickerSetColor == null) {
        break missingId;
      }

      id = R.id.picker_swatch;
      View pickerSwatch = ViewBindings.findChildViewById(rootView, id);
      if (pickerSwatch == null) {
        break missingId;
      }

      // rootView must be a RelativeLayout; any other root type throws ClassCastException here,
      // after all lookups pass.
      return new DialogColorPickerBinding((RelativeLayout) rootView, pickerBlueSeek,
          pickerGreenSeek, pickerHexEdit, pickerHexPrefix, pickerRedSeek, pickerSetColor,
          pickerSwatch);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
