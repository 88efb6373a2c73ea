/*
 * Holds one calculated logger field as four strings fixed at construction: name, header name,
 * units and expression. Only toString reads them back, and LoggerDefinition's toString uses it
 * when printing its calc field list.
 */
package com.elleren.ecu;

public class CalcField {
    /**
     * The constructor replaces these empty defaults, so a null argument stays null.
     */
    private String mName = "";
    private String mHeaderName = "";
    private String mUnits = "";
    private String mExpression = "";

    public CalcField(String name, String headerName, String units, String expression) {
        mName = name;
        mHeaderName = headerName;
        mUnits = units;
        mExpression = expression;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("LoggerCalcField [mName=");
        builder.append(mName);
        builder.append(", mHeaderName=");
        builder.append(mHeaderName);
        builder.append(", mUnits=");
        builder.append(mUnits);
        builder.append(", mExpression=");
        builder.append(mExpression);
        builder.append("]");
        return builder.toString();
    }

}
