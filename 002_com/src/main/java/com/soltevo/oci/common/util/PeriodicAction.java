/*
 * Limits an action to running at most once per period: each doOnPeriod overload compares the wall
 * clock with the time of the last run, then calls the first action when more than the period has
 * passed and the second otherwise. lastActionMs starts at zero, so the first call normally runs
 * the first action. The timestamp is serialized along with the period and unit.
 */
package com.soltevo.oci.common.util;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public class PeriodicAction implements Serializable {

	private static final long serialVersionUID = 1L;
	private long period;
	private TimeUnit unit;
	private long lastActionMs;
	
	public PeriodicAction(long period, TimeUnit unit) {
		this.period = period;
		this.unit = unit;
	}
	
	public interface Action { void run();}
	public interface ActionWithReturn<T> { T run();}
	
	public void doOnPeriod(Action ifPeriod) {
		doOnPeriod (ifPeriod, () -> {});
	}
	
	public void doOnPeriod(Action ifPeriod, Action elsePeriod) {
		// The comparison is strict, so with a one-second period a call exactly 1000 ms after the
		// last run takes the else branch. The clock is read again before the action runs, so the
		// next window starts when this action starts.
		if (System.currentTimeMillis() - lastActionMs > unit.toMillis(period)) {
			lastActionMs = System.currentTimeMillis();
			ifPeriod.run();
		} else {
			elsePeriod.run();
		}
	}
	
	public <T> T doOnPeriod(ActionWithReturn<T> ifPeriod) {
		return doOnPeriod(ifPeriod,  () -> {});
	}
	
	public <T> T doOnPeriod(ActionWithReturn<T> ifPeriod, Action elsePeriod) {
		if (System.currentTimeMillis() - lastActionMs > unit.toMillis(period)) {
			lastActionMs = System.currentTimeMillis();
			return ifPeriod.run();
		} else {
			elsePeriod.run();
			// When the period has not passed, this variant returns null, so callers must handle
			// null.
			return null;
		}
	}
	
	public <T> T doOnPeriod(Action ifPeriod, ActionWithReturn<T> elsePeriod) {
		if (System.currentTimeMillis() - lastActionMs > unit.toMillis(period)) {
			lastActionMs = System.currentTimeMillis();
			ifPeriod.run();
			// Here null comes from the period branch instead, because only the else action
			// produces a value.
			return null;
		} else {
			return elsePeriod.run();
		}
	}
	
	public <T> T doOnPeriod(ActionWithReturn<T> ifPeriod, ActionWithReturn<T> elsePeriod) {
		if (System.currentTimeMillis() - lastActionMs > unit.toMillis(period)) {
			lastActionMs = System.currentTimeMillis();
			return ifPeriod.run();
		} else {
			return elsePeriod.run();
		}
	}

}
