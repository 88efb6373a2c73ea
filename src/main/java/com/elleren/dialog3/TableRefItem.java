/*
 * A header member that refers to another panel by name, with a compass position and an optional
 * visibility expression. The panel is looked up on the first getTable call and then cached, so a
 * reference may be created before its panel is defined.
 */
package com.elleren.dialog3;

import com.elleren.ecu.Controller;
import com.elleren.expression.ExpressionBuilder;

public class TableRefItem extends DialogMember {
	/**
	 * Holds an already-built container, so getTable returns it without any lookup.
	 */
	protected TableRefItem(DialogContainer table) {
		this(null, null, null, null);
		this.table = table;
	}

	public static enum Position { 
		UNDEFINED, NORTH, EAST, SOUTH, WEST;
	}

	private Position position;
	private DialogContainer table;
	private final String name;

	public Position getPosition() {
		return position;
	}



	@Override
	public boolean isHeader() {
		return true;
	}

	/**
	 * Only a found panel is cached; after a null result, later calls search again.
	 */
	public DialogContainer getTable(Controller ecu, String mod) {
		if (table==null) { 
			table = ecu.getDialogRegistry().findPanel(name, mod);
		}
		return table;
	}

	public String getName() {
		return name;
	}

	/**
	 * Position text is matched case-insensitively, and null or unknown text leaves UNDEFINED.
	 * Visibility is compiled only when a controller is given, so references built with a null
	 * controller get no expression.
	 */
	public TableRefItem(Controller ecu, String name, String position, String visible) {
		this.position = Position.UNDEFINED;
		this.name = name;
		if (visible != null && ecu != null) {
			model = new ExpressionBuilder().compile(visible, ecu, null);
		}
		if (position == null) {
			return;
		}
		if (position.equalsIgnoreCase("north")) {
			this.position = Position.NORTH;
			return;
		}
		if (position.equalsIgnoreCase("east")) {
			this.position = Position.EAST;
			return;
		}
		if (position.equalsIgnoreCase("south")) {
			this.position = Position.SOUTH;
			return;
		}
		if (position.equalsIgnoreCase("west")) {
			this.position = Position.WEST;
		}
	}
}
