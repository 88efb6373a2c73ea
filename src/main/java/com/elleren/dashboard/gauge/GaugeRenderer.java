package com.elleren.dashboard.gauge;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.RectF;

import com.elleren.ElleRenApplication;
import com.elleren.dashboard.button.SvgGauge;
import com.elleren.dashboard.motion.DampedAnimator;
import com.elleren.dashboard.persistence.GaugeComponentModel;
import com.elleren.dashboard2.Gauge;
import com.elleren.ecu.config.DataElement;
import com.trevorpage.tpsvg.SVGParserRenderer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Drives the animated parts of an SVG gauge from one channel. Matrix state (translateX/Y,
 * rotation, pivotX/Y) carries over between calls for successive elements, so the elements of a
 * group must be processed in order, starting at element 0.
 */
public class GaugeRenderer extends GaugeComponentBase
{
	// the interval between tick marks in engineering units
	private float majorTickStep;
	private float minorTickStep;

	// differance between lower limit value and the first majortick value
	private float majorTickOffset;

	// starting angle of the scale (degrees)
	private float startAngle = 135;

	// angle from starting angle to end of scale (degrees)
	private float sweepAngle = 270;

	// reference angle subtracted from the pointer rotation (degrees)
	private float pointerRotation = 0;

	// reference angle for the major scale
	private float majorTickRefAngle = 0;

	// reference angle for the pointer
	private float pointerRefAngle = 0;

	// The offset between elements along a path for a bar graph
	private float elementInterval = 10;

	// the x,y coordinaes of the centre poiint of a circular or semi-circular gauge
	private float centreX;
	private float centreY;

	// The clockwise angle of the currently rendered element when moving along a path, as set by the previous rendered element
	private float rotation;

	// The x,y coordinates for the pivot point as set by the previous rendered element
	private float pivotX;
	private float pivotY;

	// the clockwise angle of the first element when moving along a path
	private float elementAngle = 0;

	// a PathMeasure, used for rendering on an arc or path
	private PathMeasure pathMeasure;

	// used to scale values to rotation or offset values
	private float scaleFactor;

	// offsets when moving along a path, as cumulative sum of the translations in x- and y-direction applied to previous elements
	private float translateX;
	private float translateY;

	// an animator class used to smooth the gauge movements
	private final DampedAnimator smoother;
    private final Gauge settings;
	private final SvgGauge host;
	private final DecimalFormat formatter;
	private String lastText;
	private final boolean celsius;

	// use for *text1* and *text2* keys to tokenise the textline so that it will fit the space provided
	private String[] textLines;
	private int textLineIndex;

	/**
	 * Get the elements of <textsMovable> property
	 */
	private ArrayList<String> movingTexts;

	/**
	 * Candidate tick intervals in ascending order. applyProperty picks the first one wider than
	 * the needed spacing and falls back to the last.
	 */
	private final static float[] TICK_STEPS = {
		0.1f, 0.2f, 0.5f, 1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000
	};

	public GaugeRenderer(final SvgGauge host, final Gauge settings)
	{
		super(host, settings.getFormattedName());
		this.host = host;
		this.settings = settings;
        this.formatter = new DecimalFormat();
        final DecimalFormat fmt = new DecimalFormat();

        formatter.setMaximumFractionDigits(settings.getDigits());
        formatter.setMinimumFractionDigits(settings.getDigits());
        fmt.setMaximumFractionDigits(settings.getDecimals());
        fmt.setMinimumFractionDigits(settings.getDecimals());

        // Without an ECU definition, temperature units default to Fahrenheit.
        celsius = ElleRenApplication.getEcuDefinition() != null && ElleRenApplication.getEcuDefinition().isCelsius();

		smoother = new DampedAnimator(50, getLowerLimit(), getHigherLimit());

		movingTexts = new ArrayList<String>();
	}

	/**
	 * Sets up the {@link Matrix} for the given animation group and element number.
	 * For path based bar graphs the return value tells whether the element is shown.
	 */
	public boolean applyAnimationMatrix(final String animgroup, final int elemno, final Path path, final Matrix matrix)
	{
		// The scale factor stays 0 until sweepAngle or barGraphScaleSpan is applied, and it
		// becomes infinite when the limits are equal. In either case nothing is drawn.
		if (scaleFactor == 0 || scaleFactor == Float.POSITIVE_INFINITY || scaleFactor == Float.NEGATIVE_INFINITY)
			return false;

		final float lowerLimit = getLowerLimit();
		final float higherLimit = getHigherLimit();

		final DataElement elem = getChannel();

		if (animgroup.startsWith("_animgaugepointer"))
		{
			if (elem != null)
			{
				// get smoothed value and apply limits
				float value = smoother.update();

				// The limits may be reversed for a descending scale, so the comparisons swap to
				// keep value between the two limits.
				if (lowerLimit < higherLimit)
				{
					if (value < lowerLimit) value = lowerLimit;
					if (value > higherLimit) value = higherLimit;
				}
				else
				{
					if (value > lowerLimit) value = lowerLimit;
					if (value < higherLimit) value = higherLimit;
				}

				// inflate value with scaling factor
				final float angle = ((value - lowerLimit) * scaleFactor);

				// set matrix
				matrix.setRotate(startAngle - pointerRotation + angle, host.getCentreX(), host.getCentreY());
			}
		}
		else if (animgroup.startsWith("_animbargraphalongpath"))
		{
			if (pathMeasure == null)
				return false;

			// Only _animbargraph feeds the channel value to the smoother here. The other groups
			// follow the target set through setTargetValue.
			float value = smoother.update();
			boolean fullscale = animgroup.contains("fullscale");

			// apply bar graph limits
			if (lowerLimit < higherLimit)
			{
				if (value < lowerLimit) value = lowerLimit;
				if (value > higherLimit) value = higherLimit;
			}
			else
			{
				if (value > lowerLimit) value = lowerLimit;
				if (value < higherLimit) value = higherLimit;
			}

			// A "fullscale" group draws every element whatever the current value.
			value = fullscale ? higherLimit : value;
			value -= lowerLimit;

			// pre-calculate
			scaleFactor = pathMeasure.getLength() / (higherLimit - lowerLimit);
			// A path 200 long with elementInterval 10 gives 20, the index of the last element.
			final int numofentries = (int) (pathMeasure.getLength() / elementInterval);

			// data access
			final float[] origin = new float[2];
			final float[] target = new float[2];
			final float[] tangent = new float[2];

			// obtain element location and tangent
			pathMeasure.getPosTan(0f, origin, null);
			pathMeasure.getPosTan(elemno * elementInterval, target, tangent);

			// on first element reset all matrix variables
			if (elemno == 0)
			{
				// Each call only undoes the previous element's matrix, so the carried-over state
				// must be zeroed at element 0.
				pathMeasure.getPosTan(elementInterval * 0.1f, null, tangent);
				translateX = translateY = rotation = 0;
			}

			// if end of path is reached, rotate only by small amount
			if (elemno == numofentries)
				pathMeasure.getPosTan(pathMeasure.getLength() - elementInterval * 0.1f, null, tangent);

			// undo the rotation of the previous element
			matrix.postRotate(-rotation, pivotX, pivotY);

			// undo the translation of the previous element
			matrix.postTranslate(-translateX, -translateY);

			// target box relative to source
			matrix.postTranslate(target[0] - origin[0], -(origin[1] - target[1]));

			// remember the x-,y-offset for next box
			translateX = target[0] - origin[0];
			translateY = -(origin[1] - target[1]);

			// angle of the tangent in degrees
			float angle = (float) Math.atan2(tangent[0], tangent[1]) * 57.3f;

			// apply the reference element angle
			angle = elementAngle - angle;

			// prevent NaN values for rotation
			angle = Float.isNaN(angle) ? 0 : angle;

			// apply matrix, rotate element so that is is drawn parallel to path (if elementAngle is 0)
			matrix.postRotate(angle, target[0], target[1]);

			// record the used pivot point and rotation
			pivotX = target[0];
			pivotY = target[1];
			rotation = angle;

			// An element is shown while (elemno + 2) intervals fit in the filled length. With
			// interval 10 and a filled length of 55, elements 0..3 are shown (50 <= 55) and
			// element 4 is hidden (60 > 55).
			final boolean show = !((elemno + 2) * elementInterval > scaleFactor * value);
			return show;
		}
		else if (animgroup.startsWith("_animbargraphpath"))
		{
			// remember the path for the elements drawn along it
			pathMeasure = new PathMeasure(new Path(path), false);
			return false;
		}
		else if (animgroup.startsWith("_animbargraph"))
		{
			if (elem != null)
			{
				// obtain smoothed data
				smoother.setTarget(elem.getValue());
				float value = smoother.update();

				// apply limitsfor bar graph
				if (lowerLimit < higherLimit)
				{
					if (value < lowerLimit) value = lowerLimit;
					if (value > higherLimit) value = higherLimit;
				}
				else
				{
					if (value > lowerLimit) value = lowerLimit;
					if (value < higherLimit) value = higherLimit;
				}

				// inflate scaling value and correct with lower limit
				value = (value - lowerLimit) * scaleFactor;

				// obtain size of bar graph
				final RectF shape = new RectF();
				path.computeBounds(shape, true);

				// scale the bar graph
				matrix.postScale(value / elementInterval, 1, shape.left, shape.top);

				return false;
			}
		}
		else if (animgroup.equals("_animdigitalbargraph"))
		{
			float value = smoother.update();

			// apply limits
			if (lowerLimit < higherLimit)
			{
				if (value < lowerLimit) value = lowerLimit;
				if (value > higherLimit) value = higherLimit;
			}
			else
			{
				if (value > lowerLimit) value = lowerLimit;
				if (value < higherLimit) value = higherLimit;
			}

			// scale verified value
			value = (value - lowerLimit) * scaleFactor;

			// Elements are 3 units apart. Element n is lit while 3n is below the scaled value, so
			// a scaled value of 10 lights elements 0 to 3.
			if (elemno > 0)
				matrix.setTranslate(3, 0);

			final boolean show = elemno * 3 < value;
			return show;
		}
		else if (animgroup.equals("_animcircularbargraphpointer"))
		{
			float value = smoother.update();

			// apply limits
			if (lowerLimit < higherLimit)
			{
				if (value < lowerLimit) value = lowerLimit;
				if (value > higherLimit) value = higherLimit;
			}
			else
			{
				if (value > lowerLimit) value = lowerLimit;
				if (value < higherLimit) value = higherLimit;
			}

			value = (value - lowerLimit) * scaleFactor;

			// Element n is lit while 2n is below the scaled value, and each lit element gets a
			// 2-degree rotation about centrePoint.
			if (elemno * 2 < value)
			{
				matrix.setRotate(2, centreX, centreY);
				return true;
			}
		}
		else if (animgroup.startsWith("_animgaugemajortickmark"))
		{
			// Element 0 is rotated to the first tick. Later elements get one step's rotation each.
			if (elemno == 0)
			{
				// majorTickOffset is the gap to the first multiple of the step. With lower limit 3
				// and step 10 it is 7, so the first tick sits at 10.
				final float angle = (scaleFactor * majorTickOffset) - majorTickRefAngle + startAngle;
				matrix.setRotate(angle, host.getCentreX(), host.getCentreY());
				return true;
			}

			// Ticks stop once the next tick value would pass higherLimit.
			if (lowerLimit + majorTickOffset + (majorTickStep * elemno) <= higherLimit)
			{
				matrix.setRotate(scaleFactor * majorTickStep, host.getCentreX(), host.getCentreY());
				return true;
			}
		}
		else if (animgroup.startsWith("_animgaugeminortickmark"))
		{
			// Gap from lowerLimit up to the first multiple of minorTickStep. With lower limit 3
			// and step 2 this gives 1, so the first minor tick sits at 4. The origin uses
			// pointerRefAngle, and refMinorTickAngle is ignored.
			final float offset = (float) (minorTickStep * Math.ceil(lowerLimit / minorTickStep) - lowerLimit);

			if (elemno == 0)
			{
				final float angle = (scaleFactor * offset) - pointerRefAngle + startAngle;
				matrix.setRotate(angle, host.getCentreX(), host.getCentreY());
				return true;
			}

			if (lowerLimit + offset + (minorTickStep * elemno) <= higherLimit)
			{
				matrix.setRotate(scaleFactor * minorTickStep, host.getCentreX(), host.getCentreY());
				return true;
			}
		}

		return false;
	}

	/**
	 * Sets the statements for the text properties.
	 * The <tt>elemno</tt> argument points to the current line in a multi-line text.
	 * The content of the text is altered through the {@link StringBuilder} of the text state.
	 */
	public boolean layoutText(final String animgroup, final int elemno, final Matrix matrix, final Paint paint, final SVGParserRenderer.Textstring state, final float x,
			final float y)
	{
		// Remaining character budget, reduced by each word's length. The added spaces are not
		// counted.
		int maxcharlen = state.charLength;

		/*
		 * register a moving text once, on its first line
		 */
		if (movingTexts.size() > 0 && elemno == 0 && movingTexts.contains(animgroup))
		{
			movingTexts.remove(animgroup);
			final Rect bounds = new Rect();
			final boolean mid = paint.getTextAlign() == Paint.Align.CENTER;
			final boolean right = paint.getTextAlign() == Paint.Align.RIGHT;

			paint.getTextBounds(state.string.toString(), 0, state.string.length(), bounds);

			/*
			 * create a moving text item
			 */
			host.addOrUpdateText(animgroup, x, y, bounds.width(), bounds.height(), mid, right);

		}
		// The text is rebuilt from scratch on every call.
		state.string.setLength(0);

		/*
		 * Break the text down into joined elements (lines) to form multiline text
		 */
		if (animgroup.startsWith("_animfunctextline1"))
		{
			textLines = settings.getRawValue().split(" ");
			textLineIndex = 0;

			if (textLines.length > 0)
				do
				{
					state.string.append(textLines[textLineIndex]).append(" ");
					maxcharlen -= textLines[textLineIndex].length();
					textLineIndex++;
				} while (textLineIndex != textLines.length && maxcharlen >= textLines[textLineIndex].length());
		}
		else if (animgroup.startsWith("_animfunctextline2") && textLines != null)
		{
			// continue with the words left over from the first line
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

		final DataElement elem = getChannel();

		// Without a channel, only the text lines above are produced.
		if (elem == null)
			return false;

		if (animgroup.startsWith("_animvaluetext"))
		{
			final String text = formatter.format(elem.getValue());
			state.string.append(text);
			if (animgroup.contains("withunits"))
			{
				// "%TEMP" selects a degree sign that follows the ECU's Celsius setting. Any other
				// format string is appended literally as the unit.
				if (settings.getValueFormat().equals("%TEMP"))
				{
					final String degreeSym = celsius ? "\u2103" : "\u2109";
					state.string.append(degreeSym);
				}
				else
				{
					state.string.append(settings.getValueFormat());
				}
			}
		}
		else if (animgroup.startsWith("_animuppervalue"))
		{
			// limit values are not rendered
		}
		else if (animgroup.startsWith("_animlowervalue"))
		{
			// limit values are not rendered
		}
		else if (animgroup.startsWith("_animunits"))
		{
			if (settings.getValueFormat().equals("%TEMP"))
			{
				final String degreeSym = celsius ? "\u2103" : "\u2109";
				state.string.append(degreeSym);
			}
			else
			{
				state.string.append(settings.getValueFormat());
			}
		}
		else if (animgroup.startsWith("_animgaugemajorticktext"))
		{
			String value = "";

			final float offset = (float) ((majorTickStep * Math.ceil(getLowerLimit() / majorTickStep)) - getLowerLimit());

			if (elemno == 0)
			{
				// Label 0 adds to the existing matrix, while later labels set an absolute rotation
				// from the scale start. Labels are rounded to whole numbers, so a step of 0.5 from
				// 0 prints 0, 1, 1, 2.
				matrix.postRotate(scaleFactor * offset, host.getCentreX(), host.getCentreY());
				value = value + Math.round(getLowerLimit() + offset);
				state.string.append(value);
				return true;
			}

			if ((getLowerLimit() + offset) + (majorTickStep * elemno) <= getHigherLimit())
			{
				matrix.setRotate((majorTickStep * elemno + offset) * scaleFactor, host.getCentreX(), host.getCentreY());
				value = value + Math.round(getLowerLimit() + offset + (majorTickStep * elemno));
				state.string.append(value);
				return true;
			}
		}

		return false;
	}

	/**
	 * Adds an arc to the given {@link android.graphics.Path}. For the gauge pointer arc
	 * the sweep follows the current value.
	 */
	public boolean buildArcPath(final String animgroup, final Path path, float angle, float rotation, final RectF bounds)
	{
		// Only the pointer arc's sweep follows the value. Other arcs keep the given rotation as
		// their sweep.
		if (animgroup.startsWith("_arcparamsgaugepointer") && getChannel() != null)
		{
			// get smoothed value
			float value = smoother.update();

			// apply angular limits
			if (getLowerLimit() < getHigherLimit())
			{
				if (value < getLowerLimit()) value = getLowerLimit();
				if (value > getHigherLimit()) value = getHigherLimit();
			}
			else
			{
				if (value > getLowerLimit()) value = getLowerLimit();
				if (value < getHigherLimit()) value = getHigherLimit();
			}

			// shift offset
			final float offset = value - getLowerLimit();

			// inflate the offset and assign it to the sweep
			rotation = (sweepAngle / (getHigherLimit() - getLowerLimit())) * offset;
		}

		// add the arc from angle, sweeping by rotation
		path.addArc(bounds, angle, rotation);

		return false;
	}

	/**
	 * Getter for the associated {@link Gauge} configurationn object
	 */
	public Gauge getSettings()
	{
		return settings;
	}

	/**
	 * Get the <dangerLo> value.
	 * @return The <dangerLo> value.
	 */
	public float getDangerLo()
	{
		// A value on the host model overrides the settings default. The host model must be a
		// GaugeComponentModel or null, otherwise the cast throws.
		GaugeComponentModel model = (GaugeComponentModel) host.getModel();
		if (model != null && model.getDangerLo() != null)
			return model.getDangerLo();

		return settings.getLowDanger().evaluate();
	}

	/**
	 * Get the <warnLo> value.
	 * @return The <warnLo> value.
	 */
	public float getWarnLo()
	{
		GaugeComponentModel model = (GaugeComponentModel) host.getModel();
		if (model != null && model.getWarnLo() != null)
			return model.getWarnLo();

		return settings.getLowWarning().evaluate();
	}

	/**
	 * Get the <higherLimit> value.
	 * @return The <higherLimit> value.
	 */
	public float getHigherLimit()
	{
		GaugeComponentModel model = (GaugeComponentModel) host.getModel();
		if (model != null && model.getHigerLimit() != null)
			return model.getHigerLimit();

		return settings.getMaxRange().evaluate();
	}

	/**
	 * Get the <lowerLimit> value.
	 * @return The <lowerLimit> value.
	 */
	public float getLowerLimit()
	{
		GaugeComponentModel model = (GaugeComponentModel) host.getModel();
		if (model != null && model.getLowerLimit() != null)
			return model.getLowerLimit();

		return settings.getMinRange().evaluate();
	}

	/**
	 * Get the <dangerHi> value.
	 * @return The <dangerHi> value.
	 */
	public float getDangerHi()
	{
		GaugeComponentModel model = (GaugeComponentModel) host.getModel();
		if (model != null && model.getDangerHi() != null)
			return model.getDangerHi();

		return settings.getHighDanger().evaluate();
	}

	/**
	 * Get the <warnHi> value.
	 * @return The <warnHi> value.
	 */
	public float getWarnHi()
	{
		GaugeComponentModel model = (GaugeComponentModel) host.getModel();
		if (model != null && model.getWarnHi() != null)
			return model.getWarnHi();

		return settings.getHighWarning().evaluate();
	}

	public boolean refreshValueText()
	{
		// Compared at display precision, so changes below the last shown digit count as unchanged.
		final String text = formatter.format(smoother.update());

		if (text.equals(lastText))
			return false;

		// value has changed
		lastText = text;
		return true;
	}

	/**
	 * Applies a named gauge property. Returns false for unknown properties.
	 * 
	 * @param value
	 */
	public boolean applyProperty(final String property, String value)
	{
		// An unparseable value leaves n at 0. A null value makes parseFloat throw
		// NullPointerException.
		float n = 0;
		try
		{
			n = Float.parseFloat(value);
		}
		catch (final NumberFormatException ex)
		{
		}

		// Properties match by prefix. Scale and tick values use the limits in force when this
		// property is applied.
		if (property.startsWith("sweepAngle"))
		{
			sweepAngle = n;

			// scale from the value range to the sweep angle
			scaleFactor = sweepAngle / (getHigherLimit() - getLowerLimit());

			final float[] tickStep = TICK_STEPS;
			final float maxValue = Math.max(getHigherLimit() - getLowerLimit(), getLowerLimit() - getHigherLimit());

			// default to the largest tick intervals
			majorTickStep = tickStep[tickStep.length - 1];
			minorTickStep = tickStep[tickStep.length - 1];

			// we want - at most - 1 major tick every 25 degrees of sweep
			for (final float element : tickStep)
			{
				// The match is strictly greater. With range 0..8000 and sweep 270, 25/270*8000 is
				// about 741, so the major step is 1000, and the minor bound of about 148 gives
				// 200. A sweep of 0 makes the bound infinite, leaving 20000.
				if (element > (25 / sweepAngle) * maxValue)
				{
					majorTickStep = element;
					break;
				}
			}

			// we want - at most - 1 minor tick every 5 degrees of sweep
			for (final float element : tickStep)
			{
				if (element > (5 / sweepAngle) * maxValue)
				{
					minorTickStep = element;
					break;
				}
			}

			majorTickOffset = (float) (majorTickStep * Math.ceil(getLowerLimit() / majorTickStep) - getLowerLimit());
		}
		else if (property.startsWith("startAngle"))
		{
			startAngle = n;
		}
		else if (property.startsWith("barGraphScaleSpan"))
		{
			//scale to range
			scaleFactor = (n) / (getHigherLimit() - getLowerLimit());
		}
		else if (property.startsWith("barGraphElementInterval"))
		{
			elementInterval = n;
		}
		else if (property.startsWith("refMinorTickAngle"))
		{
			// accepted, but not used
		}
		else if (property.startsWith("refMajorTickAngle"))
		{
			majorTickRefAngle = n;
		}
		else if (property.startsWith("refPointerAngle"))
		{
			// Also serves as the reference angle for the minor tick origin.
			pointerRefAngle = n;
			pointerRotation = n;
		}
		else if (property.startsWith("refElementAngle"))
		{
			elementAngle = n;
		}
		else if (property.startsWith("centrePoint"))
		{
			// Expects "x,y". Other shapes are ignored, but if x parses and y fails, centreX has
			// already changed.
			final String[] text = value.split(",");
			if (text.length == 2)
				try
			{
				centreX = Float.parseFloat(text[0]);
				centreY = Float.parseFloat(text[1]);
			}
			catch (final NumberFormatException e)
			{
			}

		}
		else if (property.startsWith("textsMoveable"))
		{
			String[] text = value.split(",");
			// Replaces any earlier list. Names are matched exactly against animgroup, so spaces
			// around the commas are kept as part of the name.
			movingTexts = new ArrayList<String>(Arrays.asList(text));
		}
		else
		{
			return false;
		}

		return true;
	}

	/**
	 * Set the target value for this GaugeRenderer
	 * @param value The new target value
	 */
	public void setTargetValue(final float value)
	{
		smoother.setTarget(value);
	}
}
