/*
 * Looks up the channel named by a qualified name in the shared ConstantRegistry, registers the
 * host gauge to observe it, and exposes it through getChannel.
 */
package com.elleren.dashboard.gauge;

import com.elleren.dashboard.button.SvgGauge;
import com.elleren.ecu.config.DataElement;
import com.elleren.ecu.provider.ConstantRegistry;

public abstract class GaugeComponentBase
{
	private final DataElement channel;

	protected GaugeComponentBase(final SvgGauge host, final String channelname)
	{
        channel = ConstantRegistry.INSTANCE.resolveQualified(channelname);
        // If the name does not resolve, no observer is added and getChannel returns null.
        if (channel != null)
        	channel.addObserver(host);
	}

	public DataElement getChannel()
	{
		return channel;
	}
}
