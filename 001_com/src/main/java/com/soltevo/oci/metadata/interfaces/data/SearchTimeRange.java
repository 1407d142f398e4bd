/*
 * Named look-back windows, each a fixed span in milliseconds that is subtracted from an end time
 * to get a search start; CUSTOM has none.
 */
package com.soltevo.oci.metadata.interfaces.data;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public enum SearchTimeRange {
	FIFTEEN_MINUTES(TimeUnit.MINUTES.toMillis(15)), THIRTY_MINUTES(TimeUnit.MINUTES.toMillis(30)), ONE_HOUR(TimeUnit.HOURS.toMillis(1)), TWO_HOURS(TimeUnit.HOURS.toMillis(2)), THREE_HOURS(TimeUnit.HOURS.toMillis(3)), SIX_HOURS(
			TimeUnit.HOURS.toMillis(6)), TWELVE_HOURS(TimeUnit.HOURS
					.toMillis(12)), ONE_DAY(TimeUnit.DAYS.toMillis(1)), TWO_DAYS(TimeUnit.DAYS.toMillis(2)), THREE_DAYS(TimeUnit.DAYS.toMillis(3)), ONE_WEEK(TimeUnit.DAYS.toMillis(7)), THIRTY_DAYS(TimeUnit.DAYS.toMillis(30)), CUSTOM(null);

	private Long fromTimeDelta;

	private SearchTimeRange(final Long fromTimeDelta) {
		this.fromTimeDelta = fromTimeDelta;
	}

	public Date getFromTime(final Date toTime) {
		return getFromTime(toTime, null);
	}

	public Date getFromTime(final Date toTime, final Long fromTimeDeltaOverride) {
		final Long fromTimeDelta = fromTimeDeltaOverride != null ? fromTimeDeltaOverride : this.fromTimeDelta;
		// An override beats the constant's span; with neither, the start is the epoch. ONE_HOUR
		// and an end of 7,200,000 ms give 3,600,000 ms.
		return fromTimeDelta != null ? new Date(toTime.getTime() - fromTimeDelta) : new Date(0);
	}

	public Long getRangeInDays() {
		// Integer division truncates, so windows under a day give 0 and CUSTOM gives null;
		// overrides are not counted.
		return this.fromTimeDelta == null ? null : this.fromTimeDelta / TimeUnit.DAYS.toMillis(1);
	}
}
