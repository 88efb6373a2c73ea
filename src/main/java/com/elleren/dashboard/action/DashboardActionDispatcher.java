/*
 * Singleton that carries out button actions: loading a tune through the current project's tune
 * manager, and starting or stopping logging through CommService.
 */
package com.elleren.dashboard.action;

import com.elleren.ElleRenApplication;
import com.elleren.comms.service.CommService;

public enum DashboardActionDispatcher {
    INSTANCE;

    protected void loadTune(String filepath) {
        ElleRenApplication.getCurrentProject().getTuneManager().loadTune(filepath, "main");
    }

    protected void loggingStart() {
        CommService.getInstance().startLogging();
    }

    protected void loggingStop() {
        CommService.getInstance().stopLogging();
    }
}
