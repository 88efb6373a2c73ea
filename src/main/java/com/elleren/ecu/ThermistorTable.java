/*
 * Generates a temperature lookup table from a pull-up resistor and three calibration points of
 * temperature and resistance. encode has the inner solver fit Steinhart–Hart coefficients. It then
 * derives a thermistor resistance from each row index and turns it into a temperature. It
 * substitutes the ValueRange default when out of range and converts to Fahrenheit unless the
 * Celsius preference is set. Finally it scales by the definition's page index and writes the value
 * with writeValue.
 */
package com.elleren.ecu;

import com.elleren.AppPreferences;
import android.annotation.SuppressLint;

import com.elleren.definition.ValueRange;

public class ThermistorTable extends EcuChannel {
    /**
     * Non-static so it can read the three resistances from the enclosing table. It fits 1/T = A +
     * B·ln R + C·(ln R)^3 through three points given in kelvin; the coefficients stay 0 until
     * solve() runs.
     */
    private class SteinhartHartSolver {
        private final double temp1;
        private final double temp2;
        private final double temp3;
        private double cubicCoef;

        private double linearCoef;

        private double constCoef;

        SteinhartHartSolver(double t1, double t2, double t3) {
            temp1 = t1;
            temp2 = t2;
            temp3 = t3;
        }

        SteinhartHartSolver solve() {
            double L1 = Math.log(getResistance1());
            double L12 = Math.pow(L1, 3);
            double Y1 = 1.0 / temp1;

            double L2 = Math.log(getResistance2());
            double L22 = Math.pow(L2, 3);
            double Y2 = 1.0 / temp2;

            double L3 = Math.log(getResistance3());
            double L32 = Math.pow(L3, 3);
            double Y3 = 1.0 / temp3;

            // differences relative to the first calibration point
            double dY3 = Y3 - Y1;
            double dL2 = L2 - L1;
            double dL3 = L3 - L1;
            double dCube3 = L32 - L12;

            // Subtracting point 1 removes A, and scaling by dL2/dL3 then removes B, leaving C
            // alone; B and A follow by back-substitution. Equal resistances make a denominator
            // zero, which yields NaN or infinity rather than an exception.
            cubicCoef = (Y2 - Y1 - dY3 * dL2 / dL3) / (L22 - L12 - dL2 * dCube3 / dL3);
            linearCoef = (dY3 - dCube3 * cubicCoef) / dL3;
            constCoef = Y1 - (linearCoef * L1) - (cubicCoef * L12);
            return this;
        }

        public double getConstCoef() {
            return constCoef;
        }

        public double getLinearCoef() {
            return linearCoef;
        }

        public double getCubicCoef() {
            return cubicCoef;
        }

    }

    public ThermistorTable(ReferenceTable def, String key, float pullupResistor, float temp1, float resistance1, float temp2, float resistance2, float temp3, float resistance3) {
        super(def, key);
        this.pullupResistor = pullupResistor;
        this.temp1 = temp1;
        this.resistance1 = resistance1;
        this.temp2 = temp2;
        this.resistance2 = resistance2;
        this.temp3 = temp3;
        this.resistance3 = resistance3;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public byte[] encode(Controller controller) {
        final ReferenceTable def = this.getDefinition();
        final int rows = def.getRowCount();
        final int scale = def.getPageIndex();
        final int cols = def.getColumnCount();
        final double max = Math.pow(2, cols * 8) - 1.0; // largest value that fits in a column
        final boolean getValue = AppPreferences.getRawBoolean("ecu_setting_CELSIUS");
        byte[] data = new byte[rows * cols];

        SteinhartHartSolver solver = new SteinhartHartSolver(temp1 + 273.15, temp2 + 273.15, temp3 + 273.15);
        solver.solve();
        double c = solver.getCubicCoef();
        double b = solver.getLinearCoef();
        double a = solver.getConstCoef();
        double R1 = pullupResistor;
        ValueRange valueDef = def.getValueDefinition();
        float minV = valueDef.getMin();
        float maxV = valueDef.getMax();
        float defV = valueDef.getDefaultValue();

        for (int row = 0; row < rows; ++row) {
            // Row 0 uses rows / 0.01 to avoid dividing by zero. For every other row adcV is above
            // 1 because row < rows, so Rtherm stays positive and its log is defined. Example: rows
            // 256 and row 128 give adcV 2, so Rtherm equals the pull-up.
            double adcV = row == 0 ? rows / 0.01 : rows / (double)row;
            double Rtherm = R1 / (adcV - 1.0);
            double lnRt = Math.log(Rtherm);
            double temp = 1 / ((c * Math.pow(lnRt, 3)) + ((b * lnRt) + a)) - 273.15;

            // The default replaces the Celsius value before conversion, so it is converted to
            // Fahrenheit as well when the preference is false.
            if (temp < minV || temp > maxV) {
                temp = defV;
            }

            if (!getValue) {
                temp = temp * 1.8 + 32.0;
            }

            // The cast truncates toward zero: 77.0 °F (25 °C) with scale 10 gives 770. Only the
            // upper bound is clamped (65535 when cols is 2), so negative results pass through.
            int value = (int)(temp * (double)scale);

            if (value > max) {
                value = (int) max;
            }

            writeValue(data, row, cols, value);
        }

        return data;
    }

    @SuppressWarnings("WeakerAccess")
    public float getResistance1() {
        return resistance1;
    }

    @SuppressWarnings("WeakerAccess")
    public float getResistance2() {
        return resistance2;
    }

    @SuppressWarnings("WeakerAccess")
    public float getResistance3() {
        return resistance3;
    }

    private final float pullupResistor;
    private final float temp1;
    private final float resistance1;
    private final float temp2;
    private final float resistance2;
    private final float temp3;
    private final float resistance3;
}
