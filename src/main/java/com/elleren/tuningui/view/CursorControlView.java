/*
 * A square directional pad of four image buttons that forwards taps to an optional CursorListener.
 * The constructor inflates the buttons with ids 100 to 103. onMeasure shrinks the view to a
 * square, sizes each button to 0.4 of the side, pins it to one edge and sets a rotated arrow.
 * onClick maps each id back to the callback for the edge that button sits on.
 */
package com.elleren.tuningui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.elleren.R;

public class CursorControlView extends RelativeLayout implements View.OnClickListener
{
    private final Context context;
    private final float density;
    private CursorListener listener;

    /**
     * Both constructors read the display density and build the buttons identically.
     */
    public CursorControlView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.density = getResources().getDisplayMetrics().density;
        this.context = context;
        setupButtons();
    }

    public CursorControlView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.density = getResources().getDisplayMetrics().density;
        this.context = context;
        setupButtons();
    }

    private void setupButtons()
    {
        // ViewGroups skip onDraw by default; this flag makes Android call it.
        setWillNotDraw(false);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Buttons are added in order as children 0 to 3, and onMeasure relies on getChildAt(i)
        // returning button i.
        for (int i = 0; i < 4; i++)
        {
            ImageButton button = (ImageButton) inflater.inflate(R.layout.cursor_button, this, false);
            // Id 100 is the right button, 101 the bottom, 102 the left and 103 the top, matching
            // both the placement in onMeasure and the switch in onClick.
            button.setId(i + 100);
            button.setOnClickListener(this);
            addView(button);
        }
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.WHITE);
        p.setStrokeWidth(1.0f * density);
        p.setAntiAlias(true);
    }

    public void setListener(CursorListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onClick(View v)
    {
        // Taps are ignored until a listener is set.
        if (listener == null)
        {
            return;
        }
        final int id = v.getId();
        // Ids outside 100 to 103 match no case and do nothing.
        switch (id)
        {
        case 100:
            listener.onRight();
            break;
        case 101:
            listener.onDown();
            break;
        case 102:
            listener.onLeft();
            break;
        case 103:
            listener.onUp();
            break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        final int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // The side is the smaller available dimension: a 300 wide by 200 high spec gives a 200 by
        // 200 view.
        int preferredSize = Math.min(width, height);
        setMeasuredDimension(preferredSize, preferredSize);

        for (int i = 0; i < 4; i++)
        {
            ImageButton button = (ImageButton) getChildAt(i);
            LayoutParams params = (LayoutParams) button.getLayoutParams();
            // Each button takes 0.4 of the square's side. With 300x200, a button is 80x80.
            params.width = (int) (preferredSize * 0.4f);
            params.height = (int) (preferredSize * 0.4f);

            // Child i goes to the right, bottom, left or top edge for i = 0, 1, 2, 3, centred
            // along that edge.
            switch (i)
            {
            case 0:
                params.addRule(ALIGN_PARENT_RIGHT);
                params.addRule(CENTER_VERTICAL);
                break;
            case 1:
                params.addRule(ALIGN_PARENT_BOTTOM);
                params.addRule(CENTER_HORIZONTAL);
                break;
            case 2:
                params.addRule(ALIGN_PARENT_LEFT);
                params.addRule(CENTER_VERTICAL);
                break;
            case 3:
                params.addRule(ALIGN_PARENT_TOP);
                params.addRule(CENTER_HORIZONTAL);
                break;
            default:
                break;
            }

            // The back arrow is rotated so each button points towards its edge.
            Drawable drawable = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
            Drawable[] drawables =
            { drawable };
            // The angles are 180, 270, 360 and 450 degrees for buttons 0 to 3.
            int degrees = 90 * (i + 2);
            button.setImageDrawable(new RotatedLayerDrawable(this, drawables, degrees, drawable));
        }
        MarginLayoutParams params = (MarginLayoutParams) getLayoutParams();
        if (params != null)
        {
            Math.max(Math.max(params.leftMargin, params.rightMargin), Math.max(params.topMargin,
                    params.bottomMargin));
        }

    }

    /**
     * One callback per button, called from onClick on the UI thread.
     */
    public interface CursorListener
    {
        void onDown();

        void onLeft();

        void onRight();

        void onUp();
    }
}
