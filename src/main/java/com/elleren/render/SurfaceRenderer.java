/*
 * Implements the GLSurfaceView renderer for the table surface. It builds a SurfaceGrid in
 * onSurfaceCreated, sets the camera each frame from its public rotation and distance fields, and
 * forwards touches to the grid as pick points. onTouch, onDrawFrame and onSurfaceChanged all use
 * the grid, so onSurfaceCreated must run before them.
 */
package com.elleren.render;

import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import com.elleren.tuningui.panel.TuningMarker;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SurfaceRenderer implements GLSurfaceView.Renderer {

    private SurfaceGrid mesh;

    /**
     * Rotation angles in degrees. rotationX turns about the x axis and rotationY about the z axis.
     */
    public float rotationX = 0;
    public float rotationY = 0;
    /**
     * Distance the scene is pushed along -z, away from the viewer.
     */
    public float cameraZ = -4;

    private final TuningMarker model;
    public SurfaceRenderer(TuningMarker model) {
        this.model = model;
    }

    public void onTouch(float x, float y) {
        mesh.setPickPoint(x, y);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glLoadIdentity();
        // Translating before rotating makes the grid spin about its own centre at the camera
        // distance.
        gl.glTranslatef(0, 0, cameraZ);
        gl.glRotatef(rotationX, 1, 0, 0);
        gl.glRotatef(rotationY, 0, 0, 1);
        mesh.draw(gl);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Prevents a division by zero in the aspect ratio.
        if (height == 0) {
            height = 1;
        }

        // The grid uses these values to set up the projection for its cursor.
        mesh.viewWidth = width;
        mesh.viewHeight = height;

        gl.glViewport(0, 0, width, height);


        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        GLU.gluPerspective(gl, 45.0f, (float) width / (float) height, 0.1f,
                100.0f);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // color to use when clearing the screen
        gl.glClearColor(0.18039216f, 0.18039216f, 0.18039216f, 1f);
        gl.glClearDepthf(1.0f);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LEQUAL);

        gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_NICEST);

        // enable antialiasing of lines and points
        gl.glEnable(GL10.GL_LINE_SMOOTH);
        gl.glHint(GL10.GL_POINT_SMOOTH_HINT, GL10.GL_NICEST);
        gl.glEnable(GL10.GL_POINT_SMOOTH);

        // enable transparency
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        // make everything "look good"
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);

        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glDisable(GL10.GL_DITHER);
        // Replaces the clear colour set above with black at zero alpha. SurfaceGrid's picking
        // decodes this background as (255,255) and rejects it.
        gl.glClearColor(0, 0, 0, 0);

        // The grid is rebuilt each time the surface is created, which recomputes its value range
        // from the current table.
        mesh = new SurfaceGrid(model);
    }
}
