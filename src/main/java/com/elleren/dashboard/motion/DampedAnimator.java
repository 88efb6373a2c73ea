/*
 * Moves a value toward a target along a critically damped spring and clamps it to a fixed range.
 * setTarget only stores the goal. Value and velocity change only inside update(), which advances
 * by the wall-clock time since its previous call.
 */
package com.elleren.dashboard.motion;

public class DampedAnimator {

	private float target;
	private float value;
	private double velocity;
	private final float gain;
	private final float damping;
	private long lastUpdate;
	private float minDelta = 100000;
	private float minValue;
	private float maxValue;

	/**
	 * A dampened animation.
	 * 
	 * @param gain - Gain factor of the motion
	 */
	public DampedAnimator(float gain, float minValue, float maxValue) {
		this.target = 0;
		this.value = 0;
		this.velocity = 0;
		this.gain = gain;
		// With unit mass, 2·√gain is critical damping (gain 16 gives 8), so the value settles
		// without oscillating.
		this.damping = 2 * (float) Math.sqrt(this.gain);
		this.lastUpdate = System.currentTimeMillis();
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	public float update() {
		// Time since last update:
		long now = System.currentTimeMillis();
		// Elapsed seconds since the last update; the first call measures from construction.
		double deltaTime = (double) (System.currentTimeMillis() - lastUpdate) / 1000.0;
		lastUpdate = now;

		// Calculate spring force on the head:
		float delta = target - value;

		float absDelta = Math.abs(delta);
		if (absDelta > 0 && absDelta < minDelta) {
			minDelta = absDelta;
		}

		float springForce = delta * gain;
		double dampingForce = -damping * velocity;
		
		// Velocity is updated first and the position step uses the new velocity.
		velocity += deltaTime * (springForce + dampingForce);
		
		double valueDelta = velocity * deltaTime;
		
		// If the step would carry the value past the target, it snaps to the target and stops:
		// target 10, value 9, step +2 gives 11, which is on the other side, so the value becomes
		// 10.
		if ((target > value) != (target > (float) (value + valueDelta))) {
			value = target;
			velocity = 0;
		} else {
			value = (float) (value + valueDelta);
		}
		
		// Zeroing velocity at a bound stops the spring from pushing against the clamp.
		if (value > maxValue) {
			value = maxValue;
			velocity = 0;
		}
		
		if (value < minValue) {
			value = minValue;
			velocity = 0;
		}
		
		return value;
	}

	
	public void setTarget(float target) {
		this.target = target;
	}

}
