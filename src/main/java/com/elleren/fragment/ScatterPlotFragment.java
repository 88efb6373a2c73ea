/*
 * Builds a scatter plot of one log file, with three channel pickers for the X, Y and Z axes and a
 * gradient legend for Z. onCreateView loads the log named in the arguments and fills all three
 * spinners from one adapter of its channel names. It then restores each axis from preferences with
 * a fallback and wires the spinners so that each change is saved and redraws the plot.
 * updateScatterPlot pushes the chosen labels to the graph and copies the graph's Z range and label
 * to the legend.
 */
package com.elleren.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.elleren.AppPreferences;
import com.elleren.R;
import com.elleren.widget.ScatterGraphSurfaceView;
import com.elleren.widget.ZAxisGradientView;

public class ScatterPlotFragment extends Fragment {

	private ScatterGraphSurfaceView graphView;
	private ZAxisGradientView gradientView;
	private Spinner xAxisSpinner;
	private Spinner yAxisSpinner;
	private Spinner zAxisSpinner;

	/**
	 * Does nothing until all three spinners have a selection, e.g. before adapters are set or when
	 * the log has no channels.
	 */
	public void updateScatterPlot() {
		final Object x = xAxisSpinner.getSelectedItem();
		final Object y = yAxisSpinner.getSelectedItem();
		final Object z = zAxisSpinner.getSelectedItem();
		if (x != null && y != null && z != null) {
			graphView.setAxisLabels(x.toString(), y.toString(), z.toString());
			// The range and label are read back after setAxisLabels, so the legend follows the
			// newly chosen Z channel.
			final float[] range = graphView.getRange();
			final String zAxis = graphView.getLabel();
			gradientView.setRange(range[0], range[1], zAxis);
			gradientView.invalidate();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.scatter_plot, null);

		xAxisSpinner = (Spinner) view.findViewById(R.id.xAxisSpinner);
		yAxisSpinner = (Spinner) view.findViewById(R.id.yAxisSpinner);
		zAxisSpinner = (Spinner) view.findViewById(R.id.zAxisSpinner);

		gradientView = (ZAxisGradientView) view.findViewById(R.id.zAxisGradient);
		graphView = (ScatterGraphSurfaceView) view.findViewById(R.id.scatterGraph);

		final String logFileName = getArguments().getString("logFileName");

		// Without a file name the spinners stay empty and no listeners are attached.
		if (logFileName != null) {
			graphView.setEnabledByName(logFileName);

			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, graphView.getModel()
					.getNames());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			xAxisSpinner.setAdapter(adapter);
			yAxisSpinner.setAdapter(adapter);
			zAxisSpinner.setAdapter(adapter);

			String x = AppPreferences
					.getString(R.string.prefkey_scatter_plot_x_axis);
			String y = AppPreferences
					.getString(R.string.prefkey_scatter_plot_y_axis);
			String z = AppPreferences
					.getString(R.string.prefkey_scatter_plot_z_axis);

			// A saved channel missing from this log falls back to RPM, then to the first channel;
			// Y and Z do the same with MAP and MAT, then the second and third channels.
			if (graphView.getModel().indexOfChannel(x) == -1) {
				if (graphView.getModel().indexOfChannel("RPM") > -1){
					x = "RPM";
				}
				else
				{
					x = graphView.getModel().getName(0);
				}
			}

			if (graphView.getModel().indexOfChannel(y) == -1) {
				if (graphView.getModel().indexOfChannel("MAP") > -1){
					y = "MAP";
				}
				else
				{
					y = graphView.getModel().getName(1);
				}
			}
			if (graphView.getModel().indexOfChannel(z) == -1) {
				if (graphView.getModel().indexOfChannel("MAT") > -1){
					z = "MAT";
				}
				else
				{
					z = graphView.getModel().getName(2);
				}
			}
			// One pass over the shared adapter selects the matching entry for each axis; a name
			// that matches nothing leaves that spinner at its default position.
			for (int i = 0; i < xAxisSpinner.getAdapter().getCount(); i++) {
				if (adapter.getItem(i).equals(x)) {
					xAxisSpinner.setSelection(i);
				}
				if (adapter.getItem(i).equals(y)) {
					yAxisSpinner.setSelection(i);
				}
				if (adapter.getItem(i).equals(z)) {
					zAxisSpinner.setSelection(i);
				}
			}

			// Each pick stores the new axis name under its preference key before redrawing, so the
			// next opening restores it.
			xAxisSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					AppPreferences
							.putString(R.string.prefkey_scatter_plot_x_axis,
									xAxisSpinner.getSelectedItem().toString());
					updateScatterPlot();
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			yAxisSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					AppPreferences
							.putString(R.string.prefkey_scatter_plot_y_axis,
									yAxisSpinner.getSelectedItem().toString());
					updateScatterPlot();
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			zAxisSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					AppPreferences
							.putString(R.string.prefkey_scatter_plot_z_axis,
									zAxisSpinner.getSelectedItem().toString());
					updateScatterPlot();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			// Draws once with the restored choices, without waiting for a selection callback.
			updateScatterPlot();
		}
		return view;
	}
}
