/*
 * Rolls time-stamped metric samples from a directory of CSV logs into fixed time buckets and
 * writes one CSV per metric and operation. Each input line holds four comma-separated fields: the
 * second is an epoch-millisecond timestamp, the third the key and the fourth the value. aggregate
 * reduces one key per bucket with an Operation, and divide reports the ratio of two keys' sums per
 * bucket. Both call getNextTimespanStart to find the boundary that closes the current bucket. main
 * runs aggregate for a fixed list of metrics in parallel, with hourly buckets.
 */
package com.soltevo.oci.profiler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

class Aggregator {

	private final static Logger logger = Logger.getLogger(Aggregator.class.getName());

	/**
	 * Files are read in name order, and the bucket boundary carries across file ends, so one
	 * bucket may combine lines from two files. A bucket is written only when a later matching line
	 * reaches its boundary, and its row is labelled with that boundary. Example with 1 HOURS:
	 * lines at 10:37, 10:40 and 10:59 fill the bucket ending 11:00; a line at 11:05 writes the
	 * 11:00 row and opens the bucket ending 12:00.
	 */
	public static void aggregate(final File dir, final String prefix, final String metric, final long timeSpan, final TimeUnit timeUnit, final Operation operation) {

		// For example "System CPU usage", AVG, 1, HOURS gives system_cpu_usage_avg_1_hours.csv, so
		// each metric and operation pair owns its own file and main can run the tasks side by
		// side.
		String outName = (metric.replace(' ', '_') + "_" + operation.name() + "_" + timeSpan + "_" + timeUnit.name() + ".csv").toLowerCase();
		File out = new File(dir, outName);
		// Any earlier result is removed because the writer below appends; without this step a
		// rerun would add to the old output.
		out.delete();

		// Only names starting with prefix are read, and Arrays.sort orders File objects by path,
		// so files are processed in name order.
		File[] files = dir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.startsWith(prefix);
			}
		});
		Arrays.sort(files);

		// A new instance is built per call because SimpleDateFormat keeps state, so concurrent
		// tasks from main each get their own. It formats in the default time zone, matching the
		// bucket boundaries.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		char comma = ',';
		char nl = '\n';

		// The root locale gives a '.' decimal point, and grouping size 0 leaves out thousands
		// separators, so 1234.5678 is written as 1234.568 and no comma clashes with the CSV
		// separator.
		DecimalFormat numberFormat = (DecimalFormat)NumberFormat.getNumberInstance(Locale.ROOT);
		numberFormat.setMaximumFractionDigits(3);
		numberFormat.setGroupingSize(0);

		String header = null;

		List<Double> values = new LinkedList<Double>();
		StringBuilder outLine = new StringBuilder();
		// -1 means no matching line has been seen yet. It is never reset, so the writer and header
		// are created once, at the first matching line, and no output file appears if the key
		// never occurs.
		long timespanEnd = -1;

		FileWriter writer = null;

		try {

			for (File file : files) {

				logger.info("Metric " + metric);
				logger.info("Processing " + file.getAbsolutePath());

				BufferedReader reader = null;

				try {

					String line = null;

					reader = new BufferedReader(new FileReader(file));
					while ((line = reader.readLine()) != null) {

						try {

							String[] fields = line.split(",");
							// Lines without exactly four fields are ignored, including a header
							// line or a value that contains a comma.
							if (fields.length != 4) continue;

							String key = fields[2];
							if (key.equals(metric)) {

								// A bad timestamp throws into the per-line handler below, which
								// logs it and moves on to the next line.
								long timestamp = Long.parseLong(fields[1]);

								if (timespanEnd == -1) {
									timespanEnd = getNextTimespanStart(timestamp, timeSpan, timeUnit);
									writer = new FileWriter(out, true);
									if (header == null) {
										header = "time,value\n";
										writer.write(header);
									}
								}

								// The line is still inside the current bucket, so its value is
								// collected until a line past the boundary arrives.
								if (timestamp < timespanEnd) {
									try {
										values.add(Double.valueOf(fields[3]));
									} catch (NumberFormatException x) {
										// non-numeric values are skipped
									}
									continue;
								}

								// Reached only by a line at or past the boundary, which closes the
								// collected values. If every value was non-numeric the list is
								// empty: AVG then yields NaN from 0.0/0, COUNT yields 0 and the
								// others 0.0.
								double sum = 0.0, max = 0.0, last = 0.0;
								for (double value : values) {
									last = value;
									sum += value;
									if (value > max) {
										max = value;
									}
								}

								Double result = null;
								if (operation == Operation.AVG) {
									result = sum / values.size();
								} else if (operation == Operation.MAX) {
									result = max;
								} else if (operation == Operation.LAST) {
									result = last;
								} else if (operation == Operation.COUNT) {
									result = (double)values.size();
								} else {
									// Any operation not handled above, which here is SUM, gets the
									// total.
									result = sum;
								}

								if (result != null) {
									outLine.setLength(0);
									// The row is labelled with the boundary that closed the
									// bucket. It is flushed at once, so finished rows reach the
									// file as they are produced.
									outLine.append(dateFormat.format(timespanEnd)).append(comma).append(numberFormat.format(result)).append(nl);
									writer.write(outLine.toString());
									writer.flush();
								}
								// The line that closed the bucket becomes the first sample of the
								// next one, so its value is kept.
								values.clear();
								try {
									values.add(Double.valueOf(fields[3]));
								} catch (NumberFormatException x) {
									// non-numeric values are skipped
								}

								// The new boundary comes from this line, so a gap produces no
								// empty rows. For example, a line at 14:20 after a boundary of
								// 12:00 writes the 12:00 row and sets the boundary to 15:00.
								timespanEnd = getNextTimespanStart(timestamp, timeSpan, timeUnit);
							}

						} catch (Exception x) {
							logger.log(Level.SEVERE, x.getMessage(), x);
						}

					}

				} catch (Exception e) {
					// A failure opening or reading a file is logged, and the next file is still
					// processed.
					logger.log(Level.SEVERE, e.getMessage(), e);
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (Exception e) {
							logger.log(Level.SEVERE, e.getMessage(), e);
						}
					}
				}

			}

		} finally {
			// One writer serves all files and is closed only once, after the last file.
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
				}
			}
		}

	}

	/**
	 * Unlike aggregate, each file starts its own buckets, and each row is sum(metric) /
	 * sum(divider) over the bucket's lines. The row is labelled with the timestamp of the line
	 * that closed the bucket, not with the boundary. A bucket whose divider sum is 0, including
	 * one with no divider samples, writes no row.
	 */
	public static void divide(final File dir, final String prefix, final String metric, final String divider, final long timeSpan, final TimeUnit timeUnit) {

		String outName = (metric.replace(' ', '_') + "_divide_by_" + divider.replace(' ', '_') + "_" + timeSpan + "_" + timeUnit.name() + ".csv").toLowerCase();
		File out = new File(dir, outName);
		out.delete();

		File[] files = dir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.startsWith(prefix);
			}
		});
		Arrays.sort(files);

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		char comma = ',';
		char nl = '\n';

		DecimalFormat numberFormat = (DecimalFormat)NumberFormat.getNumberInstance(Locale.ROOT);
		numberFormat.setMaximumFractionDigits(3);
		numberFormat.setGroupingSize(0);

		String header = null;

		StringBuilder outLine = null;

		for (File file : files) {

			logger.info("Division " + metric + " / " + divider);
			logger.info("Processing " + file.getAbsolutePath());

			BufferedReader reader = null;
			// The writer is reopened for each file in append mode. Because header is declared
			// outside the loop, only the first file with matching lines writes the header line.
			FileWriter writer = null;

			try {

				long timespanEnd = -1;
				List<Double> values = new LinkedList<Double>();
				List<Double> dividers = new LinkedList<Double>();

				String line = null;
				outLine = new StringBuilder();

				reader = new BufferedReader(new FileReader(file));
				while ((line = reader.readLine()) != null) {
					String[] fields = line.split(",");
					if (fields.length != 4) continue;

					String key = fields[2];
					// Lines for both keys share one bucket clock.
					if (!key.equals(metric) && !key.equals(divider)) continue;

					// Here a bad timestamp goes to the per-file handler, so the rest of that file
					// is skipped.
					long timestamp = Long.parseLong(fields[1]);

					if (timespanEnd == -1) {
						timespanEnd = getNextTimespanStart(timestamp, timeSpan, timeUnit);
						writer = new FileWriter(out, true);
						if (header == null) {
							header = "time,value\n";
							writer.write(header);
						}
					}

					if (timestamp < timespanEnd) {
						try {
							if (key.equals(metric)) {
								values.add(Double.valueOf(fields[3]));
							} else if (key.equals(divider)) {
								dividers.add(Double.valueOf(fields[3]));
							}
						} catch (NumberFormatException x) {
							// non-numeric values are skipped
						}
						continue;
					}

					double sum = 0, dSum = 0;
					for (double value : values) {
						sum += value;
					}
					for (double value : dividers) {
						dSum += value;
					}

					Double result = null;
					// Example: metric values 6 and 4 with divider values 2 and 3 give 10 / 5 = 2.
					if (dSum != 0) {
						result = sum / dSum;
					}

					if (result != null) {
						outLine.setLength(0);
						outLine.append(dateFormat.format(timestamp)).append(comma).append(numberFormat.format(result)).append(nl);
						writer.write(outLine.toString());
						writer.flush();
					}
					values.clear();
					dividers.clear();
					// The closing line seeds the next bucket, in whichever list matches its key.
					try {
						(key.equals(metric) ? values : dividers).add(Double.valueOf(fields[3]));
					} catch (NumberFormatException x) {
						// non-numeric values are skipped
					}

					timespanEnd = getNextTimespanStart(timestamp, timeSpan, timeUnit);
				}

			} catch (Exception e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception e) {
						logger.log(Level.SEVERE, e.getMessage(), e);
					}
				}
				if (writer != null) {
					try {
						writer.close();
					} catch (Exception e) {
						logger.log(Level.SEVERE, e.getMessage(), e);
					}
				}
			}

		}

	}

	/**
	 * Zeroes the fields below the unit (for HOURS the minutes and seconds), plus the milliseconds,
	 * in the local time zone, then adds the span. For example, HOURS with span 1 turns
	 * 10:37:12.500 into 11:00:00.000.
	 */
	private static long getNextTimespanStart(long timestamp, long timeSpan, TimeUnit timeUnit) {

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);

		// Only DAYS, HOURS and MINUTES are aligned. For SECONDS and finer units only the
		// milliseconds are cleared, so SECONDS with span 1 turns 10:37:12.500 into 10:37:13.000.
		if (timeUnit == TimeUnit.DAYS) {
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
		}
		if (timeUnit == TimeUnit.HOURS) {
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
		}
		if (timeUnit == TimeUnit.MINUTES) {
			calendar.set(Calendar.SECOND, 0);
		}
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.MILLISECOND, (int)timeUnit.toMillis(timeSpan));

		return calendar.getTimeInMillis();
	}

	/**
	 * These are the reductions aggregate applies per bucket; the operation's name, lower-cased,
	 * becomes part of the output file name.
	 */
	public static enum Operation {
		AVG, MAX, SUM, LAST, COUNT
	}

	/**
	 * Pairs a key with the operation main runs on it.
	 */
	private static class Metric {

		String key;
		Operation operation;

		Metric(String key, Operation operation) {
			this.key = key;
			this.operation = operation;
		}
	}

	private static Metric metric(String key, Operation operation) {
		return new Metric(key, operation);
	}

	/**
	 * Submits one aggregate task per entry, with 1-hour buckets and the "profiler" file prefix, to
	 * a pool sized to the processor count. Entries that share a key differ in operation, so no two
	 * tasks write the same file.
	 */
	public static void main(String[] args) {

		final Metric[] metrics = {

			metric("performance.api.samples.milliseconds", Operation.AVG),
			metric("performance.api.samples.milliseconds", Operation.SUM),

			metric("performance.api.summary.milliseconds", Operation.MAX),
			metric("performance.api.summary.milliseconds", Operation.AVG),
			metric("performance.api.summary.milliseconds", Operation.SUM),

			metric("performance.api.rollup.milliseconds", Operation.MAX),
			metric("performance.api.rollup.milliseconds", Operation.AVG),
			metric("performance.api.rollup.milliseconds", Operation.SUM),

			metric("System CPU usage", Operation.AVG),
			metric("Process CPU usage", Operation.AVG),

			metric("Garbage collection time", Operation.SUM),

			metric("Heap committed size", Operation.MAX),
			metric("Heap used size", Operation.MAX),

			metric("Non heap committed size", Operation.MAX),
			metric("Non heap used size", Operation.MAX),

			metric("eventbus.size", Operation.MAX),
			metric("eventbus.threads", Operation.MAX),
			metric("eventbus.delivery", Operation.AVG)

		};

		ExecutorService pool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

		List<Future> futures = new ArrayList<Future>(metrics.length);
		for (final Metric metric : metrics) {
			futures.add(pool.submit(new Runnable() {
				public void run() {
					aggregate(new File("C:\\Users\\jdoe\\work\\tests"), "profiler", metric.key, 1, TimeUnit.HOURS, metric.operation);
				}
			}));
		}

		// Every future is awaited before shutdown. A failed task's exception is printed, and the
		// remaining tasks are still awaited.
		for (Future future : futures) {
			try {
				future.get();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		pool.shutdown();
	}

}
