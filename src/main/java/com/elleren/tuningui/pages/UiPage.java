package com.elleren.tuningui.pages;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.elleren.dialog3.TableRefItem;
import com.elleren.tuningui.curve.BaseTuningFragment;
import com.elleren.tuningui.panel.TuningFieldBinder;

import java.util.ArrayList;

/**
 * Base class for one tuning page. PageFactory sets the name, signature and orientation, and
 * subclasses supply the fragment and the icon.
 */
public abstract class UiPage
{
    private TableRefItem.Position orientation;
    private String name;
    private String ecuSignature;
    /**
     * Package-visible so that FormPage.mergeWith can take over another page's binders.
     */
    ArrayList<TuningFieldBinder> components = new ArrayList<TuningFieldBinder>();

    protected UiPage()
    {
    }

    protected void inflateView(int availableW, int availableH, Context context)
    {
        // for subclasses
    }

    /**
     * @return the fragment implementation.
     */
    public abstract BaseTuningFragment createFragment();

    /**
     * @return a drawable to represent this page.
     */
    public abstract Drawable createIcon(Context context);

    public void addComponent(TuningFieldBinder binder)
    {
        components.add(binder);
    }

    public String getEcuSignature()
    {
        return ecuSignature;
    }

    public String getName()
    {
        return name;
    }

    /**
     * UNDEFINED counts as north/south, so such pages may merge. A null orientation, on a page
     * never given one, does not.
     */
    boolean hasNorthSouthOrientation()
    {
        return orientation == TableRefItem.Position.NORTH || orientation == TableRefItem.Position.SOUTH
                || orientation == TableRefItem.Position.UNDEFINED;
    }

    /**
     * Perform any merges that might be possible.
     *
     * @param page the page to merge into this one
     * @return true if merged with the other page.
     */
    public boolean mergeWith(UiPage page)
    {
        // By default pages never merge, so removeMergedPages keeps them.
        return false;
    }

    public void refreshComponents()
    {
        for (TuningFieldBinder b : components)
        {
            b.refresh();
        }
    }

    void setEcuSignature(String ecuSignature)
    {
        this.ecuSignature = ecuSignature;
    }

    public void setOrientation(TableRefItem.Position orientation)
    {
        this.orientation = orientation;
    }

    void setName(String name)
    {
        this.name = name;
    }

    /**
     * @return true if this page builds its view through inflateView.
     */
    public boolean shouldInflate()
    {
        return false;
    }

    public View getView()
    {
        // Pages that do not inflate have no view of their own.
        return null;
    }
}
