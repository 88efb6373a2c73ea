/*
 * Joins one page's saved model to the live gauges built from it, and keeps the snap grid, light
 * overlay and background settings that read the same model. Pages are built from a saved model or
 * created empty at a given author size. They are rescaled by one of two steps: a display-only
 * scale that is undone by the next call, or a permanent scale that rewrites the sizes, grid
 * interval and author size in the model. A dirty flag is set by changes and read-and-cleared by
 * consumeDirty. toModel writes the gauge order back into the model for saving.
 */
package com.elleren.dashboard.editor;

import android.graphics.Rect;
import android.graphics.Region;

import com.elleren.dashboard.DashboardException;
import com.elleren.dashboard.button.GaugeBase;
import com.elleren.dashboard.persistence.ComponentModelBase;
import com.elleren.dashboard.persistence.DashboardModel;
import com.elleren.dashboard.pager.LightOverlay;
import com.elleren.dashboard.widget.SnapGrid;
import com.elleren.ecu.provider.ComponentContext;
import com.elleren.log.DebugLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DashboardPage{
	/**
	 * Copy-on-write list, so loops over it see a fixed snapshot even if gauges are added or
	 * removed meanwhile; list order is drawing order, with the end at the front.
	 */
	private final transient List<GaugeBase> components = new CopyOnWriteArrayList<GaugeBase>();
	private final LightOverlay lightOverlay;
    private final DashboardModel model;
    private transient boolean dirty;
    private final SnapGrid snapGrid;

    /**
     * Components that fail to build are logged and skipped, and null results are dropped, so the
     * page may hold fewer gauges than the model lists.
     */
    public DashboardPage(DashboardModel model, ComponentContext componentFactory){
        for(ComponentModelBase cm : model.getComponents()) {
            try {
                GaugeBase gb = cm.getComponent(componentFactory);
                if (gb != null) {
                    addComponent(gb);
                }
            } catch (DashboardException e) {
                DebugLog.error("Failure to create dashboad component", e);
            }
        }
        this.model = model;
        this.lightOverlay = new LightOverlay(model);
        this.snapGrid = new SnapGrid(model);
        dirty = true;
        updateOverlaps();
    }

    /**
     * Empty page with a fresh model, a 15-dip snap grid and the given author size.
     */
    public DashboardPage(int authorWidth, int authorHeight) {
        this.model = new DashboardModel();
        this.lightOverlay = new LightOverlay(model);
        this.snapGrid = new SnapGrid(model);
        snapGrid.setSnapIntervalDip(15);
        dirty = true;
        model.setAuthorWidth(authorWidth);
        model.setAuthorHeight(authorHeight);
    }

    public void addComponent(GaugeBase gb){
        components.add(gb);
        // Sets the selected flag, the same flag that markAllForRedraw sets on every gauge.
        gb.setSelected(true);
    }

    /**
     * Scale is the smaller of the two ratios so the page fits both sides, then rounded down to
     * whole grid steps: with author 1000 by 2000, display 900 by 1900 and a 15-dip grid, the
     * ratios are 0.9 and 0.95, 15 times 0.9 is cut to 13, and the scale is 13/15, about 0.867.
     * Unless both sides differ from the author size the scale is 1, which clears an earlier
     * display scale.
     */
    void applyDisplayScale(int displayWidth, int displayHeight){
    	float scale = 1;
    	if (displayWidth > 10 && displayHeight > 10 && displayWidth != model.getAuthorWidth() && displayHeight != model.getAuthorHeight()) {
			float scaleW = (float)displayWidth / model.getAuthorWidth();
			float scaleH = (float)displayHeight / model.getAuthorHeight();
			float scaleUncorrected = Math.min(scaleW, scaleH);//greatest scale possible without page going off screen on one or other axes
			int snap = (int) (model.getSnapGridIntervalDip() * scaleUncorrected);
			scale = (float)snap / model.getSnapGridIntervalDip();//adjust to give nicer scale that lines up with the snap grid, without necessarily being about to provide what was requested as long as we use the same scale for w, h, x, y, everything will line up nicely
    	}
    	DebugLog.debug("applyDisplayScale: " + displayWidth + " " + displayHeight + ", chosen scale: " + scale);
    	for(ComponentModelBase cm : model.getComponents()) {
    		cm.scaleForDisplay(scale);
		}
    	for(GaugeBase gb : components){
    		gb.refreshLayout();
    	}
	}
	
	/**
	 * Clears any display scale before the permanent one so the two are not stacked.
	 */
	void applyPermanentScale(int displayWidth, int displayHeight){
    	for(ComponentModelBase cm : model.getComponents()) {
    		cm.scaleForDisplay(1);
		}
		float scale = 1;
    	if (displayWidth > 10 && displayHeight > 10 && displayWidth != model.getAuthorWidth() && displayHeight != model.getAuthorHeight()) {
			float scaleW = (float)displayWidth / model.getAuthorWidth();
			float scaleH = (float)displayHeight / model.getAuthorHeight();
			float scaleUncorrected = Math.min(scaleW, scaleH);
			int snap = (int) (model.getSnapGridIntervalDip() * scaleUncorrected);
			scale = (float)snap / model.getSnapGridIntervalDip();
	    	DebugLog.debug("applyPermanentScale: " + displayWidth + " " + displayHeight + ", chosen scale: " + scale);
			for(ComponentModelBase cm : model.getComponents()) {
				cm.scaleActualDimensions(scale);
			}
			// Stores the new grid interval and author size in the model, so differsFromAuthor is
			// false for this display afterwards and setAuthorSize skips the page.
			model.setSnapGridIntervalDip(snap);
			snapGrid.setSnapIntervalDip(model.getSnapGridIntervalDip());
			model.setAuthorWidth(displayWidth);
			model.setAuthorHeight(displayHeight);
    	}
    	for(GaugeBase gb : components){
    		gb.refreshLayout();
    	}
	}
	
	boolean differsFromAuthor(int displayWidth, int displayHeight) {
		return model.getAuthorHeight() != displayHeight || model.getAuthorWidth() != displayWidth;
	}
    
    /**
     * Moving the gauge to the end puts it in front; a gauge not on the page is ignored.
     */
    public void bringToFront(GaugeBase gb){
    	if(components.indexOf(gb) > -1){
	    	components.remove(gb);
	    	components.add(gb);
    	}
    }

    /**
     * Each gauge is tested only against the gauges before it: it is flagged if quickReject cannot
     * rule out a meeting with any earlier rectangle, so the first gauge is never flagged. Content
     * bounds are cut to whole pixels for the test.
     */
    void updateOverlaps(){
    	ArrayList<Region> occupied = new ArrayList<>();
    	for(GaugeBase gb : components){
    		Rect nextRect = new Rect((int)gb.getContentLeft(), (int)gb.getContentTop(), (int)gb.getContentRight(), (int)gb.getContentBottom());
    		gb.setSelected(false);
    		for(Region region : occupied) {
        		if (!region.quickReject(nextRect)) {
        			gb.setSelected(true);
        			break;
        		}    			
    		}
    		occupied.add(new Region(nextRect));
    	}
    	dirty = true;
    }
    
    public int getBackgroundColour(){
        return model.getBackgroundColour();
    }

    public LightOverlay getLightOverlay() {
    	return lightOverlay;
    }

	public String getBackgroundResource() {
		return model.getBackgroundResource();
	}

	/**
	 * Reads and clears the flag in one call, so only the first caller after a change sees true.
	 */
	public boolean consumeDirty() {
		boolean lastDirty = dirty;
		dirty = false;
		return lastDirty;
	}

    public DashboardModel.BackgroundType getBackgroundType(){
        return model.getBackgroundType();
    }

	/**
	 * Replaces the model's component list with the gauges' models in current order, so a
	 * bringToFront is kept when the page is saved.
	 */
	public DashboardModel toModel(){
        model.getComponents().clear();
		for(GaugeBase gb : components){
			ComponentModelBase gcm = gb.getModel();
			model.addComponent(gcm);
		}
		return model;
	}
	
    SnapGrid getSnapGrid(){
    	return snapGrid;
    }
    
    public int getSnapIntervalDip() {
    	// The grid interval may be fractional and is rounded to whole dips.
    	return Math.round(snapGrid.getSnapIntervalDip());
    }

	public Collection<GaugeBase> getComponents() {
		// Read-only view; changes go through addComponent, removeComponent and bringToFront.
		return Collections.unmodifiableList(components);
	}

	boolean isPortrait() {
		return model.isPortrait();
	}

	public void removeComponent(GaugeBase go) {
		components.remove(go);
	}

	void markAllForRedraw() {
		for(GaugeBase gb : components){
			gb.setSelected(true);
		}
		dirty = true;
	}

	public void setBackgroundColour(int col) {
		model.setBackgroundColour(col);
		dirty = true;
	}

	public void setBackgroundResource(String background) {
		model.setBackgroundResource(background);
		dirty = true;
	}

	public void setBackgroundType(DashboardModel.BackgroundType backgroundType){
        model.setBackgroundType(backgroundType);
	}
	
	public void setSnapIntervalDip(int pixels) {
		snapGrid.setSnapIntervalDip(pixels);
	}
}
