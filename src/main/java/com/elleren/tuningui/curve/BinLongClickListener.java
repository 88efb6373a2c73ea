/*
 * Long-click listener for the curve editor's bin list: it keeps the X table, inflater, titles and
 * series count built in onCreateView, and forwards each long click with those values to
 * CurveEditorFragment.onBinLongClick.
 */
package com.elleren.tuningui.curve;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.elleren.ecu.config.MapValue;

import java.util.ArrayList;

public final class BinLongClickListener
implements AdapterView.OnItemLongClickListener {
  public final CurveEditorFragment owner;
  public final MapValue curve;
  public final LayoutInflater inflater;
  public final String title;
  public final int count;
  public final ArrayList values;
  
  public BinLongClickListener(CurveEditorFragment instance, MapValue xData, LayoutInflater inflater, String title, int count, ArrayList values) {
    owner = instance;
    this.curve = xData;
    this.inflater = inflater;
    this.title = title;
    this.count = count;
    this.values = values;
  }

  @Override
  public final boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
    this.owner.onBinLongClick(this.curve, this.inflater, this.title, this.count, this.values, parent, view, position, id);
    // Always returns false, so the long click is reported as not consumed, whatever the fragment
    // did with it.
    return false;
  }
}
