/*
 * Draws a translucent radial light spot centred on the set bounds. It also forwards
 * light-percentage reads and writes to the dashboard model, which holds those values. setBounds
 * must be called before drawLight, which throws otherwise.
 */
package com.elleren.dashboard.pager;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;

import com.elleren.dashboard.persistence.DashboardModel;

public class LightOverlay {

	private final DashboardModel model;
	private Rect bounds;

	public LightOverlay(final DashboardModel model) {
		this.model = model;
	}

	public void drawLight(Canvas canvas) {
		if (this.bounds == null) {
			throw new RuntimeException("Bounds have not been set by calling setBounds() before calling draw()");
		}

			// The radius is 1.5 × the bounds width (150 for a width of 100). The gradient runs
			// from translucent white at the centre to translucent black at the edge.
			RadialGradient gradient = new RadialGradient(this.bounds.exactCenterX(), this.bounds.exactCenterY(), this.bounds.width() * 1.5f, 0x40FFFFFF, 0x40000000, Shader.TileMode.CLAMP);
			Paint paint = new Paint();
			paint.setShader(gradient);
			// The percent is scaled to an alpha of 0–250; for example, 40% gives 100.
			paint.setAlpha((int) (model.getLightSpotPercent() * 2.5));
			canvas.drawCircle(this.bounds.exactCenterX(), this.bounds.exactCenterY(), this.bounds.width() * 1.5f, paint);
	}

	public int getLightGradientPercent() {
		return model.getLightGradientPercent();
	}

	public int getLightSpotPercent() {
		return model.getLightSpotPercent();
	}

	public void setBounds(Rect bounds) {
		this.bounds = bounds;
	}

	public void setLightGradientPercent(int percent) {
		model.setLightGradientPercent(percent);
	}

	public void setLightSpotPercent(int percent) {
		model.setLightSpotPercent(percent);
	}

}
