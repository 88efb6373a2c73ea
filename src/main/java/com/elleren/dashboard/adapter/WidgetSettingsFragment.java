/*
 * Edits an SvgGauge in a dialog: its SVG design, chosen from the widget's asset folder; one source
 * row per gauge, each bound to a channel; and widget-specific controls that the widget fills
 * itself. The working list channels is read from the widget once and padded with the ECU's primary
 * definition. Each entry is replaced when the user picks a channel for its row through
 * ComponentChannelListFragment. Choosing another design loads that SVG and rebuilds the rows while
 * keeping the channels already picked. suppressSelection makes the spinner's first selection
 * callback do nothing, so opening the dialog does not reload the current design. Accept pushes the
 * sources and editor values into the widget and dismisses.
 */
package com.elleren.dashboard.adapter;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.elleren.CrashLogger;
import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.dashboard.button.GaugeBase;
import com.elleren.dashboard.button.SvgGauge;
import com.elleren.dashboard2.DashItem;
import com.elleren.ecu.Controller;
import com.elleren.graphics.RepeatXyShape;
import com.trevorpage.tpsvg.SVGView;
import com.trevorpage.tpsvg.SVGFlyweightFactory;
import com.trevorpage.tpsvg.SVGParserRenderer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WidgetSettingsFragment extends DialogFragment implements ChannelSelectionListener, ComponentChannelListFragment.ComponentCallback {
	private SvgGauge widget;
	private String[] designNames;
	/**
	 * Holds one title view per source row, in row order. updateRowTitles pairs them by index with
	 * channels.
	 */
	ArrayList<TextView>  rowTitles;
	private AssetManager  assets;
	/**
	 * Set true in onCreate and cleared after the first onItemSelected, so only that first callback
	 * is ignored.
	 */
	private boolean	      suppressSelection;
	/**
	 * Stays null until buildRows first reads the widget's definitions. Later rebuilds keep this
	 * same list.
	 */
	private List<DashItem> channels;
	/**
	 * Row whose channel the next onChannelSelected replaces; it is set when a row is tapped.
	 */
	private int           selectedRow;
	private ViewGroup     rootView;

	@SuppressLint("InflateParams") private void buildRows() {
		// Despite its name, this is the gauge count, which is the number of source rows to build.
		final int selectedIndex = widget.getGaugeCount();

		final LayoutInflater inflater = getActivity().getLayoutInflater();
		final ViewGroup selectedRows = rootView.findViewById(R.id.component_source_select_rows_container);
		// Rows are rebuilt from scratch on each call, so rowTitles is replaced rather than
		// appended to.
		selectedRows.removeAllViews();
		rowTitles = new ArrayList<>();
		for (int x = 0; x < selectedIndex; x++) {
			final ViewGroup row = (ViewGroup) inflater.inflate(R.layout.component_settings_gauge_source_row_layout, null);

			TextView gaugeSourceName = row.findViewById(R.id.gauge_source_channel);
			rowTitles.add(gaugeSourceName);
			// A final copy of the loop index for the click lambda to capture.
			final int rowNumber = x;
			row.setOnClickListener(view -> {
				selectedRow = rowNumber;
				FragmentManager fm = getActivity().getSupportFragmentManager();
				ComponentChannelListFragment.newInstance(WidgetSettingsFragment.this, widget).show(fm, "fragment_component_channel_category");
			});
			selectedRows.addView(row);
		}
		// Fill all empty channel spots with controller default value
		// The widget's channels are read once; a new design keeps the channels picked here.
		if (channels == null) {
			channels = widget.getDefinitions();
		}
		if (channels != null) {
			// Appends the primary definition until the list reaches the gauge count. For example,
			// 3 gauges with 1 definition gets two entries added. A list longer than the count is
			// not trimmed.
			while (channels.size() < selectedIndex && ElleRenApplication.getEcuDefinition() != null) {
				Controller currentEcuDefinition = ElleRenApplication.getEcuDefinition();
				if (currentEcuDefinition != null) {
					channels.add(widget.getPrimaryDefinition(currentEcuDefinition));
				}
			}
		}
		// Without an ECU definition the list can stay shorter than rowTitles.
		widget.setSources(channels);
		updateRowTitles();
	}

	public static WidgetSettingsFragment newInstance(GaugeBase widget) {
		WidgetSettingsFragment widgetSettingsFragment = new WidgetSettingsFragment();
		// The cast requires the passed widget to be an SvgGauge; any other GaugeBase throws here.
		widgetSettingsFragment.widget = (SvgGauge) widget;
		return widgetSettingsFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		suppressSelection = true;
		assets = ElleRenApplication.getAppContext().getAssets();
		try {
			// The listed names are relative to the asset folder, so DesignSpinnerAdapter prepends
			// the folder and "/" when opening each one.
			designNames = assets.list(widget.getAssetFolder());
		} catch (IOException e) {
			Log.e("tag", e.getMessage());
		}
	}

	@Override
	public void onChannelSelected(DashItem data) {
		// Relies on channels having an entry at selectedRow, which the padding in buildRows
		// supplies when an ECU definition is present.
		channels.set(selectedRow, data);
		updateRowTitles();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(R.layout.widget_settings_fragment_layout, container, false);
		getDialog().setTitle(R.string.widget_settings);

		final Spinner spinner = rootView.findViewById(R.id.widget_design_select_spinner);
		spinner.setAdapter(new DesignSpinnerAdapter());

		// The widget adds its own controls to rootView; applyEditorValues reads them back on
		// accept.
		widget.populateEditor(rootView, getActivity(), this);

		// Set selected image.
		String selectedDesign = widget.getDesignUri();
		// Selects the design whose file name matches exactly. A null, empty or unmatched design
		// leaves the spinner at position 0.
		if (selectedDesign != null && !selectedDesign.equals("")) {
			for (int designIndex = 0; designIndex < designNames.length; designIndex++) {
				if (selectedDesign.equals(designNames[designIndex])) {
					spinner.setSelection(designIndex);
					break;
				}
			}
		}

		((Button) rootView.findViewById(R.id.button_accept)).setOnClickListener(view -> {
			// Sources are set before the editor values are applied, and then the dialog closes.
			widget.setSources(channels);
			widget.applyEditorValues(rootView);
			dismiss();
		});

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentAdapter, View view, int position, long selectedIndex) {
				// The first callback is skipped; every later one loads the chosen design and
				// rebuilds rows, since the new design may have a different gauge count.
				if (!suppressSelection) {
					widget.loadSvg(designNames[position]);
					buildRows();
				}
				suppressSelection = false;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Runs last because it needs rootView and the activity's inflater; it also pushes the
		// padded channels into the widget.
		buildRows();
		return rootView;
	}

	/**
	 * Builds a spinner row for each design asset, showing an SVG preview and a readable title;
	 * positions index designNames directly.
	 */
	class DesignSpinnerAdapter extends BaseAdapter {
		LayoutInflater inflater = LayoutInflater.from(ElleRenApplication.getAppContext());

		@Override
		public int getCount() {
			return designNames.length;
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		private final SVGFlyweightFactory svgCache = SVGFlyweightFactory.getInstance();

		@SuppressLint("InflateParams") @Override
		public View getView(final int position, View view, ViewGroup container) {
			if (view == null) {
				view = inflater.inflate(R.layout.widget_settings_design_spinner_row_layout, null);
			}

			SVGParserRenderer result;
			try {
				result = svgCache.get(assets.open(widget.getAssetFolder() + "/" + designNames[position]), designNames[position], ElleRenApplication.getAppContext());
				SVGView imageView = view.findViewById(R.id.svg_image);
				imageView.setSVGRenderer(result, null);
				imageView.invalidateBitmap();
			} catch (FileNotFoundException e) {
				CrashLogger.logException(e);
			} catch (IOException e) {
				CrashLogger.logException(e);
			}

			TextView name = view.findViewById(R.id.svg_title);
			// Same title rule as the tile list: "needle_red.svg" becomes "needle red" and then
			// "Needle red". This assumes a four-character extension.
			String beautiedName = designNames[position].replace("_", " ");
			beautiedName = beautiedName.substring(0, beautiedName.length() - 4);
			name.setText(Character.toUpperCase(beautiedName.charAt(0)) + beautiedName.substring(1));
			return view;
		}
	}

	/**
	 * Static adapter that shows one preview per entry of the model's data array. Each entry needs
	 * at least two values, which become the two RepeatXyShape arguments.
	 */
	static public class RepeatXySpinnerAdapter extends BaseAdapter {
		LayoutInflater inflater = LayoutInflater.from(ElleRenApplication.getAppContext());
		SvgGauge model;

		public RepeatXySpinnerAdapter(SvgGauge model) {
			this.model = model;
		}

		@Override
		public int getCount() {
			return model.getData().length;
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@SuppressLint("InflateParams") @Override
		public View getView(final int position, View view, ViewGroup container) {
			if (view == null) {
				view = inflater.inflate(R.layout.widget_settings_repeatxy_spinner_row_layout, null);
			}

			ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
			ShapeDrawable d = new ShapeDrawable(new RepeatXyShape(model.getData()[position][0], model.getData()[position][1]));
			// Every preview is drawn as a filled 50x50 shape and used as both the background and
			// the image of the row's ImageView.
			d.setBounds(0, 0, 50, 50);
			d.getPaint().setStyle(Paint.Style.FILL);
			imageView.setBackground(d);
			imageView.setImageDrawable(d);

			return view;
		}
	}

	/**
	 * Pairs titles with channels in order. Rows beyond the last channel keep their title.
	 */
	private void updateRowTitles() {
		// channels is still null here only if the widget returned no definitions list, and then no
		// titles change.
		if (channels == null) {
			return;
		}
		Iterator<DashItem> data = channels.iterator();
		for (TextView row : rowTitles) {
			if (!data.hasNext()) {
				break;
			}
			row.setText(data.next().getText());
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public void onPause() {
		super.onPause();
		dismiss();
	}

	/**
	 * Rebuilds the rows without re-reading the widget's definitions, because buildRows reads them
	 * only while channels is null.
	 */
	public void refresh() {
		buildRows();
	}
}
