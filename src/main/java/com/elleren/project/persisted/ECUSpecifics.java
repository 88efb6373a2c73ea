/*
 * Holds what is specific to one ECU: its signature string, a map of flags and the throttle
 * position sensor calibration. The ECU family is worked out from the signature's prefix on every
 * call, and it decides where calibration lives. For MS2, MS3 and Speeduino, calibration is read
 * from and written to the controller's TPS min and max channels. For MS1 it is read from the
 * throttlefactor.inc table and written through ThrottleFactorFile. The calibration fields are
 * transient, so serializers that honour the modifier do not store them.
 */
package com.elleren.project.persisted;

import com.elleren.ElleRenApplication;
import com.elleren.definition.EcuVersion;
import com.elleren.ecu.Controller;
import com.elleren.ecu.config.RangedChannel;
import com.elleren.file_io.ThrottleFactorFile;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Represents ECU specific values: the signature, the ECU flags and the TPS calibration.
 *
 */
public class ECUSpecifics {
    private final String mSignature;
    /**
     * Last calibration set or read; for MS1 both bounds are refilled from the table whenever a
     * formatted value is requested.
     */
    private transient int mMinTpsAdc = 0;
    private transient int mMaxTpsAdc = 0;
    private Map<String, String> mECUFlags;
    private static final String[] MS1_SIGNATURE_PREFIXES = {"MSI", "MS1", "MS"};
    private static final String[] MS2_SIGNATURE_PREFIXES = {"MSII", "MS2"};
    private static final String[] MS3_SIGNATURE_PREFIXES = {"MSIII", "MS3"};
    private static final String[] SPEEDUINO_SIGNATURE_PREFIXES = {"SPEEDUINO"};

    private final int version = 1;

    ECUSpecifics(Project project, String signature) {
        mSignature = signature;
        mECUFlags = new HashMap<>();
    }

    private boolean isMS2() {
        return getMajorECUVersion() == EcuVersion.MS2;
    }

    private boolean isMS3() {
        return getMajorECUVersion() == EcuVersion.MS3;
    }

    private boolean isSpeeduino() {
        return getMajorECUVersion() == EcuVersion.SPEEDUINO;
    }

    private void populateMS1TpsValuesFromFile() {
        // Example: if entries 0 to 29 are 0 and entry 30 is the first above 0, mMinTpsAdc becomes
        // 29; if entry 220 is the last below 100, mMaxTpsAdc becomes 221.
        int[] arrayFactorData = new int[256];
        ElleRenApplication.getCurrentProject().loadArrayFromIncFile("throttlefactor.inc", arrayFactorData, 256);

        // Find the first entry > 0
        // If not found, mMinTpsAdc is left unchanged
        // If found at 0, then mMinTpsAdc = 0
        // If found at >>0, then mMinTpsAdc = that location - 1
        loops:
        for (int i = 0; i < 256; i++) {
            if (arrayFactorData[i] > 0) {
                if (i > 0) {
                    mMinTpsAdc = i - 1;
                } else {
                    mMinTpsAdc = i; // could be 0
                }
                break loops;
            }
        }

        // Find the last entry < 100
        // If not found, mMaxTpsAdc is left unchanged
        // If found at 255, then mMaxTpsAdc = that location
        // If found at <<255, then mMaxTpsAdc = that location +1
        loops:
        for (int i = 255; i >= 0; i--) {
            if (arrayFactorData[i] < 100) {
                if (i < 255) {
                    mMaxTpsAdc = i + 1;
                } else {
                    mMaxTpsAdc = i; // could be 255
                }
                break loops;
            }
        }
    }

    /**
     * Returns the stored map itself, so the caller's changes show up here; setFlags likewise keeps
     * the caller's map without copying.
     */
    public Map<String, String> getFlags() {
        return mECUFlags;
    }

    /**
     * Upper-casing with a fixed locale lets "ms3" match. Longer prefixes must come first because
     * they start with shorter ones: "MSIII" also starts with "MSII", "MSI" and "MS", so MS3 is
     * tested before MS2 and MS2 before MS1. The bare "MS" in the MS1 list catches any other
     * signature starting with MS. A null or unmatched signature gives UNKNOWN.
     */
    public EcuVersion getMajorECUVersion() {
        if (mSignature != null) {
            boolean found = false;
            String sig = mSignature.toUpperCase(Locale.ENGLISH);

            for (String prefix : SPEEDUINO_SIGNATURE_PREFIXES) {
                if (sig.startsWith(prefix)) {
                    found = true;
                    return EcuVersion.SPEEDUINO;
                }
            }

            if (!found) {
                for (String prefix : MS3_SIGNATURE_PREFIXES) {
                    if (sig.startsWith(prefix)) {
                        return EcuVersion.MS3;
                    }
                }
                for (String prefix : MS2_SIGNATURE_PREFIXES) {
                    if (sig.startsWith(prefix)) {
                        return EcuVersion.MS2;
                    }
                }
                for (String prefix : MS1_SIGNATURE_PREFIXES) {
                    if (sig.startsWith(prefix)) {
                        return EcuVersion.MS1;
                    }
                }
            }
        }

        return EcuVersion.UNKNOWN;
    }

    public int getMaxTpsAdc() {
        return mMaxTpsAdc;
    }

    public int getMinTpsAdc() {
        return mMinTpsAdc;
    }

    public String getSignature() {
        return mSignature;
    }

    public CharSequence getTpsMaxAdcAsFormattedString(Controller controller) {
        // An advanced ECU without a TPS max channel falls through to "N/A", since it is never MS1.
        // For MS1 the table is reread on each call.
        if (isAdvancedECU()) {
            RangedChannel tpsMax = (RangedChannel) controller.getTpsMax();
            if (tpsMax != null) {
                return tpsMax.formatCurrent();
            }
        }

        if (isMS1()) {
            populateMS1TpsValuesFromFile();
            return Integer.toString(mMaxTpsAdc);
        } else {
            return "N/A";
        }
    }

    public CharSequence getTpsMinAdcAsFormattedString(Controller controller) {
        // Same path as the max variant, reporting the lower bound.
        if (isAdvancedECU()) {
            RangedChannel tpsMin = (RangedChannel) controller.getTpsMin();
            if (tpsMin != null) {
                return tpsMin.formatCurrent();
            }
        }

        if (isMS1()) {
            populateMS1TpsValuesFromFile();
            return Integer.toString(mMinTpsAdc);
        } else {
            return "N/A";
        }
    }

    public boolean isAdvancedECU() {
        return isMS2() || isMS3() || isSpeeduino();
    }

    public boolean isMS1() {
        return getMajorECUVersion() == EcuVersion.MS1;
    }

    public void setFlags(Map<String, String> map) {
        mECUFlags = map;
    }

    public void setTpsCalibration(int mMinTpsAdc, int mMaxTpsAdc, Controller controller) {
        // The fields change for every ECU type, including UNKNOWN, where nothing else happens. For
        // advanced ECUs both channels must exist before either is changed, and each new value goes
        // to index 0.
        this.mMinTpsAdc = mMinTpsAdc;
        this.mMaxTpsAdc = mMaxTpsAdc;

        if (isAdvancedECU()) {
            RangedChannel tpsMin = (RangedChannel) controller.getTpsMin();
            RangedChannel tpsMax = (RangedChannel) controller.getTpsMax();
            if (tpsMin != null && tpsMax != null) {
                tpsMin.setValue(0, mMinTpsAdc);
                tpsMax.setValue(0, mMaxTpsAdc);
            }
        }

        // controller is only read for advanced ECUs, so the MS1 path never touches it.
        if (isMS1()) {
            ThrottleFactorFile.writeThrottleFile(mMinTpsAdc, mMaxTpsAdc);
        }
    }

    public String toString() {
        return "ECUSpecifics [mMinTpsAdc=" + mMinTpsAdc + ", mMaxTpsAdc=" + mMaxTpsAdc + "]";
    }

    /**
     * Called when we upgrade to a new version of the class
     *
     * @return an upgraded version of the current instance
     */
    public ECUSpecifics versionUpgrade() {
        //  Nothing to do in this version
        return this;
    }

}
