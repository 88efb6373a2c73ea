package com.elleren.widget.pagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.elleren.R;

import java.util.ArrayList;

/**
 * Draws one adapter-supplied drawable per pager page in a row, spaced three dot radii apart, with
 * a dot sliding under the current page and an "n of m" label at the bottom right.
 */
public class DrawablePageIndicator extends View implements ViewPager.OnPageChangeListener {

    /**
     * The view pager to monitor and sync to.
     */
    private ViewPager viewPager;

    /**
     * The page change listener passed to us.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * The paint to use for the dot.
     */
    private Paint dotPaint;

    /**
     * The paint to use for the text.
     */
    private Paint textPaint;

    /**
     * The list of drawables created from the adapter.
     */
    private ArrayList<Drawable> drawables;

    /**
     * The current page we are looking at.
     */
    private int currentPage;

    /**
     * The x position of the dot.
     */
    private float dotX;

    /**
     * The radius of the dot.
     */
    private float dotRadius;

    /**
     * The app context.
     */
    private final Context context;

    /**
     * The x offset from the view's left position.
     */
    private float offsetX;

    /**
     * Constructor required to inflate from XML.
     */
    public DrawablePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;

        initPaints();
    }

    /**
     * Constructor required to inflate from XML.
     */
    public DrawablePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        initPaints();
    }

    /**
     * Init the paints we use.
     */
    private void initPaints() {
        dotPaint = new Paint();
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(getResources().getColor(R.color.drawable_page_indicator_dot_colour));
        dotPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(getResources().getColor(R.color.drawable_page_indicator_text_colour));
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.RIGHT);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        // The dot centre moves 3r per page, starting at r. With r = 10, position 1 and offset 0.5:
        // 15 + 40 = 55.
        dotX = dotRadius * 3.0f * positionOffset + (position * 3.0f * dotRadius + dotRadius);
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }

        // No invalidate here; the label picks up the new page on the next draw.
        currentPage = position;
    }

    /**
     * Call to update the drawables used for our virtual views.
     */
    public void updateDrawables() {
        drawables = new ArrayList<Drawable>();

        if (viewPager != null) {
            // The pager's adapter must implement DrawableAdapter or this cast throws.
            DrawableAdapter adapter = (DrawableAdapter) viewPager.getAdapter();

            int itemCount = adapter.getCount();

            for (int i = 0; i < itemCount; i++) {
                Drawable drawable = adapter.createDrawable(i, context);

                // Uses the laid-out size; before layout, width and height are zero, which gives
                // zero bounds and radius.
                int size = Math.min(getWidth(), getHeight());
                drawable.setBounds(0, 0, size, size);
                drawables.add(drawable);
            }

            // calculate the position to center in
            dotX = getHeight() >> 1;
            dotRadius = getHeight() >> 1;
            // Centres the row of drawables. Width 200, r = 10, five items: (200 - 120) / 2 - 10 =
            // 30.
            offsetX = (getWidth() - dotRadius * 3.0f * (drawables.size() - 1)) / 2.0f - dotRadius;
        }

        // a single drawable is not shown
        if (drawables.size() == 1) {
            // An empty list makes onDraw skip everything, so a single page shows no indicator.
            drawables.clear();
        }

        invalidate();
    }

    /**
     * Sets the listener to be called when we receive page change events.
     */
    public void setPageChangeListener(ViewPager.OnPageChangeListener pageChangeListener) {
        this.pageChangeListener = pageChangeListener;
    }

    /**
     * Sets the viewpager to monitor and sync to.
     *
     * @param viewPager The ViewPager to attach to.
     */
    public void setViewPager(ViewPager viewPager) {
        // Setting the same pager again does nothing, so its drawables are not rebuilt.
        if (this.viewPager == viewPager) {
            return;
        }

        if (this.viewPager != null) {
            //Clear us from the old pager.
            this.viewPager.setOnPageChangeListener(null);
        }

        if (viewPager == null) {
            this.viewPager = null;
            updateDrawables();
            return;
        }

        // A pager without an adapter is rejected, because updateDrawables reads it.
        if (viewPager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }

        this.viewPager = viewPager;
        this.viewPager.setOnPageChangeListener(this);
        updateDrawables();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    /*
    * (non-Javadoc)
    *
    * @see android.view.View#onDraw(android.graphics.Canvas)
    */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (drawables != null && drawables.size() > 0) {
            canvas.save();

            canvas.translate(offsetX, 0);

            // The dot is drawn before the drawables, so they paint over it.
            canvas.drawCircle(dotX, dotRadius, dotRadius, dotPaint);

            for (int i = 0; i < drawables.size(); i++) {
                Drawable drawable = drawables.get(i);

                drawable.draw(canvas);

                // Each drawable is drawn at the origin; the translate moves the next one 3r to the
                // right.
                canvas.translate((int) (dotRadius * 3.0f), 0);
            }

            canvas.restore();

            String text = (currentPage + 1) + " of " + drawables.size();
            // Right-aligned at the view's right edge, with the baseline on the bottom edge.
            canvas.drawText(text, getWidth(), getHeight(), textPaint);
        }
    }

    /*
    * (non-Javadoc)
    *
    * @see android.view.View#onMeasure(int, int)
    */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // 100 px is the default for UNSPECIFIED and is capped by the limit for AT_MOST.
        int chosenWidth = 100;
        int chosenHeight = 100;

        if (widthMode == MeasureSpec.EXACTLY) {
            chosenWidth = widthSize;
        }
        else if (widthMode == MeasureSpec.AT_MOST) {
            chosenWidth = Math.min(chosenWidth, widthSize);
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            chosenHeight = heightSize;
        }
        else if (heightMode == MeasureSpec.AT_MOST) {
            chosenHeight = Math.min(chosenHeight, heightSize);
        }

        setMeasuredDimension(chosenWidth, chosenHeight);
    }
}
