/*
 * Empty interface that declares no methods and no constants.
 */
package com.elleren.expression;

public interface Evaluable {
}
