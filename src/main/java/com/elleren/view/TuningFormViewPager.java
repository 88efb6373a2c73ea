/*
 * Builds the pages of a swipeable tuning form from one definition held in AppState, then attaches
 * a TuningFormAdapter to show them. setup walks the definition once through addFragments, which
 * appends a TuningFragmentEntry to the fragments list for each match it finds. A name is looked up
 * as a table in the table tree first, then as an output, then as a variable. refresh can only run
 * after setup, because setup is where the adapter is assigned.
 */
package com.elleren.view;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;

import com.elleren.AppState;
import com.elleren.g.ConfigOutput;
import com.elleren.g.ConfigVariable;
import com.elleren.g.EcuConfig;
import com.elleren.q.TableInfo;
import com.elleren.q.TableLeaf;
import com.elleren.q.TableNode;

import java.util.ArrayList;

public class TuningFormViewPager extends ViewPager {
    private TuningFormAdapter adapter;
    /**
     * Filled only by addFragments, in the order pages are found; group children keep their listed
     * order.
     */
    ArrayList fragments;

    public TuningFormViewPager(Context context) {
        super(context);
        fragments = new ArrayList(); 
        init();
    }

    public TuningFormViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        fragments = new ArrayList();
        init();
    }

    private void init() {
        // With a limit of 50, up to 50 pages on each side of the current one stay alive instead of
        // being rebuilt on each swipe.
        setOffscreenPageLimit(50);
        setHorizontalFadingEdgeEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public final void setup(FragmentManager fragmentManager, int definitionIndex, String parentTableName, String tableName) {
        // All entries are collected before the adapter is built and attached.
        addFragments(definitionIndex, parentTableName, tableName, null);
        adapter = new TuningFormAdapter(this, fragmentManager);
        setAdapter(adapter);
    }


    /**
     * title is null at the top level and is the group's title when called for a group's child;
     * only output and variable entries store it. A name that matches no table, output or variable
     * adds no page.
     */
    private void addFragments(int definitionIndex, String parentTableName, String tableName, String title) {
        TuningFragmentEntry fragmentEntry;
        EcuConfig ecuConfig = AppState.getInstance().getDefinition(definitionIndex);
        TableInfo tableInfo = ecuConfig.getTableTree().findTable(parentTableName, tableName);
        final String TAG = "TuningFormPagerFragment";
        if (tableInfo != null) {
            if (tableInfo.isLeaf()) {
                Log.d(TAG, "Add fgmt for " + parentTableName);

                fragmentEntry = new TuningFragmentEntry(this, (byte)0); 
                fragmentEntry.setDefinitionIndex(definitionIndex);
                fragmentEntry.setParentTableName(parentTableName);
                fragmentEntry.setTableName(tableName);
                fragmentEntry.setTitle(tableInfo.getTitle());
                fragments.add(fragmentEntry);
            } else if (tableInfo.isGroup()) {
                // A group adds one page per child, recursing by the child's name
                for (TableNode leaf : (ArrayList<TableNode>) tableInfo.getChildren()) { 
                    Log.d(TAG, "Call buildPanels for " + ((TableLeaf)leaf).getName());
                    addFragments(definitionIndex, ((TableLeaf)leaf).getName(), tableName, tableInfo.getGroupTitle());
                }
            }
        } else {
            // Only reached when the table tree has no match; outputs are tried before variables.
            ConfigOutput configOutput = ecuConfig.getOutput(parentTableName);
            if (configOutput != null) {
                fragmentEntry = new TuningFragmentEntry(this, (byte)0); 
                fragmentEntry.setDefinitionIndex(definitionIndex);
                fragmentEntry.setParentTableName(parentTableName);
                fragmentEntry.setTableName(tableName);
                fragmentEntry.setTitle(configOutput.getTitle());
                fragmentEntry.markOutput();
                fragmentEntry.setGroupTitle(title);
                fragments.add(fragmentEntry);
            } else {
                ConfigVariable configVariable = ecuConfig.getVariable(parentTableName);
                if (configVariable != null) {
                    fragmentEntry = new TuningFragmentEntry(this, (byte)0); 
                    fragmentEntry.setDefinitionIndex(definitionIndex);
                    fragmentEntry.setParentTableName(parentTableName);
                    fragmentEntry.setTableName(tableName);
                    fragmentEntry.setTitle(configVariable.getTitle());
                    fragmentEntry.markVariable();
                    fragmentEntry.setGroupTitle(title);
                    fragments.add(fragmentEntry);
                }
            }
        }
    }

    public final void refresh() {
        // Throws if setup has not run yet, since adapter is still null then.
        adapter.notifyDataSetChanged();
    }
}
