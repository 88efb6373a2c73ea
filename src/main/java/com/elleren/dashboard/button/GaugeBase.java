/*
 * Holds a dashboard widget's model (position, size, rotation and named text attributes) and
 * derives from it a content box that also encloses text placed outside the widget's rectangle.
 * Subclasses supply scale factors, drawing, animation, editing and data sources through the
 * abstract and overridable methods. Calls that resize or move text run updateBounds, which stores
 * offsets relative to the model position, and the content getters add the current position back.
 * Focus and a selected text key let an editor step through the text attributes.
 */
package com.elleren.dashboard.button;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.ViewGroup;

import com.elleren.dashboard.adapter.ChannelSelectionListener;
import com.elleren.dashboard.persistence.ComponentModelBase;
import com.elleren.dashboard.persistence.TextAttributes;
import com.elleren.dashboard2.DashItem;
import com.elleren.ecu.Controller;
import com.elleren.ecu.provider.ComponentContext;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class GaugeBase {
    private boolean selected;
    /**
     * Key into the model's text attributes for the text being edited; it stays null until
     * setFocused finds at least one attribute.
     */
    String selectedKey;
    boolean focused = false;
    ComponentModelBase model;
    /**
     * The content box size and its top-left offset from the model position are written by
     * updateBounds and stay zero until it first runs.
     */
    private float contentHeight;
    private float contentWidth = 0.0f;
    private float offsetX;
    private float offsetY;

    public GaugeBase(ComponentModelBase model) {
        this.model = model;
    }

    /**
     * Leaves model null, so every model-based method needs a subclass to assign it first.
     */
    public GaugeBase() {
    }

    public ComponentModelBase getModel() {
        return this.model;
    }

    public boolean isFocused() {
        return this.focused;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void refreshLayout() {
        updateBounds();
    }

    protected abstract float getScaleX();

    protected abstract float getScaleY();


    /**
     * Returns true only when a new attribute was created. An existing attribute gets a new origin,
     * gravity and line spacing, while textFormatter and vertical are used only on creation. Bounds
     * are recomputed in both cases.
     */
    public boolean addOrUpdateText(String attrName, float x, float y, int gravity, int lineSpacing, boolean textFormatter, boolean vertical) {
        if (!this.model.getTextAttributes().containsKey(attrName)) {
            this.model.getTextAttributes().put(attrName, new TextAttributes(x, y, 0.0f, 0.0f, gravity, lineSpacing, textFormatter, vertical));
            updateBounds();
            return true;
        }
        TextAttributes ta = this.model.getTextAttributes().get(attrName);
        ta.setOrigin(x, y);
        ta.setDimensions(gravity, lineSpacing);
        updateBounds();
        return false;
    }

    public void setSize(float w, float h, boolean updateTextOrigins) {
        this.model.setWidth(w);
        this.model.setHeight(h);
        updateBounds();
    }

    public synchronized void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Bounds are not recomputed here; the content getters add the new position to the stored
     * offsets.
     */
    public void setPosition(float xPos, float yPos) {
        this.model.setxPos(xPos);
        this.model.setyPos(yPos);
    }

    /**
     * selectedKey must name an existing attribute; dx and dy are passed to that attribute's
     * setPosition before the bounds are recomputed.
     */
    public void moveSelectedText(float dx, float dy) {
        TextAttributes ta = this.model.getTextAttributes().get(this.selectedKey);
        ta.setPosition(dx, dy);
        updateBounds();
    }

    /**
     * Has no effect when there are no text attributes. Otherwise both focusing and unfocusing
     * reset the selection to the first key in key-set order.
     */
    public void setFocused(boolean gaugeFocused) {
        if (!this.model.getTextAttributes().isEmpty()) {
            this.focused = gaugeFocused;
            this.selectedKey = (String) this.model.getTextAttributes().keySet().toArray()[0];
        }
    }

    /**
     * Steps forward with wrap-around; for example, with keys a, b, c and c selected, a becomes
     * selected. A null or unknown selection stays unchanged.
     */
    public void selectNextText() {
        String[] keys = this.model.getTextAttributes().keySet().toArray(new String[0]);
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals(this.selectedKey)) {
                this.selectedKey = keys[i == keys.length + -1 ? 0 : i + 1];
                break;
            }
        }
    }

    /**
     * Mirror of selectNextText: with keys a, b, c and a selected, c becomes selected.
     */
    public void selectPreviousText() {
        String[] keys = this.model.getTextAttributes().keySet().toArray(new String[0]);
        int i = 0;
        while (i < keys.length) {
            if (keys[i].equals(this.selectedKey)) {
                this.selectedKey = i == 0 ? keys[keys.length - 1] : keys[i - 1];
                break;
            } else {
                i++;
            }
        }
    }

    /**
     * Maps the model rectangle through a rotation by minus the model rotation, widens it by each
     * text attribute's scaled edges, rotates it back, and stores the result as an offset plus a
     * size. Example at rotation 0 and scale 1, with the model at 10,10 sized 200x200 and one text
     * with left -20, top 0, right 150 and bottom 230: contentLeft becomes -10, the width becomes
     * max(200, 10+200+10) = 220, the height becomes 230, and the offset is (-20, 0).
     */
    protected void updateBounds() {
        Matrix matrix = new Matrix();
        this.offsetX = 0.0f;
        this.offsetY = 0.0f;
        float bgLeft = getModelX();
        float bgRight = getModelX() + getModelWidth();
        float bgTop = getModelY();
        float bgBottom = getModelY() + getModelHeight();
        RectF rect = new RectF(bgLeft, bgTop, bgRight, bgBottom);
        matrix.setRotate(-this.model.getRotation());
        matrix.mapRect(rect);
        float contentLeft = rect.left;
        float contentTop = rect.top;
        // Right and bottom start as the rectangle's size, as extents measured from rect.left and
        // rect.top rather than absolute edges.
        float contentRight = rect.width();
        float contentBottom = rect.height();
        float scaleX = getScaleX();
        float scaleY = getScaleY();
        Set<Map.Entry<String, TextAttributes>> entries = this.model.getTextAttributes().entrySet();
        for (Map.Entry<String, TextAttributes> next : entries) {
            TextAttributes ta = next.getValue();
            if (rect.left + (ta.getLeft(this.model) * scaleX) < contentLeft) {
                contentLeft = rect.left + (ta.getLeft(this.model) * scaleX);
            }
            if (rect.top + (ta.getTop(this.model) * scaleY) < contentTop) {
                contentTop = rect.top + (ta.getTop(this.model) * scaleY);
            }
            if (ta.getRight(this.model) * scaleX > contentRight) {
                contentRight = ta.getRight(this.model) * scaleX;
            }
            if (ta.getBottom(this.model) * scaleY > contentBottom) {
                contentBottom = ta.getBottom(this.model) * scaleY;
            }
        }
        // The content box is never smaller than the rotated rectangle, even when all text lies
        // inside it.
        this.contentWidth = Math.max(rect.width(), ((rect.left + contentRight) - contentLeft));
        this.contentHeight = Math.max(rect.height(), ((rect.top + contentBottom) - contentTop));
        float contentRight2 = contentLeft + this.contentWidth;
        float contentBottom2 = contentTop + this.contentHeight;
        RectF contentRect = new RectF(contentLeft, contentTop, contentRight2, contentBottom2);
        matrix.setRotate(this.model.getRotation());
        matrix.mapRect(contentRect);
        this.offsetX = contentRect.left - getModelX();
        this.offsetY = contentRect.top - getModelY();
        this.contentWidth = contentRect.width();
        this.contentHeight = contentRect.height();
    }

    /**
     * Tests the model rectangle with inclusive edges, ignoring rotation and any text outside the
     * rectangle.
     */
    public boolean containsPoint(float x, float y) {
        return x >= this.model.getxPos() && x <= this.model.getxPos() + this.model.getWidth() && y >= this.model.getyPos() && y <= this.model.getyPos() + this.model.getHeight();
    }

    /**
     * Adds 90 degrees modulo 360 (270 becomes 0) and swaps width and height. Bounds are not
     * recomputed, so the content getters stay stale until refreshLayout or another updating call
     * runs.
     */
    public void rotate90() {
        this.model.setRotation((this.model.getRotation() + 90) % 360);
        float temp = this.model.getHeight();
        this.model.setHeight(this.model.getWidth());
        this.model.setWidth(temp);
    }

    public float getContentBottom() {
        return getModelY() + this.offsetY + this.contentHeight;
    }

    public float getContentHeight() {
        return this.contentHeight;
    }

    public float getContentLeft() {
        return getModelX() + this.offsetX;
    }

    public float getContentTop() {
        return getModelY() + this.offsetY;
    }

    public float getContentRight() {
        return getModelX() + this.offsetX + this.contentWidth;
    }

    public float getContentWidth() {
        return this.contentWidth;
    }

    public float getModelBottom() {
        return this.model.getyPos() + this.model.getHeight();
    }

    public float getModelHeight() {
        return this.model.getHeight();
    }

    public float getModelX() {
        return this.model.getxPos();
    }

    public float getModelY() {
        return this.model.getyPos();
    }

    public float getModelRight() {
        return this.model.getxPos() + this.model.getWidth();
    }

    public float getModelWidth() {
        return this.model.getWidth();
    }

    public abstract int getGaugeCount();

    public byte[][] getData() {
        return null;
    }

    /**
     * A tap on the widget outside edit mode; true when the widget acted on it.
     */
    public boolean onTap() {
        return false;
    }

    public abstract boolean advanceAnimation();

    public void applyEditorValues(ViewGroup container) {
    }

    public void populateEditor(ViewGroup container, Context ctx, ChannelSelectionListener channelSelectListener) {
    }

    public abstract GaugeBase cloneFor(ComponentContext componentContext);

    public abstract void drawBorder(Canvas canvas);

    public abstract void drawContent(Canvas canvas);

    public abstract DashItem getPrimaryDefinition(Controller controller);

    public void onDetach() {
    }

    public abstract void setSources(List<? extends DashItem> list);

    public abstract List<DashItem> listSources(Controller controller);

    public abstract List<DashItem> getDefinitions();
}
