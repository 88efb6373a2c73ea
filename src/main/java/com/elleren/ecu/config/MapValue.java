/*
 * Two-dimensional grid of scaled values stored row by row in one controller page. Cell (x, y) is
 * element x + y*width. Reads apply (raw + translation) * scale. Writes go through setValueInternal
 * with or without notification. isSynced compares every cell between the current and the previous
 * pages. Width and height start at 0 and must be set before use.
 */
package com.elleren.ecu.config;

import com.elleren.ecu.Controller;

public class MapValue extends RangedChannel {
	
	private int width;
	private int height;
	
	public MapValue(Controller ecu, String key, String name, String type, int page, String scale, int offset) {
		super(ecu, key, name, type, page, scale, offset);
	}
	
	@Override
	public int getByteCount() {
		// Total bytes of the grid, e.g. a U16 grid of 4 by 3 takes 24.
		return dataType.getSize() * width * height;
	}

    /**
     * Row-major: in a grid 4 wide, (1, 2) is element 9. No bounds are checked here.
     */
    public int indexOf(int x, int y) {
        return x + (y * width);
    }

	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}

    public String formatValue(int x, int y) {
        float value = getValueAt(x, y);
        return this.format.format(value);
    }

    public byte[] getBytes(int x, int y) {
        return readBytes(indexOf(x, y), ecu.getRtmPages());
    }

	public void setWidth(int i) {
		this.width = i;
	}
	
	public void setHeight(int i) {
		this.height = i;
	}

    public void setValueAndNotify(int x, int y, float f) {
        byte data[][] = ecu.getRtmPages();

        setValueInternal(indexOf(x, y), f, data, true);
    }

    public void setValueSilently(int x, int y, float f) {
        byte data[][] = ecu.getRtmPages();

        setValueInternal(indexOf(x, y), f, data, false);
    }

    @Override
    public float getValueAt(int x, int y) {
        float value = 0;
        byte data[][] = ecu.getRtmPages();
        // Cells beyond width or height read as 0 instead of throwing; negative coordinates are not
        // caught by this test.
        if (x < width && y < height) {
            float scale = this.scale.evaluate();
            float offset = translation.evaluate();
            // The translation is added before scaling, e.g. raw 100, offset -40 and scale 0.5 give
            // 30.
            value = (readValue(indexOf(x, y), data) + offset) * scale;
        }
        return value;
    }

    @Override
    public boolean isSynced() {
        // Compares every cell between getPreviousPages and getRtmPages and stops at the first
        // difference.
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                if (readValue(indexOf(x, y), ecu.getPreviousPages()) != readValue(indexOf(x, y), ecu.getRtmPages()))
                    return false;

        // A grid with zero width or height counts as synced.
        return true;
	}

    @Override
    public int getOffset(int index) {
        // Negative indices are clamped to the first element. The result is a byte offset in the
        // page, e.g. offset 10, U16, index 3 gives 16.
        if (index < 0)
            index = 0;

        return offset + (index * dataType.getSize());
	}
}
