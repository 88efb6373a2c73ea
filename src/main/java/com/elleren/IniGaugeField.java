/*
 * Names gauge attributes, each with a fixed index from getIndex; the indices cover 0 to 9 but do
 * not follow declaration order.
 */
package com.elleren;

public enum IniGaugeField {
	
    INI_GAUGE_NAME(0),
	INI_GAUGE_VAR(1),
	INI_GAUGE_TITLE(2),
	INI_GAUGE_UNITS(3),
	INI_GAUGE_RANGE_LOWER(4),
	INI_GAUGE_RANGE_UPPER(5),
	INI_GAUGE_WARNING_LOWER(7),
	INI_GAUGE_WARNING_UPPER(8),
	INI_GAUGE_DANGER_LOWER(6),
	INI_GAUGE_DANGER_UPPER(9);
	
	private final int index;
	
	private IniGaugeField(int i) {
		index = i;
	}
	
	public int getIndex() {
		return index;
	}
}
