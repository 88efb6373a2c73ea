/*
 * TablePage variant whose TableEditorFragment is created with true instead of false.
 */
package com.elleren.tuningui.pages;

import com.elleren.tuningui.curve.BaseTuningFragment;
import com.elleren.tuningui.curve.TableEditorFragment;

public class TableFormPage extends TablePage
{
    @Override
    public BaseTuningFragment createFragment()
    {
        return TableEditorFragment.newInstance(this, true);
    }
}
