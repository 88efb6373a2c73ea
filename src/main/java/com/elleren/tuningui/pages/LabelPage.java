/*
 * Page for a single label of a gauge definition, chosen by index. Its fragment is a
 * PortEditorFragment configured entirely through an arguments bundle: the ECU signature, the page
 * name, the port index and the label text at that index.
 */
package com.elleren.tuningui.pages;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.elleren.R;
import com.elleren.ecu.definition.GaugeDefinition;
import com.elleren.tuningui.curve.BaseTuningFragment;
import com.elleren.tuningui.curve.PortEditorFragment;
import com.trevorpage.tpsvg.SVGDrawable;
import com.trevorpage.tpsvg.SVGParserRenderer;

public class LabelPage extends UiPage
{
    private GaugeDefinition labelSource;
    private int index;

    @Override
    public BaseTuningFragment createFragment()
    {
        // The index doubles as the port number, so label i of the gauge maps to port i.
        int portNumber = index;
        PortEditorFragment fragment = new PortEditorFragment();
        Bundle args = new Bundle();
        args.putString("ecu_definition_namespace", getEcuSignature());
        args.putString("editor", getName());
        args.putInt("index", portNumber);
        // The index must be within the label list; PageFactory assigns 0 to n-1 over that same
        // list, so each index it sets is valid.
        args.putString("label", getLabelSource().getLabels().get(portNumber));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Drawable createIcon(Context context)
    {
        int size = context.getResources().getDimensionPixelOffset(R.dimen.controlbar_drawable_dimension);
        return new SVGDrawable(new SVGParserRenderer(context, R.raw.icon_page_indicator_form),
                                                          size, size);
    }

    public GaugeDefinition getLabelSource()
    {
        return labelSource;
    }

    public void setIndex(int i)
    {
        index = i;
    }

    public void setLabelSource(GaugeDefinition labelSource)
    {
        this.labelSource = labelSource;
    }
}
