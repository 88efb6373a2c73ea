/*
 * Draws a table model as a 3D height surface inside a [-1,1] cube and lets a touch select a cell
 * by colour picking. setPickPoint stores a touch and raises a flag. The next draw first renders
 * every quad in a colour that encodes its cell and corner, reads back the touched pixel, decodes
 * it into a selection on the model, and clears. The visible pass then draws black cell outlines,
 * gradient-filled quads, and a red square cursor projected onto the selected cell. The minimum and
 * maximum values, taken once in the constructor, drive both the colours and the heights. The model
 * is always cast to TableEditorFragment.
 */
package com.elleren.render;

import android.opengl.GLU;
import android.util.Log;

import com.elleren.tuningui.curve.TableEditorFragment;
import com.elleren.tuningui.panel.TuningMarker;
import com.elleren.util.ColorGradient;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

class SurfaceGrid {
    /**
     * Computed only in the constructor, so later edits to the table do not change the colour range
     * or height scale.
     */
    private float maxValue, minValue;
    private int touchX, touchY;
    private boolean pickPending; // True when we want to read the color of pixel 'touchX', 'touchY'.
    /**
     * World position of the selected cell. It keeps its last value, initially the origin, while no
     * cell is selected.
     */
    private float pickX, pickY, pickZ;
    /**
     * Viewport size, set by the renderer in onSurfaceChanged.
     */
    int viewWidth, viewHeight;

    /**
     * Corners 0..3 drawn as a triangle strip. The strip covers triangles 0-1-2 and 0-2-3, and its
     * other triangles repeat these or are degenerate.
     */
    private final short[] quadIndices;

    TuningMarker model;

    public SurfaceGrid(TuningMarker model) {
        quadIndices = new short[] { 0, 1, 2, 0, 2, 3 };
        touchX = 0;
        touchY = 0;
        this.model = model;

        // Sentinels that the first cell replaces. Cells are 1-based and inclusive. With no rows or
        // columns the sentinels remain.
        minValue = Float.MAX_VALUE;
        maxValue = -Float.MAX_VALUE;
        for (int x = 1; x <= ((TableEditorFragment) model).getXAxisRows(); x++) {
            for (int y = 1; y <= ((TableEditorFragment) model).getYAxisRows(); y++) {
                if (((TableEditorFragment) model).getCheckedCellValue(x, y) < minValue) {
                    minValue = ((TableEditorFragment) model).getCheckedCellValue(x, y);
                }
                if (((TableEditorFragment) model).getCheckedCellValue(x, y) > maxValue) {
                    maxValue = ((TableEditorFragment) model).getCheckedCellValue(x, y);
                }
            }
        }
    }

    // Encodes the cell coordinates and the corner index into a picking color.
    private float[] colorFor(int x, int y, int index) {

        // Red and green hold 255 minus the cell coordinate, and blue holds the corner index. For
        // example, x=3, y=5, index=2 gives red 252/255, green 250/255 and blue 0.66, which is
        // about byte 168.
        return new float[] { (float) (255 - x) / 255f, (float) (255 - y) / 255f, index * .33f,
                1.0f };
    }

    private FloatBuffer toFloatBuffer(float[] arr) {
        // Four bytes per float in native byte order, as a direct buffer for GL to read.
        ByteBuffer vbb = ByteBuffer.allocateDirect(arr.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = vbb.asFloatBuffer();
        fb.put(arr);
        // Rewinds so GL reads from the first element.
        fb.position(0);
        return fb;
    }

    private ShortBuffer toShortBuffer(short[] arr) {
        ByteBuffer vbb = ByteBuffer.allocateDirect(arr.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        ShortBuffer fb = vbb.asShortBuffer();
        fb.put(arr);
        fb.position(0);
        return fb;
    }

    public void draw(GL10 gl) {
        // Re-enabled because the cursor pass at the end of the previous draw turned depth testing
        // off.
        gl.glEnable(GL10.GL_DEPTH_TEST);

        gl.glMatrixMode(GL10.GL_PROJECTION);
        // Pops the projection matrix pushed by the previous draw's cursor pass, which restores the
        // perspective set in onSurfaceChanged.
        gl.glPopMatrix();
        gl.glMatrixMode(GL10.GL_MODELVIEW);

        gl.glFrontFace(GL10.GL_CCW);

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

        if (pickPending) {
            // pick
            for (int x = 1; x < ((TableEditorFragment) model).getXAxisRows(); x++) {
                for (int y = 1; y < ((TableEditorFragment) model).getYAxisRows(); y++) {

                    // The corners are a=(x,y), b=(x,y+1), c=(x+1,y+1) and d=(x+1,y). This order
                    // matches the corner indices 0..3 used in colorFor and in the decoding switch.
                    float ax = gridX(x);
                    float ay = gridY(y);
                    float az = gridZ(x, y);

                    float bx = gridX(x);
                    float by = gridY(y + 1);
                    float bz = gridZ(x, y + 1);

                    float cx = gridX(x + 1);
                    float cy = gridY(y + 1);
                    float cz = gridZ(x + 1, y + 1);

                    float dx = gridX(x + 1);
                    float dy = gridY(y);
                    float dz = gridZ(x + 1, y);


                    float vertices[] = { ax, ay, az,
                            bx, by, bz,
                            cx, cy, cz,
                            dx, dy, dz };

                    // color
                    float colors[] = new float[16];

                    ByteBuffer cbb = ByteBuffer.allocateDirect(colors.length * 4);
                    cbb.order(ByteOrder.nativeOrder());
                    FloatBuffer fb = cbb.asFloatBuffer();
                    // Red and green are equal at all four corners, so interpolation leaves them
                    // unchanged. Blue varies between corners, so its value shows where in the quad
                    // the pixel falls.
                    fb.put(colorFor(x, y, 0));
                    fb.put(colorFor(x, y, 1));
                    fb.put(colorFor(x, y, 2));
                    fb.put(colorFor(x, y, 3));
                    fb.position(0);


                    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, toFloatBuffer(vertices));
                    // The colour array is enabled only around this draw so that later passes take
                    // their colour from glColor4f.
                    gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
                    gl.glColorPointer(4, GL10.GL_FLOAT, 0, fb);
                    gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, quadIndices.length, GL10.GL_UNSIGNED_SHORT,
                            toShortBuffer(quadIndices));
                    gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
                }
            }

            // read pixel
            ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(4);
            pixelBuffer.order(ByteOrder.nativeOrder());
            // touchX and touchY are used directly as GL window coordinates, which start at the
            // bottom-left.
            gl.glReadPixels(touchX, touchY, 1, 1, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE,
                    pixelBuffer);
            byte[] pixelData = new byte[4];
            pixelBuffer.get(pixelData);

            // Reverses the 255 minus coordinate encoding. Red 252 becomes x=3.
            int[] cellCoords = { 255 - (pixelData[0] & 0xFF), 255 - (pixelData[1] & 0xFF)};

            // The top two bits of blue give the corner. The index values 0, 0.33, 0.66 and 0.99
            // become bytes of about 0, 84, 168 and 252, which shift to 0 to 3. Each case then adds
            // that corner's offset: b adds 1 to y, c adds 1 to both, d adds 1 to x.
            switch ((pixelData[2] & 0xFF) >> 6) {
                case 0:
                    break;
                case 1:
                    cellCoords[1] += 1;
                    break;
                case 2:
                    cellCoords[0] += 1;
                    cellCoords[1] += 1;
                    break;
                case 3:
                    cellCoords[0] += 1;
                    break;
            }

            Log.d("CELL", "X: " + cellCoords[0] + " Y: " + cellCoords[1]);

            // The background clears to all zeros, which decodes to (255,255), so this check
            // rejects a touch that misses the surface. Coordinates of 20 or more in either axis
            // are also ignored.
            if (cellCoords[0] < 20 && cellCoords[1] < 20) {

                ((TableEditorFragment) model).setSelection(
                        cellCoords[0], cellCoords[1], cellCoords[0],
                        cellCoords[1]);
            }

            // Wipes the picking image so only the visible pass below appears in this frame.
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

            Log.d("!!!!", "readPixels: " + pixelData[0] + " " + pixelData[1] + " " + pixelData[2]
                    + " " + pixelData[3]);

            // Each setPickPoint call produces exactly one pick.
            pickPending = false;
        }

        // Three edges of the cube as separate segments: six vertices in pairs.
        gl.glColor4f(0f, 0f, 0f, 1.0f);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, toFloatBuffer(new float[] {
                +1.0f, -1.0f, -1.0f,
                +1.0f, -1.0f, 1.0f,
                +1.0f, 1.0f, -1.0f,

                +1.0f, 1.0f, 1.0f,
                -1.0f, 1.0f, -1.0f,
                -1.0f, 1.0f, 1.0f
        }));
        gl.glDrawArrays(GL10.GL_LINES, 0, 6);

        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, toFloatBuffer(new float[] {
                -1.0f, 1.0f, 1.0f,
                1.0f, 1.0f, 1.0f,
                1.0f, -1.0f, 1.0f

        }));
        // Two edges of the z=+1 face as a connected strip.
        gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, 3);

        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, toFloatBuffer(new float[] {
                -1.0f, +1.0f, -1.0f,
                -1.0f, -1.0f, -1.0f,
                1.0f, -1.0f, -1.0f,
                1.0f, 1.0f, -1.0f,
                -1.0f, 1.0f, -1.0f
        }));


        // Five vertices that return to the start, outlining the whole z=-1 face.
        gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, 5);

        gl.glLineWidthx(1);
        // Selection indices are 1-based, so 0 means no selection and the previous cursor position
        // is kept.
        if (((TableEditorFragment) model).getSelectionStartRow() > 0
                && ((TableEditorFragment) model).getSelectionStartCol() > 0) {
            pickX = gridX(((TableEditorFragment) model).getSelectionStartRow());
            pickY = gridY(((TableEditorFragment) model).getSelectionStartCol());
            pickZ = gridZ(((TableEditorFragment) model).getSelectionStartRow(),
                    ((TableEditorFragment) model).getSelectionStartCol());
        }
        for (int x = 1; x < ((TableEditorFragment) model).getXAxisRows(); x++) {
            for (int y = 1; y < ((TableEditorFragment) model).getYAxisRows(); y++) {


                float ax = gridX(x);
                float ay = gridY(y);
                float az = gridZ(x, y);

                float bx = gridX(x);
                float by = gridY(y + 1);
                float bz = gridZ(x, y + 1);


                float cx = gridX(x + 1);
                float cy = gridY(y + 1);
                float cz = gridZ(x + 1, y + 1);


                float dx = gridX(x + 1);
                float dy = gridY(y);
                float dz = gridZ(x + 1, y);




                gl.glColor4f(0f, 0f, 0f, 1.0f);
                gl.glVertexPointer(3, GL10.GL_FLOAT, 0, toFloatBuffer(new float[] { ax, ay, az, bx,
                        by, bz, bx, by, bz, cx, cy, cz, cx, cy, cz, dx, dy, dz, dx, dy, dz, ax, ay,
                        az }));

                // Eight vertices in pairs give the outline a-b, b-c, c-d, d-a.
                gl.glDrawArrays(GL10.GL_LINES, 0, 8);


                // The fill colour is the average of the quad's four corner values, placed on the
                // gradient between minValue and maxValue.
                float avgValue = 0;
                avgValue += ((TableEditorFragment) model).getCheckedCellValue(x, y);
                avgValue += ((TableEditorFragment) model).getCheckedCellValue(x + 1, y);
                avgValue += ((TableEditorFragment) model).getCheckedCellValue(x, y + 1);
                avgValue += ((TableEditorFragment) model).getCheckedCellValue(x + 1, y + 1);
                avgValue /= 4;

                int[] color = ColorGradient
                        .interpolateColor(avgValue, minValue, maxValue);


                // Moves each fill corner slightly toward the quad's centre in x and y so the black
                // outline stays visible. Corner a, at the low x and low y end, moves +,+, and c
                // moves -,-.
                float colorV = .0005f;

                float nax = ax + colorV;
                float nay = ay + colorV;
                float nbx = bx + colorV;
                float nby = by - colorV;
                float ncx = cx - colorV;
                float ncy = cy - colorV;
                float ndx = dx - colorV;
                float ndy = dy + colorV;


                float colorVertices[] = { nax, nay, az, nbx, nby, bz, ncx, ncy, cz, ndx, ndy, dz };

                gl.glColor4f((float) color[0] / 255, (float) color[1] / 255,
                        (float) color[2] / 255, 1.0f);
                gl.glVertexPointer(3, GL10.GL_FLOAT, 0, toFloatBuffer(colorVertices));

                gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, quadIndices.length, GL10.GL_UNSIGNED_SHORT,
                        toShortBuffer(quadIndices));
            }
        }



        // Scales the ±1 cursor square down to ±0.04.
        float cursorWidth = 0.04f;

        float[] toScreen = new float[3];

        int[] viewport = new int[4];
        float[] modelMatrix = new float[16];
        float[] projMatrix = new float[16];

        gl.glGetIntegerv(GL11.GL_VIEWPORT, viewport, 0);
        GL11 gltGL11 = (GL11) gl;

        gltGL11.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, modelMatrix, 0);
        gltGL11.glGetFloatv(GL11.GL_PROJECTION_MATRIX, projMatrix, 0);

        // project the selected cell to window coordinates
        GLU.gluProject(pickX, pickY, pickZ, modelMatrix, 0, projMatrix, 0, viewport, 0, toScreen,
                0);

        // normalize
        toScreen[0] = (toScreen[0] / viewport[2]) * 2 + -1;
        // Converts window pixels to -1..1. For example, x 600 in an 800-pixel-wide viewport gives
        // 0.5. Y uses the viewport height the same way.
        toScreen[1] = (toScreen[1] / viewport[3]) * 2 + -1;


        // With depth testing off, the cursor is drawn over the surface whatever its depth.
        gl.glDisable(GL10.GL_DEPTH_TEST);
        // draw the selection cursor
        gl.glMatrixMode(GL10.GL_PROJECTION);
        // Saves the perspective projection so the next draw can pop it back.
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glOrthof(0.0f, viewWidth, 0.0f, viewHeight, 0.0f, 0.0f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        {
            float vertices[] = { -1.0f, 1.0f, -1.0f,
                    -1.0f, -1.0f, -1.0f,
                    1.0f, -1.0f, -1.0f,
                    1.0f, 1.0f, -1.0f
            };

            short indicies[] = { 0, 1, 2, 0, 2, 3 };

            for (int i = 0; i < vertices.length; i++) {
                vertices[i] *= cursorWidth;
            }
            gl.glColor4f(1.0f, 0f, 0f, 1.0f);
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, toFloatBuffer(vertices));
            // move the cursor onto the selected cell
            gl.glTranslatef(toScreen[0], toScreen[1], 0);
            gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, indicies.length, GL10.GL_UNSIGNED_SHORT,
                    toShortBuffer(indicies));
            // Resets the modelview so no cursor translation remains after this draw.
            gl.glLoadIdentity();
        }


    }

    /**
     * Maps x=1..rows onto -1 up to just under +1. For example, with 10 rows x=1 gives -1, x=10
     * gives 0.8, and x=11 gives 1.0.
     */
    public float gridX(int x) {
        return ((float) (x - 1) / (((float) (((TableEditorFragment) model)
                .getXAxisRows()) / 2.0f)) + -1.0f);
    }

    public float gridY(int y) {
        return ((float) (y - 1) / (((float) (((TableEditorFragment) model)
                .getYAxisRows()) / 2.0f)) + -1.0f);
    }

    /**
     * Clamps to the table size so that an x+1 or y+1 past the last row reads the edge cell.
     * Heights map 0 to -1 and maxValue to +1: with max 100, a value of 50 gives 0. A max of zero
     * gives a flat -1 instead of a division by zero.
     */
    public float gridZ(int x, int y) {
        x = Math.min(x, ((TableEditorFragment) model).getXAxisRows());
        y = Math.min(y, ((TableEditorFragment) model).getYAxisRows());
        if (maxValue == 0) {
            return -1.0f;
        }
        return (((TableEditorFragment) model).getCheckedCellValue(x, y))
                / (maxValue / 2.0f)
                + -1.0f;
    }

    /**
     * Rounds to whole pixels. The pick happens on the next draw.
     */
    public void setPickPoint(float x, float y) {
        this.touchX = Math.round(x);
        this.touchY = Math.round(y);
        pickPending = true;
    }
}
