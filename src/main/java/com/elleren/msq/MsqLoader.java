/*
 * Reads an XML tune file from the current project's folder and copies its contents into the shared
 * ECU metadata and into the controller's constant values. load is the entry point: under the
 * caller's lock it parses the file with loadDocument, takes the application's metadata or a new
 * Metadata, and then runs the section readers in a fixed order. All the readers share the parsed
 * doc and the settings fields, so both must be set first; the readers are only called from load.
 * Page values are written into variables looked up on the Controller, progress is reported after
 * each page, and the Controller is notified when loading succeeds.
 */
package com.elleren.msq;

import android.util.Log;

import com.elleren.CrashLogger;
import com.elleren.ElleRenApplication;
import com.elleren.log.DebugLog;
import com.elleren.file_io.FileManager;
import com.elleren.file_io.SizedFileInputStream;
import com.elleren.ecu.Controller;
import com.elleren.ecu.Metadata;
import com.elleren.ecu.config.BitFieldValue;
import com.elleren.ecu.config.MapValue;
import com.elleren.ecu.config.RangedChannel;
import com.elleren.ecu.config.ValueBase;
import com.elleren.progress.TaskProgress;
import com.elleren.progress.ProgressMonitor;
import com.elleren.project.persisted.Project;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MsqLoader {
	private static final String	LOG_TAG	= "com.elleren.msq.c";

	private final Controller constants;
	private final String fileName;
	/**
	 * Set by loadDocument and read by every section reader; it is replaced only when a parse
	 * succeeds.
	 */
	private Document doc;
	/**
	 * Assigned in load before any reader runs, and written back to the application only once all
	 * readers succeed.
	 */
	private Metadata settings;

	public MsqLoader(String fileName, Controller constants) {
		this.constants = constants;
		this.fileName = fileName;
	}

	private boolean loadDocument() {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder;
		try {
			docBuilder = dbFactory.newDocumentBuilder();

			Project currentProject = ElleRenApplication.getCurrentProject();
			// Files live under Projects/<project name>/ in project storage; fileExists builds the
			// same path.
			SizedFileInputStream in = FileManager.INSTANCE.openProjectFile("Projects/" + currentProject.getName() + "/" + fileName);

			try {
				// ISO-8859-1 maps each byte to exactly one character, so any byte sequence decodes
				// before XML parsing starts.
				InputSource source = new InputSource(new InputStreamReader(in, "ISO-8859-1"));
				doc = docBuilder.parse(source);
			} finally {
				// The stream is closed in finally, so a parse failure still releases it.
				in.close();
			}
			return true;
		} catch (ParserConfigurationException e) {
			DebugLog.error("Error happened while reading MSQ (" + fileName + "): ", e);
		} catch (SAXException e) {
			DebugLog.error("Error happened while reading MSQ (" + fileName + "): ", e);
		} catch (IOException e) {
			DebugLog.error("Error happened while reading MSQ (" + fileName + "): ", e);
		}
		return false;
	}

	private void readBibliography() {
		// read <bibliography>
		NodeList biblionodes = doc.getElementsByTagName("bibliography");
		// Only the first bibliography element is used; getAttribute returns an empty string for
		// any missing attribute.
		if (biblionodes.getLength() > 0) {
			Element bibliography = (Element) biblionodes.item(0);
			String author = bibliography.getAttribute("author");
			String writeDate = bibliography.getAttribute("writeDate");
			String tuneComment = bibliography.getAttribute("tuneComment");

			settings.setAuthor(author);
			settings.setWriteDate(writeDate);
			settings.setTuneComment(tuneComment);
		}

	}

	private void readPages(ProgressMonitor loadProgressController) {
		NodeList nodes = doc.getElementsByTagName("page");

		for(int pageIndex = 0; pageIndex < nodes.getLength(); pageIndex++) {
			Node nNode = nodes.item(pageIndex);
			Element nElement = (Element) nNode;
			String page = nElement.getAttribute("number");
			Log.i(LOG_TAG, String.format("Reading page %s", page));

			NodeList fields = nNode.getChildNodes();

			for(int i = 0;i<fields.getLength();i++) {
				Node field = fields.item(i);
				// Text and comment nodes between the variable elements are skipped.
				if(field.getNodeType() != Node.ELEMENT_NODE) continue;
				Element element = (Element)field;
				String name = element.getAttribute("name");

				String digits = element.getAttribute("digits");
				String units = element.getAttribute("units");
				String cols = element.getAttribute("cols");
				String rows = element.getAttribute("rows");
				String value = element.getTextContent();

				ValueBase constant = this.constants.findVariable(name);
				// A name the controller does not know is logged and skipped rather than failing
				// the load.
				if(constant == null) {
					Log.w(LOG_TAG, "Variable " + name + " wasn't of type Constant");
					continue;
				}

				int colCount;
				// A missing cols or rows attribute counts as 0, which sends the value down the
				// scalar path.
				if(!cols.equals("")) colCount = Integer.parseInt(cols);
				else colCount = 0;

				int rowCount;
				if(!rows.equals("")) rowCount = Integer.parseInt(rows);
				else rowCount = 0;

				int scale;
				if(!digits.equals("")) scale = Integer.parseInt(digits);

				if(constant instanceof BitFieldValue) {
					BitFieldValue constantC = (BitFieldValue) constant;
					// A label stored in double quotes, such as "On" with its quotes, loses its
					// first and last characters; text under three characters leaves the label
					// unchanged.
					if(value != null && value.length() >= 3) {
						// strip the surrounding quotes
						value = value.substring(1, value.length()-1);
						constantC.setLabelValue(value);
					}
				} else {
					// More than one column or row marks an array, whose text holds one line per
					// row with values separated by single spaces.
					if(colCount > 1 || rowCount > 1) {
						String[] rowsA = value.trim().split("\n");

						for(int r = 0;r<rowsA.length;r++) {
							String columns = rowsA[r].trim();
							String[] columnsA = columns.split(" ");
							// a single value per line means a one-dimensional array
							boolean is1dArray = columnsA.length == 1;

							for (int c = 0; c < columnsA.length; c++) {
								float val = Float.parseFloat(columnsA[c]);
								// The text "1 2\n3 4" sets (0,0)=1, (1,0)=2, (0,1)=3 and (1,1)=4,
								// with the column index first; a single column "5\n6" sets (0,0)=5
								// and (1,0)=6. A token that is not a number throws
								// NumberFormatException, which load catches.
								if (is1dArray) {
									MapValue mapValue2D = (MapValue) constant;
									mapValue2D.setValueSilently(r, 0, val);
								} else {
									MapValue mapValue2D = (MapValue) constant;
									mapValue2D.setValueSilently(c, r, val);
								}
							}
						}
					} else {
						// Scalar values are only written to RangedChannel variables; any other
						// scalar-shaped variable is left untouched.
						if(constant instanceof RangedChannel) {
							float val;
							try {
								// An unparsable scalar is reported to the crash logger and stored
								// as 0, so the rest of the page still loads.
								val = Float.parseFloat(value);
							} catch (NumberFormatException e) {
								CrashLogger.logException(e);
								val = 0;
							}
							RangedChannel scalarConstant = (RangedChannel) constant;
							scalarConstant.setValueUnclamped(0, val);
						}
					}
				}
			}

			// Progress is computed from the index of the page just read, so with 4 pages it
			// reports 0, 25, 50 and 75.
			int percentDone = (int) (pageIndex * 100.0F) / nodes.getLength();
			((TaskProgress) loadProgressController).setPercentDone(percentDone);
		}
	}

	private void readSettingsComment() {
		NodeList settingsCommentNodes = doc.getElementsByTagName("settings");
		Map<String, String> settingsComment = new HashMap<String, String>();

		String title;
		if (settingsCommentNodes.getLength() > 0) {
			Element element = (Element) settingsCommentNodes.item(0);
			// The title comes from the Comment attribute of the first settings element, or is
			// empty when there is no such element.
			title = element.getAttribute("Comment");

			NodeList settingNodes = settingsCommentNodes.item(0).getChildNodes();
			for(int i = 0; i < settingNodes.getLength(); i++) {
				Node nNode = settingNodes.item(i);
				if (nNode.getNodeType() != Node.ELEMENT_NODE) continue;

				Element settingElement = (Element) nNode;
				String key = settingElement.getAttribute("name");
				String value = settingElement.getAttribute("value");

				settingsComment.put(key, value);
			}
		} else {
			title = "";
		}

		settings.setTitle(title);
	}

	private void readSettings() {
		NodeList settingsCommentNodes = doc.getElementsByTagName("settings");
		String title;

		if (settingsCommentNodes.getLength() > 0) {
			Element settingsElement = (Element) settingsCommentNodes.item(0);
			// The same Comment attribute read for the title is stored as the name, and each child
			// element's name and value become a metadata entry.
			title = settingsElement.getAttribute("Comment");
			settings.setName(title);
	
			NodeList settingNodes = settingsCommentNodes.item(0).getChildNodes();
			for(int i = 0; i < settingNodes.getLength(); i++) {
				Node nNode = settingNodes.item(i);
				if (nNode.getNodeType() != Node.ELEMENT_NODE) continue;
	
				Element settingElement = (Element) nNode;
				String key = settingElement.getAttribute("name");
				String value = settingElement.getAttribute("value");
				settings.putEntry(key, value);
			}
		}
	}

	private void readVersionInfo() {
		NodeList versionNodes = doc.getElementsByTagName("versionInfo");
		if (versionNodes.getLength() > 0) {
			Element verInfo = (Element) versionNodes.item(0);
			String fileFormat = verInfo.getAttribute("fileFormat");
			String firmwareInfo = verInfo.getAttribute("firmwareInfo");
			String nPages = verInfo.getAttribute("nPages");
			String signature = verInfo.getAttribute("signature");

			// fileFormat and nPages are parsed strictly, so an absent or non-numeric value throws
			// NumberFormatException into load's catch before any pages are read.
			settings.setFileFormat(Double.parseDouble(fileFormat));
			settings.setFirmwareInfo(firmwareInfo);
			settings.setNumberOfPages(Integer.parseInt(nPages));
			settings.setSignature(signature);
		}

	}

	public boolean fileExists() {
		try {
			Project currentProject = ElleRenApplication.getCurrentProject();
			// Existence is judged by whether the file opens; any IOException yields false.
			SizedFileInputStream fileInputStream = FileManager.INSTANCE.openProjectFile("Projects/" + currentProject.getName() + "/" + fileName);
			fileInputStream.close();
			return true;
		} catch (IOException e) {
			DebugLog.error("fileExists() exception:", e);
			return false;
		}
	}

	public void load(ProgressMonitor loadProgressController, Object lock) {
		// Loads that share this lock cannot interleave their writes to settings and the
		// controller.
		synchronized (lock) {
			// A file that cannot be read or parsed changes nothing and reports the failure.
			if(!loadDocument()) {
				((TaskProgress) loadProgressController).updateTaskName("Load Failed");
				return;
			}
	
			// Existing definitions are updated in place, so values from an earlier load remain
			// unless this file overwrites them.
			settings = ElleRenApplication.getInstance().getEcuDefinitions();
			if (settings == null) {
				settings = new Metadata();
			}

			try {
				readBibliography();
				readVersionInfo();
				readSettingsComment();
				readPages(loadProgressController);
				readSettings();
				// The definitions are handed back to the application only after every reader has
				// finished.
				ElleRenApplication.getInstance().setEcuDefinitions(settings);
				DebugLog.debug("completed msq load. Page CRCs are");
				// A CRC32 checksum and the byte length of each page buffer held by the controller
				// are written to the debug log.
				for (byte[] pageBuffer : constants.getRtmPages()) {
					CRC32 crc = new CRC32();
					crc.update(pageBuffer, 0, pageBuffer.length);
					DebugLog.debug(crc.getValue() + " (" + pageBuffer.length + " bytes)");
				}
				// The controller is notified only on success; a NumberFormatException skips this
				// step and marks the task as Load Failed.
				constants.notifyLoaded();
			} catch (NumberFormatException e) {
				CrashLogger.logException(e);
				((TaskProgress) loadProgressController).updateTaskName("Load Failed");
			}
		}
	}
}
