/*
 * Shows the table as an OpenGL surface drawn by a SurfaceRenderer: one-finger drags rotate the
 * scene, pinches move the camera, and a long press passes the touch point to the renderer. The
 * renderer exists only after setModel, so that must run before any touch, and frames are drawn
 * only when requestRender is called. Selection, grayscale, editing and value-range calls do
 * nothing here.
 */
package com.elleren.tuningui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.elleren.render.SurfaceRenderer;
import com.elleren.tuningui.panel.TuningMarker;

public class Table3DView extends GLSurfaceView implements TuningFormView
{
    private SurfaceRenderer renderer;

    private float zoom = 1f;
    private ScaleGestureDetector scaleDetector;
    final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener()
    {
        @Override
        public boolean onDown(MotionEvent event)
        {
            // Claiming the down event keeps the detector tracking the gesture so a long press can
            // fire.
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event)
        {
            float x = lastTouchX;
            // Flips y so the origin is at the bottom-left, as in OpenGL window coordinates.
            float y = getHeight() - lastTouchY;
            renderer.onTouch(x, y);
            requestRender();
        }
    });

    public Table3DView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new Table3DScaleListener());
    }

    private class Table3DScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        /**
         * Camera distance when the pinch began; zoom restarts at 1 for each pinch and cameraZ
         * becomes base/zoom, e.g. base 4 and a 2x spread give 2.
         */
        private float baseValue;

        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            zoom = zoom * detector.getScaleFactor();
            zoom = Math.max(0.1f, Math.min(zoom, 5.0f));
            renderer.cameraZ = baseValue/zoom;
            requestRender();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            baseValue = renderer.cameraZ;
            zoom = 1;
            // A zero starting distance is replaced by 0.1 so pinching can still change it.
            if (baseValue == 0)
                baseValue = 0.1f;
            return true;
        }
    }

    @Override
    public void setModel(TuningMarker model)
    {
        // The EGL config (8-bit RGBA, 16-bit depth, no stencil) has to be chosen before
        // setRenderer, which GLSurfaceView accepts once.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);

        setRenderer(renderer = new SurfaceRenderer(model));

        // Only render when we have changes ...
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        requestFocus();
        setFocusableInTouchMode(true);

        // A translucent surface placed above the window lets its transparent pixels show the
        // content beneath.
        getHolder().setFormat(PixelFormat.TRANSLUCENT);

        setZOrderOnTop(true);
    }

    @Override
    public boolean supportsSelection()
    {
        return false;
    }

    @Override
    public boolean isSelecting()
    {
        return false;
    }

    @Override
    public void setGrayscale(boolean overlay)
    {

    }

    @Override
    public void updateValueRange()
    {
    }

    @Override
    public void invalidate()
    {
        super.invalidate();
        // Also requests a frame, because the renderer only draws on demand.
        requestRender();
    }

    private float lastTouchX;
    private float lastTouchY;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        scaleDetector.onTouchEvent(e);
        // While a pinch is in progress, finger motion does not rotate the scene.
        if (scaleDetector.isInProgress())
        {
            return true;
        }


        float x = e.getX();
        float y = e.getY();
        if (e.getAction() == MotionEvent.ACTION_MOVE)
        {
            float dx = x - lastTouchX;
            float dy = y - lastTouchY;
            // Each pixel of vertical drag turns rotationX by 0.5625, and horizontal drag turns
            // rotationY.
            renderer.rotationX += dy*0.5625f;
            renderer.rotationY += dx*0.5625f;
            requestRender();
        }
        // Updated on every non-pinch event, so moves are measured from the previous event and a
        // long press uses the latest position.
        lastTouchX = x;
        lastTouchY = y;
        return gestureDetector.onTouchEvent(e);
    }

    @Override
    public void setEditable(boolean editable)
    {

    }
}
