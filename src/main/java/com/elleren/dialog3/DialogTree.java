/*
 * Collects dialog panels, tabs and entries, then completes them into a DialogRegistry. Panels are
 * built one at a time in a single pending DialogBuilder: beginItem registers the open panel if it
 * has members and starts the next one, and addItem appends to the open panel. Entry names starting
 * with std_ are recorded so that buildRegistry can add the matching built-in dialogs.
 * buildRegistry flushes the last panel, runs DialogBuilder2 and links panel members, so it must
 * come after all other calls.
 */
package com.elleren.dialog3;

import com.elleren.ecu.Controller;

import java.util.ArrayList;
import java.util.List;

public class DialogTree {
	private final DialogRegistry registry;
    private final DialogBuilder pending;
    private final Controller ecu;
    private final List<String> stdNames;
    
	public DialogTree(Controller ecu) {
		pending = new DialogBuilder();
		registry = new DialogRegistry();
		this.ecu = ecu;
		stdNames = new ArrayList<String>();
	}

	public void addItem(DialogMember item) {
		pending.addMember(item);
	}
	
	/**
	 * A std_separator entry is not added to the tab, but its name is still recorded, since it
	 * starts with std_.
	 */
	public void addEntryToGroup(DialogTab parent, ConfigEntry entry)
	{
		registry.getClass();
		if (!entry.getName().equalsIgnoreCase("std_separator")) { 
			parent.getMembers().add(entry);
		}
		if (entry.getName().startsWith("std_")) {
			stdNames.add(entry.getName());
		}
	}
	
	public void addEntry(ConfigEntry entry)
	{
		registry.addToLastTab(entry);
		if (entry.getName().startsWith("std_")) {
			stdNames.add(entry.getName());
		}
	}
	
	/**
	 * A panel with no members is not registered; its title is simply overwritten. message goes to
	 * setSubtitle and subtitle goes to setKey.
	 */
	public void beginItem(String title, String message, String subtitle) {
		if (pending.hasMembers()) {
			registry.register(pending.build());
		}
		pending.setTitle(title);
		pending.setSubtitle(message);
		pending.setKey(subtitle);
	} 
	
	/**
	 * Works like beginItem, except the key is always null and the new panel is marked grouped.
	 */
	public void defineItem(String title, String message, String subtitle) {
		beginItem(title, message, null);
		pending.markGrouped();
	}

	public void addGroup(DialogTab parent)
	{
		registry.addTab(parent);
	}

	public DialogRegistry buildRegistry() {
		if (pending.hasMembers()) {
			registry.register(pending.build());
		}
        DialogBuilder2 builder = new DialogBuilder2(this, ecu);
        builder.addShortcuts();
		builder.addEngineConstants(ecu);
        builder.addInjectionPanel(ecu); 
		builder.addReferenceTables(ecu);
		// Accel and warmup dialogs are added only when an earlier entry used those names.
		if (stdNames.contains("std_accel")) {
			builder.addAccelDialogs();
		}
		if (stdNames.contains("std_warmup")) {
			builder.addWarmupDialog();
		}
		stdNames.contains("std_realtime");
		builder.addRtcPanel(ecu);
		builder.addTrigWizStub(); 
		builder.addMs3SdConsoleStub();
		builder.addMs2GenoStub();
		builder.addGenthermStub();
		builder.addToolsGroup();
		registry.linkPanelMembers();
		return registry;
	}

	public DialogTab getGroup(String mod) {
		return registry.findTab(mod);
	}

	/**
	 * Searches panels, not tabs, by name, passing null as the second argument.
	 */
	public boolean hasGroup(String name) {
		return registry.findPanel(name, null)!=null;
	}

}
