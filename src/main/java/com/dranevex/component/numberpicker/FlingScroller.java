/*
 * Animates a scroll position over time in two modes: an eased scroll from a start by a fixed
 * delta, and a fling whose distance and duration come from a starting velocity and whose targets
 * are clamped to bounds. A caller starts a motion with startScroll or fling, then polls
 * computeScrollOffset on each frame and reads getCurrY. That polling reads the mode, start time,
 * duration and endpoints that the last start call stored. A static table of 101 spline samples is
 * built once at class load and maps elapsed fraction to distance fraction for flings.
 */
package com.dranevex.component.numberpicker;

import android.content.Context;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class FlingScroller {

	private final float physicalCoeff;
	/**
	 * About 2.358; fling combines it with itself minus one to turn a velocity into a duration and
	 * a distance.
	 */
	private static float DECELERATION_EXPONENT = (float) (Math.log(0.75) / Math.log(0.9));
	private static float SPLINE_DISTANCE_BASE = 800.0F;
	private static float SPLINE_X_FACTOR = 8.0F;
	private int maxX;
	private int maxY;
	private int minX;
	private int minY;
	private int currX;
	private int currY;
	private int finalX;
	private int finalY;
	private float deltaX;
	private float deltaY;
	private int startX;
	private int startY;
	/**
	 * Set only by startScroll, so the eased mode multiplies the elapsed milliseconds instead of
	 * dividing each frame.
	 */
	private float durationReciprocal;

	private static float INFLEXION = 0.4F;

	static float viscousFluid(float input) {
		float x = input * SPLINE_X_FACTOR;
		// Scales the input by 8 and uses one formula below 1 and another from 1 on.
		// SPLINE_NORMALIZER makes an input of 1 give 1. Example: input 0.5 gives x 4 and about
		// 0.97, so half the time covers almost all the distance.
		return (x < 1.0F ? x - (1.0F - (float) Math.exp(-x))
				: (1.0F - (float) Math.exp(1.0F - x)) * 0.63212055F + 0.36787945F) * SPLINE_NORMALIZER;
	}

	private static final float[] SPLINE_POSITIONS;

	private static float SPLINE_NORMALIZER = 1.0F;
	private static float ONE_MINUS_INFLEXION = 1.0F - INFLEXION;

	static {
		SPLINE_POSITIONS = new float[101];
		// the lower bound of the bisection carries over to the next sample
		float min = 0.0F;
		int i = 0;
		// For each alpha i/100, bisection finds the curve parameter x whose time coordinate tx is
		// within 1e-5 of alpha, then stores the matching distance coef + cube; i only advances
		// once a sample is found.
		while (i <= 100) {
			float alpha = i / 100.0F;
			float max = 1.0F;
			for (;;) {
				float x = (max - min) / 2.0F + min;
				float oneMinusX = 1.0F - x;
				float coef = 3.0F * x * oneMinusX;
				float cube = x * x * x;
				float tx = (oneMinusX * INFLEXION + ONE_MINUS_INFLEXION * x) * coef + cube;
				if (Math.abs(tx - alpha) < 1e-05) {
					SPLINE_POSITIONS[i] = coef + cube;
					i++;
					break;
				}
				if (tx > alpha)
					max = x;
				else
					min = x;
			}
		}
		// Forced to exactly 1 so a fling's table ends at its full distance.
		SPLINE_POSITIONS[100] = 1.0F;
		// SPLINE_NORMALIZER is still 1.0 here because its initializer runs earlier in textual
		// order, so taking the reciprocal makes viscousFluid(1.0) return 1 from now on.
		SPLINE_NORMALIZER = 1.0F / viscousFluid(1.0F);
	}

	/** 连续 fling 时是否叠加当前速度 */
	private boolean flywheel;
	/** 0: startScroll, 1: fling */
	private int flingMode;
	private Interpolator interpolator;
	private long startTime;
	private float flingFriction;
	private int duration;
	/**
	 * Starts true so computeScrollOffset returns false until a scroll or fling is started.
	 */
	private boolean finished = true;
	private double currVelocity;

	public FlingScroller(Context context, Interpolator interpolator) {
		this(context, interpolator, true);
	}

	public FlingScroller(Context context, Interpolator interpolator, boolean flywheel) {
		this.interpolator = interpolator;
		this.physicalCoeff = (160.0F * context.getResources().getDisplayMetrics().density);
		this.flingFriction = (getDeceleration(ViewConfiguration.getScrollFriction()));
		this.flywheel = flywheel;
	}

	/**
	 * Is passed the platform scroll friction and scales it by the density-based physicalCoeff and
	 * a fixed constant.
	 */
	private float getDeceleration(float velocity) {
		return this.physicalCoeff * 386.0878F * velocity;
	}

	public final boolean isFinished() {
		return this.finished;
	}

	public final void setFinished(boolean finished) {
		this.finished = finished;
	}

	public final int getCurrY() {
		return this.currY;
	}

	public float getCurrVelocity() {
		// Falls linearly from the fling's starting speed; dividing by 2000 turns elapsed
		// milliseconds into half the elapsed seconds.
		return (float) this.currVelocity - this.flingFriction * timePassed() / 2000.0f;
	}

	public final int getStartY() {
		return this.startY;
	}

	public final int getFinalY() {
		return this.finalY;
	}

	public boolean computeScrollOffset() {
		if (this.finished)
			return false;
		int elapsed = (int) (AnimationUtils.currentAnimationTimeMillis() - this.startTime);
		if (elapsed < this.duration) {
			switch (this.flingMode) {
			case 0: {
				float input = elapsed * this.durationReciprocal;
				float progress;
				if (this.interpolator == null)
					progress = viscousFluid(input);
				else
					progress = this.interpolator.getInterpolation(input);
				this.currX = (this.startX + Math.round(progress * this.deltaX));
				this.currY = (this.startY + Math.round(progress * this.deltaY));
				return true;
			}
			case 1: {
				float t = (float) elapsed / this.duration;
				// t is below 1 here, so index runs from 0 to 99 and index + 1 stays inside the
				// table. Example: t 0.255 gives index 25 and a value halfway between entries 25
				// and 26.
				int index = (int) (100.0F * t);
				float tInf = index / 100.0F;
				float tSup = (index + 1) / 100.0F;
				float dInf = SPLINE_POSITIONS[index];
				float distanceCoef = dInf + (t - tInf) / (tSup - tInf) * (SPLINE_POSITIONS[(index + 1)] - dInf);

				this.currX = (this.startX + Math.round(distanceCoef * (this.finalX - this.startX)));
				this.currX = Math.min(this.currX, this.maxX);
				this.currX = Math.max(this.currX, this.minX);
				this.currY = (this.startY + Math.round(distanceCoef * (this.finalY - this.startY)));
				this.currY = Math.min(this.currY, this.maxY);
				this.currY = Math.max(this.currY, this.minY);
				// Ends the fling early once both coordinates reach their targets.
				if ((this.currX == this.finalX) && (this.currY == this.finalY))
					this.finished = true;
				return true;
			}
			}
			// A mode other than 0 or 1 leaves the position unchanged.
			return true;
		}
		// After the duration the position snaps to the end and true is still returned once, so the
		// caller applies that last step; later calls return false.
		this.currX = this.finalX;
		this.currY = this.finalY;
		this.finished = true;
		return true;
	}

	/**
	 * With a duration of 0 the first computeScrollOffset jumps straight to the end, so the
	 * infinite reciprocal is never used.
	 */
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		this.flingMode = 0;
		this.finished = false;
		this.duration = duration;
		this.startTime = AnimationUtils.currentAnimationTimeMillis();
		this.startX = startX;
		this.startY = startY;
		this.finalX = (startX + dx);
		this.finalY = (startY + dy);
		this.deltaX = dx;
		this.deltaY = dy;
		this.durationReciprocal = (1.0F / this.duration);
	}

	public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
		// The remaining speed is split along the previous fling's direction and added only when
		// both component signs agree. If the previous fling had no length, the split gives NaN,
		// the sign checks fail, and nothing is added.
		if ((this.flywheel) && (!this.finished)) {
			float oldVelocity = getCurrVelocity();
			double dx = this.finalX - this.startX;
			double dy = this.finalY - this.startY;
			double distance = Math.sqrt(dx * dx + dy * dy);
			double oldVelocityX = dx / distance * oldVelocity;
			double oldVelocityY = dy / distance * oldVelocity;
			if ((Math.signum(velocityX) == Math.signum(oldVelocityX)) && (Math.signum(velocityY) == Math.signum(oldVelocityY))) {
				velocityX = (int) (velocityX + oldVelocityX);
				velocityY = (int) (velocityY + oldVelocityY);
			}
		}
		this.flingMode = 1;
		this.finished = false;
		double velocity = Math.sqrt(velocityX * velocityX + velocityY * velocityY);
		this.currVelocity = velocity;
		double splineLog = Math.log(INFLEXION * velocity / SPLINE_DISTANCE_BASE);
		// Example: velocity 1000 gives splineLog ln 0.5, a duration of about 600 ms and a distance
		// of about 240.
		this.duration = ((int) (Math.exp(splineLog / (DECELERATION_EXPONENT - 1.0D)) * 1000.0D));
		this.startTime = AnimationUtils.currentAnimationTimeMillis();
		this.startX = startX;
		this.startY = startY;
		// Zero velocity makes both duration and distance 0, so the fling ends at the clamped start
		// on the first poll.
		double directionX = velocity == 0.0D ? 1.0D : velocityX / velocity;
		double directionY = velocity == 0.0D ? 1.0D : velocityY / velocity;
		double flingDistance = (int) (SPLINE_DISTANCE_BASE * Math.exp(DECELERATION_EXPONENT / (DECELERATION_EXPONENT - 1.0D) * splineLog));
		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;

		// Clamping the target keeps the full duration while shortening the distance.
		this.finalX = (startX + (int) Math.round(directionX * flingDistance));

		this.finalX = Math.min(this.finalX, this.maxX);
		this.finalX = Math.max(this.finalX, this.minX);

		this.finalY = ((int) Math.round(flingDistance * directionY) + startY);
		this.finalY = Math.min(this.finalY, this.maxY);
		this.finalY = Math.max(this.finalY, this.minY);
	}

	public int timePassed() {
		return (int) (AnimationUtils.currentAnimationTimeMillis() - this.startTime);
	}

}
