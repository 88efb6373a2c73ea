/*
 * Turns a line-based controller definition file into a Controller. parseDefinition creates the
 * controller, a DialogTree and a MacroStore, then parseFile reads the file and passes each line to
 * parseLine. parseLine expands macros, tokenizes, handles # directives for macros, conditional
 * blocks, flags and includes, and tracks section headers. It sends every other line in an active
 * block to parseSectionDirective, which calls the current section's handler. Many handlers change
 * the most recently added definition, and fields such as pageNumber and menuName carry values
 * between lines, so line order matters. applyUiElements must be called afterwards to attach the
 * built dialogs to the controller.
 */
package com.elleren.definition;

import android.annotation.SuppressLint;
import android.util.Log;

import com.elleren.dialog3.DialogTab;
import com.elleren.dialog3.DialogTree;
import com.elleren.dialog3.ListItem;
import com.elleren.dialog3.ConfigEntry;
import com.elleren.dialog3.CloseButtonMember;
import com.elleren.dialog3.DropdownMember;
import com.elleren.dialog3.FieldItem;
import com.elleren.dialog3.OrientedItem;
import com.elleren.dialog3.TableRefItem;
import com.elleren.dialog3.TextMember;
import com.elleren.ecu.RecordField;
import com.elleren.ecu.Placeholder;
import com.elleren.ecu.OptionMenu;
import com.elleren.ecu.ScalarMap;
import com.elleren.ecu.AdcTable;
import com.elleren.ecu.Sentinel;
import com.elleren.ecu.config.OptionChannel;
import com.elleren.project.persisted.Project;
import com.elleren.definition.tokenizer.LineTokens;
import com.elleren.definition.tokenizer.MacroStore;
import com.elleren.definition.tokenizer.Token;
import com.elleren.definition.tokenizer.Tokenizer;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * Parses a controller definition (ini) file.
 */
public class DefinitionParser {
	
	/**
	 * Raw text of the line being parsed, kept so IniError records can show it.
	 */
	private String currentLine;
	/**
	 * Name set by the latest menuDialog line; each later menu line passes it as the first name of
	 * its DialogTab until the next menuDialog, and it is null before the first one.
	 */
	private String menuName;
	/**
	 * Collects dialogs, items, groups and entries from the menu and user-defined sections of a
	 * file and all its includes; each parseDefinition call makes a new one.
	 */
	private DialogTree uiBuilder;
	
	/**
	 * Replaced by a new Tokenizer at the start of each parseFile call, nested ones included.
	 */
	private Tokenizer parseContext;
	/**
	 * Holds #define values and is shared by a file and everything it includes, so a macro defined
	 * in an included file stays defined after the #include line.
	 */
	private MacroStore macroStore;
	/**
	 * Current section. It starts as NOTDEFINED in each file, and #include saves and restores it.
	 */
	private DefinitionSection section;
	/**
	 * Flags forced on or off by the caller, keyed by bare flag name and checked before any other
	 * source; parseFile clears and refills it on each call.
	 */
	private final HashMap<String, Boolean> flagOverrides = new HashMap<>();
	/**
	 * Flags from #set and #unset, keyed by "ecu_setting_" plus the name. parseFile does not clear
	 * it, so the flags persist across included files.
	 */
	private final HashMap<String, Boolean> definedFlags = new HashMap<>();
	/**
	 * One ConditionBlock per open #if; parseFile gives each file its own stack and #include
	 * restores the parent's afterwards.
	 */
	private Stack<ConditionBlock> ifStack;
	
	/**
	 * Last ListItem created by a settingSelector line, null until the first one.
	 */
	private ListItem settingSelector;
	private String gaugeCategory;
	
	/**
	 * Page index given to each constant as it is defined; it changes only on a page line in the
	 * constants section.
	 */
	private int pageNumber = 0;
	private int lineNumber;
	private String fileName;
	/**
	 * Characters read so far, plus two per line for the line break, used only for the progress
	 * percentage.
	 */
	private int charCount;
	private int indicatorCount = 0;
	
	/**
	 * Records a parse problem that we really don't want the user to miss
	 *
	 * @param controller The controller to add the problem to
	 * @param tokens The tokens of the line causing the problem
	 * @param description The problem description
	 * @param severity How serious the problem is
	 */
	private void addParseProblem(com.elleren.ecu.Controller controller, LineTokens tokens, String description, IniError.Severity severity){
		// The first token of the line is stored as the problem's keyword, along with the file
		// name, raw line text and 1-based line number held in the parser's fields. The error
		// therefore points at the line currently being parsed, even inside an included file.
		IniError problem = new IniError(severity, fileName, currentLine, lineNumber, tokens.getString(0), description);
		controller.addIniError(problem);
		com.elleren.log.DebugLog.debug("PARSE PROBLEM: " + problem);
	}
	
	/**
	 * Looks the flag up in three places and the first hit wins: flagOverrides under the bare name,
	 * then the app preferences under "ecu_setting_" plus the name, then definedFlags under that
	 * same prefixed key. Anything else counts as false. For example, "#set FOO" stores true under
	 * "ecu_setting_FOO", but a preference with that key or an override for FOO takes precedence.
	 */
	private boolean isSettingEnabled(String setting){
		String settingKey = "ecu_setting_" + setting;
		
		// A key present but mapped to null counts as false instead of falling through to the later
		// lookups.
		if (flagOverrides.containsKey(setting)) {
			Boolean override = flagOverrides.get(setting);
			return override != null ? override : false;
		}
		
		boolean enabled = false;
		if (com.elleren.AppPreferences.containsKey(settingKey)) {
			enabled = com.elleren.AppPreferences.getRawBoolean(settingKey);
		} else {
			// Flags from #set / #unset are stored under the setting key
			if (definedFlags.containsKey(settingKey)) {
				Boolean defined = definedFlags.get(settingKey);
				if (defined != null) {
					enabled = defined;
				}
			}
		}
		return enabled;
	}
	
	/**
	 * Decides whether an #if, #ifdef or #elif symbol is on. Besides the plain flag lookup, two
	 * symbols act as defaults. SPEED_DENSITY is true when it is enabled itself or when neither
	 * AIR_FLOW_METER nor ALPHA_N is. IAC_GAUGE works the same way with PWM_GAUGE and FIDLE_GAUGE.
	 * With no flags set at all, SPEED_DENSITY is true while AIR_FLOW_METER is false.
	 */
	private boolean isConditionTrue(String condition){
		
		// Supported INI version:
		if (condition.equals("INI_VERSION_2"))
			return true;
		
		// Fueling algorithm:
		if(condition.equals("SPEED_DENSITY") && (isSettingEnabled(condition) || !(isSettingEnabled("AIR_FLOW_METER") || isSettingEnabled("ALPHA_N"))))
			return true;
		
		// IAC stepping algorithm:
		if(condition.equals("IAC_GAUGE")     && (isSettingEnabled(condition) || !(isSettingEnabled("PWM_GAUGE") || isSettingEnabled("FIDLE_GAUGE"))))
			return true;
		
		return isSettingEnabled(condition);
	}
	
	/**
	 * Parse a controller command definition
	 * 
	 * @param tokens The tokens of the line to parse
	 */
	
	private void parseControllerCommand(com.elleren.ecu.Controller controller, LineTokens tokens){
		
		// Only exactly two tokens, a name and its value, are stored. Other lengths are logged but,
		// unlike in the setting context help section, not recorded as an IniError on the
		// controller.
		if(tokens.size() == 2){
			controller.addKeyValue(new com.elleren.ecu.KeyValue(tokens.getString(0), tokens.getString(1)));
		}else{
			String errorMsg = "Incorrect number of arguments for controller command \"" + tokens.getString(0) + "\", excepted 2 but got " + tokens.size();
			Log.e("DefinitionParser", errorMsg);
		}
	}
	
	/**
	 * Parse a curve editor definition
	 * 
	 * @param tokens The tokens of the line to parse
	 */
	private void parseCurveEditor(com.elleren.ecu.Controller controller, LineTokens tokens){
		// Lines are dispatched first by token count and then by the lowercased keyword. Everything
		// except curve edits the most recently added ViewDefinition and is dropped silently when
		// none exists yet, so a curve line has to come before its bins, axis and label lines.
		String setting = tokens.getString(0).toLowerCase(Locale.ENGLISH);
		
		if(tokens.size() == 2){
			if(controller.getViewDefinitionCount() > 0){
				switch (setting) {
					case "xbins":
						controller.getLastViewDefinition().setTableKey(tokens.getString(1));
						break;
					case "ybins":
						controller.getLastViewDefinition().addTable(tokens.getString(1));
						break;
					case "linelabel":
						controller.getLastViewDefinition().addYLabel(tokens.getString(1));
						break;
					case "gauge":
						controller.getLastViewDefinition().addAltLabel(tokens.getString(1));
						break;
				}
			}
		} else if(tokens.size() == 3){
			switch (setting) {
				case "curve":
					controller.addViewDefinition(new com.elleren.ecu.definition.ViewDefinition(tokens.getString(1), tokens.getString(2), controller));
					break;
				case "xbins":
					if (controller.getViewDefinitionCount() > 0) {
						controller.getLastViewDefinition().setTableKeyWithLabel(tokens.getString(1), tokens.getString(2));
					}
					break;
				case "ybins":
					if (controller.getViewDefinitionCount() > 0) {
						controller.getLastViewDefinition().addTableWithLabel(tokens.getString(1), tokens.getString(2));
					}
					break;
			}
		} else if(tokens.size() == 4){
			
			// A four-token curve line creates the definition from tokens 1 and 2 just like the
			// three-token form, and token 3 is not used; the switch below has no curve case.
			if(setting.equals("curve")){
				controller.addViewDefinition(new com.elleren.ecu.definition.ViewDefinition(tokens.getString(1), tokens.getString(2), controller));
			}
			
			if(controller.getViewDefinitionCount() > 0){
				switch (setting) {
					case "xaxis":
						controller.getLastViewDefinition().setXRange(tokens.getString(1), tokens.getString(2), tokens.getInt(3));
						break;
					case "yaxis":
						controller.getLastViewDefinition().setYRange(tokens.getString(1), tokens.getString(2), tokens.getInt(3));
						break;
					case "xbins":
						controller.getLastViewDefinition().setTableKeyWithLabel(tokens.getString(1), tokens.getString(2));
						break;
					case "ybins":
						controller.getLastViewDefinition().addTableWithLabel(tokens.getString(1), tokens.getString(2));
						break;
				}
			}
		}
		
		// columnLabel is handled after the size checks, so it works with any number of values:
		// each token after the keyword becomes one label on the last curve, in order.
		if(setting.equals("columnlabel") && controller.getViewDefinitionCount() > 0){
			for(int i = 1; i < tokens.size(); i++) {
				controller.getLastViewDefinition().addLabel(tokens.getString(i));
			}
		}
	}
	
	/**
	 * Parse a logger definition
	 * 
	 * @param tokens The tokens of the line to parse
	 */
	private void parseLoggerDefinition(com.elleren.ecu.Controller controller, LineTokens tokens){
		// Every keyword except loggerDef modifies the most recent logger definition through
		// getLastLoggerDefinition, with no count check, so a loggerDef line has to come first in
		// the section.
		String setting = tokens.getString(0).toLowerCase(Locale.ENGLISH);
		
		if (tokens.size() == 4) {
			if (setting.equals("loggerdef")) {
				controller.addLoggerDefinition(new com.elleren.ecu.LoggerDefinition(tokens.getString(1), tokens.getString(2), tokens.getString(3)));
			}else if (setting.equals("recorddef")) {
				// recordDef takes three ints in order and passes them to the header, footer and
				// record length setters.
				controller.getLastLoggerDefinition().setHeaderLen(tokens.getInt(1));
				controller.getLastLoggerDefinition().setFooterLen(tokens.getInt(2));
				controller.getLastLoggerDefinition().setRecordLen(tokens.getInt(3));
			}
		} else if (tokens.size() == 2) {
			switch (setting) {
				case "datareadtimeout":
					controller.getLastLoggerDefinition().setDataReadTimeout(tokens.getInt(1));
					break;
				case "datareadcommand":
					controller.getLastLoggerDefinition().setDataReadCommand(tokens.getString(1));
					break;
				case "datareadycondition":
					controller.getLastLoggerDefinition().setDataReadyCondition(tokens.getString(1));
					break;
			}
		} else if (tokens.size() == 5) {
			if (setting.equals("calcfield")) {
				controller.getLastLoggerDefinition().addCalcField(new com.elleren.ecu.CalcField(tokens.getString(1), tokens.getString(2), tokens.getString(3), tokens.getString(4)));
			}
		} else if (tokens.size() == 8) {
			if (setting.equals("recordfield")) {
				// A recordField line needs exactly eight tokens. Tokens 3 and 4 are read as ints,
				// token 5 as a float and the rest as strings, in the order RecordField's
				// constructor takes them.
				controller.getLastLoggerDefinition().addRecordField(new RecordField(tokens.getString(1), tokens.getString(2), tokens.getInt(3), tokens.getInt(4), tokens.getFloat(5), tokens.getString(6), tokens.getString(7)));
			}
		}
	}

	/**
	 * Handles MQTT section lines by configuring the shared MqttManager singleton, so the settings
	 * outlive this parser and the controller. A two-token "server" line, matched ignoring case,
	 * sets the broker URL. Any three-token line adds a subscription from its first two tokens
	 * whatever its keyword, and the third token is not used. Other lengths are ignored.
	 */
	private void parseServerCommand(LineTokens tokens) {
		int size = tokens.size();

		if (size == 2 && tokens.getString(0).equalsIgnoreCase("server")) {
			com.elleren.comms.service.MqttManager.INSTANCE.setBrokerUrl(tokens.getString(1));
		}

		if (size == 3) {
			com.elleren.comms.service.MqttManager.INSTANCE.addSubscription(tokens.getString(0), tokens.getString(1));
		}
	}

	/**
	 * Parse a port editor definition
	 * 
	 * @param tokens The tokens of the line to parse
	 */
	private void parsePortEditor(com.elleren.ecu.Controller controller, LineTokens tokens){
		// A portEditor line adds a new GaugeDefinition from tokens 1 and 2. Every other keyword
		// below writes into the most recently added one through the setter shown in its case, and
		// is ignored while none exists.
		String setting = tokens.getString(0).toLowerCase(Locale.ENGLISH);
		
		if (setting.equals("porteditor")) {
			controller.addGaugeDefinition(new com.elleren.ecu.definition.GaugeDefinition(tokens.getString(1), tokens.getString(2)));
		}
		
		if (controller.getGaugeDefinitionCount() > 0) {
			switch (setting) {
				case "outputoffset":
					controller.getLastGaugeDefinition().setTitle(tokens.getString(1));
					break;
				case "triggervalue":
					controller.getLastGaugeDefinition().setLowDanger(tokens.getString(1));
					break;
				case "threshold":
					controller.getLastGaugeDefinition().setHighValue(tokens.getString(1));
					break;
				case "poweronvalue":
					controller.getLastGaugeDefinition().setHighWarning(tokens.getString(1));
					break;
				case "hysteresis":
					controller.getLastGaugeDefinition().setLowWarning(tokens.getString(1));
					break;
				case "outputsize":
					// The output size is not used
					break;
				// For this keyword and the next two, token 1 goes to a single setter and every
				// further token is appended one by one to a list on the same definition, in line
				// order.
				case "operators":
					controller.getLastGaugeDefinition().setLowValue(tokens.getString(1));
					for (int i = 2; i < tokens.size(); i++) {
						controller.getLastGaugeDefinition().addOption(tokens.getString(i));
					}
					break;
				case "enabledports":
					controller.getLastGaugeDefinition().setUnits(tokens.getString(1));
					for (int i = 2; i < tokens.size(); i++) {
						controller.getLastGaugeDefinition().addLabel(tokens.getString(i));
					}
					break;
				case "conditionrelationship":
					controller.getLastGaugeDefinition().setHighDanger(tokens.getString(1));
					for (int i = 2; i < tokens.size(); i++) {
						controller.getLastGaugeDefinition().addNote(tokens.getString(i));
					}
					break;
			}
		}
	}
	
	/**
	 * Parse a reference table definition
	 * 
	 * @param tokens The tokens of the line to parse
	 */
	private void parseReferenceTable(com.elleren.ecu.Controller controller, LineTokens tokens){
		String setting = tokens.getString(0).toLowerCase(Locale.ENGLISH);
		// The temporary table is fetched once before dispatch, so every keyword except
		// referenceTable edits whatever object getTempTable returns at this point.
		com.elleren.ecu.ReferenceTable ctrl = controller.getTempTable();
		
		if(tokens.size() == 2){
			switch (setting) {
				case "scale":
					ctrl.setPageIndex(tokens.getInt(1));
					break;
				case "adccount":
					ctrl.setRowCount(tokens.getInt(1));
					break;
				case "bytesperadc":
					ctrl.setColumnCount(tokens.getInt(1));
					break;
				case "solutionslabel":
					ctrl.setTitle(tokens.getString(1));
					break;
				case "tablewritecommand":
					ctrl.setWriteCommand(tokens.getString(1));
					break;
				case "tableblockingfactor":
					ctrl.setPageCount(tokens.getInt(1));
					break;
			}
		} else if(tokens.size() == 3){
			switch (setting) {
				case "tableidentifier":
					ctrl.getStrings().put(tokens.getString(1), tokens.getString(2));
					break;
				case "solution":
					String table = tokens.getString(2);
					
					// A solution is kept only when its table text contains both '{' and '}' and
					// its label in token 1 is not blank. For example, label "A" with "{ x }" is
					// added, while a table without braces or a label of only spaces is skipped
					// without an error.
					if (table.contains("{")) {
						if (table.contains("}") && !"".equals(tokens.getString(1).trim())) {
							ctrl.addEntry(new AdcTable(ctrl, tokens.getString(1), table));
						}
					}
					
					break;
				case "referencetable":
					controller.addReferenceTable(new com.elleren.ecu.ReferenceTable(tokens.getString(1), tokens.getString(2)));
					break;
				case "tablegenerator":
					ctrl.setThermGenerator(tokens.getString(1), tokens.getString(2));
					break;
			}
		} else {
			// Lines with one token, or with four or more, land here. tableIdentifier reads
			// key/value pairs starting at token 1, so five tokens give the pairs (1,2) and (3,4).
			switch (setting) {
				case "tableidentifier":
					for (int i = 1; i < tokens.size(); i += 2) {
						ctrl.getStrings().put(tokens.getString(i), tokens.getString(i + 1));
					}
					break;
				case "tablelimits":
					// tableLimits takes a name and three floats, and thermOption below takes a
					// name and seven floats, all handed to the constructors in token order.
					ctrl.addValueDefinition(new ValueRange((tokens.getString(1)), tokens.getFloat(2), tokens.getFloat(3), tokens.getFloat(4)));
					break;
				case "thermoption":
					ctrl.addCurve(new com.elleren.ecu.ThermistorTable(ctrl, tokens.getString(1), tokens.getFloat(2), tokens.getFloat(3),
							tokens.getFloat(4), tokens.getFloat(5), tokens.getFloat(6),
							tokens.getFloat(7), tokens.getFloat(8)));
					break;
			}
		}
	}
	
	/**
	 * Parse context help definition
	 * 
	 * @param tokens The tokens of the line to parse
	 */
	private void parseSettingContextHelp(com.elleren.ecu.Controller controller, LineTokens tokens){
		// Exactly two tokens become a Placeholder of name and text. Any other count is recorded as
		// a WARNING and the line is skipped.
		if(tokens.size() == 2){
			controller.addPlaceholder(new Placeholder(tokens.getString(0), tokens.getString(1)));
		} else {
			String errorMsg = "Incorrect number of arguments for setting context help \"" + tokens.getString(0) + "\", excepted 2 but got " + tokens.size();
			addParseProblem(controller, tokens, errorMsg, IniError.Severity.WARNING);
			Log.e("DefinitionParser", errorMsg);
		}
	}
	
	/**
	 * Parse option menu object definition
	 * 
	 * @param tokens The tokens of the line to parse
	 */
	private void parseSettingGroup(com.elleren.ecu.Controller controller, LineTokens tokens){
		String setting = tokens.getString(0).toLowerCase(Locale.ENGLISH);
		
		// settingGroup starts a new OptionMenu from tokens 1 and 2, and each settingOption after
		// it adds one option to the most recent menu. An option that comes before any group is
		// dropped without an error.
		if(setting.equals("settinggroup")){
			controller.addOptionMenu(new OptionMenu(tokens.getString(1), tokens.getString(2)));
		}else if(setting.equals("settingoption")){
			if(controller.getOptionMenuCount() > 0){
				controller.getLastOptionMenu().addOption(tokens.getString(1), tokens.getString(2));
			}
		}
	}
	
	/**
	 * Parse a table editor definition
	 * 
	 * @param tokens The tokens of the line to parse
	 */
	private void parseTableEditor(com.elleren.ecu.Controller controller, LineTokens tokens){
		String setting = tokens.getString(0).toLowerCase(Locale.ENGLISH);
		
		// The checks below run in independent steps by token count, so one line can pass through
		// more than one of them. A four-token xBins line, for example, reaches the three-or-more
		// switch and then the four-token gridOrient check, which ignores it.
		if(tokens.size() == 2){
			
			// zBins with one value names the Z data of the last table. It is ignored silently when
			// no table exists, unlike xBins, yBins and upDownLabel, which record an ERROR.
			if(setting.equals("zbins")){
				if(controller.getTableDefinitionCount() > 0){
					controller.getLastTableDefinition().setZBinsName(tokens.getString(1));
				}
			}else if(setting.equals("gridheight")){
				if(controller.getTableDefinitionCount() > 0){
					// The grid height is not used
				}
			}
		} else if(tokens.size() >= 3){
			
			switch (setting) {
				case "xbins":
					if (controller.getTableDefinitionCount() > 0) {
						controller.getLastTableDefinition().setXNames(tokens.getString(1), tokens.getString(2));
					} else {
						String errorMsg = "Got xbins directive before declaring a table editor";
						addParseProblem(controller, tokens, errorMsg, IniError.Severity.ERROR);
						Log.e("DefinitionParser", errorMsg);
					}
					break;
				case "ybins":
					if (controller.getTableDefinitionCount() > 0) {
						controller.getLastTableDefinition().setYNames(tokens.getString(1), tokens.getString(2));
					} else {
						String errorMsg = "Got ybins directive before declaring a table editor";
						addParseProblem(controller, tokens, errorMsg, IniError.Severity.ERROR);
						Log.e("DefinitionParser", errorMsg);
					}
					break;
				case "updownlabel":
					if (controller.getTableDefinitionCount() > 0) {
						controller.getLastTableDefinition().setAxisLabels(tokens.getString(1), tokens.getString(2));
					} else {
						String errorMsg = "Got updownlabel directive before declaring a table editor";
						addParseProblem(controller, tokens, errorMsg, IniError.Severity.ERROR);
						Log.e("DefinitionParser", errorMsg);
					}
					break;
			}
		}
		
		if(tokens.size() == 4){
			if(setting.equals("gridorient")){
				if(controller.getTableDefinitionCount() > 0){
					// The grid orientation is not used
				} else {
					String errorMsg = "Got gridorient directive before declaring a table editor";
					addParseProblem(controller, tokens, errorMsg, IniError.Severity.ERROR);
					Log.e("DefinitionParser", errorMsg);
				}
			}
		}
		
		// A table line needs at least four tokens. The page count is read from the fifth token, as
		// a float rounded to the nearest int, only when the line has exactly five tokens;
		// otherwise it stays 1. A fifth token of 2.4 gives 2 pages, and a six-token line gives 1.
		if(tokens.size() >= 4){
			if(setting.equals("table")){
				int nrPages = 1;
				if(tokens.size() == 5){
					nrPages = Math.round(tokens.getFloat(4));
				}
				
				controller.addTableDefinition(new com.elleren.ecu.definition.TableDefinition(tokens.getString(1), tokens.getString(2), tokens.getString(3), nrPages, controller));
			}
		}
	}

	/**
	 * Parse the "turbo baud" section
	 * 
	 * @param tokens The tokens of the line to parse
	 */
	private void parseTurboBaud(com.elleren.ecu.Controller controller, LineTokens tokens){
		String setting = tokens.getString(0).toLowerCase(Locale.ENGLISH);
		
		// Every line in this section must have exactly two tokens. The first line of valid length
		// also gives the controller an empty Sentinel if it has none, before the keyword is
		// checked, so even an unsupported keyword creates it.
		if(tokens.size() == 2){
			if(controller.getSentinel() == null){
				controller.setSentinel(new Sentinel());
			}
			
			switch(setting) {
				case "turbobaudspeed":
					new com.elleren.expression.ExpressionBuilder().compile(tokens.getString(1), controller, null);
					break;
				// Both spellings of the off-command keyword share this branch. They are accepted
				// without effect, so they do not reach the unsupported-command error below.
				case "turbobudoffcommand":
				case "turbobaudoffcommand":
					// The turbo baud off command is not used
					break;
				case "turbobaudoncommand":
					// The turbo baud on command is not used
					break;
				case "runtimeturboactive":
					new com.elleren.expression.ExpressionBuilder().compile(tokens.getString(1), controller, null);
					break;
				case "sdturboactive":
					new com.elleren.expression.ExpressionBuilder().compile(tokens.getString(1), controller, null);
					break;
				// Any keyword not listed above is recorded as an ERROR, and parsing continues with
				// the next line.
				default:
					String errorMsg = "Got an unsupported command in TurboBaud section: " + setting;
					addParseProblem(controller, tokens, errorMsg, IniError.Severity.ERROR);
					Log.e("DefinitionParser", errorMsg);
					break;
			}
		}else{
			String errorMsg = "Incorrect number of arguments in TurboBaud section, expected 2 but got " + tokens.size();
			addParseProblem(controller, tokens, errorMsg, IniError.Severity.ERROR);
			Log.e("DefinitionParser", errorMsg);
		}
	}
	
	/**
	 * Parse a section with user defined dialogs
	 * 
	 * @param tokens The tokens of the line to parse
	 */
	private void parseUserDefined(com.elleren.ecu.Controller controller, LineTokens tokens){
		// Lines feed the shared DialogTree: dialog opens a new item through beginItem and the
		// other keywords add members with addItem, so they have to follow their dialog line.
		// Optional trailing arguments that are absent are passed as null.
		String setting = tokens.getString(0).toLowerCase(Locale.ENGLISH);

		switch (setting) {
			case "dialog":
				if (tokens.size() == 2) {
					uiBuilder.beginItem(tokens.getString(1), null, null);
				} else if (tokens.size() == 3) {
					uiBuilder.beginItem(tokens.getString(1), tokens.getString(2), null);
				} else if (tokens.size() == 4) {
					uiBuilder.beginItem(tokens.getString(1), tokens.getString(2), tokens.getString(3));
				}
				break;
			case "panel":
				if (tokens.size() == 2) {
					uiBuilder.addItem(new TableRefItem(null, tokens.getString(1), null, null));
				} else if (tokens.size() == 3) {
					uiBuilder.addItem(new TableRefItem(null, tokens.getString(1), tokens.getString(2), null));
				} else if (tokens.size() == 4) {
					// Only the four-token form of panel passes the controller; the shorter forms
					// pass null for it as well as for the missing arguments.
					uiBuilder.addItem(new TableRefItem(controller, tokens.getString(1), tokens.getString(2), tokens.getString(3)));
				}
				break;
			case "field":
			case "displayonlyfield": {
				// field and displayOnlyField build the same FieldItem and differ only in this
				// flag. With four tokens, the extra argument selects the other FieldItem
				// constructor.
				boolean displayOnly = setting.equals("displayonlyfield");
				if (tokens.size() == 2) {
					uiBuilder.addItem(new FieldItem(controller, tokens.getString(1), null, displayOnly));
				} else if (tokens.size() == 3) {
					uiBuilder.addItem(new FieldItem(controller, tokens.getString(1), tokens.getString(2), displayOnly));
				} else if (tokens.size() == 4) {
					uiBuilder.addItem(new FieldItem(controller, tokens.getString(1), tokens.getString(2), tokens.getString(3), displayOnly));
				}
			}
			break;
			case "slider":
				if (tokens.size() == 4) {
					uiBuilder.addItem(new OrientedItem(controller, tokens.getString(1), tokens.getString(2), tokens.getString(3)));
				} else if (tokens.size() == 5) {
					uiBuilder.addItem(new OrientedItem(controller, tokens.getString(1), tokens.getString(2), tokens.getString(3), tokens.getString(4)));
				}
				break;
			case "channelselector":
				if (tokens.size() == 5) {
					uiBuilder.addItem(new DropdownMember(controller, tokens.getString(1), tokens.getString(2), tokens.getString(3), tokens.getString(4)));
				}
				break;
			case "logfieldselector":
				if (tokens.size() == 6) {
					uiBuilder.addItem(new TextMember(tokens.getString(1), tokens.getString(2), tokens.getString(3), tokens.getString(4), tokens.getInt(5)));
				}
				break;
			// commandButton needs three to five tokens. A missing third argument is passed as
			// null, but a missing fourth is passed as the empty string.
			case "commandbutton":
				if (tokens.size() == 3) {
					uiBuilder.addItem(new CloseButtonMember(controller, tokens.getString(1), tokens.getString(2), null, ""));
				} else if (tokens.size() == 4) {
					uiBuilder.addItem(new CloseButtonMember(controller, tokens.getString(1), tokens.getString(2), tokens.getString(3), ""));
				} else if (tokens.size() == 5) {
					uiBuilder.addItem(new CloseButtonMember(controller, tokens.getString(1), tokens.getString(2), tokens.getString(3), tokens.getString(4)));
				}
				break;
			case "settingselector":
				// The selector is kept in settingSelector so that the settingOption lines after it
				// can attach their choices. It stays set until the next selector, even across
				// dialogs.
				if (tokens.size() == 2) {
					settingSelector = new ListItem(tokens.getString(1));
					uiBuilder.addItem(settingSelector);
				}
				break;
			case "settingoption":
				if (settingSelector != null) {
					// Values after the option name are read in groups of three: the first token of
					// a group is the key, the middle one is skipped and the third is parsed as a
					// float. For tokens [settingOption, N, a, x, 1, b, y, 2] this puts a=1 and
					// b=2, and an incomplete last group is ignored. A third token that is not a
					// number makes Float.parseFloat throw, which ends parsing of the file through
					// the catch in parseFile.
					ScalarMap item = new ScalarMap(tokens.getString(1));
					for (int i = 2; i < tokens.size(); i += 3) {
						if (tokens.size() > i + 2) {
							item.putValue(tokens.getString(i), Float.parseFloat(tokens.getString(i + 2)));
						}
					}
					settingSelector.addChild(item);
				}
				break;
		}
	}
	
	/**
	 * Parse the given definition line
	 *
	 * @param line The definition line
	 */
	private void parseLine(com.elleren.ecu.Controller controller, String line, Project project){
		
		// Macros are expanded before tokenizing, so a macro can supply a directive, a section
		// header or any part of a definition line. #define below also reads its value from this
		// expanded text.
		String directiveLine = macroStore.expandMacros(line);
		LineTokens tokens = parseContext.tokenize(directiveLine);
		
		// A line with no tokens changes no state and is skipped.
		if(tokens.isEmpty()){
			// List is empty
			return;
		}
		
		String firstToken = tokens.get(0).text.toLowerCase(Locale.ENGLISH);
		
		// Conditional directives and #define are handled here, before the active-block check
		// below. An #if inside an inactive block still pushes a block, which keeps every #endif
		// paired with its own #if. For the same reason, a #define takes effect even inside a block
		// whose condition is false.
		if (tokens.get(0).type == Token.DIRECTIVE) {
			switch (firstToken) {
				case "#define":
					// Insert defines into key/value store
					if (tokens.size() > 1) {
						String key = tokens.getString(1);
						
						// The value is everything in the expanded line after the first occurrence
						// of the key, trimmed, with one leading '=' removed. With key LIST and the
						// line "#define LIST = 1, 2", the remainder "= 1, 2" becomes " 1, 2"; the
						// text after the '=' is not trimmed again.
						int endPos = directiveLine.indexOf(key) + key.length();
						String val =  directiveLine.substring(endPos).trim();
						
						if (val.length() > 0 && val.charAt(0) == '=') {
							val = val.substring(1);
						}
						
						macroStore.define(key, val);
						
						Log.d("DefinitionParser", "#define  " + directiveLine);
						Log.d("DefinitionParser", "#define remainder " + val);
					}
					break;
				case "#if":
				case "#ifdef":
					// Skip if flag is not defined
					if (tokens.size() > 1) {
						// Only the token right after #if is used as the condition, and the symbol
						// is recorded on the controller through addUniqueName whether or not it
						// holds.
						String flag = tokens.get(1).text;
						
						if (isConditionTrue(flag)) {
							this.ifStack.push(new ConditionBlock(true));
						} else {
							this.ifStack.push(new ConditionBlock(false));
						}
						controller.addUniqueName(flag);
					}
					break;
				case "#else":
					// #else turns the block on exactly when no earlier branch of it was taken. An
					// #else with no open #if is ignored.
					if (!this.ifStack.empty()) {
						ConditionBlock condition = this.ifStack.peek();
						condition.setActive(!condition.isInitiallyActive());
					}
					break;
				case "#elif":
				case "#elseif":
					// Skip if flag is not defined
					if (tokens.size() > 1) {
						
						if (!this.ifStack.empty()) {
							String flag = tokens.get(1).text;
							
							// isInitiallyActive becomes true once any branch of this #if chain has
							// been taken, because setActive(true) also sets it. After a taken
							// branch, every #elif therefore turns the block off; otherwise the
							// first #elif whose symbol holds turns it on. Example: #if A (false),
							// #elif B (true), #elif C (true) leaves only B's lines active.
							if (this.ifStack.peek().isInitiallyActive()) {
								// If we had the first condition pass, do nothing
								this.ifStack.peek().setActive(false);
							} else if (isConditionTrue(flag)) {
								// If we first failed, set active if the condition passes
								if (!this.ifStack.peek().isInitiallyActive()) {
									this.ifStack.peek().setActive(true);
								}
							}
							
							controller.addUniqueName(flag);
						} else {
							Log.e("DefinitionParser", "Got a #elif without a #if");
						}
					} else {
						Log.e("DefinitionParser", "Flag #elif or #elseif without symbol");
					}
					
					break;
				case "#endif":
					// An #endif with no open block is ignored rather than reported.
					if (!this.ifStack.empty()) {
						this.ifStack.pop();
					}
					break;
				default:
					break;
			}
		}
		
		// A line is processed only when every block on the stack is active, so an active inner
		// block inside an inactive outer one still skips its lines. This check also covers section
		// headers, #set, #unset and #include.
		boolean ifStackCondition = true;
		if (!this.ifStack.isEmpty()) {
			for (int i = 0; i < this.ifStack.size(); i++) {
				if (!this.ifStack.elementAt(i).active) {
					ifStackCondition = false;
					break;
				}
			}
		}
		
		if (!ifStackCondition) {
			return;
		}
		
		if (tokens.get(0).type == Token.DIRECTIVE) {
			if (firstToken.equals("#set") || firstToken.equals("#unset")) {
				if (tokens.size() > 1) {
					// #set stores true and #unset stores false under the same "ecu_setting_" key
					// that isSettingEnabled checks. Later #if lines in this file and in included
					// files therefore see the flag, unless a preference or override for it exists.
					// TRIGLOG is never stored, and only #set adds the name to the controller's
					// setting names.
					String flagStatus = tokens.get(0).text.toLowerCase(Locale.ENGLISH);
					String flagName = tokens.get(1).text;
					
					if (!flagName.equalsIgnoreCase("TRIGLOG")) {
						String prefKey = "ecu_setting_" + flagName;
						definedFlags.put(prefKey, flagStatus.equals("#set"));
						if (flagStatus.equals("#set")) {
							controller.addSettingName(flagName);
						}
					}
				}
			} else if (firstToken.equals("#include")) {
				if (tokens.size() > 1) {
					// An included file is parsed recursively with the same controller, macro store
					// and flag maps, but with no flag overrides and no progress monitor. The
					// including file's parse state is restored afterwards.
					String parentFileName = fileName;
					DefinitionSection parentSection = section;
					Stack<ConditionBlock> parentIfStack = ifStack;
					int parentLineNumber = lineNumber;
					int parentCharCount = charCount;
					// A copy is needed because the nested parseFile clears flagOverrides, which is
					// this same map object. Restoring it afterwards brings back this file's
					// CAN_COMMANDS and SERIAL overrides.
					HashMap<String, Boolean> parentOverrides = new HashMap<>(flagOverrides);
					// The macro store, definedFlags, the dialog builder and fields such as
					// pageNumber, menuName and gaugeCategory are not saved, so changes the
					// included file makes to them remain after it returns. The nested parseFile
					// catches its own exceptions, so a failing include is recorded as an error and
					// this file carries on with its next line.
					parseFile(controller, tokens.get(1).text, false, null, project);
					fileName = parentFileName;
					section = parentSection;
					// The nested call made a fresh stack, so #if blocks left open in the included
					// file end with it. Restoring lineNumber keeps later errors pointing at lines
					// of this file.
					ifStack = parentIfStack;
					lineNumber = parentLineNumber;
					charCount = parentCharCount;
					flagOverrides.clear();
					flagOverrides.putAll(parentOverrides);
				}
			}
		} else if (tokens.get(0).type == Token.SECTION) {
			// Header names are matched lowercased. megatune and tunerStudio select the same
			// section. Any unknown header selects NOTDEFINED, whose lines are ignored until the
			// next known header.
			DefinitionSection newSection = DefinitionSection.NOTDEFINED;
			switch (firstToken) {
				case "constants":
					newSection = DefinitionSection.CONSTANTS;
					break;
				case "constantsextensions":
					newSection = DefinitionSection.CONSTANTSEXTENSIONS;
					break;
				case "settinggroups":
					newSection = DefinitionSection.SETTINGGROUPS;
					break;
				case "pcvariables":
					newSection = DefinitionSection.PCVARIABLES;
					break;
				case "outputchannels":
					newSection = DefinitionSection.OPCHAN;
					break;
				case "gaugeconfigurations":
					newSection = DefinitionSection.GAUGECONFIG;
					break;
				case "frontpage":
					newSection = DefinitionSection.FRONTPAGE;
					break;
				case "datalog":
					newSection = DefinitionSection.DATALOG;
					break;
				case "tableeditor":
					newSection = DefinitionSection.TABLEEDITOR;
					break;
				case "curveeditor":
					newSection = DefinitionSection.CURVEEDITOR;
					break;
				case "megatune":
				case "tunerstudio":
					newSection = DefinitionSection.MEGATUNE;
					break;
				case "userdefined":
					newSection = DefinitionSection.USERDEFINED;
					break;
				case "menu":
					newSection = DefinitionSection.MENU;
					break;
				case "referencetables":
					newSection = DefinitionSection.REFERENCETABLES;
					break;
				case "loggerdefinition":
					newSection = DefinitionSection.LOGGERDEFINITION;
					break;
				case "settingcontexthelp":
					newSection = DefinitionSection.SETTINGCONTEXTHELP;
					break;
				case "controllercommands":
					newSection = DefinitionSection.CONTROLLERCOMMANDS;
					break;
				case "porteditor":
					newSection = DefinitionSection.PORTEDITOR;
					break;
				case "turbobaud":
					newSection = DefinitionSection.TURBOBAUD;
					break;
				case "mqtt":
					newSection = DefinitionSection.MQTT;
					break;
			}
			section = newSection;
		} else {
			// Handle the section directive lines
			parseSectionDirective(controller, tokens, project);
		}
	}
	
	/**
	 * Dispatches one definition line according to the current section. Simple sections are handled
	 * inline and the rest go to their own parse methods; lines in a section without a case,
	 * NOTDEFINED included, are ignored.
	 */
	private void parseSectionDirective(com.elleren.ecu.Controller controller, LineTokens tokens, Project project) {
		String errorMsg;
		int size;
		
		switch (this.section) {
			case MEGATUNE:
				// The keywords are matched ignoring case, and each copies its second token into
				// the controller; extra tokens and unknown keywords are ignored.
				if (tokens.size() > 1) {
					if (tokens.getString(0).equalsIgnoreCase("querycommand")) {
						controller.setQuery(tokens.getString(1));
					} else if (tokens.getString(0).equalsIgnoreCase("versioninfo")) {
						controller.setVersionInfo(tokens.getString(1));
					} else if (tokens.getString(0).equalsIgnoreCase("signature")) {
						controller.setVersion(tokens.getString(1));
					}
				}
				break;
			case MQTT:
				parseServerCommand(tokens);
				break;
			case PORTEDITOR:
				parsePortEditor(controller, tokens);
				break;
			case CONTROLLERCOMMANDS:
				parseControllerCommand(controller, tokens);
				break;
			case REFERENCETABLES:
				parseReferenceTable(controller, tokens);
				break;
			case SETTINGCONTEXTHELP:
				parseSettingContextHelp(controller, tokens);
				break;
			case TABLEEDITOR:
				parseTableEditor(controller, tokens);
				break;
			case MENU:
				String setting = tokens.getString(0).toLowerCase(Locale.ENGLISH);
				
				switch (setting) {
					case "menudialog":
						if (tokens.size() == 2) {
							menuName = tokens.getString(1);
						}
						break;
					case "menu":
						if (tokens.size() == 2) {
							uiBuilder.addGroup(new DialogTab(controller, menuName, tokens.getString(1), null));
						} else if (tokens.size() == 3) {
							uiBuilder.addGroup(new DialogTab(controller, menuName, tokens.getString(1), tokens.getString(2)));
						}
						break;
					case "submenu":
						// The token count chooses the ConfigEntry constructor. Two or three tokens
						// give a name and an optional second string. Four to six tokens add token
						// 3 as a float rounded to an int plus up to two more strings, and the
						// four-token form passes null where the longer forms pass the controller.
						if (tokens.size() == 2) {
							uiBuilder.addEntry(new ConfigEntry(tokens.getString(1), null));
						} else if (tokens.size() == 3) {
							uiBuilder.addEntry(new ConfigEntry(tokens.getString(1), tokens.getString(2)));
						} else if (tokens.size() == 4) {
							uiBuilder.addEntry(new ConfigEntry(null, tokens.getString(1), tokens.getString(2),
									Math.round(tokens.getFloat(3)), null, null));
						} else if (tokens.size() == 5) {
							uiBuilder.addEntry(new ConfigEntry(controller, tokens.getString(1), tokens.getString(2),
									Math.round(tokens.getFloat(3)), tokens.getString(4), null));
						} else if (tokens.size() == 6) {
							uiBuilder.addEntry(new ConfigEntry(controller, tokens.getString(1), tokens.getString(2),
									Math.round(tokens.getFloat(3)), tokens.getString(4), tokens.getString(5)));
						}
						break;
					case "plugin":
						// Not supported
						break;
				}
				break;
			case TURBOBAUD:
				parseTurboBaud(controller, tokens);
				break;
			case SETTINGGROUPS:
				parseSettingGroup(controller, tokens);
				break;
			case PCVARIABLES:
				size = tokens.size();
				// The type is token 1, lowercased; types other than string, scalar and bits are
				// ignored.
				String type = tokens.getString(1).toLowerCase(Locale.ENGLISH);
				
				switch (type) {
					case "string":
						if (size == 4) {
							// A string PC variable needs exactly four tokens. The name and the int
							// in token 3 go into a TextPair; token 2 is not passed.
							controller.addTextPair(new com.elleren.ecu.config.TextPair(tokens.getString(0), tokens.getInt(3)));
						} else {
							errorMsg = "Incorrect number of arguments for bits PCStringVariable \"" + tokens.getString(0) + "\", excepted 4 but got " + size;
							addParseProblem(controller, tokens, errorMsg, IniError.Severity.ERROR);
							Log.e("DefinitionParser", errorMsg);
						}
						break;
					case "scalar":
						if (size == 9) {
							// A PC scalar needs exactly nine tokens. Token 3, tokens 6 and 7, and
							// the int in token 8 configure the channel; tokens 2, 4 and 5 are not
							// read.
							com.elleren.ecu.config.FormattedChannel sclr = new com.elleren.ecu.config.FormattedChannel(controller, tokens.getString(0));
							sclr.loadOne(tokens.getString(3));
							sclr.load(tokens.getString(6), tokens.getString(7));
							sclr.setDecimals(tokens.getInt(8));
							controller.addBaseChannel(sclr);
						} else {
							errorMsg = "Incorrect number of arguments for PC constant \"" + tokens.getString(0) + "\", expected 7, 8 but got " + size;
							addParseProblem(controller, tokens, errorMsg, IniError.Severity.ERROR);
							Log.e("DefinitionParser", errorMsg);
						}
						break;
					case "bits":
						if (size >= 5) {
							// Copy input labels to String array
							ArrayList<String> labels = new ArrayList<>();
							
							// Labels start at token 4. A string token appends a label, and a
							// number followed by an equals token and a string replaces the label
							// at that index, if it exists, and skips the pair. For "A", "B", 1, =,
							// "X" the labels end as [A, X]; an index of 5 would be dropped. A
							// number without that pattern is ignored, and the loop goes on with
							// the next token.
							for (int i = 4; i < size; i++) {
								int tokenType  = tokens.getType(i);
								
								if (tokenType == Token.STRING) {
									labels.add(tokens.getString(i));
								} else if (tokenType == Token.NUMBER) {
									if (i + 2 < size) {
										if (tokens.getType(i + 1) == Token.EQUALS) {
											if (tokens.getType(i + 2) == Token.STRING) {
												int id = (int) tokens.getFloat(i);
												if (id < labels.size()) {
													labels.set(id, tokens.getString(i + 2));
												}
												i += 2;
											}
										}
									}
								}
							}
							
							OptionChannel button = new OptionChannel(tokens.getString(0));
							// Token 3 is parsed by StringUtils.parseTimeRange directly into the
							// channel before its labels are set.
							com.elleren.util.StringUtils.parseTimeRange(tokens.getString(3), button);
							button.setLabels(labels.toArray(new String[]{}));
							controller.addBaseChannel(button);
						} else {
							errorMsg = "Incorrect number of arguments for bits PCVariable constant \"" + tokens.getString(0) + "\", excepted 5 or more but got " + size;
							addParseProblem(controller, tokens, errorMsg, IniError.Severity.ERROR);
							Log.e("DefinitionParser", errorMsg);
						}
						break;
				}
				break;
			case CONSTANTSEXTENSIONS:
				setting = tokens.getString(0).toLowerCase(Locale.ENGLISH);
				size = tokens.size();
				// requiresPowerCycle marks the named variable dirty only if it is already defined;
				// unknown names are ignored, so this line has to follow the constant it names.
				if (size == 2) {
					if (setting.equals("requirespowercycle")) {
						com.elleren.ecu.config.ValueBase requiresPowerCycle = controller.findVariable(tokens.getString(1));
						if (requiresPowerCycle != null) {
							requiresPowerCycle.setDirty(true);
						}
					}
				} else if (size == 3) {
					if (setting.equals("defaultvalue")) {
						// The name is looked up as a variable, then a base channel, then a text
						// pair, and the first match takes the value. A match of the wrong kind
						// stops the search without effect: a variable that is not a RangedChannel
						// is not retried as a base channel. Ranged channels get the int at index
						// 0, formatted channels get the int, and text pairs get the raw string.
						com.elleren.ecu.config.ValueBase variable = controller.findVariable(tokens.getString(1));
						if (variable != null) {
							if (variable instanceof com.elleren.ecu.config.RangedChannel) {
								((com.elleren.ecu.config.RangedChannel) variable).setValue(0, tokens.getInt(2));
							}
						} else {
							com.elleren.ecu.config.BaseChannel baseChannel = controller.findBaseChannel(tokens.getString(1));
							if (baseChannel != null) {
								if (baseChannel instanceof com.elleren.ecu.config.FormattedChannel) {
									((com.elleren.ecu.config.FormattedChannel) baseChannel).setValue(tokens.getInt(2));
								}
							} else {
								com.elleren.ecu.config.TextPair tp = controller.findTextPair(tokens.getString(1));
								if (tp != null) {
									tp.setValue(tokens.getString(2));
								}
							}
						}
					}
				}
				break;
			case CONSTANTS:
				size = tokens.size();
				
				if (size > 1) {
					String keyword = tokens.getString(0);
					
					if (keyword.equalsIgnoreCase("messageEnvelopeFormat")) {
						// Only the value msEnvelope_1.0, matched ignoring case, turns the new
						// serial protocol on; any other value turns it off.
						controller.setNewSerialProtocol(tokens.getString(1).equalsIgnoreCase("msEnvelope_1.0"));
					} else if (keyword.equalsIgnoreCase("blockingFactor")) {
						controller.setBlockingFactor(tokens.getInt(1));
					} else if (keyword.equalsIgnoreCase("pageActivationDelay")) {
						controller.setPageActivationDelay(tokens.getInt(1));
					} else if (keyword.equalsIgnoreCase("interWriteDelay")) {
						controller.setInterWriteDelay(tokens.getInt(1));
					} else if (keyword.equalsIgnoreCase("writeBlocks")) {
						// writeBlocks, tsWriteBlocks and endianness each compare their value with
						// one word ignoring case, so only "on" or "big" switch the setting on and
						// anything else switches it off.
						controller.setWriteBlocks(tokens.getString(1).equalsIgnoreCase("on"));
					} else if (keyword.equalsIgnoreCase("tsWriteBlocks")) {
						controller.setTsWriteBlocks(tokens.getString(1).equalsIgnoreCase("on"));
					} else if (keyword.equalsIgnoreCase("blockReadTimeout")) {
						// The block read timeout is not used
					} else if (keyword.equalsIgnoreCase("endianness")) {
						controller.setBigEndian(tokens.getString(1).equalsIgnoreCase("big"));
					} else if (keyword.equalsIgnoreCase("page")) {
						// page sets the page for every later array, scalar and bits constant,
						// until the next page line; a new parser starts at 0.
						this.pageNumber = tokens.getInt(1);
					} else if (keyword.equalsIgnoreCase("nPages")) {
						// nPages has to come before pageSize and the per-page command lines below,
						// because they compare their value counts with getPageCount.
						controller.setPageCount(tokens.getInt(1));
					} else if (keyword.equalsIgnoreCase("tableCrcCommand")) {
						// The table CRC command is not used
					} else if (keyword.equalsIgnoreCase("retrieveConfigError")) {
						// The error text is decoded but not kept
						com.elleren.util.StringUtils.unescape(tokens.getString(1));
					} else if (keyword.equalsIgnoreCase("pageSize")) {
						// pageSize must list exactly one size per page. Any other count is FATAL
						// and no size is set. With nPages = 2, two values set pages 0 and 1.
						int count = size - 1;
						if (count == controller.getPageCount()) {
							for (int i = 1; i < size; i++) {
								controller.setPageSize(i - 1, tokens.getInt(i));
							}
						} else {
							errorMsg = "Unexpected page size, expected " + controller.getPageCount() + " but got " + count;
							addParseProblem(controller, tokens, errorMsg, IniError.Severity.FATAL);
							Log.e("DefinitionParser", errorMsg);
						}
					} else if (keyword.equalsIgnoreCase("pageidentifier")) {
						int count = size - 1;
						if (count == controller.getPageCount()) {
							for (int i = 1; i < size; i++) {
								// The CAN id is substituted before unescaping, so the hex escape
								// that replaceCanId inserts is decoded together with the rest of
								// the identifier.
								String identifier = com.elleren.util.StringUtils.unescape(replaceCanId(tokens.getString(i), controller));
								controller.getPages()[i - 1].setPageIdentifier(identifier);
							}
						} else {
							errorMsg = "Unexpected page size for page identifier, expected " + controller.getPageCount() + " but got " + count;
							addParseProblem(controller, tokens, errorMsg, IniError.Severity.FATAL);
							Log.e("DefinitionParser", errorMsg);
						}
					} else if (keyword.equalsIgnoreCase("pageactivate")) {
						// Per-page command lines accept either one value per page or a single
						// value copied to every page; any other count is FATAL. With nPages = 3,
						// "a, b, c" gives each page its own command and "a" gives all three the
						// same one, while two values fail. Unlike the command lines that follow,
						// activation commands get no CAN id substitution.
						int count = size - 1;
						if (count == controller.getPageCount()) {
							for (int i = 1; i < size; i++) {
								controller.getPages()[i - 1].getActivateCommand().parseTemplate(tokens.getString(i));
							}
						} else if (size == 2) {
							// One command for all pages
							for (int page = 0; page < controller.getPageCount(); page++) {
								controller.getPages()[page].getActivateCommand().parseTemplate(tokens.getString(1));
							}
						} else {
							errorMsg = "Unexpected page size for activate command, expected " + controller.getPageCount() + " but got " + count;
							addParseProblem(controller, tokens, errorMsg, IniError.Severity.FATAL);
							Log.e("DefinitionParser", errorMsg);
						}
					} else if (keyword.equalsIgnoreCase("burncommand")) {
						int count = size - 1;
						if (count == controller.getPageCount()) {
							for (int i = 1; i < size; i++) {
								String command = replaceCanId(tokens.getString(i), controller);
								controller.getPages()[i - 1].getBurnCommand().parseTemplate(command);
							}
						} else if (size == 2) {
							for (int page = 0; page < controller.getPageCount(); page++) {
								controller.getPages()[page].getBurnCommand().parseTemplate(replaceCanId(tokens.getString(1), controller));
							}
						} else {
							errorMsg = "Unexpected page size for burn command, expected " + controller.getPageCount() + " but got " + count;
							addParseProblem(controller, tokens, errorMsg, IniError.Severity.FATAL);
							Log.e("DefinitionParser", errorMsg);
						}
					} else if (keyword.equalsIgnoreCase("pagereadcommand")) {
						int count = size - 1;
						if (count == controller.getPageCount()) {
							for (int i = 1; i < size; i++) {
								String command = replaceCanId(tokens.getString(i), controller);
								controller.getPages()[i - 1].getReadWholeCommand().parseTemplate(command);
							}
						} else if (size == 2) {
							for (int page = 0; page < controller.getPageCount(); page++) {
								controller.getPages()[page].getReadWholeCommand().parseTemplate(replaceCanId(tokens.getString(1), controller));
							}
						} else {
							errorMsg = "Unexpected page size for read whole command, expected " + controller.getPageCount() + " but got " + count;
							addParseProblem(controller, tokens, errorMsg, IniError.Severity.FATAL);
							Log.e("DefinitionParser", errorMsg);
						}
					} else if (keyword.equalsIgnoreCase("crc32CheckCommand")) {
						// Unlike the other per-page commands, a count that differs from the page
						// count is ignored here without an error, and a single value is not copied
						// to every page.
						if (size - 1 == controller.getPageCount()) {
							for (int i = 1; i < size; i++) {
								String command = replaceCanId(tokens.getString(i), controller);
								controller.getPages()[i - 1].getTestCommand().parseTemplate(command);
							}
						}
					} else if (keyword.equalsIgnoreCase("pagevalueread")) {
						int count = size - 1;
						if (count == controller.getPageCount()) {
							for (int i = 1; i < size; i++) {
								String command = replaceCanId(tokens.getString(i), controller);
								controller.getPages()[i - 1].getReadValueCommand().parseTemplate(command);
							}
						} else if (size == 2) {
							for (int page = 0; page < controller.getPageCount(); page++) {
								controller.getPages()[page].getReadValueCommand().parseTemplate(replaceCanId(tokens.getString(1), controller));
							}
						} else {
							errorMsg = "Unexpected page size for read value command, expected " + controller.getPageCount() + " but got " + count;
							addParseProblem(controller, tokens, errorMsg, IniError.Severity.FATAL);
							Log.e("DefinitionParser", errorMsg);
						}
					} else if (keyword.equalsIgnoreCase("pagechunkread")) {
						int count = size - 1;
						if (count == controller.getPageCount()) {
							for (int i = 1; i < size; i++) {
								String command = replaceCanId(tokens.getString(i), controller);
								controller.getPages()[i - 1].getReadChunkCommand().parseTemplate(command);
							}
						} else if (size == 2) {
							for (int page = 0; page < controller.getPageCount(); page++) {
								controller.getPages()[page].getReadChunkCommand().parseTemplate(replaceCanId(tokens.getString(1), controller));
							}
						} else {
							errorMsg = "Unexpected page size for read chunk command, expected " + controller.getPageCount() + " but got " + count;
							addParseProblem(controller, tokens, errorMsg, IniError.Severity.FATAL);
							Log.e("DefinitionParser", errorMsg);
						}
					} else if (keyword.equalsIgnoreCase("pagewritecommand")) {
						int count = size - 1;
						if (count == controller.getPageCount()) {
							for (int i = 1; i < size; i++) {
								String command = replaceCanId(tokens.getString(i), controller);
								controller.getPages()[i - 1].getWriteWholeCommand().parseTemplate(command);
							}
						} else if (size == 2) {
							for (int page = 0; page < controller.getPageCount(); page++) {
								controller.getPages()[page].getWriteWholeCommand().parseTemplate(replaceCanId(tokens.getString(1), controller));
							}
						} else {
							errorMsg = "Unexpected page size for write whole command, expected " + controller.getPageCount() + " but got " + count;
							addParseProblem(controller, tokens, errorMsg, IniError.Severity.FATAL);
							Log.e("DefinitionParser", errorMsg);
						}
					} else if (keyword.equalsIgnoreCase("pagevaluewrite")) {
						int count = size - 1;
						if (count == controller.getPageCount()) {
							for (int i = 1; i < size; i++) {
								String command = replaceCanId(tokens.getString(i), controller);
								controller.getPages()[i - 1].getWriteValueCommand().parseTemplate(command);
							}
						} else if (size == 2) {
							for (int page = 0; page < controller.getPageCount(); page++) {
								controller.getPages()[page].getWriteValueCommand().parseTemplate(replaceCanId(tokens.getString(1), controller));
							}
						} else {
							errorMsg = "Unexpected page size for write value command, expected " + controller.getPageCount() + " but got " + count;
							addParseProblem(controller, tokens, errorMsg, IniError.Severity.FATAL);
							Log.e("DefinitionParser", errorMsg);
						}
					} else if (keyword.equalsIgnoreCase("pagechunkwrite")) {
						int count = size - 1;
						if (count == controller.getPageCount()) {
							for (int i = 1; i < size; i++) {
								String command = replaceCanId(tokens.getString(i), controller);
								controller.getPages()[i - 1].getWriteChunkCommand().parseTemplate(command);
							}
						} else if (size == 2) {
							for (int page = 0; page < controller.getPageCount(); page++) {
								controller.getPages()[page].getWriteChunkCommand().parseTemplate(replaceCanId(tokens.getString(1), controller));
							}
						} else {
							errorMsg = "Unexpected page size for write chunk command, expected " + controller.getPageCount() + " but got " + count;
							addParseProblem(controller, tokens, errorMsg, IniError.Severity.FATAL);
							Log.e("DefinitionParser", errorMsg);
						}
					} else {
						// Any other keyword is a constant definition whose type is token 1; types
						// other than array, scalar and bits are ignored.
						type = tokens.getString(1).toLowerCase(Locale.ENGLISH);
						
						switch (type) {
							case "array":
								if (size == 11 || size == 12) {
									// Only a twelfth token of noMsqSave hides the array;
									// noSizeMutation or any other twelfth token leaves it visible.
									boolean visible = true;
									if (size == 12) {
										if (!tokens.getString(11).equalsIgnoreCase("noSizeMutation")) {
											if (tokens.getString(11).equalsIgnoreCase("noMsqSave")) {
												visible = false;
											}
										}
									}
									
									// Token positions: name 0, tokens 2, 3 (as an int), 6 and 7 to
									// the constructor, token 4 to parseArrayBounds, label 5, range
									// 8 and 9, and decimals 10. The page comes from the last page
									// line.
									com.elleren.ecu.config.MapValue mapValue = new com.elleren.ecu.config.MapValue(controller, tokens.getString(0), tokens.getString(6), tokens.getString(7),
											this.pageNumber, tokens.getString(2), tokens.getInt(3));
									mapValue.setLabel(tokens.getString(5));
									mapValue.setRange(tokens.getString(8), tokens.getString(9));
									mapValue.setDecimals(tokens.getInt(10));

									com.elleren.util.StringUtils.parseArrayBounds(tokens.getString(4), mapValue);
									
									mapValue.setVisible(visible);
									
									controller.addVariable(mapValue);
								} else {
									errorMsg = "Incorrect number of arguments for array constant \"" + tokens.getString(0) + "\", excepted 11 or 12 but got " + size;
									addParseProblem(controller, tokens, errorMsg, IniError.Severity.ERROR);
									Log.e("DefinitionParser", errorMsg);
								}
								break;
							case "scalar":
								// Scalars accept three lengths. Ten or more tokens use token 9 for
								// decimals, and extra tokens give a WARNING. Nine tokens default
								// decimals to 0, and seven tokens set only the label, with no
								// range. Eight tokens, or fewer than seven, are an ERROR and add
								// no constant.
								if (size >= 10) {
									com.elleren.ecu.config.RangedChannel sclr = new com.elleren.ecu.config.RangedChannel(controller, tokens.getString(0), tokens.getString(5), tokens.getString(6),
											this.pageNumber, tokens.getString(2), tokens.getInt(3));
									sclr.setLabel(tokens.getString(4));
									sclr.setRange(tokens.getString(7), tokens.getString(8));
									sclr.setDecimals(tokens.getInt(9));
									controller.addVariable(sclr);
									
									if (size > 10) {
										errorMsg = "Got too many parameters for scalar constant \"" + tokens.getString(0) + "\", going to ignore some";
										addParseProblem(controller, tokens, errorMsg, IniError.Severity.WARNING);
										Log.w("DefinitionParser", errorMsg);
									}
								} else if (size == 9) {
									com.elleren.ecu.config.RangedChannel sclr = new com.elleren.ecu.config.RangedChannel(controller, tokens.getString(0), tokens.getString(5), tokens.getString(6),
											this.pageNumber, tokens.getString(2), tokens.getInt(3));
									sclr.setLabel(tokens.getString(4));
									sclr.setRange(tokens.getString(7), tokens.getString(8));
									sclr.setDecimals(0);
									controller.addVariable(sclr);
								} else if (size == 7) {
									// Constant without bounds
									com.elleren.ecu.config.ValueBase scalar = new com.elleren.ecu.config.RangedChannel(controller, tokens.getString(0), tokens.getString(5), tokens.getString(6),
											this.pageNumber, tokens.getString(2), tokens.getInt(3));
									scalar.setLabel(tokens.getString(4));
									controller.addVariable(scalar);
								} else {
									errorMsg = "Incorrect number of arguments for scalar constant \"" + tokens.getString(0) + "\", excepted 7, 9 or 10 but got " + size;
									addParseProblem(controller, tokens, errorMsg, IniError.Severity.ERROR);
									Log.e("DefinitionParser", errorMsg);
								}
								
								break;
							case "bits":
								if (size >= 5) {
									ArrayList<String> labels = new ArrayList<>();
									
									// The label parsing works as for bits PC variables, but labels
									// start at token 5 because token 4 goes to parseRange.
									for (int i = 5; i < size; i++) {
										int tokenType  = tokens.getType(i);
										
										if (tokenType == Token.STRING) {
											labels.add(tokens.getString(i));
										} else if (tokenType == Token.NUMBER) {
											if (i + 2 < size) {
												if (tokens.getType(i + 1) == Token.EQUALS) {
													if (tokens.getType(i + 2) == Token.STRING) {
														int id = (int) tokens.getFloat(i);
														if (id < labels.size()) {
															labels.set(id, tokens.getString(i + 2));
														}
														
														i += 2;
													}
												}
											}
										}
									}
									
									com.elleren.ecu.config.BitFieldValue.Builder builder  = new com.elleren.ecu.config.BitFieldValue.Builder(controller, tokens.getString(0), this.pageNumber,
											tokens.getString(2), tokens.getInt(3));
									builder.parseRange(tokens.getString(4));
									builder.setLabels(labels.toArray(new String[]{}));
									
									controller.addVariable(builder.build());
								} else {
									errorMsg = "Incorrect number of arguments for bits constant \"" + tokens.getString(0) + "\", excepted 5 or more but got " + size;
									addParseProblem(controller, tokens, errorMsg, IniError.Severity.ERROR);
									Log.e("DefinitionParser", errorMsg);
								}
								break;
						}
					}
				}
				break;
			case OPCHAN:
				String name = tokens.get(0).text.toLowerCase(Locale.ENGLISH);
				
				if (tokens.size() > 1) {
					// These checks are not exclusive: an ochGetCommand line also runs on into the
					// type checks below, where its second token is compared with scalar and bits.
					if (name.equals("ochgetcommand")) {
						controller.setCommandTemplate(replaceCanId(tokens.get(1).text, controller));
					}
					
					if (name.equals("ochblocksize")) {
						// ochBlockSize uses the numeric value of token 1, rounded to the nearest
						// int.
						controller.setRtmSize(Math.round(tokens.get(1).value));
					} else {
						type = tokens.get(1).text.toLowerCase(Locale.ENGLISH);
						
						if (type.equals("scalar")) {
							// Scalar output channels need at least seven tokens. Token 3's numeric
							// value is rounded, tokens beyond the seventh are ignored with a
							// WARNING, and shorter scalar lines are dropped silently.
							if (tokens.size() >= 7) {
								controller.addScaledChannel(tokens.get(0).text, tokens.get(2).text,
										Math.round(tokens.get(3).value), tokens.get(4).text,
										tokens.get(5).text, tokens.get(6).text);
								if (tokens.size() > 7) {
									errorMsg = "Got too many parameters for scalar output channel \"" + tokens.get(0).text + "\", going to ignore some";
									addParseProblem(controller, tokens, errorMsg, IniError.Severity.WARNING);
									Log.w("DefinitionParser", errorMsg);
								}
							}
						} else if (type.equals("bits")) {
							// Bits output channels need exactly five tokens; other lengths are
							// dropped silently.
							if (tokens.size() == 5) {
								controller.addNumericChannel(tokens.get(0).text, tokens.get(2).text,
										Math.round(tokens.get(3).value), tokens.getString(4));
							}
						} else if (tokens.get(1).type == Token.EXPRESSION) {
							controller.addLiveValue(tokens.getString(0), tokens.getString(1));
						}
					}
				}
				break;
			case GAUGECONFIG:
				setting = tokens.get(0).text.toLowerCase(Locale.ENGLISH);
				
				if (tokens.size() == 2) {
					// gaugeCategory sets the category given to every gauge defined after it, until
					// the next category line; gauges before the first one get null.
					if (setting.equalsIgnoreCase("gaugeCategory")) {
						gaugeCategory = tokens.get(1).text;
					}
				} else if (tokens.size() >= 10) {
					// The field positions come from IniGaugeField, and the line must have at least
					// ten tokens before any of them is read.
					String gaugeName = tokens.getString(com.elleren.IniGaugeField.INI_GAUGE_NAME.getIndex());
					String valueSource = tokens.getString(com.elleren.IniGaugeField.INI_GAUGE_VAR.getIndex());
					String title = tokens.getString(com.elleren.IniGaugeField.INI_GAUGE_TITLE.getIndex());
					String units = tokens.getString(com.elleren.IniGaugeField.INI_GAUGE_UNITS.getIndex());
					String lowValue = tokens.getString(com.elleren.IniGaugeField.INI_GAUGE_RANGE_LOWER.getIndex());
					String highValue = tokens.getString(com.elleren.IniGaugeField.INI_GAUGE_RANGE_UPPER.getIndex());
					String lowWarning = tokens.getString(com.elleren.IniGaugeField.INI_GAUGE_WARNING_LOWER.getIndex());
					String highWarning = tokens.getString(com.elleren.IniGaugeField.INI_GAUGE_WARNING_UPPER.getIndex());
					String highDanger = tokens.getString(com.elleren.IniGaugeField.INI_GAUGE_DANGER_UPPER.getIndex());
					String lowDanger = tokens.getString(com.elleren.IniGaugeField.INI_GAUGE_DANGER_LOWER.getIndex());
					
					List<com.elleren.dashboard2.Gauge> gauges = controller.getCache().getGauges();
					com.elleren.dashboard2.Gauge gauge = new com.elleren.dashboard2.Gauge(controller, gaugeName, valueSource);

					gauge.setValueSource(controller, title, units);
					gauge.setRange(lowValue, highValue, controller);

					gauge.setWarningRange(lowWarning, highWarning, controller);
					gauge.setDangerRange(lowDanger, highDanger, controller);
					
					gauge.setCategory(gaugeCategory);
					
					gauges.add(gauge);
					
					// An eleventh token sets the first format value with 0 as the second, and a
					// twelfth sets both; longer lines set no format. gauges.get(size - 1) is the
					// gauge appended just above.
					if (tokens.size() == 12) {
						gauges.get(gauges.size() - 1).setFormat(tokens.getInt(10), tokens.getInt(11));
					}
					if (tokens.size() == 11) {
						gauges.get(gauges.size() - 1).setFormat(tokens.getInt(10), 0);
					}
				}
				break;
			case CURVEEDITOR:
				parseCurveEditor(controller, tokens);
				break;
			case LOGGERDEFINITION:
				parseLoggerDefinition(controller, tokens);
				break;
			case FRONTPAGE:
				setting = tokens.getString(0).toLowerCase(Locale.ENGLISH);
				
				if (tokens.size() == 2) {
					if (setting.startsWith("gauge")) {
						controller.addExtraName(tokens.getString(1));
					}
				} else if (tokens.size() == 8 && setting.equals("indicator")) {
					// The generated name uses a counter that this class never resets, so names
					// stay distinct across included files and across later definitions parsed by
					// the same parser. The same name is used for the Indicator and for the live
					// value built from the expression in token 1; tokens 5 and 7 are not passed.
					String indicatorLabel = "indicator_expr_" + this.indicatorCount;
					com.elleren.dashboard2.Indicator ind = new com.elleren.dashboard2.Indicator(controller, indicatorLabel, tokens.getString(2), tokens.getString(3));
					ind.setStatuses(tokens.getString(4), tokens.getString(6));
					controller.getCache().getIndicators().add(ind);
					
					controller.addLiveValue(indicatorLabel, tokens.getString(1));
					this.indicatorCount++;
				}
				break;
			case DATALOG:
				if (tokens.size() >= 5) {
					// Datalog lines need at least five tokens. Tokens 1 to 4 are passed, while
					// token 0 and any extra tokens are not.
					controller.addSetting(tokens.getString(1), tokens.getString(2), tokens.getString(3), tokens.getString(4));
				}
				break;
			case USERDEFINED:
				parseUserDefined(controller, tokens);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Replaces every occurrence of the literal text \$tsCanId with a hex escape of the
	 * controller's CAN id, padded to two digits: id 5 gives \x05 and id 26 gives \x1a.
	 */
	private String replaceCanId(String sourceString, com.elleren.ecu.Controller controller){
		int canId = controller.getCanId();
		
		// The CAN id is written as a two digit hex escape
		if(canId < 16){
			return sourceString.replace("\\$tsCanId", "\\x0" + Integer.toHexString(canId));
		}else{
			return sourceString.replace("\\$tsCanId", "\\x" + Integer.toHexString(canId));
		}
	}
	
	/**
	 * Parse a definition file
	 *
	 * @param filename    Name of the file to parse
	 * @param parseFlags  If true, the CAN_COMMANDS flag is set and the SERIAL flag is cleared
	 * @param progMonitor If progress should be reported this is the progress monitor to report to,
	 *                    can be null
	 */
	public void parseFile(com.elleren.ecu.Controller controller, String filename, boolean parseFlags, com.elleren.progress.ProgressMonitor progMonitor, Project project) {
		
		// Check inparameters before we do anything
		if(filename == null) return;
		
		// Everything below, file reading included, runs inside one catch of Throwable. Any
		// exception ends parsing of this file and is recorded as a FATAL IniError with the file
		// name and the last line read. A null filename returns before this, without touching any
		// state.
		try {
			// Reset the flag overrides
			flagOverrides.clear();
			// The overrides are cleared on every call, including nested #include calls, which pass
			// parseFlags as false.
			if(parseFlags){
				flagOverrides.put("CAN_COMMANDS", true);
				flagOverrides.put("SERIAL", false);
			}
			
			if (controller != null) {
				// CELSIUS is evaluated before any line of this file is read. A #set CELSIUS in the
				// file itself therefore counts only for later parseFile calls on the same parser,
				// such as an #include after it.
				controller.setUseCelsius(isConditionTrue("CELSIUS"));
			}
			
			Log.d("DefinitionParser", "Opening file " + filename);
			BufferedReader reader = null;
			
			// A file that is missing, or that the file manager cannot open, is only logged and
			// skipped; no IniError is recorded.
			com.elleren.file_io.SizedFileInputStream stream = project.getProjectDefinitionFile(filename);
			if(stream != null) {
				reader = com.elleren.file_io.FileManager.INSTANCE.createReader(stream);
			}
			if (reader == null) {
				Log.d("DefinitionParser", "Didn't manage to open " + filename);
				return;
			}
			
			// fileName, section, the condition stack and the counters are reset only once the file
			// is open; flagOverrides was already cleared above.
			fileName = filename;
			parseContext = new Tokenizer();
			section = DefinitionSection.NOTDEFINED;
			ifStack = new Stack<>();
			ifStack.clear();
			lineNumber = 0;
			charCount = 0;
			String line;
			long startTime = System.currentTimeMillis();
			try {
			
			// Loop through file
			while((line = reader.readLine()) != null){
				// Line numbers are 1-based within the current file.
				lineNumber++;
				
				// Count characters read to report progress
				charCount += line.length() + 2;
				
				currentLine = line;
				// Progress is charCount times 100 divided by the stream length, counting two
				// characters per line for the break, so 50 lines of 98 characters in a
				// 5000-character file reach 100 percent. progMonitor has to be a TaskProgress
				// because of the cast.
				parseLine(controller, line, project);
				
				// Report progress to monitor if one is present
				if(progMonitor != null){
					((com.elleren.progress.TaskProgress)progMonitor).setPercentDone((int) (charCount * 100 / stream.getLength()));
				}
			}
			
			com.elleren.log.DebugLog.debug("DefinitionParser", filename + " parsed in " + (System.currentTimeMillis() - startTime) + "ms");
			} finally {
			try{
				// The stream and the reader are closed even when a line throws. An IOException
				// while closing goes to the crash logger and does not reach the outer catch.
				stream.close();
				reader.close();
			}catch(IOException e){
				com.elleren.CrashLogger.logException(e);
			}
			}
		}
		catch(Throwable e) {
			System.err.println(e.toString());
			// Parsing stopped at this line, so the definition is incomplete
			controller.addIniError(new IniError(IniError.Severity.FATAL, fileName, currentLine, lineNumber, "", e.toString()));
		}
	}
	
	/**
	 * Parses one definition into a new Controller, with a new dialog builder and macro store, and
	 * returns it even when errors occurred; problems are in the controller's IniError list. The
	 * dialogs are not attached here, so applyUiElements must be called afterwards. Fields such as
	 * definedFlags, pageNumber, menuName, gaugeCategory and indicatorCount are not reset, so a
	 * second call on the same parser starts from the values the first one left.
	 */
	@SuppressLint("DefaultLocale")
	public com.elleren.ecu.Controller parseDefinition(String filePath, String defaultSectionName,
													  int ecuFamilyId, boolean parseFlags,
													  com.elleren.progress.ProgressMonitor progMonitor,
													  Project project){
		
		com.elleren.log.DebugLog.debug("DefinitionParser", "About to parse: " + filePath + " namespace: " + defaultSectionName);
		long startTime = System.currentTimeMillis();
		
		com.elleren.ecu.Controller controller = new com.elleren.ecu.Controller(filePath, defaultSectionName, ecuFamilyId);
		
		uiBuilder = new DialogTree(controller);
		macroStore = new MacroStore();
		parseFile(controller, filePath, parseFlags, progMonitor, project);
		
		com.elleren.log.DebugLog.debug("DefinitionParser",
				String.format("Parse took %d ms", System.currentTimeMillis() - startTime));
		return controller;
	}
	
	public void applyUiElements(com.elleren.ecu.Controller controller) {
		if (uiBuilder != null) {
			// The registry is built from the dialog builder of the latest parseDefinition call,
			// whichever controller is passed; before any parse this does nothing.
			controller.setDialogRegistry(uiBuilder.buildRegistry());
		}
	}
	
	/**
	 * One value per recognized section header. NOTDEFINED is the state at the start of each file
	 * and after an unknown header, and parseSectionDirective has no case for it.
	 */
	private enum DefinitionSection {
		NOTDEFINED,
		CONSTANTS,
		OPCHAN,
		GAUGECONFIG,
		DATALOG,
		FRONTPAGE,
		TABLEEDITOR,
		CURVEEDITOR,
		MENU,
		USERDEFINED,
		MEGATUNE,
		PCVARIABLES,
		CONSTANTSEXTENSIONS,
		SETTINGGROUPS,
		CONTROLLERCOMMANDS,
		REFERENCETABLES,
		LOGGERDEFINITION,
		SETTINGCONTEXTHELP,
		PORTEDITOR,
		TURBOBAUD,
		MQTT
	}
	
	/**
	 * State of one #if chain on the stack: active says whether the current branch's lines are
	 * processed, and initiallyActive whether any branch of the chain has been taken so far. Trace:
	 * #if false gives (false, false), a passing #elif sets (true, true), and a following #else
	 * then sets active to false.
	 */
	private static class ConditionBlock {
		private boolean active;
		private boolean initiallyActive;
		
		ConditionBlock(boolean active) {
			this.active = active;
			this.initiallyActive = active;
		}
		
		boolean isInitiallyActive() {
			return this.initiallyActive;
		}
		
		/**
		 * Turning on also records that a branch was taken. Turning off leaves that record, so a
		 * later #elif or #else of the same chain stays off.
		 */
		public void setActive(boolean active) {
			if (active) {
				this.active = true;
				this.initiallyActive = true;
			} else {
				this.active = false;
			}
		}
	}
}
