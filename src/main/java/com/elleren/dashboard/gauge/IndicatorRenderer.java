package com.elleren.dashboard.gauge;

import android.graphics.Paint;

import com.elleren.dashboard.button.SvgGauge;
import com.elleren.dashboard2.Indicator;
import com.elleren.ecu.config.DataElement;
import com.trevorpage.tpsvg.SVGParserRenderer;

/**
 * Colours and on/off text of an indicator driven by a channel. Any nonzero channel value selects
 * the on status.
 */
public class IndicatorRenderer extends GaugeComponentBase
{
	private final Indicator settings;
	/**
	 * ARGB defaults: white inactive, green active, red danger, yellow warning.
	 */
	private int inactiveColor = 0xFFFFFFFF;
	private int activeColor = 0xFF00FF00;
	private int dangerColor = 0xFFFF0000;
	private int warningColor = 0xFFFFFF00;

	// use for *text1* and *text2* keys to tokenise the textline so that it will fit the space provided
	private String[] textLines;
	private int textLineIndex;

	public IndicatorRenderer(final SvgGauge host, final Indicator settings)
	{
		super(host, settings.getFormattedName());
		this.settings = settings;
	}

	/**
	 * Sets the colour of an {@code _animindicatorelement{key}} element on the given {@link Paint}.
	 * @param animgroup The Animation Group key
	 * @param paint The {@link Paint} used to draw the element
	 * @return always false
	 */
	public boolean applyIndicatorColor(final String animgroup, final Paint paint)
	{
		if (animgroup.startsWith("_animindicatorelement"))
		{
			final DataElement elem = getChannel();

			if (elem != null)
			{
				final int ordinal = (elem.getValue() != 0 ? settings.getOnStatus() : settings.getOffStatus()).ordinal();

				// the status order is inactive, active, warning, danger
				switch (ordinal)
				{
				case 0:
					paint.setColor(inactiveColor);
					break;

				case 1:
					paint.setColor(activeColor);
					break;

				case 2:
					paint.setColor(warningColor);
					break;

				case 3:
					paint.setColor(dangerColor);
					break;
				}
			}
		}

		return false;
	}

	/**
	 * Sets the text of the indicator, split over two lines where needed.
	 */
	public boolean layoutIndicatorText(final String animgroup, final SVGParserRenderer.Textstring state)
	{
		int maxcharlen = state.charLength;

		state.string.setLength(0);

		final DataElement elem = getChannel();

		if (animgroup.equals("_animfunctext"))
		{
			if (elem != null)
			{
				if (elem.getValue() != 0)
					state.string.append(settings.getOnText());
				else
					state.string.append(settings.getOffText());
			}
		}

		if (animgroup.startsWith("_animfunctextline1"))
		{
			// split the text max the number of chars the text field can handle
			if (elem != null)
			{
				if (elem.getValue() != 0)
					textLines = settings.getOnText().split(" ");
				else
					textLines = settings.getOffText().split(" ");
			}

			textLineIndex = 0;
			if (textLines != null && textLines.length > 0)
				do
				{
					state.string.append(textLines[textLineIndex]).append(" ");
					maxcharlen -= textLines[textLineIndex].length();
					textLineIndex++;
				} while (textLineIndex != textLines.length && maxcharlen >= textLines[textLineIndex].length());
		}
		else if (animgroup.startsWith("_animfunctextline2") && textLines != null)
		{
			if (textLines.length > 0 && (textLineIndex < textLines.length))
			{
				do
				{
					state.string.append(textLines[textLineIndex]).append(" ");
					maxcharlen -= textLines[textLineIndex].length();
					textLineIndex++;
				} while (textLineIndex != textLines.length && maxcharlen >= textLines[textLineIndex].length());
			}
			textLines = null;
		}

		return false;
	}

	/**
	 * Getter for Indicator settings object
	 * @return Indicator settings
	 */
	public Indicator getSettings()
	{
		return settings;
	}

	/**
	 * Service method for colour properties. Returns false for unknown properties.
	 * @param value
	 */
	public boolean applyColorProperty(final String property, final String value)
	{
		int n = 0xFFFFFFFF;
		try
		{
			// Parsed as a long so ARGB values above 7FFFFFFF, such as FF00FF00, fit before
			// narrowing to int. Unparseable input, including a "0x" prefix, gives opaque white.
			n = (int) Long.parseLong(value, 16);
		}
		catch (final NumberFormatException ex)
		{
		}

		if (property.startsWith("indicatorInactiveColor"))
		{
			inactiveColor = n;
		}
		else if (property.startsWith("indicatorActiveColor"))
		{
			activeColor = n;
		}
		else if (property.startsWith("indicatorWarningColor"))
		{
			warningColor = n;
		}
		else if (property.startsWith("indicatorDangerColor"))
		{
			dangerColor = n;
		}
		else
		{
			return false;
		}

		return true;
	}
}
