/*
 * Adds built-in dialogs, tabs, curve views and hidden variables to a DialogTree and its
 * Controller; DialogTree.buildRegistry drives it after flushing its own pending panel. Every panel
 * is made the same way: defineItem closes the open panel and starts a new one, and the following
 * addItem calls fill it, so the order of calls fixes which panel each item lands in. Panels point
 * at each other by name through TableRefItem members, which may name a panel defined further down.
 * The constructor appends a hidden ten-entry temperature axis, ElleRen_temp, to the last runtime
 * page, and addWarmupDialog uses it as its x axis.
 */
package com.elleren.dialog3;

import com.elleren.AppPreferences;
import com.elleren.ecu.Controller;
import com.elleren.ecu.EcuChannel;
import com.elleren.ecu.ReferenceTable;
import com.elleren.ecu.config.BitFieldValue;
import com.elleren.ecu.config.MapValue;
import com.elleren.ecu.config.ValueBase;
import com.elleren.ecu.definition.ViewDefinition;
import com.elleren.util.StringUtils;

import java.util.ArrayList;

class DialogBuilder2 {
	/**
	 * Labels 1 to 8 for the squirts-per-cycle bit fields. The array's length is also passed to
	 * each BitFieldValue.Builder.
	 */
	private static final String[] NUMBERED_LABELS = new String[] { "1", "2", "3", "4", "5", "6", "7", "8" };
	private final Controller ecu;
	private final DialogTree tree;

	/**
	 * Registers a placeholder panel under id, holding one message field with no bound variable. It
	 * does nothing when a panel with that id already exists, so an existing definition is kept.
	 */
	private void addProprietaryStub(String id) {
		if (tree.hasGroup(id)) {
			return;
		}
		tree.defineItem(id, "No Definition", null);
        tree.addItem(new FieldItem(ecu, "You've attempted to open a dialog that is defined in proprietry files belonging to Tuner Studio.\n\nIf you have Tuner Studio, place all the files from 'TunerStudioMS/inc' in 'ElleRen/TS_Inc' on this device and restart the application", null, true));
	}


	/**
	 * Works like addProprietaryStub but uses a not-implemented message, and it also leaves an
	 * existing panel of the same id alone.
	 */
	private void addNotImplementedStub(String id) {
		if (tree.hasGroup(id)) {
			return;
		}
		tree.defineItem(id, "Not yet implemented", null);
		tree.addItem(new FieldItem(ecu, "Not yet implemented. Please contact the developers if you would like to see this section added soon so that we can increase its priority.", null, true));
	}


	/**
	 * If maeRates4 exists, every name gets the suffix 4 and the blend uses mapProportion4;
	 * otherwise the unsuffixed names are used. Nothing is added unless all four rate and bin
	 * tables of the chosen set exist.
	 */
	void addAccelDialogs() {
		int paddingNeeded = 0;
		String ext = "";
		if (ecu.findVariable("maeRates4") != null) {
			ext = "4";
			paddingNeeded = 1;
		}
		if (ecu.findVariable("maeRates" + ext) == null || ecu.findVariable("maeBins" + ext) == null || ecu.findVariable("taeRates" + ext) == null
				|| ecu.findVariable("taeBins" + ext) == null) {
			return;
		}
		// Each curve view is keyed on its rates table with the bins table as data. tpsdot below
		// repeats the same setup with the TPS names.
		ViewDefinition mapdot = new ViewDefinition("std_accel_mapdot_curve", "MAP AE", ecu, true);
		mapdot.addLabels(new String[] { "Rate", "PW Adder" });
		mapdot.setTableKey("maeRates" + ext);
		mapdot.addTable("maeBins" + ext);
		mapdot.setXRange("0", "0", 6);
		mapdot.setYRange("0", "0", 6);
		ecu.addViewDefinition(mapdot);
		
		ViewDefinition tpsdot = new ViewDefinition("std_accel_tpsdot_curve", "TPS AE", ecu, true);
		tpsdot.addLabels(new String[] { "Rate", "PW Adder" });
		tpsdot.setTableKey("taeRates" + ext);
		tpsdot.addTable("taeBins" + ext);
		tpsdot.setXRange("0", "0", 6);
		tpsdot.setYRange("0", "0", 6);
		ecu.addViewDefinition(tpsdot);
		
		// std_accel stacks three sub-panels by name, and each name is defined below. Each
		// defineItem closes the panel before it.
		tree.defineItem("std_accel", "Time-based Accel Enrichment", null);
		tree.addItem(new TableRefItem(null, "std_accel_ae_north", null, null));
		tree.addItem(new TableRefItem(null, "std_accel_ae_mid", null, null));
		tree.addItem(new TableRefItem(null, "std_accel_ae_south", null, null));
		
        tree.defineItem("std_accel_ae_north", "", null);
        // These are the visibility expressions for the two curves. With tpsProportion at 50 both
        // curves show, at 0 only MAPdot shows (0 < 100 but not > 0), and at 100 only TPSdot shows.
        // The suffix-4 set shows exactly one curve, depending on whether mapProportion4 is 1 or 0.
        String mapdotpref = "{tpsProportion < 100}";
        String tpsdotpref = "{tpsProportion > 0}";
        if (paddingNeeded != 0) {
            mapdotpref = "{mapProportion4 == 1}";
            tpsdotpref = "{mapProportion4 == 0}";
        }
        tree.addItem(new TableRefItem(ecu, "std_accel_mapdot_curve", "West", mapdotpref));
        tree.addItem(new TableRefItem(ecu, "std_accel_tpsdot_curve", "East", tpsdotpref));
        tree.defineItem("std_accel_ae_mid", "Blending", null);
        // The blend field edits the same variable that the visibility expressions above test.
        if (paddingNeeded != 0) {
        	tree.addItem(new FieldItem(ecu, "Throttle Position vs Manifold Pressure Accel Enrichment Strategy", "mapProportion4", false));

        } else {
        	tree.addItem(new FieldItem(ecu, "Accel enrichment TPSdot<->MAPdot blend. Percent TPS driven", "tpsProportion", false));
        }
        // The south panel holds one further panel, which references the west and east field panels
        // defined after it.
        tree.defineItem("std_accel_ae_south", "", null);
        tree.addItem(new TableRefItem(null, "std_accel_ae_south_south", null, null));
        tree.defineItem("std_accel_ae_south_south", "", null);
        tree.addItem(new TableRefItem(null, "std_accel_ae_south_west", null, null));
        tree.addItem(new TableRefItem(null, "std_accel_ae_south_east", null, null));
        tree.defineItem("std_accel_ae_south_east", "", null);
        tree.addItem(new FieldItem(ecu,"Accel MAPdot threshold",  "mapThresh" + ext, false));
        // End pulsewidth and taper time are added only when the controller defines them. They are
        // looked up without the suffix.
        if (ecu.findVariable("aeEndPW") != null) {
        	tree.addItem(new FieldItem(ecu,"End Pulsewidth", "aeEndPW", false));
        }
        tree.addItem(new FieldItem(ecu,"Accel Time", "taeTime" + ext, false));
        if (ecu.findVariable("aeTaperTime") != null) {
        	tree.addItem(new FieldItem(ecu,"Accel Taper Time", "aeTaperTime", false));
        }
        tree.defineItem("std_accel_ae_south_west", "", null);
        tree.addItem(new FieldItem(ecu,"Accel TPSdot threshold", "tpsThresh" + ext, false));
        tree.addItem(new FieldItem(ecu,"Decel Fuel Amount", "tdePct" + ext, false));
        tree.addItem(new FieldItem(ecu,"Cold Accel Adder", "taeColdA" + ext, false));
        tree.addItem(new FieldItem(ecu,"Cold Accel Multiplier", "taeColdM" + ext, false));
	}
    
    /**
     * Reuses an existing Tools tab, or creates and registers one. It then adds a Calibrate TPS
     * entry whose panel references an inner panel holding one placeholder field.
     */
    void addToolsGroup() {
    	DialogTab tools = tree.getGroup("Tools");
    	if (tools == null)
    	{
    		tools = new DialogTab(ecu, null, "Tools", null);
		    tree.addGroup(tools);
    	}
		tree.addEntryToGroup(tools, new ConfigEntry("_calibrate_tps", "Calibrate TPS"));
		tree.defineItem("_calibrate_tps", "Calibrate TPS", null);
	    tree.addItem(new TableRefItem(null, "_ElleRen_std_calibrate_tps", null, null));
	    tree.defineItem("_ElleRen_std_calibrate_tps", "", null);
        // Starting _tps_total_dummy makes beginItem register the pending
        // _ElleRen_std_calibrate_tps panel. buildRegistry calls this method last and does not
        // flush the tree afterwards.
        tree.addItem(new FieldItem(ecu, "dummy", null, false));
        tree.defineItem("_tps_total_dummy", "", null);
    }

	/**
	 * Builds two numbered copies, suffix 1 and 2. Each gets a hidden ElleRen_squirts_per_cycle_N
	 * bit field.
	 */
	void addEngineConstants(Controller ecu) {
		// Each pass defines std_constants_1 or std_constants_2 and fills it with that set's
		// fields. The hidden bit field is added after the field that names it, on the page
		// numbered by getPageCount, the same page the constructor uses for ElleRen_temp.
		String[] cfgs = new String[] { "1", "2" };
		for (String cfg : cfgs) {
			tree.defineItem("std_constants_" + cfg, "Engine Constants " + cfg, null);
			tree.addItem(new TableRefItem(null, "_ElleRen_required_fuel", null, null));
			tree.addItem(new FieldItem(ecu, "Injector Opening Time", "injOpen" + cfg, false));
			
			tree.addItem(new FieldItem(ecu, "Battery Voltage Correction", "battFac" + cfg, false));
            tree.addItem(new FieldItem(ecu, "PWM Current Limit", "injPwmP" + cfg, false));
            tree.addItem(new FieldItem(ecu, "PWM Time Threshold", "injPwmT" + cfg, false));
            tree.addItem(new FieldItem(ecu, "Fast Idle Threshold", "fastIdleT" + cfg, false));
			
			tree.addItem(new FieldItem(ecu, "Barometric Correction", "baroCorr" + cfg, false));
			tree.addItem(new FieldItem(ecu, "Control Algorithm", "algorithm" + cfg, false));
			tree.addItem(new FieldItem(ecu, "Squirts Per Engine Cycle", "ElleRen_squirts_per_cycle_" + cfg, false));
			tree.addItem(new FieldItem(ecu, "Injector Staging", "alternate" + cfg, false));
			tree.addItem(new FieldItem(ecu, "Engine Stroke", "twoStroke" + cfg, false));
			tree.addItem(new FieldItem(ecu, "Number of Cylinders", "nCylinders" + cfg, false));
			tree.addItem(new FieldItem(ecu, "Injector Port Type", "injType" + cfg, false));
			tree.addItem(new FieldItem(ecu, "Injectors", "nInjectors" + cfg, false));
			tree.addItem(new FieldItem(ecu, "MAP Type", "mapType" + cfg, false));
			tree.addItem(new FieldItem(ecu, "Engine Type", "engineType" + cfg, false));
			int page = this.ecu.getPageCount();
			BitFieldValue.Builder builder = new BitFieldValue.Builder(this.ecu, "ElleRen_squirts_per_cycle_" + cfg, page, "U08", NUMBERED_LABELS.length);
			// The range [0:2] spans three bits, which gives eight values, one per label.
			builder.parseRange("[0:2]");
			builder.setLabels(NUMBERED_LABELS);
			ValueBase cycles = builder.build();
			cycles.setVisible(false);
			this.ecu.addVariable(cycles);
		}
	}

	void addMs2GenoStub()
	{
		addProprietaryStub("std_ms2geno2");
	}


	/**
	 * Single-set injection panel. _ElleRen_required_fuel holds only a dummy field.
	 */
	void addInjectionPanel(Controller ecu) {
		// Defining _ElleRen_required_fuel here also gives addEngineConstants' earlier references a
		// target, because TableRefItem looks panels up by name only when first asked.
		tree.defineItem("std_injection", "Injection control", null);
		tree.addItem(new TableRefItem(null, "_ElleRen_required_fuel", null, null));
		tree.addItem(new TableRefItem(null, "_std_injection_panel", null, null));
		tree.defineItem("_ElleRen_required_fuel", "", null);
        tree.addItem(new FieldItem(ecu, "dummy", null, false));
		tree.defineItem("_std_injection_panel", "Injection control", null);
		tree.addItem(new FieldItem(ecu, "Control Algorithm", "algorithm", false));
		tree.addItem(new FieldItem(ecu, "Squirts Per Engine Cycle", "ElleRen_squirts_per_cycle", false));
		tree.addItem(new FieldItem(ecu, "Injector Staging", "alternate", false));
		tree.addItem(new FieldItem(ecu, "Engine Stroke", "twoStroke", false));
		tree.addItem(new FieldItem(ecu, "Number of Cylinders", "nCylinders", false));
		tree.addItem(new FieldItem(ecu, "Injector Port Type", "injType", false));
		tree.addItem(new FieldItem(ecu, "Injectors", "nInjectors", false));
		tree.addItem(new FieldItem(ecu, "Engine Type", "engineType", false));
		// Adds the same hidden bit field as addEngineConstants, but without a suffix, matching the
		// ElleRen_squirts_per_cycle field above.
		int page = this.ecu.getPageCount();
		BitFieldValue.Builder builder = new BitFieldValue.Builder(this.ecu, "ElleRen_squirts_per_cycle", page, "U08", NUMBERED_LABELS.length);
		builder.parseRange("[0:2]");
		builder.setLabels(NUMBERED_LABELS);
		ValueBase cycles = builder.build();
		cycles.setVisible(false);
		this.ecu.addVariable(cycles);
	}

	/**
	 * The inner panel holds one field labeled ElleRen_ms3_rtc, with no bound variable.
	 */
	void addRtcPanel(Controller ecu)
	{
		tree.defineItem("std_ms3Rtc", "MS3 Real-time Clock", null);
		tree.addItem(new TableRefItem(null, "_ElleRen_rtc", null, null));
		tree.defineItem("_ElleRen_rtc", "", null);
        tree.addItem(new FieldItem(ecu, "ElleRen_ms3_rtc", null, false));
	}

	void addMs3SdConsoleStub() {
		addNotImplementedStub("std_ms3SdConsole");
	}

	/**
	 * Adds one panel per reference table, named after the table: a header item for the table, then
	 * a list of its curves followed by its entries. It uses beginItem, so these panels are not
	 * marked grouped.
	 */
	void addReferenceTables(Controller ecu) {
		for (ReferenceTable table : ecu.getReferenceTables()) {
			tree.beginItem(table.getName(), "ECU Reference Table Setup", null);
			EcuRefItem head = new EcuRefItem(table);
			String instruction = table.getTitle();
			if (instruction == null) {
				instruction = "";
			}
			ItemListHolder list = new ItemListHolder(instruction);
			ArrayList<EcuChannel> items = list.getItems();
			items.addAll(table.getCurves());
			items.addAll(table.getEntries());
			// A blank first name is shown as <SELECT>. Because the list holds the table's own
			// channel objects, the rename changes the table's channel too.
			if (items.size()>0) { 
			EcuChannel first = items.get(0);
			    if (first.getName().trim().equals("")) { 
				    first.setName("<SELECT>");
			    }
			}
			tree.addItem(head);
			tree.addItem(list);
		}
	}
    
    /**
     * Picks the scale, offset, ten default points and unit sign for ElleRen_temp from the Celsius
     * preference.
     */
    DialogBuilder2(DialogTree dialogTree, Controller ecu) {
        this.ecu = ecu;
        tree = dialogTree;
        float scale;
		float offset;
		int[] defaults;
		String units;
		if (AppPreferences.getRawBoolean("ecu_setting_CELSIUS")) {
			scale = 0.05555F;
			offset = -320.0F;
			defaults = new int[] { -40, -29, -18, -7, 4, 16, 27, 38, 54, 71 };
			units = "\u2103";
		} else {
			scale = 0.1F;
			offset = 0.0F;
			defaults = new int[] { -40, -20, 0, 20, 40, 60, 80, 100, 130, 160 };
			units = "\u2109";
		}
		int page = ecu.getPageCount();
		// Skipped when there are no pages. Example: a 200-byte last page becomes 220 bytes, and
		// ElleRen_temp starts at byte 200 with ten 2-byte values filling bytes 200 to 219.
		if (page != 0) {
			// Grow the last page by 20 bytes to hold a ten-entry S16 temperature axis
			byte[][] data = ecu.getRtmPages();
			// getPageCount serves as a 1-based page number: the array slot is page - 1, while
			// MapValue is given page itself.
			byte[] oldBytes = data[page - 1];
			byte[] newBytes = new byte[oldBytes.length + 20];
			System.arraycopy(oldBytes, 0, newBytes, 0, oldBytes.length);
			// The enlarged copy replaces the slot in the array that getRtmPages returns.
			ecu.getRtmPages()[page - 1] = newBytes;
			// The old page length becomes the axis's byte offset, so the axis starts right after
			// the original data.
			MapValue map = new MapValue(ecu, "ElleRen_temp", Float.toString(scale), Float.toString(offset), page, "S16",
					oldBytes.length);
			map.setLabel(units);
			map.setRange("-40", "200");
			map.setDecimals(0);
			// Sizes the map to ten elements, which matches the 20 added bytes at two bytes each.
			StringUtils.parseArrayBounds("[   10]", map);
			map.setVisible(false);
			ecu.addVariable(map);
			// Defaults are written one per element, after the variable is registered.
			for (int i = 0; i < defaults.length; i++) {
				map.setValue(i, defaults[i]);
			}
		}
	}

	/**
	 * Always creates a new SHORTCUTS tab holding the Recently used and Favourites entries.
	 * buildRegistry calls this first.
	 */
	void addShortcuts() {
    	DialogTab shortcuts = new DialogTab(ecu, null, "SHORTCUTS", null);
      	tree.addGroup(shortcuts);
		tree.addEntryToGroup(shortcuts, new ConfigEntry("_shortcut_recent","Recently used"));
		tree.addEntryToGroup(shortcuts, new ConfigEntry("_shortcut_favourites","Favourites"));
	}
	
	
	void addTrigWizStub() {
		addNotImplementedStub("std_trigwiz");
	}


	/**
	 * Needs wueBins9. The x axis is ElleRen_temp, which exists only when the constructor found at
	 * least one page.
	 */
	void addWarmupDialog() {
		// Needs wueBins9. The view is hidden, and its y range runs from 100 to 200.
		if (ecu.findVariable("wueBins9") == null) {
			return;
		}
		ViewDefinition view = new ViewDefinition("std_warmup", "Warmup Enrichment", ecu, true);
		view.addLabels(new String[] { "Coolant Temp", "Enrichment" });
		// Using the constructor's axis makes coolant temperature follow the unit preference.
		view.setTableKey("ElleRen_temp");
		view.setHidden(true);
		view.addTable("wueBins9");
		view.setXRange("0", "0", 6);
		view.setYRange("100", "200", 6);
		ecu.addViewDefinition(view);
	}


	void addGenthermStub() {
		addProprietaryStub("std_ms2gentherm");
	}
}
