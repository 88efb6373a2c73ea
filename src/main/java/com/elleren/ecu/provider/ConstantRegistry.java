package com.elleren.ecu.provider;

import android.support.v4.media.session.MediaSessionCompat;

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
        return (dataElement == null) ? constants.get(name) : dataElement;
    }

    public DataElement resolveQualified(String qualifiedName) {
        String ecuName = MediaSessionCompat.O(qualifiedName);
        String constantName = MediaSessionCompat.I(qualifiedName);

        // getEcu treats a null name as "main".
        Controller ecu = ElleRenApplication.getCurrentProject().getECUDefinitionProvider().getEcu(ecuName);

        return resolve(constantName, ecu);
    }
}
