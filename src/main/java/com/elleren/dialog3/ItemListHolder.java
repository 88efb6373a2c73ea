/*
 * A dialog member holding a titled, mutable list of channels. Callers fill the list returned by
 * getItems directly.
 */
package com.elleren.dialog3;

import com.elleren.ecu.EcuChannel;

import java.util.ArrayList;

public class ItemListHolder extends DialogMember {
	private final ArrayList<EcuChannel> items;

	ItemListHolder(String title)
	{
		items = new ArrayList<EcuChannel>();
		setLabel(title);
	}

	public ArrayList<EcuChannel> getItems() {
		return items;
	}
}
