package com.elleren;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.elleren.SeriesDatabase.Series;

/**
 * Settings screen listing graph series grouped by division. Each row's spinner holds a delete
 * entry, then one move entry per division when there is more than one division, then the series
 * names.
 */
public class GraphSettings extends Activity
{
    private String[]         spinnerItems;
    private String[]         seriesNames;
    private SeriesDatabase   database;
    /**
     * Number of pending selection callbacks to swallow. It is raised once per spinner before that
     * spinner is populated and lowered as each callback fires.
     */
    private int              ignoreSelections;
    private int              divisions;
    private int              nextSpinnerId;

    /**
     * Index of the first series name in spinnerItems. It is 1 with a single division and 1 +
     * divisions otherwise, e.g. 4 with three divisions.
     */
    private int              seriesOffset;

    /**
     * draw a single row with a title
     */
    private void addDivisionRow(final ViewGroup parentContainer, final int divisionNr)
    {
        final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View rowView = inflater.inflate(R.layout.graph_settings_series_subtitle, null, false);
        final String divisionName = String.format("Division %d", divisionNr);

        ((TextView)rowView.findViewById(R.id.subtitle_text)).setText(divisionName);
        parentContainer.addView(rowView);

        ((Button)rowView.findViewById(R.id.button_add_series)).setOnClickListener(v -> {
            // With no series names, seriesOffset equals the array length, so nothing is inserted
            // and the list is only redrawn.
            if (seriesOffset < spinnerItems.length)
            {
                // Add a new series using the first available series name
                database.insertSeries(spinnerItems[seriesOffset], Color.RED, divisionNr);
            }
            refreshSeries();
        });
    }

    /**
     * Reload the graph series from the database and refresh the settings display
     */
    private void refreshSeries()
    {
        // Add an additional "delete" option plus a division move option.
        spinnerItems = new String[1 + seriesNames.length + (divisions>1?divisions:0)];

        // Insert seriesNames after the delete and move options
        System.arraycopy(seriesNames, 0, spinnerItems, 1 + (divisions<=1?0:divisions), seriesNames.length);

        // With 3 divisions and 2 names the array is [delete, move 1, move 2, move 3, name0,
        // name1]. With one division there are no move entries, so names start at index 1.
        spinnerItems[0] = ElleRenApplication.getAppContext().getResources().getString(R.string.delete_this_series);
        if (divisions > 1)
        {
            for (int i = 1; i <= divisions; ++i)
            {
                spinnerItems[i] = ElleRenApplication.getAppContext().getResources()
                                .getString(R.string.move_to_division) + i + "]";
            }
        }

        // The offset of seriesNames in the final String[] is reflected in the use of
        // seriesOffset below.
        seriesOffset = 1 + (divisions<=1?0:divisions);

        final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // One adapter is shared by every row, so all spinners offer the same entries.
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, spinnerItems);
        final Series[] graphSeries = database.getSeries();
        final LinearLayout container = findViewById(R.id.graph_series_container);
        int currentDivision = 0;

        // Rows are rebuilt from scratch on every refresh.
        container.removeAllViews();

        for (final Series series : graphSeries)
        {
            final View rowView;
            final Spinner spinner;
            final int seriesId;
            final Button colourButton;

            // If this series opens a new division, then we need to add a header.
            while (currentDivision < series.division && currentDivision < divisions)
            {
                // A header is emitted for each division up to this series' division, so empty
                // divisions still get a header. This assumes series arrive in ascending division
                // order, since a lower division after a higher one gets no header of its own.
                ++currentDivision;

                // This creates the subtitle that acts as a header and contains the
                // 'add' button.
                addDivisionRow(container, currentDivision);
            }

            // If the config has 2 divisions and a series is set for the 3rd division,
            // we don't show it.
            if (series.division > divisions)
            {
                // This ends the whole loop, so any later series are hidden too. The trailing loop
                // still adds headers for the remaining divisions.
                break;
            }

            rowView = inflater.inflate(R.layout.graph_settings_series_row, null, false);
            spinner = rowView.findViewById(R.id.spinner_series);
            spinner.setAdapter(adapter);
            // Spinner ids come from a counter that keeps growing across refreshes and is only
            // reset in onCreate.
            spinner.setId(nextSpinnerId++);

            // Selected before the listener is set: a spinner not yet laid out reports a selection at
            // once and again when laid out, and only one report per spinner is swallowed below.
            // compare the series.name to the spinner list and select the right item
            for (int i = 0; i < spinnerItems.length; ++i)
            {
                // Names are matched case-insensitively. With no match, setSelection is not called
                // and the spinner keeps its first entry.
                if (spinnerItems[i].equalsIgnoreCase(series.name))
                {
                    spinner.setSelection(i);
                    break;
                }
            }

            seriesId = series.id;
            ++ignoreSelections; // The setOnItemSelectedListener() will fire even when
                                // the spinner is populated without user-interaction
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
                {
                    // The swallow count is not tied to one spinner, so whichever spinner fires
                    // first consumes it.
                    if (ignoreSelections > 0)
                    {
                        --ignoreSelections;
                    }
                    else if (position == 0)
                    {
                        ElleRenApplication.setDebugging(true);
                        // Position 0 is the delete entry. The row is removed by its id and the
                        // list is rebuilt.
                        try (SQLiteDatabase db = database.getWritableDatabase())
                        {
                            db.delete("table_layouts", "_id=" + seriesId, null);
                        }
                        refreshSeries();
                    }
                    else if (position <= divisions && divisions > 1)
                    {
                        // Positions 1..divisions are move entries, and the position equals the
                        // target division number.
                        database.updateSeriesDivision(seriesId, position);
                        refreshSeries();
                    }
                    else
                    {
                        // Any other position is a series name. Renaming does not rebuild the list.
                        database.updateSeriesName(seriesId, spinnerItems[position]);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView)
                {
                }

            });

            container.addView(rowView);

            colourButton = rowView.findViewById(R.id.button_colour);
            colourButton.setContentDescription(series.name + " colour");
            colourButton.setOnClickListener(new ColourButtonListener(this, seriesId));
            ((GradientDrawable) colourButton.getCompoundDrawables()[0]).setColor(series.colour);
        }

        // Adds headers for trailing divisions that hold no series, so every division gets an add
        // button.
        while (currentDivision < divisions)
        {
            ++currentDivision;
            addDivisionRow(container, currentDivision);
        }
    }

    /**
     * Reached from ColourButtonListener after a colour is picked. It stores the colour and
     * rebuilds the rows.
     */
    public void setSeriesColour(int seriesId, int colour)
    {
        database.updateSeriesColour(seriesId, colour);
        refreshSeries();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ignoreSelections = 0;
        nextSpinnerId = 0;
        database = new SeriesDatabase(ElleRenApplication.getAppContext());
        divisions = AppPreferences.getInt(R.string.prefkey_graph_divisions);
        // 0 is what getInt returns for a missing key. It is stored as 1 so later reads agree.
        if (divisions == 0)
        {
            divisions = 1;
            AppPreferences.putInt(R.string.prefkey_graph_divisions, 1);
        }
        seriesNames = database.getSignatures();
        setContentView(R.layout.graph_settings_layout);

        // initialise the number_divisions spinner
        {
            final Spinner dialSpinner = findViewById(R.id.spinner_number_divisions);

            if (divisions > 0)
            {
                // Spinner position is the division count minus one, e.g. position 2 for three
                // divisions.
                dialSpinner.setSelection(divisions - 1);
            }
            dialSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
                    {
                        // Skips callbacks that repeat the current count, such as one following the
                        // setSelection above, so no redundant refresh or preference write happens.
                        if (divisions != position + 1)
                        {
                            divisions = position + 1;

                            AppPreferences.putInt(R.string.prefkey_graph_divisions, divisions);

                            refreshSeries();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView)
                    {
                    }
            });
        }
        // Builds the rows for the initial state.
        refreshSeries();
    }

}
