/*
 * Edits one dashboard page's background through a dialog: the background type, the tile pattern,
 * the snap grid interval and the two light overlay percentages. onCreate lists the tile assets,
 * and onCreateView fills every control from the page's current values. The sliders write only into
 * this fragment's fields. The accept button copies those fields and the spinner positions into the
 * page, asks the target DashboardFragment to refresh, and dismisses. A colour change takes a
 * separate path: setBackgroundColour writes into the page at once. A target fragment of type
 * DashboardFragment must be set before showing, because accept casts it.
 */
package com.elleren.dashboard.adapter;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.elleren.CrashLogger;
import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.dashboard.DashboardFragment;
import com.elleren.dashboard.editor.DashboardPage;
import com.elleren.dashboard.persistence.DashboardModel;
import com.trevorpage.tpsvg.SVGView;
import com.trevorpage.tpsvg.SVGFlyweightFactory;
import com.trevorpage.tpsvg.SVGParserRenderer;

import java.io.FileNotFoundException;
import java.io.IOException;

public class BackgroundSettingsFragment extends DialogFragment implements SeekBar.OnSeekBarChangeListener {
	private DashboardPage page;
	/**
	 * Asset file names inside svg_tiles, filled in onCreate; the tile spinner and the accept
	 * button both index this array by spinner position.
	 */
	private String[]      tileNames;
	private AssetManager  assets;
	private Spinner backgroundTypeSpinner;
	private Spinner tileSpinner;
	private View tileContainer;
	private View colourBlock;
	private SeekBar lightSpotSeekBar;
	private SeekBar gradientSeekBar;
	/**
	 * These hold pending slider values. They reach the page's light overlay only when accept is
	 * pressed.
	 */
	private int lightSpot;
	private int lightGradient;
	private Spinner gridSpinner;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		assets = ElleRenApplication.getAppContext().getAssets();
		try {
			// The listed names are relative to the folder, so TileSpinnerAdapter prepends
			// "svg_tiles/" when opening each one.
			tileNames = assets.list("svg_tiles");
		} catch (IOException e) {
			Log.e("tag", e.getMessage());
		}
	}

	public static BackgroundSettingsFragment newInstance(DashboardPage page) {
		BackgroundSettingsFragment backgroundSettingsFragment = new BackgroundSettingsFragment();
		backgroundSettingsFragment.page = page;
		return backgroundSettingsFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup)inflater.inflate(R.layout.dash_background_settings_fragment_layout, container, false);
		backgroundTypeSpinner = (Spinner) root.findViewById(R.id.background_type_spinner);

		final FragmentActivity activity = getActivity();

		ArrayAdapter<CharSequence> backgroundAdapter = ArrayAdapter.createFromResource(activity, R.array.dashboardBackgroundTypes, android.R.layout.simple_spinner_item);
		backgroundAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		backgroundTypeSpinner.setAdapter(backgroundAdapter);
		// Spinner positions map to BackgroundType by ordinal, here and via values()[position]
		// later, so R.array.dashboardBackgroundTypes must list entries in the enum's order.
		backgroundTypeSpinner.setSelection(page.getBackgroundType().ordinal());
		backgroundTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				updateVisibility();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				updateVisibility();
			}
		});

		// Despite the field name, this is the colour container; updateVisibility shows it for
		// every type except TILE_PATTERN.
		tileContainer = root.findViewById(R.id.background_colour_container);
		colourBlock = root.findViewById(R.id.background_colour_block);
		colourBlock.setBackgroundColor(page.getBackgroundColour());
		colourBlock.setOnClickListener(new ColourBlockClickListener(this, activity));

		tileSpinner = root.findViewById(R.id.tile_select_spinner);
		// No selection is restored from the page here, so the tile spinner opens at position 0.
		tileSpinner.setAdapter(new TileSpinnerAdapter());

		// The array has 26 entries for intervals 5 to 30 inclusive, with position = interval - 5;
		// for example, 12 dip sits at position 7.
		String[] gridOptions = new String[26];
		for (int x = 5; x <= 30; x++) {
			gridOptions[x - 5] = "" + x;
		}
		gridSpinner = (Spinner)root.findViewById(R.id.grid_interval_spinner);
		gridSpinner.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, gridOptions));
		// A stored interval outside 5..30 falls back to position 10, which is 15 dip.
		if (page.getSnapIntervalDip() >= 5 && page.getSnapIntervalDip() <= 30) {
			gridSpinner.setSelection(page.getSnapIntervalDip() - 5);
		}
		else {
			gridSpinner.setSelection(10);
		}

		lightSpot = page.getLightOverlay().getLightSpotPercent();
		lightSpotSeekBar = (SeekBar)root.findViewById(R.id.seekbar_light_spot);
		// The listener is attached before setProgress. If the bar clamps an out-of-range stored
		// value, the callback then stores the clamped number in lightSpot.
		lightSpotSeekBar.setOnSeekBarChangeListener(this);
		lightSpotSeekBar.setProgress(lightSpot);

		lightGradient = page.getLightOverlay().getLightGradientPercent();
		gradientSeekBar = (SeekBar)root.findViewById(R.id.seekbar_light_gradient);
		gradientSeekBar.setOnSeekBarChangeListener(this);
		gradientSeekBar.setProgress(lightGradient);

		((Button)root.findViewById(R.id.button_accept)).setOnClickListener(view -> {
			// The page is fully updated before refreshView so the redraw sees the new values. The
			// grid position gets +5 to undo the mapping used when filling the spinner.
			page.setBackgroundResource(tileNames[tileSpinner.getSelectedItemPosition()]);
			page.getLightOverlay().setLightSpotPercent(lightSpot);
			page.getLightOverlay().setLightGradientPercent(lightGradient);
			page.setSnapIntervalDip(gridSpinner.getSelectedItemPosition() + 5);
			page.setBackgroundType(DashboardModel.BackgroundType.values()[backgroundTypeSpinner.getSelectedItemPosition()]);
			((DashboardFragment)getTargetFragment()).refreshView();
			BackgroundSettingsFragment.this.dismiss();
		});
		// Sets the initial visibility directly, once every view field has been assigned.
		updateVisibility();
		return root;
	}

	/**
	 * Exactly one of the two views is visible: the tile spinner for TILE_PATTERN, and the colour
	 * container for any other type.
	 */
	private void updateVisibility() {
		tileSpinner.setVisibility(DashboardModel.BackgroundType.values()[backgroundTypeSpinner.getSelectedItemPosition()] == DashboardModel.BackgroundType.TILE_PATTERN ? View.VISIBLE : View.GONE);
		tileContainer.setVisibility(DashboardModel.BackgroundType.values()[backgroundTypeSpinner.getSelectedItemPosition()] == DashboardModel.BackgroundType.TILE_PATTERN ? View.GONE : View.VISIBLE);
	}

	/**
	 * The colour goes into the page immediately, so it stays on the page object even if the dialog
	 * closes without accept.
	 */
	public void setBackgroundColour(int colour) {
		colourBlock.setBackgroundColor(colour);
		page.setBackgroundColour(colour);
	}

	/**
	 * Builds one row per tile asset, showing an SVG preview and a readable title. getItem and
	 * getItemId return placeholders because callers use positions directly.
	 */
	class TileSpinnerAdapter extends BaseAdapter {
		LayoutInflater inflater = LayoutInflater.from(ElleRenApplication.getAppContext());

		public TileSpinnerAdapter() {
		}

		@Override
		public int getCount() {
			return tileNames.length;
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		private final SVGFlyweightFactory svgLoader = SVGFlyweightFactory.getInstance();

		@SuppressLint("InflateParams") @Override
		public View getView(final int position, View view, ViewGroup container) {
			// Reuses the recycled row view when one is passed in, and inflates a new row only
			// otherwise.
			if (view == null) {
				view = inflater.inflate(R.layout.widget_settings_design_spinner_row_layout, null);
			}

			SVGParserRenderer result;
			try {
				// The asset is opened again on every getView call. An open or parse failure is
				// only logged, and the row still gets its title.
				result = svgLoader.get(assets.open("svg_tiles/" + tileNames[position]), tileNames[position], ElleRenApplication.getAppContext());
				SVGView imageView = (SVGView) view.findViewById(R.id.svg_image);
				imageView.setSVGRenderer(result, null);
				imageView.invalidateBitmap();
			} catch (FileNotFoundException e) {
				CrashLogger.logException(e);
			} catch (IOException e) {
				CrashLogger.logException(e);
			}

			TextView name = (TextView) view.findViewById(R.id.svg_title);
			// Builds the title by replacing underscores and cutting a four-character extension, so
			// "dark_grid.svg" becomes "dark grid" and then "Dark grid".
			String beautiedName = tileNames[position].replace("_", " ");
			beautiedName = beautiedName.substring(0, beautiedName.length() - 4);
			name.setText(Character.toUpperCase(beautiedName.charAt(0)) + beautiedName.substring(1));
			return view;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Closing on pause drops any slider, spinner or type edits not yet accepted; only a colour
		// already written stays.
		dismiss();
	}
	
	/**
	 * Routes the value by comparing the seek bar's identity. fromUser is ignored, so calls from
	 * setProgress update the fields as well.
	 */
	@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (seekBar == lightSpotSeekBar) {
			lightSpot = progress;
		}
		else if (seekBar == gradientSeekBar) {
			lightGradient = progress;
		}
	}

	@Override public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
