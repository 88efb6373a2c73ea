/*
 * Page backed by a ViewDefinition. It opens a curve editor fragment that receives this page, and
 * shows the curve indicator icon. setSource must run before getSourceName, which reads the title
 * from the source.
 */
package com.elleren.tuningui.pages;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.elleren.R;
import com.elleren.ecu.definition.ViewDefinition;
import com.elleren.tuningui.curve.BaseTuningFragment;
import com.elleren.tuningui.curve.CurveEditorFragment;
import com.trevorpage.tpsvg.SVGDrawable;
import com.trevorpage.tpsvg.SVGParserRenderer;

public class IndicatorPage extends UiPage
{

    private ViewDefinition source;

    @Override
    public BaseTuningFragment createFragment()
    {
        return CurveEditorFragment.newInstance(this);
    }

    @Override
    public Drawable createIcon(Context context)
    {
        int size = context.getResources().getDimensionPixelOffset(R.dimen.controlbar_drawable_dimension);
        return new SVGDrawable(new SVGParserRenderer(context, R.raw.icon_page_indicator_curve), size, size);

    }

    public ViewDefinition getSource()
    {
        return source;
    }

    /**
     * Throws NullPointerException if setSource has not been called.
     */
    public String getSourceName()
    {
        return source.getTitle();
    }

    public void setSource(ViewDefinition source)
    {
        this.source = source;
    }
}
