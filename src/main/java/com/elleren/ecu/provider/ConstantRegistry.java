package com.elleren.ecu.provider;

import com.elleren.ElleRenApplication;
import com.elleren.ecu.Controller;
import com.elleren.ecu.config.DataElement;
import com.elleren.ecu.config.ObservableChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Single process-wide registry of named ObservableChannel constants.
 */
public enum ConstantRegistry
{
    INSTANCE;

    private static final String NAME_SEPARATOR = ".";

    /**
     * Qualifies a channel name with the controller's namespace, e.g. "main.rpm". A name that is
     * already qualified, or one with no controller, is returned as it is.
     */
    public static String qualifiedName(Controller ecu, String name) {
        if (ecu == null || name == null || name.contains(NAME_SEPARATOR)) {
            return name;
        }
        return ecu.getEcuName() + NAME_SEPARATOR + name;
    }

    /**
     * @return the namespace part of a qualified name, or null (meaning "main") when it has none.
     */
    public static String ecuNameOf(String qualifiedName) {
        int pos = qualifiedName.indexOf(NAME_SEPARATOR);
        return pos < 0 ? null : qualifiedName.substring(0, pos);
    }

    /**
     * @return the bare channel name of a qualified name.
     */
    public static String channelNameOf(String qualifiedName) {
        int pos = qualifiedName.indexOf(NAME_SEPARATOR);
        return pos < 0 ? qualifiedName : qualifiedName.substring(pos + NAME_SEPARATOR.length());
    }

    Map<String, ObservableChannel> constants = new HashMap<String, ObservableChannel>();

    /**
     * Synchronized so two threads asking for the same new name get the same channel.
     */
    public synchronized ObservableChannel getOrCreateConstant(String name) {
        ObservableChannel obsChannel = constants.get(name);
        if(obsChannel == null) {
            obsChannel = new ObservableChannel(name);
            constants.put(name, obsChannel);
        }

        return obsChannel;
    }

    public DataElement resolve(String name, Controller ecu) {
        DataElement dataElement = null;
        if(ecu != null)
            dataElement = ecu.findDataElement(name);

        // A data element on the controller wins over a registry constant with the same name. With
        // a null ecu only the registry is searched. Returns null when neither has the name.
        if (dataElement != null)
            return dataElement;
        synchronized (this) {
            return constants.get(name);
        }
    }

    public DataElement resolveQualified(String qualifiedName) {
        String ecuName = ecuNameOf(qualifiedName);
        String constantName = channelNameOf(qualifiedName);

        // getEcu treats a null name as "main".
        Controller ecu = ElleRenApplication.getCurrentProject().getECUDefinitionProvider().getEcu(ecuName);

        return resolve(constantName, ecu);
    }
}
