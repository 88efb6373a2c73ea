/*
 * Common base for values stored at a fixed offset in one controller memory page. It keeps the page
 * as a zero-based index, plus the offset, data type, display format, visibility, label expression
 * and a dirty flag. readValue, readBytes and writeValue work on a page array the caller passes, so
 * the same value can be read from the current or the previous pages. Byte order is taken from the
 * controller on each call.
 */
package com.elleren.ecu.config;

import com.elleren.CrashLogger;
import com.elleren.ecu.Controller;
import com.elleren.expression.ConstantStringExpression;
import com.elleren.expression.StringExpression;
import com.elleren.util.DataUtils;

import java.text.NumberFormat;

public abstract class ValueBase extends DataElement {

	protected final Controller ecu;
	private final int page;
	protected final int offset;
	int decimals;

	private boolean visible = true;

	private StringExpression labelText = new ConstantStringExpression("");

	NumberFormat format;
	private boolean dirty;

	public ValueBase(Controller ecu, String key, int page, String dataType, int offset) {
		super(key);
		this.ecu = ecu;
		// Page numbers arrive one-based, while data[page] needs a zero-based index.
		this.page = page - 1;
		this.dataType = parseDataType(dataType);
		this.offset = offset;
		// Uses the default locale's formatter. setDecimals fixes both the minimum and maximum
		// fraction digits, so with 2 decimals 1.5 shows as 1.50.
		format = NumberFormat.getNumberInstance();
		decimals = 0;
	}

	DataType dataType;


    /**
     * Math.round rounds halves upward, e.g. 2.5 gives 3.
     */
    public long getRoundedValue() {
		return Math.round(getValue());
	}

    public boolean isHidden() {
        return !this.visible;
    }

    public abstract boolean isSynced();

    @Override
    public int getSize() {
        return dataType.getSize();
    }

    public void setDecimals(int decimals) {
        this.decimals = decimals;
        this.format.setMaximumFractionDigits(decimals);
        this.format.setMinimumFractionDigits(decimals);
    }

    public int getDecimals() {
        return this.decimals;
	}
	
    public void setVisible(boolean visible) {
        this.visible = visible;
	}
	
	public Controller getEcu() {
		return ecu;
	}

    public int getOffset(int index) {
        return offset;
    }

    public int getPage() {
        return page;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
		return dirty;
	}
	
	public void setLabel(String label) {
		labelText = StringExpression.parse(label, ecu);
	}
	
	public String getLabel() {
		return labelText.evaluate();
	}
	
	long readFirst(byte[][] data) {
		return readValue(0, data);
	}
	
	/**
	 * Copies one element's raw bytes in stored order, with no byte-order conversion. The start is
	 * offset + index*size, e.g. offset 10, U16 and index 3 read bytes 16 and 17.
	 */
	synchronized byte[] readBytes(int index, byte[][] data) {
		byte pageData[] = data[page];
		DataType type = dataType;
		int offset = this.offset;
		int size = type.getSize();
		byte buffer[] = new byte[size];
		index *= size;
		for (int i = 0; i < size; i++) {
			buffer[i] = pageData[offset + index + i];
		}
		return buffer;
	}
	
	/**
	 * The offset parameter is the element index, passed to DataUtils together with this.offset. An
	 * out-of-range write is logged and observers are not notified.
	 */
	void writeValue(int offset, long value, byte[][] data) {
		try {
			DataUtils.writeLongValue(offset, value, data, dataType, page, this.offset, ecu.isBigEndian());
			notifyObservers();
		} catch (ArrayIndexOutOfBoundsException e) {
			CrashLogger.logException(e);
		}
	}
	
	/**
	 * The page is picked here, so callers pass the full set of pages.
	 */
	synchronized long readValue(int index, byte[][] data) {
		return DataUtils.readLongValue(index, data[page], dataType, offset, ecu.isBigEndian());
	}

    public int getByteCount() {
        return dataType.getSize();
    }
}
