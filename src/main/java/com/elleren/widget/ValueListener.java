/*
 * Callback that receives an int value.
 */
package com.elleren.widget;

public interface ValueListener {

    void onValue(int i);

}
