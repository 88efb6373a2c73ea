/*
 * Wraps one dialog panel as a form page whose view is built once by FormLayoutCreator and then
 * reused for display and merging. setEntry must be called before inflateView, evaluateEnablers,
 * release or any getter, since they all read the panel. PageFactory.inflateAll triggers
 * inflateView because shouldInflate returns true. getViewForDisplay lays out a TuningFormLayout
 * before returning it. mergeWith folds a later page's form layout and its binders into this page,
 * so that page can be dropped.
 */
package com.elleren.tuningui.pages;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elleren.R;
import com.elleren.dialog3.CloseButtonMember;
import com.elleren.dialog3.DialogMember;
import com.elleren.dialog3.DialogPanel;
import com.elleren.tuningui.curve.BaseTuningFragment;
import com.elleren.tuningui.curve.TuningFormFragment;
import com.elleren.tuningui.view.FormLayoutCreator;
import com.elleren.tuningui.view.TuningFormLayout;
import com.trevorpage.tpsvg.SVGDrawable;
import com.trevorpage.tpsvg.SVGParserRenderer;

public class FormPage extends UiPage
{
    private static final String TAG = "com.elleren.tuningui.j.b";
    private DialogPanel entry;
    private ViewGroup view;

    @Override
    protected void inflateView(int availableW, int availableH, Context context)
    {
        // The view is created only on the first call; later calls keep that view even if the
        // available size has changed.
        if (view == null)
        {
            // The context must be an Activity, because the cast throws ClassCastException for any
            // other Context.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            // The panel index is passed to createForm as a string, the same value getIdString
            // returns.
            String pid = "" + entry.getIndex();
            view = FormLayoutCreator.createForm(pid, entry, inflater, availableW, availableH, context);
        }
    }

    @Override
    public View getView()
    {
        return view;
    }

    public void evaluateEnablers()
    {
        Log.d(TAG, "Evaluating enabling expressions");
        // Each member's listener is notified in turn, so enabling expressions are re-run against
        // the current values.
        for (DialogMember m : entry.getMembers())
        {
            m.notifyListener();
        }
    }

    /**
     * Drops the members' enabling listeners, which hold on to this page's views.
     */
    public void release()
    {
        for (DialogMember m : entry.getMembers())
        {
            m.setListener(null);
        }
    }

    public String getEntryName()
    {
        return entry.getTitle();
    }

    public String getIdString()
    {
        return Integer.toString(entry.getIndex());
    }

    public View getViewForDisplay()
    {
        // Only a TuningFormLayout is arranged; any other view, or null before inflateView has run,
        // is returned unchanged.
        if (view instanceof TuningFormLayout)
        {
            ((TuningFormLayout) view).arrange();
        }
        return view;
    }

    public String getLabel()
    {
        return entry.getDescription();
    }

    public boolean hasSwitchEntries()
    {
        for (DialogMember m : entry.getMembers())
        {
            // Returns at the first CloseButtonMember found; a panel with no members gives false.
            if (m instanceof CloseButtonMember)
            {
                return true;
            }
        }
        return false;
    }

    public void setEntry(DialogPanel entry)
    {
        this.entry = entry;
    }

    @Override
    public boolean shouldInflate()
    {
        // Returning true makes inflateAll build this page's view and lets removeMergedPages use it
        // as a merge target.
        return true;
    }

    @Override
    public Drawable createIcon(Context context)
    {
        int size = context.getResources().getDimensionPixelOffset(R.dimen.controlbar_drawable_dimension);
        return new SVGDrawable(new SVGParserRenderer(context,
                                                          R.raw.icon_page_indicator_form), size, size);
    }

    @Override
    public boolean mergeWith(UiPage page)
    {
        View other = page.getView();
        // Both pages need an inflated TuningFormLayout; if either view is null or of another type,
        // nothing is merged.
        if (view instanceof TuningFormLayout && other instanceof TuningFormLayout)
        {
            if (((TuningFormLayout) view).mergeLayout((TuningFormLayout) other))
            {
                // The other page's binders are appended so that refreshComponents on this page
                // also refreshes the merged fields.
                components.addAll(page.components);
                return true;
            }
        }
        return false;
    }

    @Override
    public BaseTuningFragment createFragment()
    {
        return TuningFormFragment.newInstance(this);
    }
}
