/*
 * Describes one field of a logger record: name, header name, start bit, bit count, float scale,
 * units and update condition, all set once by the constructor. Any int is accepted for the bit
 * values. No getters exist; only toString reads the values, and LoggerDefinition includes that
 * output when it prints its record field list.
 */
package com.elleren.ecu;

public class RecordField {
    private String mName = "";
    private String mHeaderName = "";
    private int mStartBit = 0;
    private int mBitCount = 0;
    private float mScale = 0;
    private String mUnits = "";
    private String mUpdateCondition = "";

    public RecordField(String name, String headerName, int startBit, int bitCount, float scale, String units, String updateCondition) {
        mName = name;
        mHeaderName = headerName;
        mStartBit = startBit;
        mBitCount = bitCount;
        mScale = scale;
        mUnits = units;
        mUpdateCondition = updateCondition;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("LoggerRecordField [mName=");
        builder.append(mName);
        builder.append(", mHeaderName=");
        builder.append(mHeaderName);
        builder.append(", mStartBit=");
        builder.append(mStartBit);
        builder.append(", mBitCount=");
        builder.append(mBitCount);
        builder.append(", mScale=");
        builder.append(mScale);
        builder.append(", mUnits=");
        builder.append(mUnits);
        builder.append(", mUpdateCondition=");
        builder.append(mUpdateCondition);
        builder.append("]");
        return builder.toString();
    }


}
