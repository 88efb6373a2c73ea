/*
 * Holds a primary and a secondary ScaledChannel; setting the primary writes a debug log line when
 * its string form changes.
 */
package com.elleren.tuningui.curve;

import android.annotation.SuppressLint;
import android.util.Log;

import com.elleren.ecu.config.ScaledChannel;

class PortValueHolder {
    private ScaledChannel primary;
    private ScaledChannel secondary;
    
    ScaledChannel getPrimary() {
        return primary;
    }

    ScaledChannel getSecondary() {
        return secondary;
    }

    @SuppressLint("LongLogTag")
    void setPrimary(ScaledChannel primary) {
        // Concatenation turns null into "null", so the string comparison works even when either
        // channel is null.
        String oldVal = ""+ this.primary;
        String newVal = ""+primary;
        if (!oldVal.equals(newVal)) {
            Log.d("EcuVars PortEditorFragment", "Replacing "+oldVal+" with "+newVal);
        }
        this.primary = primary;
    }

    void setSecondary(ScaledChannel secondary) {
        this.secondary = secondary;
    }
}
