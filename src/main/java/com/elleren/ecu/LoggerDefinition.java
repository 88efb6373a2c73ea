/*
 * Collects one data logger's description. Name, title and type come from the constructor; the read
 * command, timeout, ready condition and header, footer and record lengths come from setters;
 * ordered lists of RecordField and CalcField entries grow through the add methods. The numbers
 * stay 0 and the strings stay empty until their setters run. No getters exist, so toString is the
 * only view of this state.
 */
package com.elleren.ecu;

import java.util.ArrayList;

public class LoggerDefinition {
    private String mName = "";
    private String mTitle = "";
    private String mType = "";
    private String mDataReadCommand = "";
    private int mDataReadTimeout = 0;
    private String mDataReadyCondition = "";
    private int mHeaderLen = 0;
    private int mFooterLen = 0;
    private int mRecordLen = 0;
    /**
     * Append-only lists kept in insertion order, duplicates included; being final, the add methods
     * can grow them but nothing replaces them.
     */
    private final ArrayList<RecordField> mRecordFields = new ArrayList<>();
    private final ArrayList<CalcField> mCalcFields = new ArrayList<>();

    public LoggerDefinition(String name, String title, String type) {
        mName = name;
        mTitle = title;
        mType = type;
    }

    public void addCalcField(CalcField field) {
        mCalcFields.add(field);
    }

    public void addRecordField(RecordField field) {
        mRecordFields.add(field);
    }

    public void setDataReadCommand(String command) {
        mDataReadCommand = command;
    }

    public void setDataReadTimeout(int timeout) {
        mDataReadTimeout = timeout;
    }

    public void setDataReadyCondition(String condition) {
        mDataReadyCondition = condition;
    }

    public void setFooterLen(int footerLen) {
        mFooterLen = footerLen;
    }

    public void setHeaderLen(int headerLen) {
        mHeaderLen = headerLen;
    }

    public void setRecordLen(int recordLen) {
        mRecordLen = recordLen;
    }

    /**
     * Prints every setting and both lists, which ArrayList renders through each RecordField's and
     * CalcField's own toString, giving text like mRecordFields=[LoggerRecordField [...], ...].
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("LoggerDefinition [mName=");
        builder.append(mName);
        builder.append(", mTitle=");
        builder.append(mTitle);
        builder.append(", mType=");
        builder.append(mType);
        builder.append(", mDataReadCommand=");
        builder.append(mDataReadCommand);
        builder.append(", mDataReadTimeout=");
        builder.append(mDataReadTimeout);
        builder.append(", mDataReadyCondition=");
        builder.append(mDataReadyCondition);
        builder.append(", mHeaderLen=");
        builder.append(mHeaderLen);
        builder.append(", mFooterLen=");
        builder.append(mFooterLen);
        builder.append(", mRecordLen=");
        builder.append(mRecordLen);
        builder.append(", mRecordFields=");
        builder.append(mRecordFields);
        builder.append(", mCalcFields=");
        builder.append(mCalcFields);
        builder.append("]");
        return builder.toString();
    }

}
