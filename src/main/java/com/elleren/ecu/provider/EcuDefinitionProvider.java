/*
 * Keeps the registered controllers and finds them by namespace name, where null means "main".
 */
package com.elleren.ecu.provider;

import com.elleren.ecu.Controller;
import com.elleren.log.DebugLog;
import com.elleren.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class EcuDefinitionProvider {
	private final List<Controller> ecus = new ArrayList<Controller>();

    public List<Controller> getEcus() {
        // Returns a copy, so callers cannot change the registry's list.
        return new ArrayList<Controller>(ecus);
    }

    public Controller getMainEcu() {
        return getEcu("main");
	}

    public void addEcu(Controller e) {
        ecus.add(e);
        // The poll payload is built only to be logged as hex; it is not stored.
        byte b[] = e.getCommandFormat().buildPayload(null, e.getRtmSize(), null, 0, e);

        DebugLog.debug("ECUDefinitionProvider", String.format("Poll command for %s|%s is %s", e.getEcuName(), e.getName(), StringUtils.hexDump(b, b.length)));
	}

    public Controller getEcu(String id) {
        if(id == null) id = "main";

        // Linear search where the first match wins, so a duplicate name hides later entries; null
        // when nothing matches.
        for(Controller e : ecus) {
            if(e.getEcuName().equals(id))
                return e;
        }
        return null;
	}
}
