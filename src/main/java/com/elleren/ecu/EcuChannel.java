/*
 * Base for named ECU channels tied to a ReferenceTable that subclasses encode for a Controller.
 * writeValue looks up the main ECU's byte order from the current project on every call.
 */
package com.elleren.ecu;

import com.elleren.ElleRenApplication;

public abstract class EcuChannel {

	private String name;
	private final ReferenceTable definition;

	public EcuChannel(ReferenceTable definition, String name) {
		this.name = name;
		this.definition = definition;
	}

	public final String getName() {
		return name;
	}

	public ReferenceTable getDefinition() {
		return definition;
	}

	public final void setName(String value) {
		name = value;
	}

	protected void writeValue(byte[] data, int offset, int dataSize, float value) {
		boolean bigEndian = ElleRenApplication.getCurrentProject().getECUDefinitionProvider().getMainEcu().isBigEndian();

		// With dataSize 1, offset is a byte index. Any other dataSize writes exactly two bytes
		// starting at offset * dataSize, so offset counts elements. Only the low 16 bits of the
		// truncated value are kept.
		if (dataSize == 1) {
			data[offset] = (byte) value;
		} else {
			// For example, 0x1234 is written big-endian as 0x12 then 0x34.
			if (bigEndian) {
				data[offset * dataSize + 1] = (byte) (((int) value >> 0) & 0xFF);
				data[offset * dataSize + 0] = (byte) (((int) value >> 8) & 0xFF);
			} else {
				data[offset * dataSize + 0] = (byte) (((int) value >> 0) & 0xFF);
				data[offset * dataSize + 1] = (byte) (((int) value >> 8) & 0xFF);
			}
		}
	}

	public abstract byte[] encode(Controller controller);
}
