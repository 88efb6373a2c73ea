/*
 * Page backed by a TableDefinition. It opens a table editor fragment in its non-form mode, passing
 * false, and shows the table icon. PageFactory builds it when methodName matches a table's name.
 */
package com.elleren.tuningui.pages;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.elleren.R;
import com.elleren.ecu.definition.TableDefinition;
import com.elleren.tuningui.curve.BaseTuningFragment;
import com.elleren.tuningui.curve.TableEditorFragment;
import com.trevorpage.tpsvg.SVGDrawable;
import com.trevorpage.tpsvg.SVGParserRenderer;

public class TablePage extends UiPage
{

    private TableDefinition tableSource;

    @Override
    public BaseTuningFragment createFragment()
    {
        return TableEditorFragment.newInstance(this, false);
    }

    @Override
    public Drawable createIcon(Context context)
    {
        int size = context.getResources().getDimensionPixelOffset(R.dimen.controlbar_drawable_dimension);
        return new SVGDrawable(new SVGParserRenderer(context, R.raw.icon_page_indicator_table),
                                                          size, size);
    }

    public TableDefinition getTableSource()
    {
        return tableSource;
    }
    
    /**
     * Returns the definition's id rather than its title, and needs setTableSource to have been
     * called first.
     */
    public String getTableName()
    {
        return tableSource.getId();
    }

    /**
     * Set by PageFactory before the page is returned; getTableName reads it.
     */
    public void setTableSource(TableDefinition tableSource)
    {
        this.tableSource = tableSource;
    }
}
