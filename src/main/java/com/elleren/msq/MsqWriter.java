/*
 * Builds an MSQ XML document in memory from a controller definition and the application's tune
 * metadata, then writes it to a file. saveToFile is the entry point and holds the caller's lock
 * for the whole of writeFile. writeFile fills a DOM Document with the bibliography, the version
 * info, one page element per definition page with its constants, the settings and the user
 * comments, then serialises it with a Transformer. Progress is reported once per page through the
 * listener, which must be an MsqSaveIntentService because writeFile casts it to that class.
 */
package com.elleren.msq;

import android.annotation.SuppressLint;
import android.util.Log;

import com.elleren.CrashLogger;
import com.elleren.ElleRenApplication;
import com.elleren.ecu.Controller;
import com.elleren.ecu.Metadata;
import com.elleren.ecu.config.BitFieldValue;
import com.elleren.ecu.config.MapValue;
import com.elleren.ecu.config.ValueBase;
import com.elleren.log.DebugLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the constants of a controller definition to an MSQ (XML) file.
 */
public class MsqWriter
{
    private static final String TAG = "com.elleren.msq.b";
    /**
     * Supplies the tune comment, the settings and user-comments headings, and the user-comment
     * entries.
     */
    private Metadata comments;
    /**
     * Must be an MsqSaveIntentService instance, or the progress cast in writeFile throws
     * ClassCastException.
     */
    private final ProgressListener progressListener;
    private final Controller definition;
    /**
     * A new document is created at the start of each writeFile call.
     */
    private Document document;
    private final String appVersion;

    @SuppressLint("UseSparseArrays")
    private String writeFile(String fileName)
    {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            document = docBuilder.newDocument();
        } catch (ParserConfigurationException e) {
            Log.e(TAG, "Error happened while writing MSQ: ", e);
            return null;
        }

        // The metadata read with the loaded tune is written back; without one, fresh metadata is
        // used. Its name and title must be non-null because equals() is called on them below.
        comments = ElleRenApplication.getInstance().getEcuDefinitions();
        if (comments == null) {
            comments = new Metadata();
        }

        // root elements
        Element msqElement = document.createElement("msq");
        msqElement.setAttribute("xmlns", "http://www.msefi.com/:msq");
        document.appendChild(msqElement);

        Element bibliographyElement = document.createElement("bibliography");
        msqElement.appendChild(bibliographyElement);

        Attr attrAuthor = document.createAttribute("author");
        String copyrightNoticeString = "ElleRen " + appVersion;        
        attrAuthor.setValue(copyrightNoticeString);
        bibliographyElement.setAttributeNode(attrAuthor);

        // stringDate ex. Fri Jan 08 03:02:54 PM CST 2011
        Date date = new Date();
        // A fixed English locale keeps the day and month names the same whatever the device
        // locale.
        SimpleDateFormat sdfInput = new SimpleDateFormat("E MMM dd hh:mm:ss a zzz yyyy", Locale.ENGLISH);
        Attr attrWriteDate = document.createAttribute("writeDate");
        attrWriteDate.setValue(sdfInput.format(date));
        bibliographyElement.setAttributeNode(attrWriteDate);

        Attr attrTuneComment = document.createAttribute("tuneComment");
        attrTuneComment.setValue(comments.getTuneComment());
        bibliographyElement.setAttributeNode(attrTuneComment);

        // versionInfo
        Element versionInfoElement = document.createElement("versionInfo");
        msqElement.appendChild(versionInfoElement);

        // A null version becomes an empty attribute, and NUL characters are removed because XML
        // 1.0 cannot carry them.
        String firmwareStringWithoutNulls = definition.getVersion();

        if (firmwareStringWithoutNulls == null) {
            firmwareStringWithoutNulls = "";
        } else {
            firmwareStringWithoutNulls = firmwareStringWithoutNulls.replaceAll("\0", "");
        }

        Attr attrFileFormat = document.createAttribute("fileFormat");
        // String.valueOf(4.0) writes "4.0".
        attrFileFormat.setValue(String.valueOf(4.0));
        versionInfoElement.setAttributeNode(attrFileFormat);

        Attr attrFirmwareInfo = document.createAttribute("firmwareInfo");
        attrFirmwareInfo.setValue(firmwareStringWithoutNulls);
        versionInfoElement.setAttributeNode(attrFirmwareInfo);

        Attr attrNPages = document.createAttribute("nPages");
        attrNPages.setValue(String.valueOf(definition.getPageCount()));
        versionInfoElement.setAttributeNode(attrNPages);

        Attr attrSignature = document.createAttribute("signature");

        String signature = ElleRenApplication.getCurrentProject().getSignature();

        // A missing project signature is written as an empty attribute.
        attrSignature.setValue(signature == null ? "" : signature);
        versionInfoElement.setAttributeNode(attrSignature);

        // Containers for constants in a page
        HashMap<Integer, List<Integer>> pageConstants = new HashMap<>();
        // Creates one empty index list for every page number from 0 to pageCount - 1.
        for (int i = 0; i < definition.getPageCount(); i++) {
            pageConstants.put(i, new ArrayList<>());
        }

        // Adds each variable's index to its page's list in definition order. Each variable's page
        // must lie within 0..pageCount-1, or pageConstants.get returns null and list.add throws
        // NullPointerException.
        for (int i = 0; i < definition.getVariables().size(); i++) {
            ValueBase constant = definition.getVariables().get(i);
            List<Integer> list = pageConstants.get(constant.getPage());
            list.add(i);
            pageConstants.put(constant.getPage(), list);
        }

        // pages
        for (int page = 0; page < definition.getPageCount(); page++) {
            // getPages() must have at least getPageCount() entries. After each page's constants,
            // progress is reported as (int)(page * 100.0F) / pageCount with integer division, so
            // with 3 pages the values are 0, 33 and 66. The 100 comes from the service once the
            // file is written.
            int currentPageSize = definition.getPages()[page].getSize();
            Element pageElement = document.createElement("page");
            msqElement.appendChild(pageElement);
            Attr attrNumber = document.createAttribute("number");
            attrNumber.setValue(Integer.toString(page));
            pageElement.setAttributeNode(attrNumber);

            Attr attrSize = document.createAttribute("size");
            attrSize.setValue(Integer.toString(currentPageSize));
            pageElement.setAttributeNode(attrSize);

            List<Integer> list = pageConstants.get(page);

            for (int i = 0; i < list.size(); i++) {
                int variableIndex = list.get(i);
                ValueBase constant = definition.getVariables().get(variableIndex);

                // A hidden constant is left out, but its page element and size are still written.
                if (constant.isHidden()) {
                    Log.i(TAG, "Not saving constant " + constant.name);
                    continue;
                }

                Element constantElement = document.createElement("constant");
                pageElement.appendChild(constantElement);

                Attr attrName = document.createAttribute("name");
                attrName.setValue(constant.name);
                constantElement.setAttributeNode(attrName);

                boolean isBitField = constant instanceof BitFieldValue;

                // Bit fields are written as quoted labels, so they get no digits attribute.
                if (!isBitField) {
                    Attr attrDigits = document.createAttribute("digits");
                    attrDigits.setValue(Integer.toString(constant.getDecimals()));
                    constantElement.setAttributeNode(attrDigits);
                }

                // The units attribute is added only for a non-null, non-empty label.
                if (constant.getLabel() != null && !constant.getLabel().equals("")) {
                    Attr attrUnits = document.createAttribute("units");
                    attrUnits.setValue(constant.getLabel());
                    constantElement.setAttributeNode(attrUnits);
                }

                if (constant instanceof MapValue) {
                    MapValue map = (MapValue) constant;
                    int width = map.getWidth();
                    int height = map.getHeight();

                    // a single-row map is written as one column
                    Attr attrCols = document.createAttribute("cols");
                    // For width 4 and height 1, cols is "1" and rows is "4". A map with height 2
                    // and width 3 gets cols "3" and rows "2".
                    if (height == 1) {
                        attrCols.setValue(Integer.toString(height));
                    } else {
                        attrCols.setValue(Integer.toString(width));
                    }
                    constantElement.setAttributeNode(attrCols);

                    Attr attrRows = document.createAttribute("rows");
                    if (height == 1) {
                        attrRows.setValue(Integer.toString(width));
                    } else {
                        attrRows.setValue(Integer.toString(height));
                    }
                    constantElement.setAttributeNode(attrRows);

                    String content;

                    StringBuilder sb = new StringBuilder();
                    String newLine = System.getProperty("line.separator");
                    // Each row starts on a new line indented by two tabs, and its values are
                    // separated by single spaces. For a 2x2 map this gives newline, tabs, "1.0
                    // 2.0", newline, tabs, "3.0 4.0", newline. In a single-row map, each value
                    // instead starts its own line, which matches the rows count written above.
                    for (int row = 0; row < height; row++) {
                        sb.append(newLine);
                        sb.append("\t\t");
                        for (int col = 0; col < width; col++) {
                            float valueAt = map.getValueAt(col, row);
                            sb.append(valueAt);
                            if (col < (width - 1)) {
                                if (height == 1) {
                                    sb.append(newLine);
                                    sb.append("\t\t");
                                } else {
                                    sb.append(" ");
                                }
                            }
                        }
                    }
                    sb.append(newLine);

                    content = sb.toString();

                    constantElement.setTextContent(content);

                } else if (isBitField) {
                    BitFieldValue bitfieldValue = (BitFieldValue) constant;
                    // The rounded value is truncated to int and mapped to its label, which is
                    // written inside double quotes.
                    int value = (int) constant.getRoundedValue();
                    String bitLabel = bitfieldValue.getLabelFor(value);
                    constantElement.setTextContent("\"" + bitLabel + "\"");
                } else {
                    // Plain scalars are written with Float.toString, e.g. "12.5".
                    constantElement.setTextContent(Float.toString(constant.getValue()));
                }

            }

            ((MsqSaveIntentService) progressListener).reportProgress((int) (page * 100.0F) / definition.getPageCount());
        }

        // settings
        Element settingsElement = document.createElement("settings");
        msqElement.appendChild(settingsElement);

        // An empty metadata name falls back to the fixed explanatory comment.
        String settingsComment = comments.getName();
        if (settingsComment.equals("")) {
            settingsComment = "These setting are only used if this msq is opened without a project.";
        }

        Attr attrSettingsComment = document.createAttribute("Comment");
        attrSettingsComment.setValue(settingsComment);
        settingsElement.setAttributeNode(attrSettingsComment);

        Set<String> keys = definition.getSettingNames();

        // One setting element is written per setting name in the set's iteration order, and the
        // name fills both attributes.
        for (String s : keys) {
            Element setting = document.createElement("setting");
            settingsElement.appendChild(setting);

            Attr attrName = document.createAttribute("name");
            attrName.setValue(s);
            setting.setAttributeNode(attrName);

            Attr attrValue = document.createAttribute("value");
            attrValue.setValue(s);
            setting.setAttributeNode(attrValue);
        }

        // userComments
        Element userCommentsElement = document.createElement("userComments");
        msqElement.appendChild(userCommentsElement);

        String title = comments.getTitle();
        if (title.equals("")) {
            title = "These are user comments that can be related to a particular setting or dialog.";
        }

        Attr attrUserCommentsComment = document.createAttribute("Comment");
        attrUserCommentsComment.setValue(title);
        userCommentsElement.setAttributeNode(attrUserCommentsComment);

        // Every metadata entry becomes one userComment element, with its key as name and its
        // mapped string as value.
        Set<Map.Entry<String, String>> entries = comments.getEntries().entrySet();

        for (Map.Entry<String, String> entry : entries) {
            String name = entry.getKey();
            String value = entry.getValue();

            Element userComment = document.createElement("userComment");
            userCommentsElement.appendChild(userComment);

            Attr attrName = document.createAttribute("name");
            attrName.setValue(name);
            userComment.setAttributeNode(attrName);

            Attr attrValue = document.createAttribute("value");
            attrValue.setValue(value);
            userComment.setAttributeNode(attrValue);
        }

        // write the content into xml file
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer;
        try {
            transformer = transformerFactory.newTransformer();

            // Pretty print the xml
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // The encoding is declared in the XML header, and the OutputStreamWriter below uses
            // the same one so that the bytes match the declaration.
            transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
            // Requests two-space indentation through the indent-amount property of the
            // Apache-based transformer.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

            DOMSource source = new DOMSource(document);

            try {
                DebugLog.debug(TAG, "Saving MSQ file to " + fileName);
                File file = new File(fileName);
                OutputStreamWriter streamWriter = new OutputStreamWriter(new FileOutputStream(file), "ISO-8859-1");
                try {
                    StreamResult result = new StreamResult(streamWriter);
                    transformer.transform(source, result);
                } finally {
                    // Closed in finally so that the file handle is released even when transform
                    // throws.
                    streamWriter.close();
                }

            } catch (UnsupportedEncodingException e) {
                // Encoding, file and I/O failures are only logged, so the method continues and
                // returns null as usual.
                CrashLogger.logException(e);
            } catch (FileNotFoundException e) {
                CrashLogger.logException(e);
            } catch (IOException e) {
                CrashLogger.logException(e);
            }

        } catch (TransformerConfigurationException e) {
            Log.e(TAG, "Error happened while writing MSQ: ", e);
        } catch (TransformerException e) {
            Log.e(TAG, "Error happened while writing MSQ: ", e);
        }

        return null;
    }

    /**
     * Package-private, so it is created from within the msq package, such as by
     * MsqSaveIntentService.
     */
    MsqWriter(ProgressListener progressListener, String appVersion, Controller definition)
    {
        this.progressListener = progressListener;
        this.appVersion = appVersion;
        this.definition = definition;
    }

    /**
     * Writes the MSQ file while holding the given lock.
     * 
     * @param path the file to write
     * @param dataLock the lock guarding the tune data
     */
    public String saveToFile(String path, Object dataLock)
    {
        // Holding the lock for the whole write keeps other code that synchronises on the same
        // object from changing the tune mid-save.
        synchronized (dataLock) {
            writeFile(path);
            return null;
        }
    }
}
