/*
 * Lists the actions a dashboard button can run; each constant supplies its own execute body that
 * forwards to DashboardActionDispatcher, and toString gives the label shown in the editor's
 * spinner. Constant order matters, since the editor uses each ordinal as its spinner position.
 */
package com.elleren.dashboard.action;

import com.elleren.dashboard.persistence.ButtonComponentModel;

public enum DashboardAction {
    LOGGING_START("Start logging") {
        @Override
        public void execute(ButtonComponentModel button) {
            DashboardActionDispatcher.INSTANCE.loggingStart();
        }
    },
    LOGGING_STOP("Stop logging") {
        @Override
        public void execute(ButtonComponentModel button) {
            DashboardActionDispatcher.INSTANCE.loggingStop();
        }
    },
    TUNE_LOAD("Load tune") {
        @Override
        public void execute(ButtonComponentModel button) {
            DashboardActionDispatcher.INSTANCE.loadTune(button.getFilePath());
        }
    };

    private final String mDescription;

    private DashboardAction(String description)
    {
        mDescription = description;
    }

    @Override
    public String toString()
    {
        return mDescription;
    }

    public abstract void execute(ButtonComponentModel button);
}
