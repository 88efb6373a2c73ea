/*
 * Keeps the dialog tabs in the order they were added and the containers keyed by title.
 * Configuration entries are attached to whichever tab was added last. After registration,
 * linkPanelMembers copies labels from a master panel to its sibling panels inside collapsible
 * X-axis containers.
 */
package com.elleren.dialog3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DialogRegistry {
	/**
	 * Tabs with exactly these titles are skipped by addTab. The match is case-sensitive.
	 */
	private final static Set<String> IGNORED_TABS = new HashSet<>(Arrays.asList("Communications", "Help"));
	private ArrayList<DialogTab> tabs = new ArrayList<>();
	private HashMap<String, DialogContainer> panels = new HashMap<>();

	DialogRegistry() {
	}

	public void register(DialogContainer item) {
		// A later container with the same title replaces the earlier one.
		panels.put(item.getTitle(), item);
	}

	public void addTab(DialogTab tab) {
		if (!IGNORED_TABS.contains(tab.getTitle())) {
			tabs.add(tab);
		}
	}

	/**
	 * Entries that arrive before any tab exists are dropped, and "std_separator" entries are
	 * always dropped.
	 */
	public void addToLastTab(ConfigEntry entry) {
		if (tabs.size() > 0) {
			DialogTab lastTab = tabs.get(tabs.size() - 1);
			if (!entry.getName().equalsIgnoreCase("std_separator")) {
				lastTab.getMembers().add(entry);
			}
		}
	}

	public DialogContainer findPanel(String panelName, String category) {
		// If we're looking for the std_constants panel, append the category.

		String key = panelName;
		// For example, ("std_constants", "ign") looks up "std_constants_ign". Any other name is
		// looked up unchanged.
		if (panelName.equals("std_constants")) {
			key = panelName + "_" + category;
		}

		return panels.get(key);
	}

	public DialogTab findTab(String tabTitle) {
		DialogTab tab = null;
		// There is no break, so when several titles match without regard to case, the last one
		// wins.
		for (DialogTab item : tabs) {
			if (item.getTitle().equalsIgnoreCase(tabTitle)) {
				tab = item;
			}
		}
		return tab;
	}

	public List<DialogTab> getTabs() {
		// A read-only view: tabs added later still appear in it.
		return Collections.unmodifiableList(tabs);
	}

	public void linkPanelMembers() {
		for (Map.Entry<String, DialogContainer> entry : panels.entrySet()) {
			DialogContainer container = entry.getValue();
			if (!container.isCollapsible()) {
				continue;
			}
			if (!container.isXAxis()) {
				continue;
			}

			List<DialogPanel> linkedPanels = new ArrayList<>();
			DialogPanel master = null;
			boolean foundMaster = false;
			// Members are filtered to TableRefItems whose names resolve to registered
			// DialogPanels. The first such panel becomes the master and the rest are linked.
			for (DialogMember member : container.getMembers()) {
				if (!(member instanceof TableRefItem)) {
					continue;
				}
				TableRefItem ref = (TableRefItem) member;
				if (!(panels.get(ref.getName()) instanceof DialogPanel)) {
					continue;
				}
				DialogPanel dialogPanel = (DialogPanel) panels.get(ref.getName());
				String description = container.getDescription();
				if (!description.isEmpty()) {
					dialogPanel.setDescription(description);
				}
				if (!foundMaster) {
					master = dialogPanel;
					foundMaster = true;
				} else {
					linkedPanels.add(dialogPanel);
				}
			}

			// Master dialog, and then copy field titles and reuse groups
			if (master != null) {
				Set<Integer> adoptedTitles = new LinkedHashSet<>();
				for (DialogPanel linked : linkedPanels) {
					// i counts every member of the linked panel, not only FieldItems, so each
					// member is paired with the master member at the same position.
					int i = 0;
					List<DialogMember> masterMembers = master.getMembers();
					for (DialogMember linkedMember : linked.getMembers()) {
						if (linkedMember instanceof FieldItem) {
							if (masterMembers.size() > i) {
								// For example, a linked field at position 2 with an empty label
								// and a control takes the master's label at position 2, and 2 is
								// recorded as adopted.
								if (linkedMember.getLabel().isEmpty() && !((FieldItem) linkedMember).isNoControl()) {
									linkedMember.setLabel(masterMembers.get(i).getLabel());
									adoptedTitles.add(i);
								}
								// A no-control field is prefixed with the master label when the
								// master field at that position has the hash prefix. For example,
								// "Boost" and "Low" become "Boost: Low".
								if (((FieldItem) linkedMember).isNoControl() && masterMembers.get(i) instanceof FieldItem && ((FieldItem) masterMembers.get(i)).isHashPrefix()) {
									String title = linkedMember.getLabel();
									title = masterMembers.get(i).getLabel() + ": " + title;
									linkedMember.setLabel(title);
								}
							}
						}
						i++;
					}
				}
				// If we adopted some titles, we need to prefix some extra text into the description group
				if (adoptedTitles.size() > 0) {
					for (DialogPanel linked : linkedPanels) {
						int i = 0;
						List<DialogMember> masterMembers = master.getMembers();
						for (DialogMember linkedMember1 : linked.getMembers()) {
							// Second pass: no-control fields at adopted positions in each linked
							// panel receive the same "master label: " prefix.
							if (adoptedTitles.contains(i) && linkedMember1 instanceof FieldItem) {
								if (((FieldItem) linkedMember1).isNoControl()) {
									if (masterMembers.size() > i) {
										String title = linkedMember1.getLabel();
										title = masterMembers.get(i).getLabel() + ": " + title;
										linkedMember1.setLabel(title);
									}
								}
							}
							i++;
						}
					}
				}
				if (master.isComplete()) {
					// When the master is complete, the container's first member is removed.
					container.getMembers().remove(0);
				} else {
					// When the master is incomplete, its no-control fields at adopted positions
					// have their labels blanked.
					int i = 0;
					for (DialogMember member : master.getMembers()) {
						if (adoptedTitles.contains(i) && member instanceof FieldItem) {
							if (((FieldItem) member).isNoControl()) {
								((FieldItem) member).setLabel("");
							}
						}
						i++;
					}
				}
			}
		}
	}
}
