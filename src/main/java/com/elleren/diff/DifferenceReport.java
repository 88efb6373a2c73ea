/*
 * Walks the controller's variables once, at construction time. Each channel that is not hidden,
 * lacks the ElleRen_ prefix and reports isSynced false sets the changed flag and has its name
 * logged. Ranged channels also log their msq and ecu values. getChanged then returns the flag.
 */
package com.elleren.diff;

import com.elleren.ecu.Controller;
import com.elleren.ecu.config.RangedChannel;
import com.elleren.ecu.config.ValueBase;
import com.elleren.log.DebugLog;

public class DifferenceReport {
	/**
	 * This stays false if there are no variables or if every channel is skipped or synced.
	 */
	private boolean changed = false;

	public DifferenceReport(Controller controller) {
		DebugLog.debug("---- Start difference report ----");
		for (ValueBase channel : controller.getVariables()) {

			// Channels named with the ElleRen_ prefix and hidden channels never mark the report
			// changed.
			if (channel.name.startsWith("ElleRen_") || channel.isHidden())
				continue;

			if (!channel.isSynced()) {
				changed = true;
				DebugLog.debug("diff: " + channel.name);
				if (channel instanceof RangedChannel) {
					DebugLog.debug("msq: " + channel.getValue() + " ecu: " + ((RangedChannel) (channel)).getCurrentValue());
				}
			}
		}
		DebugLog.debug("---- End difference report ----");
	}

	public boolean getChanged() {
		return changed;
	}
}
