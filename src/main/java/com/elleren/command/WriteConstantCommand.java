/*
 * Writes one constant's new value to the controller by switching to the constant's page and then
 * writing the calibration value.
 */
package com.elleren.command;

import com.elleren.command.action.ActivatePageCommand;
import com.elleren.command.action.WriteCalibrationCommand;
import com.elleren.ecu.Controller;
import com.elleren.ecu.config.ValueBase;
import com.elleren.log.DebugLog;

public class WriteConstantCommand extends ControllerCommand {

    public WriteConstantCommand(CommandListener listener, Controller controller, ValueBase valueBase, int value) {
        super(listener, controller);
        DebugLog.debug("Writing constant: " + valueBase.name + " index: " + value + " to controller: " + controller.getName());
        addAction(new ActivatePageCommand(controller, valueBase.getPage()));
        addAction(new WriteCalibrationCommand(controller, valueBase, value));
        // An edited constant schedules the auto-save of the controller's tune.
        controller.reloadTune();
    }
}
