/*
 * Declares no methods; WidgetSettingsFragment implements it as a type only.
 */
package com.elleren.dashboard.adapter;

public interface ChannelSelectionListener {
}
