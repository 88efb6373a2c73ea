/*
 * Keeps a dashboard's pages in two lists, one for portrait and one for landscape, and serves as
 * the drag target that moves, resizes and selects gauges on the current page. The orientation
 * field decides which list getPages and selectPage read, and selectPage sets the page that the
 * drag, hit-test and overlay methods then act on. When the selected gauge is focused, drags move
 * its text instead of the gauge itself. setAuthorSize records the view size; insertAfter needs
 * that size, and setAuthorSize also rescales pages saved at another size. Leaving edit mode saves
 * the whole set.
 */
package com.elleren.dashboard.editor;

import android.graphics.Canvas;
import android.util.AndroidRuntimeException;
import android.util.Log;

import com.elleren.ElleRenApplication;
import com.elleren.dashboard.DashboardFragment;
import com.elleren.dashboard.DashboardSets;
import com.elleren.dashboard.button.GaugeBase;
import com.elleren.dashboard.persistence.DashboardModel;
import com.elleren.ecu.provider.ComponentContext;
import com.elleren.touch.DragController.Bounds;
import com.elleren.touch.DragController.DragTarget;

import java.util.ArrayList;
import java.util.List;

public class DashboardController implements DragTarget<GaugeBase> {
    /**
     * Tag used for every debug log line in this class.
     */
    private static final String TAG = "com.elleren.dashboard.q.b";

    private List<DashboardPage> portraitPages = new ArrayList<>();
    private String dashboardName;
    private List<DashboardPage> landscapePages = new ArrayList<>(); //TODO remove duplication
    /**
     * Size of the containing view, stored by setAuthorSize; both stay 0 until a size above 20 by
     * 20 arrives.
     */
    private int authorWidth = 0, authorHeight = 0;
    /**
     * Current page set by selectPage; null until then or after an out-of-range index, and the
     * move, resize and overlay methods expect it to be set.
     */
    private DashboardPage page;
    /**
     * Last gauge picked or dragged; when it reports focused, the drag methods edit its text
     * position instead of moving the gauge.
     */
    private GaugeBase selectedComponent;
    private boolean editing = false;
    private Callback callback;
    // 0 is portrait, any other value landscape
    private int orientation = 0;

    /**
     * Keeps at least half the gauge inside the view horizontally: with content width 100 and view
     * width 400, x is held within -50 to 350.
     */
    private float clampX(float x, GaugeBase go) {
        if (x < -go.getContentWidth() / 2) x = -go.getContentWidth() / 2;
        if (x > authorWidth - go.getContentWidth() / 2) x = authorWidth - go.getContentWidth() / 2;
        return x;
    }

    /**
     * Snaps both values to the page grid before sizing; while the selected gauge is focused the
     * call does nothing.
     */
    public void resize(Object uo, float x, float y) {
        GaugeBase go = (GaugeBase) uo;
        if (selectedComponent == null || !selectedComponent.isFocused()) {
            go.setSize(page.getSnapGrid().snap(x), page.getSnapGrid().snap(y), true);
        }
    }

    private float clampY(float y, GaugeBase go) {
        if (y < -go.getContentHeight() / 2) y = -go.getContentHeight() / 2;
        if (y > authorHeight - go.getContentHeight() / 2) y = authorHeight - go.getContentHeight() / 2;
        return y;
    }

    /**
     * Final placement of a drag: clamps x and y to the view, then snaps them to the grid, unlike
     * dragTo, which places the gauge without snapping.
     */
    public void moveTo(Object uo, float x, float y) {
        GaugeBase go = (GaugeBase) uo;
        if (selectedComponent != null && selectedComponent.isFocused()) {
            Log.d(TAG, "snap text position");
            selectedComponent.moveSelectedText(x, y);
        } else {
            Log.d(TAG, "snap object position");
            x = clampX(x, go);
            y = clampY(y, go);
            go.setPosition(page.getSnapGrid().snap(x), page.getSnapGrid().snap(y));
        }
    }

    /**
     * Builds the page with the shared component context and files it by the orientation stored in
     * its model.
     */
    public void addPage(DashboardModel components) {
        DashboardPage page = new DashboardPage(components, ComponentContext.INSTANCE);
        if(page.isPortrait()){
            portraitPages.add(page);
        } else {
            landscapePages.add(page);
        }
    }

    /**
     * Sizes the new page from the view with its sides swapped to fit the orientation of the given
     * page, so a 1080 by 1920 view gives 1080 by 1920 for portrait and 1920 by 1080 for landscape.
     * The page goes straight after the given one; if the given page is not in its list, indexOf
     * returns -1 and the new page goes first. Throws until setAuthorSize has stored a valid size.
     */
    public DashboardPage insertAfter(DashboardPage orientationPreference) {
        if (authorWidth > 0 && authorHeight > 0) {
            DashboardPage newPage;
            if (orientationPreference.isPortrait()) {
            	if(authorWidth < authorHeight){
            		newPage = new DashboardPage(authorWidth, authorHeight);
            	} else {
            		newPage = new DashboardPage(authorHeight, authorWidth);
            	}
                portraitPages.add(portraitPages.indexOf(orientationPreference) + 1, newPage);
            } else {
            	if(authorWidth > authorHeight){
            		newPage = new DashboardPage(authorWidth, authorHeight);
            	} else {
            		newPage = new DashboardPage(authorHeight, authorWidth);
            	}
            	 landscapePages.add(landscapePages.indexOf(orientationPreference) + 1, newPage);
            }
            selectedComponent = null;
            return newPage;
        } else {
            throw new AndroidRuntimeException("Trying to add new dashboard without valid author (containing View) dimensions");
        }
    }
    
    /**
     * Any value other than 0 selects the landscape list; the live list is returned, so callers
     * that change it change the controller.
     */
    public List<DashboardPage> getPages() {
        return orientation == 0 ? portraitPages : landscapePages;
    }

    public GaugeBase getSelectedComponent() {
        return selectedComponent;
    }

    public DashboardPage getCurrentPage(){
        return page;
    }

    /**
     * Looks in the list matching the page's own orientation, not the current one; returns -1 if
     * the page is absent.
     */
    public int indexOfPage(DashboardPage newPage) {
        if(newPage.isPortrait()){
            return portraitPages.indexOf(newPage);
        } else {
            return landscapePages.indexOf(newPage);
        }
    }

    public List<DashboardPage> getLandscapePages() {
        return landscapePages;
    }

    /**
     * Shares the lock with selectPage so the page cannot be swapped during the scan. Every hit is
     * checked and the last one in list order wins, which is the gauge bringToFront put nearest the
     * end. The hit loses focus, which ends text-position mode for it.
     */
    public synchronized GaugeBase findComponentAt(float x, float y) {
        if (selectedComponent != null && selectedComponent.isFocused()) {
            // In text position editing mode.
            Log.d(TAG, "getObjectAtPoint() returning existing component, as in text pos edit mode");
            return selectedComponent;
        } else {
            GaugeBase go = null;
            if (page != null) {
                for (GaugeBase possible : page.getComponents()) {
                    if (possible.containsPoint(x, y)) {
                        go = possible;
                    }
                }
            }
            if (go != null) {
                Log.d(TAG, "getObjectAtPoint() returning new component");
                go.setFocused(false);
                return go;
            } else {
                return null;
            }
        }
    }

    @Override
    public Object findObjectAt(float x, float y) {
        if (page != null) {
            for (GaugeBase go : page.getComponents()) {
                if (x > go.getModelRight() && x < go.getModelRight() + 60 &&
                        y > go.getModelBottom() && y < go.getModelBottom() + 60) {
                    return go;
                }
            }
        }
        return null;
    }

    @Override
    public Bounds getObjectBounds(Object uo) {
        GaugeBase go = (GaugeBase) uo;
        Bounds bounds;
        if (selectedComponent != null && selectedComponent.isFocused()) {
            Log.d(TAG, "getObjectSizeAndPosition returning metrics for text");
            bounds = new Bounds(0f, 0f, 1, 1);
        } else {
            Log.d(TAG, "getObjectSizeAndPosition returning metrics for component");
            bounds = new Bounds(go.getModelX(),
                    go.getModelY(), go.getModelWidth(),
                    go.getModelHeight());
        }
        return bounds;
    }

    public List<DashboardPage> getPortraitPages() {
        return portraitPages;
    }

    public boolean isEditing() {
        return editing;
    }

    /**
     * Sizes of 20 or less are ignored. A taller-than-wide view rescales only portrait pages,
     * otherwise only landscape pages, and only those whose stored author size differs from the new
     * one.
     */
    public void setAuthorSize(int width, int height) {
        if (width > 20 && height > 20) {
            authorWidth = width;
            authorHeight = height;
            
            if(height > width){
                for(DashboardPage page : portraitPages) {
                	if(page.differsFromAuthor(width, height)){
                		page.applyDisplayScale(width, height);
                	}
                }           	
            } else {
                for(DashboardPage page : landscapePages) {
                	if(page.differsFromAuthor(width, height)){
                		page.applyDisplayScale(width, height);
                	}
                }
            }
        }
    }

    public void removePage(DashboardPage page){
        if(page.isPortrait()){
            portraitPages.remove(page);
        } else {
            landscapePages.remove(page);
        }
    }

    /**
     * Draws the selection frame before the grid, so the grid is drawn over it.
     */
    public void drawOverlay(Canvas canvas, int width, int height) {
        if (selectedComponent != null) {
            page.getSnapGrid().drawSelection(canvas, selectedComponent.getModelX(), selectedComponent.getModelY(), selectedComponent.getModelRight(), selectedComponent.getModelBottom());
        }
        page.getSnapGrid().drawGrid(canvas, width, height);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setSelectedComponent(GaugeBase selectedComponent) {
        this.selectedComponent = selectedComponent;
    }

    /**
     * Acts only when a callback is set and the mode really changes, and the callback must be a
     * DashboardFragment. Leaving edit mode recomputes overlaps, clears the fragment's selection
     * and saves the set, by dashboard name if one was given and otherwise under the current
     * project's name. Entering edit mode first makes the display scale permanent at the view size,
     * so edits use the same coordinates that get saved.
     */
    public void setEditing(boolean editing) {
        if (callback != null) {
            if (this.editing != editing) {
                if (this.editing) {
                	//exit editing mode
                    page.updateOverlaps();
                    ((DashboardFragment) callback).clearSelection();
                    if (dashboardName != null) {
                        DashboardSets.persistTableDashboardSet(dashboardName, this);
                    } else {
                        DashboardSets.persistDashboardSet(ElleRenApplication.getCurrentProject().getName(), this);
                    }
                } else {
                	//enter editing mode
                	page.applyPermanentScale(authorWidth, authorHeight);
                	page.markAllForRedraw();
                    selectedComponent = null;
                    ((DashboardFragment) callback).startActionMode();
                }
            }
        }
        // Stored even when no callback is set, so the flag can change without any of the side
        // effects above.
        this.editing = editing;
    }

    @Override
    public boolean clearSelection() {
    	selectedComponent = null;
        return true;
    }

    @Override
    public void selectAndMove(Object object, float x, float y) {
        GaugeBase go = (GaugeBase) object;
        if (selectedComponent == null || !selectedComponent.isFocused()) {
            go.setSize(x, y, false);
        }
        selectedComponent = go;
    }

    @Override
    public void dragTo(Object object, float x, float y) {
        GaugeBase go = (GaugeBase) object;
        if (selectedComponent != null && selectedComponent.isFocused()) {
            Log.d(TAG, "setting text position");
            selectedComponent.moveSelectedText(x, y);
        } else {
            Log.d(TAG, "setting component position");
            x = clampX(x, go);
            y = clampY(y, go);
            go.setPosition(x, y);
        }
        selectedComponent = go;
    }

    public void setOrientation(int orientation) {
        Log.d(TAG, "setting orientation: " + (orientation == 0 ? "portrait"
                : "landscape"));
        this.orientation = orientation;
    }

    public void setDashboardName(String dashboardName) {
        this.dashboardName = dashboardName;
    }

    /**
     * An index outside the list for the current orientation leaves no page selected.
     */
    public synchronized void selectPage(int pageNum) {
        page = null;
        if (orientation == 0) {
            if (pageNum >= 0 && pageNum < portraitPages.size()) {
                page = portraitPages.get(pageNum);
            }
        } else {
            if (pageNum >= 0 && pageNum < landscapePages.size()) {
                page = landscapePages.get(pageNum);
            }
        }
    }
    
    public interface Callback {
    }
}
