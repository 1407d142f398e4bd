/*
 * Holds a span of epoch milliseconds whose end counts as part of the span: overlaps and belongs
 * compare inclusively, and split pieces end one millisecond before the next one begins. Besides
 * interval operations (overlap, join, subtract, containment) it rounds spans to whole hours and
 * cuts them into hour, day or week pieces with a GregorianCalendar in the default time zone,
 * correcting for daylight-saving changes. Equality, hashing and ordering use the pair of bounds,
 * ordering by start first and then by end.
 */
package com.soltevo.oci.platform.common;

import com.seldania.commons.types.Period;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public class TimeSpan implements Comparable<TimeSpan>
{
   private long fromTime;
   private long toTime;

   public TimeSpan(TimeSpan copy)
   {
      this(copy.fromTime, copy.toTime);
   }

   @Deprecated
   public TimeSpan(Date fromTime, Date toTime)
   {
      this(fromTime.getTime(), toTime.getTime());
   }

   /**
    * Rejects a span that ends before it starts; equal bounds give an allowed zero-size span.
    */
   public TimeSpan(long fromTime, long toTime)
   {
      if (toTime < fromTime)
      {
         throw new IllegalArgumentException("FromTime (" + fromTime
               + ") is less than toTime (" + toTime + ") - can't make time span out of it");
      }

      this.fromTime = fromTime;
      this.toTime = toTime;
   }

   public long getFromTime()
   {
      return fromTime;
   }

   @Deprecated
   public Date getFromTimeAsDate()
   {
      return new Date(fromTime);
   }

   public void setFromTime(long fromTime)
   {
      this.fromTime = fromTime;
   }

   public long getToTime()
   {
      return toTime;
   }

   @Deprecated
   public Date getToTimeAsDate()
   {
      return new Date(toTime);
   }

   public void setToTime(long toTime)
   {
      this.toTime = toTime;
   }

   public boolean overlaps(TimeSpan span)
   {
      return overlaps(span.fromTime, span.toTime);
   }

   public boolean overlaps(long fromTime, long toTime)
   {
      // Inclusive test: [0,10] and [10,20] overlap because both contain millisecond 10.
      return fromTime <= this.toTime && toTime >= this.fromTime;
   }

   public boolean consumes(TimeSpan span)
   {
      return span.fromTime >= fromTime && span.toTime <= toTime;
   }

   public boolean belongs(long time)
   {
      return fromTime <= time && toTime >= time;
   }

   /**
    * Difference of the bounds, so the span [0,9], which holds ten milliseconds, reports 9.
    */
   public long size()
   {
      return toTime - fromTime;
   }

   public TimeSpan getOverlap(TimeSpan timeSpan)
   {
      if (overlaps(timeSpan))
      {
         return new TimeSpan(Math.max(fromTime, timeSpan.fromTime), Math.min(toTime,
               timeSpan.toTime));
      }
      return null;
   }

   public TimeSpan getJoin(TimeSpan timeSpan)
   {
      TimeSpan result = new TimeSpan(Math.min(fromTime, timeSpan.getFromTime()), Math.max(toTime,
            timeSpan.getToTime()));

      // The join is kept only if it is no longer than both sizes plus one, which admits
      // overlapping or end-to-start touching spans: [0,9] and [10,19] give [0,19] since 19 ≤
      // 9+9+1, while [0,9] and [11,19] give size 19 > 18 and null.
      if (result.size() > size() + timeSpan.size() + 1)
      {
         return null;
      }

      return result;
   }

   public TimeSpan substract(TimeSpan timeSpan)
   {
      if (timeSpan == null)
         return new TimeSpan(this);

      // At most one remainder is returned: if the other span lies inside this one, the part after
      // its end; if it starts inside and runs past the end, the part before its start; if it
      // starts before and ends inside, the part after its end. E.g. [0,100] minus [20,30] gives
      // [31,100]. A remainder is returned only when its start is strictly before its end;
      // otherwise, and when nothing overlaps, the result is null.
      if (overlaps(timeSpan))
      {
         if (belongs(timeSpan.fromTime))
         {
            if (belongs(timeSpan.toTime))
            {
               if (timeSpan.toTime + 1 < toTime)
               {
                  return new TimeSpan(timeSpan.toTime + 1, toTime);
               }
            }
            else
            {
               if (fromTime < timeSpan.fromTime - 1)
               {
                  return new TimeSpan(fromTime, timeSpan.fromTime - 1);
               }
            }
         }
         else
         {
            if (belongs(timeSpan.toTime))
            {
               if (timeSpan.toTime + 1 < toTime)
               {
                  return new TimeSpan(timeSpan.toTime + 1, toTime);
               }
            }
         }
      }
      return null;
   }

   public TimeSpan getLeftShiftWholeHoursTimeSpan()
   {
      long fromTime;
      long toTime;
      GregorianCalendar calendar = new GregorianCalendar();

      // Spans shorter than an hour have their end pushed an hour later before it is floored:
      // [10:10,10:40] becomes [10:00,11:00], while [10:10,12:30] becomes [10:00,12:00].
      if (this.toTime - this.fromTime < Period.HOUR.milliseconds())
         calendar.setTimeInMillis(this.toTime + Period.HOUR.milliseconds());
      else
         calendar.setTimeInMillis(this.toTime);

      if (calendar.get(Calendar.MILLISECOND) > 0 || calendar.get(Calendar.SECOND) > 0
            || calendar.get(Calendar.MINUTE) > 0)
      {
         calendar.set(Calendar.MILLISECOND, 0);
         calendar.set(Calendar.SECOND, 0);
         calendar.set(Calendar.MINUTE, 0);
      }

      toTime = calendar.getTimeInMillis();

      calendar.setTimeInMillis(this.fromTime);

      if (calendar.get(Calendar.MILLISECOND) > 0 || calendar.get(Calendar.SECOND) > 0
            || calendar.get(Calendar.MINUTE) > 0)
      {
         calendar.set(Calendar.MILLISECOND, 0);
         calendar.set(Calendar.SECOND, 0);
         calendar.set(Calendar.MINUTE, 0);
      }

      fromTime = calendar.getTimeInMillis();

      return new TimeSpan(fromTime, toTime);
   }

   public TimeSpan getWholeHoursTimeSpan()
   {
      long fromTime;
      long toTime;
      GregorianCalendar calendar = new GregorianCalendar();

      calendar.setTimeInMillis(this.toTime);

      // The end is rounded up to the next hour unless already aligned: 10:40 becomes 11:00, an
      // exact 11:00 stays.
      if (calendar.get(Calendar.MILLISECOND) > 0 || calendar.get(Calendar.SECOND) > 0
            || calendar.get(Calendar.MINUTE) > 0)
      {
         calendar.set(Calendar.MILLISECOND, 0);
         calendar.set(Calendar.SECOND, 0);
         calendar.set(Calendar.MINUTE, 0);
         calendar.add(Calendar.HOUR_OF_DAY, 1);
      }

      toTime = calendar.getTimeInMillis();

      calendar.setTimeInMillis(this.fromTime);

      // The start is floored, so 10:10 becomes 10:00.
      if (calendar.get(Calendar.MILLISECOND) > 0 || calendar.get(Calendar.SECOND) > 0
            || calendar.get(Calendar.MINUTE) > 0)
      {
         calendar.set(Calendar.MILLISECOND, 0);
         calendar.set(Calendar.SECOND, 0);
         calendar.set(Calendar.MINUTE, 0);
      }

      fromTime = calendar.getTimeInMillis();

      return new TimeSpan(fromTime, toTime);
   }

   public List<TimeSpan> splitIntoHours()
   {
      return splitIntoPeriods(Period.HOUR);
   }

   public List<TimeSpan> splitIntoDays()
   {
      return splitIntoPeriods(Period.DAY);
   }

   public List<TimeSpan> splitIntoPeriods(Period period)
   {
      List<TimeSpan> result = new LinkedList<TimeSpan>();
      GregorianCalendar calendar = new GregorianCalendar();

      // Begins at the millisecond after the inclusive end and floors it to the period boundary,
      // giving the exclusive end of the last piece.
      calendar.setTimeInMillis(getToTime() + 1);

      if (Period.WEEK.equals(period))
      {
         // Uses the calendar's minimum DAY_OF_WEEK value, so where the week lands depends on the
         // calendar's week settings.
         calendar.set(Calendar.DAY_OF_WEEK, calendar.getMinimum(Calendar.DAY_OF_WEEK));
         calendar.set(Calendar.HOUR_OF_DAY, 0);
         calendar.set(Calendar.MINUTE, 0);
      }

      if (Period.DAY.equals(period))
      {
         calendar.set(Calendar.HOUR_OF_DAY, 0);
         calendar.set(Calendar.MINUTE, 0);
      }

      if (Period.HOUR.equals(period))
      {
         calendar.set(Calendar.MINUTE, 0);
      }

      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);

      long timeTemp = calendar.getTimeInMillis();

      final int dstSavings = TimeZone.getDefault().getDSTSavings();
      // The loop steps back by fixed millisecond lengths, so across a daylight-saving change the
      // anchor is shifted by the default zone's DST savings: earlier when entering daylight time,
      // later when leaving it.
      if (isTransitionIntoDST())
      {
         timeTemp -= dstSavings;
      }
      else if (isTransitionOutDST())
      {
         timeTemp += dstSavings;
      }

      // Walks backwards adding pieces [t − period, t − 1] while their start is after fromTime; the
      // final if adds one piece that may start before fromTime, so pieces are whole periods,
      // newest first. Hours for [10:30, 12:59:59.999]: anchor 13:00, then 12:00–12:59:59.999,
      // 11:00–11:59:59.999, and 10:00–10:59:59.999.
      while (timeTemp - period.milliseconds() > getFromTime()) 
      {
         result.add(new TimeSpan(timeTemp - period.milliseconds(), timeTemp - 1));
         timeTemp -= period.milliseconds();
      }

      if (timeTemp > getFromTime())
      {
         result.add(new TimeSpan(timeTemp - period.milliseconds(), timeTemp - 1));
      }

      return result;
   }

   @Override
   public String toString()
   {
      String template = "%s { %s = %d /* %s */; %s = %d /* %s */; }";
      return String.format(template, getClass().getSimpleName(), "from", Long.valueOf(fromTime),
            new Date(fromTime), "to", Long.valueOf(toTime), new Date(toTime));
   }

   @Override
   public boolean equals(Object o)
   {
      if (this == o)
         return true;
      if (o == null || getClass() != o.getClass())
         return false;

      TimeSpan timeSpan = (TimeSpan) o;

      return fromTime == timeSpan.fromTime && toTime == timeSpan.toTime;

   }

   @Override
   public int hashCode()
   {
      int result = (int) (fromTime ^ (fromTime >>> 32));
      result = 29 * result + (int) (toTime ^ (toTime >>> 32));
      return result;
   }

   public TimeSpan offset(long offsetMillis)
   {
      // Zero returns this same instance; otherwise both bounds move earlier by offsetMillis, so a
      // positive offset shifts the span into the past.
      if (offsetMillis == 0)
         return this;

      return new TimeSpan(fromTime - offsetMillis, toTime - offsetMillis);
   }

   @Override
   public int compareTo(TimeSpan o)
   {
      if (getFromTime() != o.getFromTime())
      {
         return Long.valueOf(getFromTime()).compareTo(Long.valueOf(o.getFromTime()));
      }
      else if (getToTime() != o.getToTime())
      {
         return Long.valueOf(getToTime()).compareTo(Long.valueOf(o.getToTime()));
      }
      return 0;
   }

   public boolean isTransitionIntoDST()
   {
      final TimeZone timeZone = TimeZone.getDefault();
      // Compares the start with the millisecond just after the inclusive end in the default zone;
      // true only when the latter alone is in daylight time.
      return !timeZone.inDaylightTime(new Date(getFromTime()))
            && timeZone.inDaylightTime(new Date(getToTime() + 1));
   }

   public boolean isTransitionOutDST()
   {
      final TimeZone timeZone = TimeZone.getDefault();
      return timeZone.inDaylightTime(new Date(getFromTime()))
            && !timeZone.inDaylightTime(new Date(getToTime() + 1));
   }

   public boolean isAll()
   {
      // A start of zero, the epoch, marks the span as covering everything, whatever its end.
      return fromTime == 0;
   }

   public void subtractFromByHourForHourlyTimeSpan()
   {
      // Changes this span in place: a span shorter than two hours has its start moved one hour
      // earlier, and longer spans are left as they are.
      if (size() < 2L * Period.HOUR.milliseconds())
      {
         fromTime -= Period.HOUR.milliseconds();
      }
   }

   public static TimeSpan generateHourTimeSpan(long time)
   {
      long from, to;
      Calendar calendar = new GregorianCalendar();
      calendar.setTime(new Date(time));

      // Builds the local clock hour holding time, from :00:00.000 to :59:59.999, both included.
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);
      from = calendar.getTime()
            .getTime();

      calendar.set(Calendar.MINUTE, 59);
      calendar.set(Calendar.SECOND, 59);
      calendar.set(Calendar.MILLISECOND, 999);
      to = calendar.getTime()
            .getTime();

      return new TimeSpan(from, to);
   }

   public TimeSpan move(Period period, int value)
   {
      // The int value is widened to long before multiplying, and a negative value moves the span
      // backwards.
      long valueInMilliseconds = value * period.milliseconds();
      long fromTime = this.fromTime + valueInMilliseconds;
      long toTime = this.toTime + valueInMilliseconds;
      return new TimeSpan(fromTime, toTime);
   }
}
