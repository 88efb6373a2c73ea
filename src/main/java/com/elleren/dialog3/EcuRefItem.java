/*
 * Wraps one controller reference table as a dialog member labeled with the table id. Its options
 * are the table's string map.
 */
package com.elleren.dialog3;

import com.elleren.ecu.ReferenceTable;

import java.util.Map;

public class EcuRefItem extends DialogMember {
	private final ReferenceTable ecuTable;

	EcuRefItem(ReferenceTable ecuTable)
	{
		this.ecuTable = ecuTable;
		setLabel(ecuTable.getId());
	}

    public ReferenceTable getEcuTable() {
        return ecuTable;
    }

    public Map<String, String> getOptions() {
		return ecuTable.getStrings();
	}
}
