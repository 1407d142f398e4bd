/*
 * Keeps a fixed catalogue of performance counters for each object type and answers lookups for a
 * counter's display label, unit and flags. The single enum constant builds an immutable Guava
 * table once, while the enum class is being initialised. The rows of that table are object types,
 * the columns are dotted counter names and each cell holds a CounterMetaData. getMetaData checks
 * the table first. On a miss it asks SearchMetaDataRegistry for the tenant's field stored under a
 * "performance." prefix, and if that also fails it builds a placeholder labelled with the raw
 * counter name. The deprecated get delegates to getMetaData and reduces the answer to its
 * DisplayMetaData, with one more placeholder as a fallback.
 */
package com.soltevo.oci.metadata.interfaces;

import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Table;
import com.soltevo.oci.core.interfaces.MetaDataObjectType;
import com.soltevo.oci.metadata.interfaces.data.DisplayMetaData;
import com.soltevo.oci.metadata.interfaces.data.SearchMetaData;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Being an enum with one constant, the registry has exactly one instance. The JVM creates it
 * during class initialisation, which is thread-safe without any extra locking, and neither
 * serialization nor reflection can create a second copy. Callers reach it through INSTANCE rather
 * than through a getInstance method like the one SearchMetaDataRegistry exposes. Because the table
 * is built when the class initialises, the first touch of INSTANCE pays for building every entry
 * below, and later calls only read from that table.
 */
public enum CounterMetaDataRegistry {

	/**
	 * This is the only constant, and its constructor runs the whole table build. If that build
	 * throws, for example when ImmutableTable.Builder.build rejects a duplicate type/name pair,
	 * the first use of the enum fails with ExceptionInInitializerError. Every later attempt in the
	 * same JVM then fails with NoClassDefFoundError, so a bad entry below disables all counter
	 * lookups, not just the one entry.
	 */
	INSTANCE;

	/**
	 * Static fields of an enum are initialised after its constants, so this logger is still null
	 * while the INSTANCE constructor and buildMetaData run. Any logging therefore has to stay in
	 * get and getMetaData, which can only be called once class initialisation has finished. A log
	 * call added inside buildMetaData would throw NullPointerException during initialisation and
	 * make the enum unusable.
	 */
	private static final Logger logger =
			LogManager.getLogger(CounterMetaDataRegistry.class);

	/**
	 * A counter name is unique only within its row, so the same name, such as "capacity.used",
	 * maps to separate CounterMetaData instances under each type that lists it, and those
	 * instances may carry different flags. The field is assigned once in the constructor and never
	 * replaced. Because it is an ImmutableTable, put calls on it throw
	 * UnsupportedOperationException and it never holds null cells, so a null from get means the
	 * pair is absent, not stored as empty.
	 */
	private final Table<MetaDataObjectType, String, CounterMetaData> metaData;

	/**
	 * Runs exactly once, for INSTANCE, as part of enum class initialisation. It has no parameters,
	 * so the catalogue cannot be set per tenant or per deployment; tenant-specific counters come
	 * only through the search-registry fallback in getMetaData.
	 */
	private CounterMetaDataRegistry() {
		// The table is filled here rather than lazily, so it is complete before any caller can
		// obtain INSTANCE, and getMetaData never sees a half-built map even when called from many
		// threads at once.
		this.metaData = buildMetaData();
	}

	/**
	 * Returns the whole static catalogue as one immutable table. Each entry is a fresh
	 * CounterMetaData set up through chained setters, and every entry gets a DisplayMetaData
	 * holding a label and a Unit. Entries whose counter name contains Max (totalMax, rxMax, txMax,
	 * totalMaxRate) also call setSupportsHistory(false), and they are the only entries that call
	 * it. The other entries keep whatever history setting CounterMetaData has by default. Some
	 * ".total" counters also get PrelertMetaData(true) through a second setMetaData call.
	 */
	private Table<MetaDataObjectType, String, CounterMetaData> buildMetaData() {
		// The builder rejects null keys or values in put with NullPointerException and a repeated
		// (type, name) pair in build with IllegalArgumentException, so check a section for the
		// name before adding it. Flags are set per row, not per name: VOLUME "latency.total"
		// carries PrelertMetaData(true) while STORAGE "latency.total" does not. Labels are not
		// unique either: HV_VIRTUAL_MACHINE "diskThroughput.read" and VOLUME "throughput.read"
		// both display "Throughput - Read", so a label cannot be traced back to a key. To add a
		// counter, copy a neighbouring entry in the right section and keep the Max rule above.
		// Without an ordering call, the built table iterates its cells in the order they are put
		// here.
		return new ImmutableTable.Builder<MetaDataObjectType, String, CounterMetaData>()

				// Application
				.put(MetaDataObjectType.APPLICATION, "anomalies.score",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Anomaly score", Unit.NONE)))
				// InternalVolume
				.put(MetaDataObjectType.INTERNAL_VOLUME, "throughput.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput - Read", Unit.MIBS)))
				.put(MetaDataObjectType.INTERNAL_VOLUME, "throughput.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput - Write", Unit.MIBS)))
				.put(MetaDataObjectType.INTERNAL_VOLUME, "throughput.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput - Total", Unit.MIBS)))
				.put(MetaDataObjectType.INTERNAL_VOLUME, "throughput.totalMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput Max - Total", Unit.MIBS))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.INTERNAL_VOLUME, "latency.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Latency - Read", Unit.MILLISECONDS)))
				.put(MetaDataObjectType.INTERNAL_VOLUME, "latency.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Latency - Write", Unit.MILLISECONDS)))
				.put(MetaDataObjectType.INTERNAL_VOLUME, "latency.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Latency - Total", Unit.MILLISECONDS))
						.setMetaData(new PrelertMetaData(true)))
				.put(MetaDataObjectType.INTERNAL_VOLUME, "latency.totalMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Latency Max - Total", Unit.MILLISECONDS))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.INTERNAL_VOLUME, "iops.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS - Read", Unit.IOS)))
				.put(MetaDataObjectType.INTERNAL_VOLUME, "iops.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS - Write", Unit.IOS)))
				.put(MetaDataObjectType.INTERNAL_VOLUME, "iops.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS - Total", Unit.IOS))
						.setMetaData(new PrelertMetaData(true)))
				.put(MetaDataObjectType.INTERNAL_VOLUME, "iops.totalMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS Max - Total", Unit.IOS))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.INTERNAL_VOLUME, "writePending.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Pending Writes - Total", Unit.NONE)))
				.put(MetaDataObjectType.INTERNAL_VOLUME, "ioDensity.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IO Density - Read", Unit.IOSTIB)))
				.put(MetaDataObjectType.INTERNAL_VOLUME, "ioDensity.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IO Density - Write", Unit.IOSTIB)))
				.put(MetaDataObjectType.INTERNAL_VOLUME, "ioDensity.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IO Density - Total", Unit.IOSTIB)))
				.put(MetaDataObjectType.INTERNAL_VOLUME, "ioDensity.totalMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IO Density Max - Total", Unit.IOSTIB))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.INTERNAL_VOLUME, "capacity.used",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Capacity - Used", Unit.GIB)))
				.put(MetaDataObjectType.INTERNAL_VOLUME, "capacity.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Capacity - Total", Unit.GIB)))
				.put(MetaDataObjectType.INTERNAL_VOLUME, "snapshotCapacity.used",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Snapshot Capacity - Used", Unit.GIB)))
				.put(MetaDataObjectType.INTERNAL_VOLUME, "snapshotCapacity.reserved",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Snapshot Capacity - Reserved", Unit.GIB)))
				.put(MetaDataObjectType.INTERNAL_VOLUME, "snapshotCapacityRatio.used",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Snapshot Capacity Ratio - Used", Unit.PERCENTAGE)))
				.put(MetaDataObjectType.INTERNAL_VOLUME, "capacityRatio.overCommit",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Capacity Ratio - Over Commit", Unit.PERCENTAGE)))
				.put(MetaDataObjectType.INTERNAL_VOLUME, "capacityRatio.used",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Capacity Ratio - Used", Unit.PERCENTAGE)))
				.put(MetaDataObjectType.INTERNAL_VOLUME, "cloneSavedCapacity.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Clone Saved Capacity - Total", Unit.GIB)))
				.put(MetaDataObjectType.INTERNAL_VOLUME, "dataCapacity.used",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Data Capacity - Used", Unit.GIB)))
				.put(MetaDataObjectType.INTERNAL_VOLUME, "dataCapacity.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Data Capacity - Total", Unit.GIB)))
				.put(MetaDataObjectType.INTERNAL_VOLUME, "otherCapacity.used",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Other Capacity - Used", Unit.GIB)))
				.put(MetaDataObjectType.INTERNAL_VOLUME, "otherCapacity.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Other Capacity - Total", Unit.GIB)))
				// QTree
				.put(MetaDataObjectType.QTREE, "iops.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS - Total", Unit.IOS)))
				.put(MetaDataObjectType.QTREE, "capacity.quotaHardLimit",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Quota Capacity - Hard Limit", Unit.GIB)))
				.put(MetaDataObjectType.QTREE, "capacity.quotaSoftLimit",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Quota Capacity - Soft Limit", Unit.GIB)))
				.put(MetaDataObjectType.QTREE, "capacity.used",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Capacity - Used", Unit.GIB)))
				.put(MetaDataObjectType.QTREE, "fileCount.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("File Count - Total", Unit.NONE)))
				// Volume
				.put(MetaDataObjectType.VOLUME, "throughput.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput - Read", Unit.MIBS)))
				.put(MetaDataObjectType.VOLUME, "throughput.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput - Write", Unit.MIBS)))
				.put(MetaDataObjectType.VOLUME, "throughput.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput - Total", Unit.MIBS)))
				.put(MetaDataObjectType.VOLUME, "throughput.totalMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput Max - Total", Unit.MIBS))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.VOLUME, "latency.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Latency - Read", Unit.MILLISECONDS)))
				.put(MetaDataObjectType.VOLUME, "latency.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Latency - Write", Unit.MILLISECONDS)))
				.put(MetaDataObjectType.VOLUME, "latency.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Latency - Total", Unit.MILLISECONDS))
						.setMetaData(new PrelertMetaData(true)))
				.put(MetaDataObjectType.VOLUME, "latency.totalMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Latency Max - Total", Unit.MILLISECONDS))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.VOLUME, "iops.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS - Read", Unit.IOS)))
				.put(MetaDataObjectType.VOLUME, "iops.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS - Write", Unit.IOS)))
				.put(MetaDataObjectType.VOLUME, "iops.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS - Total", Unit.IOS))
						.setMetaData(new PrelertMetaData(true)))
				.put(MetaDataObjectType.VOLUME, "iops.totalMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS Max - Total", Unit.IOS))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.VOLUME, "writePending.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Pending Writes - Total", Unit.NONE)))
				.put(MetaDataObjectType.VOLUME, "cacheHitRatio.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Cache Hit Ratio - Read", Unit.PERCENTAGE)))
				.put(MetaDataObjectType.VOLUME, "cacheHitRatio.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Cache Hit Ratio - Write", Unit.PERCENTAGE)))
				.put(MetaDataObjectType.VOLUME, "cacheHitRatio.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Cache Hit Ratio - Total", Unit.PERCENTAGE)))
				.put(MetaDataObjectType.VOLUME, "cacheHitRatio.totalMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Cache Hit Ratio Max - Total", Unit.PERCENTAGE))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.VOLUME, "partialBlocksRatio.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Partial R/W - Total", Unit.PERCENTAGE)))
				.put(MetaDataObjectType.VOLUME, "ioDensity.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IO Density - Read", Unit.IOSTIB)))
				.put(MetaDataObjectType.VOLUME, "ioDensity.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IO Density - Write", Unit.IOSTIB)))
				.put(MetaDataObjectType.VOLUME, "ioDensity.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IO Density - Total", Unit.IOSTIB)))
				.put(MetaDataObjectType.VOLUME, "ioDensity.totalMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IO Density Max - Total", Unit.IOSTIB))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.VOLUME, "capacity.used",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Capacity - Used", Unit.GIB)))
				.put(MetaDataObjectType.VOLUME, "capacity.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Capacity - Total", Unit.GIB)))
				.put(MetaDataObjectType.VOLUME, "capacity.written",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Capacity - Written", Unit.GIB)))
				.put(MetaDataObjectType.VOLUME, "capacity.raw",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Capacity - Raw", Unit.GIB)))
				.put(MetaDataObjectType.VOLUME, "capacityRatio.used",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Capacity Ratio - Used", Unit.PERCENTAGE)))
				.put(MetaDataObjectType.VOLUME, "capacityRatio.written",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Capacity Ratio - Written", Unit.PERCENTAGE)))
				// Storage
				.put(MetaDataObjectType.STORAGE, "throughput.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput - Read", Unit.MIBS)))
				.put(MetaDataObjectType.STORAGE, "throughput.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput - Write", Unit.MIBS)))
				.put(MetaDataObjectType.STORAGE, "throughput.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput - Total", Unit.MIBS)))
				.put(MetaDataObjectType.STORAGE, "throughput.totalMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput Max - Total", Unit.MIBS))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.STORAGE, "latency.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Latency - Read", Unit.MILLISECONDS)))
				.put(MetaDataObjectType.STORAGE, "latency.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Latency - Write", Unit.MILLISECONDS)))
				.put(MetaDataObjectType.STORAGE, "latency.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Latency - Total", Unit.MILLISECONDS)))
				.put(MetaDataObjectType.STORAGE, "latency.totalMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Latency Max - Total", Unit.MILLISECONDS))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.STORAGE, "iops.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS - Read", Unit.IOS)))
				.put(MetaDataObjectType.STORAGE, "iops.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS - Write", Unit.IOS)))
				.put(MetaDataObjectType.STORAGE, "iops.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS - Total", Unit.IOS)))
				.put(MetaDataObjectType.STORAGE, "iops.totalMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS Max - Total", Unit.IOS))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.STORAGE, "writePending.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Pending Writes - Total", Unit.NONE)))
				.put(MetaDataObjectType.STORAGE, "cacheHitRatio.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Cache Hit Ratio - Read", Unit.PERCENTAGE)))
				.put(MetaDataObjectType.STORAGE, "cacheHitRatio.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Cache Hit Ratio - Write", Unit.PERCENTAGE)))
				.put(MetaDataObjectType.STORAGE, "cacheHitRatio.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Cache Hit Ratio - Total", Unit.PERCENTAGE)))
				.put(MetaDataObjectType.STORAGE, "cacheHitRatio.totalMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Cache Hit Ratio Max - Total", Unit.PERCENTAGE))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.STORAGE, "partialBlocksRatio.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Partial R/W", Unit.PERCENTAGE)))
				.put(MetaDataObjectType.STORAGE, "cacheUtilization.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Cache Utilization - Total", Unit.PERCENTAGE)))
				.put(MetaDataObjectType.STORAGE, "ioDensity.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IO Density - Read", Unit.IOSTIB)))
				.put(MetaDataObjectType.STORAGE, "ioDensity.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IO Density - Write", Unit.IOSTIB)))
				.put(MetaDataObjectType.STORAGE, "ioDensity.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IO Density - Total", Unit.IOSTIB)))
				.put(MetaDataObjectType.STORAGE, "ioDensity.totalMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IO Density Max - Total", Unit.IOSTIB))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.STORAGE, "capacity.raw",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Capacity - Raw", Unit.GIB)))
				.put(MetaDataObjectType.STORAGE, "capacity.storagePools",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Storage Pools Capacity", Unit.GIB)))
				.put(MetaDataObjectType.STORAGE, "capacity.spareRaw",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Capacity - Spare Raw", Unit.GIB)))
				.put(MetaDataObjectType.STORAGE, "capacity.failedRaw",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Capacity - Failed Raw", Unit.GIB)))
				// StoragePool
				.put(MetaDataObjectType.STORAGE_POOL, "utilization.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Utilization - Read", Unit.PERCENTAGE)))
				.put(MetaDataObjectType.STORAGE_POOL, "utilization.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Utilization - Write", Unit.PERCENTAGE)))
				.put(MetaDataObjectType.STORAGE_POOL, "utilization.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Utilization - Total", Unit.PERCENTAGE))
						.setMetaData(new PrelertMetaData(true)))
				.put(MetaDataObjectType.STORAGE_POOL, "utilization.totalMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Utilization Max - Total", Unit.PERCENTAGE))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.STORAGE_POOL, "iops.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS - Read", Unit.IOS)))
				.put(MetaDataObjectType.STORAGE_POOL, "iops.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS - Write", Unit.IOS)))
				.put(MetaDataObjectType.STORAGE_POOL, "iops.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS - Total", Unit.IOS))
						.setMetaData(new PrelertMetaData(true)))
				.put(MetaDataObjectType.STORAGE_POOL, "iops.totalMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS Max - Total", Unit.IOS))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.STORAGE_POOL, "throughput.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput - Read", Unit.MIBS)))
				.put(MetaDataObjectType.STORAGE_POOL, "throughput.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput - Write", Unit.MIBS)))
				.put(MetaDataObjectType.STORAGE_POOL, "throughput.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput - Total", Unit.MIBS)))
				.put(MetaDataObjectType.STORAGE_POOL, "throughput.totalMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput Max - Total", Unit.MIBS))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.STORAGE_POOL, "capacity.used",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Capacity - Used", Unit.GIB)))
				.put(MetaDataObjectType.STORAGE_POOL, "capacity.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Capacity - Total", Unit.GIB)))
				.put(MetaDataObjectType.STORAGE_POOL, "snapshotCapacity.used",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Snapshot Capacity - Used", Unit.GIB)))
				.put(MetaDataObjectType.STORAGE_POOL, "snapshotCapacity.reserved",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Snapshot Capacity - Reserved", Unit.GIB)))
				.put(MetaDataObjectType.STORAGE_POOL, "capacity.reserved",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Capacity - Reserved", Unit.GIB)))
				.put(MetaDataObjectType.STORAGE_POOL, "capacity.provisioned",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Capacity - Provisioned", Unit.GIB)))
				.put(MetaDataObjectType.STORAGE_POOL, "capacityRatio.used",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Capacity Ratio - Used", Unit.PERCENTAGE)))
				.put(MetaDataObjectType.STORAGE_POOL, "snapshotCapacityRatio.used",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Snapshot Capacity Ratio - Used", Unit.PERCENTAGE)))
				.put(MetaDataObjectType.STORAGE_POOL, "capacityRatio.overCommit",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Capacity Ratio - Over Commit", Unit.PERCENTAGE)))
				.put(MetaDataObjectType.STORAGE_POOL, "capacity.raw",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Capacity - Raw", Unit.GIB)))
				.put(MetaDataObjectType.STORAGE_POOL, "capacity.softLimit",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Capacity - Soft Limit", Unit.GIB)))
				.put(MetaDataObjectType.STORAGE_POOL, "dataCapacity.used",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Data Capacity - Used", Unit.GIB)))
				.put(MetaDataObjectType.STORAGE_POOL, "dataCapacity.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Data Capacity - Total", Unit.GIB)))
				.put(MetaDataObjectType.STORAGE_POOL, "otherCapacity.used",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Other Capacity - Used", Unit.GIB)))
				.put(MetaDataObjectType.STORAGE_POOL, "otherCapacity.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Other Capacity - Total", Unit.GIB)))
				// StorageNode
				.put(MetaDataObjectType.STORAGE_NODE, "throughput.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput - Read", Unit.MIBS)))
				.put(MetaDataObjectType.STORAGE_NODE, "throughput.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput - Write", Unit.MIBS)))
				.put(MetaDataObjectType.STORAGE_NODE, "throughput.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput - Total", Unit.MIBS)))
				.put(MetaDataObjectType.STORAGE_NODE, "throughput.totalMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput Max - Total", Unit.MIBS))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.STORAGE_NODE, "latency.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Latency - Read", Unit.MILLISECONDS)))
				.put(MetaDataObjectType.STORAGE_NODE, "latency.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Latency - Write", Unit.MILLISECONDS)))
				.put(MetaDataObjectType.STORAGE_NODE, "latency.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Latency - Total", Unit.MILLISECONDS))
						.setMetaData(new PrelertMetaData(true)))
				.put(MetaDataObjectType.STORAGE_NODE, "latency.totalMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Latency Max - Total", Unit.MILLISECONDS))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.STORAGE_NODE, "iops.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS - Read", Unit.IOS)))
				.put(MetaDataObjectType.STORAGE_NODE, "iops.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS - Write", Unit.IOS)))
				.put(MetaDataObjectType.STORAGE_NODE, "iops.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS - Total", Unit.IOS))
						.setMetaData(new PrelertMetaData(true)))
				.put(MetaDataObjectType.STORAGE_NODE, "iops.totalMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS Max - Total", Unit.IOS))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.STORAGE_NODE, "diskReadsReplaced.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Cache Reads Replaced - Total", Unit.IOS)))
				.put(MetaDataObjectType.STORAGE_NODE, "utilization.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Utilization - Total", Unit.PERCENTAGE))
						.setMetaData(new PrelertMetaData(true)))
				.put(MetaDataObjectType.STORAGE_NODE, "utilization.totalMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Utilization Max - Total", Unit.PERCENTAGE))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.STORAGE_NODE, "portUtilization.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Traffic Utilization - Total", Unit.PERCENTAGE)))
				.put(MetaDataObjectType.STORAGE_NODE, "cacheHitRatio.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Cache Hit Ratio - Total", Unit.PERCENTAGE)))
				.put(MetaDataObjectType.STORAGE_NODE, "cacheHitRatio.totalMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Cache Hit Ratio Max - Total", Unit.PERCENTAGE))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.STORAGE_NODE, "portErrors.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Port Errors - Total", Unit.NONE)))
				.put(MetaDataObjectType.STORAGE_NODE, "portTraffic.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Traffic - Total", Unit.MIBS)))
				// HVDisk
				.put(MetaDataObjectType.HV_VIRTUAL_DISK, "throughput.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput - Read", Unit.MIBS)))
				.put(MetaDataObjectType.HV_VIRTUAL_DISK, "throughput.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput - Write", Unit.MIBS)))
				.put(MetaDataObjectType.HV_VIRTUAL_DISK, "throughput.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput - Total", Unit.MIBS)))
				.put(MetaDataObjectType.HV_VIRTUAL_DISK, "throughput.totalMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput Max - Total", Unit.MIBS))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.HV_VIRTUAL_DISK, "latency.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Latency - Read", Unit.MILLISECONDS)))
				.put(MetaDataObjectType.HV_VIRTUAL_DISK, "latency.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Latency - Write", Unit.MILLISECONDS)))
				.put(MetaDataObjectType.HV_VIRTUAL_DISK, "latency.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Latency - Total", Unit.MILLISECONDS)))
				.put(MetaDataObjectType.HV_VIRTUAL_DISK, "latency.totalMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Latency Max - Total", Unit.MILLISECONDS))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.HV_VIRTUAL_DISK, "iops.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS - Read", Unit.IOS)))
				.put(MetaDataObjectType.HV_VIRTUAL_DISK, "iops.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS - Write", Unit.IOS)))
				.put(MetaDataObjectType.HV_VIRTUAL_DISK, "iops.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS - Total", Unit.IOS)))
				.put(MetaDataObjectType.HV_VIRTUAL_DISK, "iops.totalMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS Max - Total", Unit.IOS))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.HV_VIRTUAL_DISK, "capacity.used",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Capacity - Used", Unit.GIB)))
				.put(MetaDataObjectType.HV_VIRTUAL_DISK, "capacity.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Capacity - Total", Unit.GIB)))
				.put(MetaDataObjectType.HV_VIRTUAL_DISK, "capacityRatio.used",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Capacity Ratio - Used", Unit.PERCENTAGE)))
				// HVVirtualMachine
				.put(MetaDataObjectType.HV_VIRTUAL_MACHINE, "diskThroughput.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput - Read", Unit.MIBS)))
				.put(MetaDataObjectType.HV_VIRTUAL_MACHINE, "diskThroughput.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput - Write", Unit.MIBS)))
				.put(MetaDataObjectType.HV_VIRTUAL_MACHINE, "diskThroughput.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput - Total", Unit.MIBS)))
				.put(MetaDataObjectType.HV_VIRTUAL_MACHINE, "diskThroughput.totalMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput Max - Total", Unit.MIBS))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.HV_VIRTUAL_MACHINE, "diskLatency.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Latency - Read", Unit.MILLISECONDS)))
				.put(MetaDataObjectType.HV_VIRTUAL_MACHINE, "diskLatency.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Latency - Write", Unit.MILLISECONDS)))
				.put(MetaDataObjectType.HV_VIRTUAL_MACHINE, "diskLatency.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Latency - Total", Unit.MILLISECONDS))
						.setMetaData(new PrelertMetaData(true)))
				.put(MetaDataObjectType.HV_VIRTUAL_MACHINE, "diskLatency.totalMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Latency Max - Total", Unit.MILLISECONDS))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.HV_VIRTUAL_MACHINE, "diskIops.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS - Read", Unit.IOS)))
				.put(MetaDataObjectType.HV_VIRTUAL_MACHINE, "diskIops.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS - Write", Unit.IOS)))
				.put(MetaDataObjectType.HV_VIRTUAL_MACHINE, "diskIops.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS - Total", Unit.IOS))
						.setMetaData(new PrelertMetaData(true)))
				.put(MetaDataObjectType.HV_VIRTUAL_MACHINE, "diskIops.totalMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS Max - Total", Unit.IOS))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.HV_VIRTUAL_MACHINE, "ipThroughput.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IP Throughput - Read", Unit.MIBS)))
				.put(MetaDataObjectType.HV_VIRTUAL_MACHINE, "ipThroughput.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IP Throughput - Write", Unit.MIBS)))
				.put(MetaDataObjectType.HV_VIRTUAL_MACHINE, "ipThroughput.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IP Throughput - Total", Unit.MIBS)))
				.put(MetaDataObjectType.HV_VIRTUAL_MACHINE, "ipThroughput.totalMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IP Throughput Max - Total", Unit.MIBS))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.HV_VIRTUAL_MACHINE, "cpuUtilization.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("CPU Utilization - Total", Unit.PERCENTAGE)))
				.put(MetaDataObjectType.HV_VIRTUAL_MACHINE, "memoryUtilization.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Memory Utilization - Total", Unit.PERCENTAGE)))
				.put(MetaDataObjectType.HV_VIRTUAL_MACHINE, "swapRate.inRate",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Swap In Rate", Unit.KIBS)))
				.put(MetaDataObjectType.HV_VIRTUAL_MACHINE, "swapRate.outRate",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Swap Out Rate", Unit.KIBS)))
				.put(MetaDataObjectType.HV_VIRTUAL_MACHINE, "swapRate.totalRate",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Swap Rate - Total", Unit.KIBS)))
				.put(MetaDataObjectType.HV_VIRTUAL_MACHINE, "swapRate.totalMaxRate",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Swap Rate Max - Total", Unit.KIBS))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.HV_VIRTUAL_MACHINE, "capacity.used",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Capacity - Used", Unit.GIB)))
				.put(MetaDataObjectType.HV_VIRTUAL_MACHINE, "capacity.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Capacity - Total", Unit.GIB)))
				.put(MetaDataObjectType.HV_VIRTUAL_MACHINE, "capacityRatio.used",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Capacity Ratio - Used", Unit.PERCENTAGE)))
				// Host
				.put(MetaDataObjectType.HOST, "diskThroughput.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput - Read", Unit.MIBS)))
				.put(MetaDataObjectType.HOST, "diskThroughput.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput - Write", Unit.MIBS)))
				.put(MetaDataObjectType.HOST, "diskThroughput.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput - Total", Unit.MIBS)))
				.put(MetaDataObjectType.HOST, "diskThroughput.totalMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput Max - Total", Unit.MIBS))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.HOST, "diskLatency.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Latency - Read", Unit.MILLISECONDS)))
				.put(MetaDataObjectType.HOST, "diskLatency.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Latency - Write", Unit.MILLISECONDS)))
				.put(MetaDataObjectType.HOST, "diskLatency.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Latency - Total", Unit.MILLISECONDS)))
				.put(MetaDataObjectType.HOST, "diskLatency.totalMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Latency Max - Total", Unit.MILLISECONDS))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.HOST, "diskIops.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS - Read", Unit.IOS)))
				.put(MetaDataObjectType.HOST, "diskIops.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS - Write", Unit.IOS)))
				.put(MetaDataObjectType.HOST, "diskIops.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS - Total", Unit.IOS))
						.setMetaData(new PrelertMetaData(true)))
				.put(MetaDataObjectType.HOST, "diskIops.totalMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS Max - Total", Unit.IOS))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.HOST, "ipThroughput.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IP Throughput - Read", Unit.MIBS)))
				.put(MetaDataObjectType.HOST, "ipThroughput.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IP Throughput - Write", Unit.MIBS)))
				.put(MetaDataObjectType.HOST, "ipThroughput.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IP Throughput - Total", Unit.MIBS)))
				.put(MetaDataObjectType.HOST, "ipThroughput.totalMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IP Throughput max - Total", Unit.MIBS))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.HOST, "cpuUtilization.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("CPU Utilization - Total", Unit.PERCENTAGE))
						.setMetaData(new PrelertMetaData(true)))
				.put(MetaDataObjectType.HOST, "memoryUtilization.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Memory Utilization - Total", Unit.PERCENTAGE)))
				.put(MetaDataObjectType.HOST, "swapRate.inRate",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Swap In Rate", Unit.KIBS)))
				.put(MetaDataObjectType.HOST, "swapRate.outRate",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Swap Out Rate", Unit.KIBS)))
				.put(MetaDataObjectType.HOST, "swapRate.totalRate",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Swap Rate - Total", Unit.KIBS)))
				.put(MetaDataObjectType.HOST, "swapRate.totalMaxRate",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Swap Rate Max - Total", Unit.KIBS))
						.setSupportsHistory(false))
				// HVDataStore
				.put(MetaDataObjectType.HV_DATA_STORE, "throughput.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput - Read", Unit.MIBS)))
				.put(MetaDataObjectType.HV_DATA_STORE, "throughput.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput - Write", Unit.MIBS)))
				.put(MetaDataObjectType.HV_DATA_STORE, "throughput.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput - Total", Unit.MIBS)))
				.put(MetaDataObjectType.HV_DATA_STORE, "throughput.totalMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput Max - Total", Unit.MIBS))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.HV_DATA_STORE, "latency.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Latency - Read", Unit.MILLISECONDS)))
				.put(MetaDataObjectType.HV_DATA_STORE, "latency.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Latency - Write", Unit.MILLISECONDS)))
				.put(MetaDataObjectType.HV_DATA_STORE, "latency.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Latency - Total", Unit.MILLISECONDS)))
				.put(MetaDataObjectType.HV_DATA_STORE, "latency.totalMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Latency Max - Total", Unit.MILLISECONDS))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.HV_DATA_STORE, "iops.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS - Read", Unit.IOS)))
				.put(MetaDataObjectType.HV_DATA_STORE, "iops.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS - Write", Unit.IOS)))
				.put(MetaDataObjectType.HV_DATA_STORE, "iops.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS - Total", Unit.IOS)))
				.put(MetaDataObjectType.HV_DATA_STORE, "iops.totalMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS Max - Total", Unit.IOS))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.HV_DATA_STORE, "capacity.used",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Capacity - Used", Unit.GIB)))
				.put(MetaDataObjectType.HV_DATA_STORE, "capacity.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Capacity - Total", Unit.GIB)))
				.put(MetaDataObjectType.HV_DATA_STORE, "capacity.provisioned",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Capacity - Provisioned", Unit.GIB)))
				.put(MetaDataObjectType.HV_DATA_STORE, "capacityRatio.overCommit",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Capacity Ratio - Over Commit", Unit.PERCENTAGE)))
				.put(MetaDataObjectType.HV_DATA_STORE, "capacityRatio.used",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Capacity Ratio - Used", Unit.PERCENTAGE)))
				// Disk
				.put(MetaDataObjectType.DISK, "throughput.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput - Read", Unit.MIBS)))
				.put(MetaDataObjectType.DISK, "throughput.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput - Write", Unit.MIBS)))
				.put(MetaDataObjectType.DISK, "throughput.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput - Total", Unit.MIBS)))
				.put(MetaDataObjectType.DISK, "throughput.totalMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput Max - Total", Unit.MIBS))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.DISK, "utilization.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Utilization - Read", Unit.PERCENTAGE)))
				.put(MetaDataObjectType.DISK, "utilization.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Utilization - Write", Unit.PERCENTAGE)))
				.put(MetaDataObjectType.DISK, "utilization.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Utilization - Total", Unit.PERCENTAGE)))
				.put(MetaDataObjectType.DISK, "utilization.totalMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Utilization Max - Total", Unit.PERCENTAGE))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.DISK, "iops.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS - Read", Unit.IOS)))
				.put(MetaDataObjectType.DISK, "iops.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS - Write", Unit.IOS)))
				.put(MetaDataObjectType.DISK, "iops.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS - Total", Unit.IOS)))
				.put(MetaDataObjectType.DISK, "iops.totalMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS Max - Total", Unit.IOS))
						.setSupportsHistory(false))
				// Port
				.put(MetaDataObjectType.PORT, "trafficUtilization.rx",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Traffic Utilization - Rx", Unit.PERCENTAGE)))
				.put(MetaDataObjectType.PORT, "trafficUtilization.tx",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Traffic Utilization - Tx", Unit.PERCENTAGE)))
				.put(MetaDataObjectType.PORT, "trafficUtilization.rxMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Traffic Utilization Max - Rx", Unit.PERCENTAGE))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.PORT, "trafficUtilization.txMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Traffic Utilization Max - Tx", Unit.PERCENTAGE))
						.setSupportsHistory(false))
				.put(MetaDataObjectType.PORT, "trafficUtilization.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Traffic Utilization - Total", Unit.PERCENTAGE)))
				.put(MetaDataObjectType.PORT, "portErrors.syncLoss",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Sync Loss Count", Unit.NONE)))
				.put(MetaDataObjectType.PORT, "portErrors.signalLoss",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Signal Loss Count", Unit.NONE)))
				.put(MetaDataObjectType.PORT, "portErrors.class3Discard",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Class 3 Discards", Unit.NONE)))
				.put(MetaDataObjectType.PORT, "portErrors.frameTooLong",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Frame Size Too Long", Unit.NONE)))
				.put(MetaDataObjectType.PORT, "portErrors.frameTooShort",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Frame Size Too Short", Unit.NONE)))
				.put(MetaDataObjectType.PORT, "portErrors.linkResetTx",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Link Resets - Tx", Unit.NONE)))
				.put(MetaDataObjectType.PORT, "portErrors.linkResetRx",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Link Resets - Rx", Unit.NONE)))
				.put(MetaDataObjectType.PORT, "portErrors.timeoutDiscardTx",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Timeout Discard Frames - Tx", Unit.NONE)))
				.put(MetaDataObjectType.PORT, "portErrors.linkFailure",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Link Failures", Unit.NONE)))
				.put(MetaDataObjectType.PORT, "portErrors.crc",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("CRC Errors", Unit.NONE)))
				.put(MetaDataObjectType.PORT, "portErrors.encIn",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Encoding Inside Frame Error Received", Unit.NONE)))
				.put(MetaDataObjectType.PORT, "portErrors.encOut",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Encoding Outside Frame Error Received", Unit.NONE)))
				.put(MetaDataObjectType.PORT, "portErrors.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Total Errors", Unit.NONE)))
				.put(MetaDataObjectType.PORT, "bbCreditZero.rx",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("BB Credit Zero - Rx", Unit.NONE)))
				.put(MetaDataObjectType.PORT, "bbCreditZero.tx",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("BB Credit Zero - Tx", Unit.NONE)))
				.put(MetaDataObjectType.PORT, "bbCreditZero.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("BB Credit Zero - Total", Unit.NONE))
						.setMetaData(new PrelertMetaData(true)))
				.put(MetaDataObjectType.PORT, "bbCreditZeroMs.tx",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("BB Credit Zero Duration - Tx", Unit.MILLISECONDS)))
				.put(MetaDataObjectType.PORT, "trafficRate.tx",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Traffic - Tx", Unit.MIBS)))
				.put(MetaDataObjectType.PORT, "trafficRate.rx",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Traffic - Rx", Unit.MIBS)))
				.put(MetaDataObjectType.PORT, "trafficRate.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Traffic - Total", Unit.MIBS)))
				.put(MetaDataObjectType.PORT, "trafficFrameRate.tx",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Frame Rate - Tx", Unit.FRAME_SEC)))
				.put(MetaDataObjectType.PORT, "trafficFrameRate.rx",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Frame Rate - Rx", Unit.FRAME_SEC)))
				.put(MetaDataObjectType.PORT, "trafficFrameRate.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Frame Rate - Total", Unit.FRAME_SEC)))
				.put(MetaDataObjectType.PORT, "trafficFrameSizeAvg.tx",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Frame Size Average - Tx", Unit.BYTES_FRAME)))
				.put(MetaDataObjectType.PORT, "trafficFrameSizeAvg.rx",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Frame Size Average - Rx", Unit.BYTES_FRAME)))
				// StorageVirtualMachine
				.put(MetaDataObjectType.STORAGE_VIRTUAL_MACHINE, "iops.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS - Read", Unit.IOS)))
				.put(MetaDataObjectType.STORAGE_VIRTUAL_MACHINE, "iops.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS - Write", Unit.IOS)))
				.put(MetaDataObjectType.STORAGE_VIRTUAL_MACHINE, "iops.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IOPS - Total", Unit.IOS))
						.setMetaData(new PrelertMetaData(true)))
				.put(MetaDataObjectType.STORAGE_VIRTUAL_MACHINE, "throughput.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput - Read", Unit.MIBS)))
				.put(MetaDataObjectType.STORAGE_VIRTUAL_MACHINE, "throughput.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput - Write", Unit.MIBS)))
				.put(MetaDataObjectType.STORAGE_VIRTUAL_MACHINE, "throughput.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Throughput - Total", Unit.MIBS)))
				.put(MetaDataObjectType.STORAGE_VIRTUAL_MACHINE, "capacity.used",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Capacity - Used", Unit.GIB)))
				.put(MetaDataObjectType.STORAGE_VIRTUAL_MACHINE, "capacity.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Capacity - Total", Unit.GIB)))
				.put(MetaDataObjectType.STORAGE_VIRTUAL_MACHINE, "latency.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Latency - Read", Unit.MILLISECONDS)))
				.put(MetaDataObjectType.STORAGE_VIRTUAL_MACHINE, "latency.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Latency - Write", Unit.MILLISECONDS)))
				.put(MetaDataObjectType.STORAGE_VIRTUAL_MACHINE, "latency.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Latency - Total", Unit.MILLISECONDS)))
				.put(MetaDataObjectType.STORAGE_VIRTUAL_MACHINE, "ioDensity.read",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IO Density - Read", Unit.IOSTIB)))
				.put(MetaDataObjectType.STORAGE_VIRTUAL_MACHINE, "ioDensity.write",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IO Density - Write", Unit.IOSTIB)))
				.put(MetaDataObjectType.STORAGE_VIRTUAL_MACHINE, "ioDensity.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("IO Density - Total", Unit.IOSTIB)))
				// NASPerfPath
				.put(MetaDataObjectType.NAS_PERF_PATH, "observedNFSv3Iops.total",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Observed NFSv3 IOPS - Total", Unit.IOS)))
				.put(MetaDataObjectType.NAS_PERF_PATH, "observedNFSv3Iops.totalMax",
						new CounterMetaData().setMetaData(
								new DisplayMetaData("Observed NFSv3 IOPS max - Total", Unit.IOS))
						.setSupportsHistory(false))

				.build();
	}

	/**
	 * Returns only the display part of a counter's metadata, its label and unit. It delegates to
	 * getMetaData, so it follows the same order of static table, tenant search field and
	 * placeholder, and it adds one more guard of its own. The history flag and PrelertMetaData
	 * from the full record are dropped, so callers that need them must call getMetaData directly.
	 * The result is non-null on every path through this method.
	 */
	@Deprecated
	public DisplayMetaData get(final String tenantId, final MetaDataObjectType objectType,
			final String counterName) {
		// tenantId only affects the result when the static table has no entry for the pair; for
		// every built-in counter, all tenants get the same record.
		final CounterMetaData metadata = getMetaData(tenantId, objectType, counterName);
		// The conditional avoids a NullPointerException if no record comes back. A missing record
		// and a record without display data both lead to the same fallback below.
		DisplayMetaData displayMetadata = metadata != null ? metadata.getDisplayMetaData() : null;
		// This branch runs only when no DisplayMetaData could be taken from the record. It logs at
		// warn level, while getMetaData logs an unmatched counter at debug level, so the two cases
		// can be told apart in the logs.
		if (displayMetadata == null) {
			// The message names both the object type and the counter name, so the source of the
			// gap can be found. Nothing is cached, so a caller that keeps asking for the same
			// counter logs this warning on every call.
			logger.warn(
					"Could not find display metadata for ObjectType: " + objectType + " CounterName: " + counterName);
			// Example: counterName "customLatency.total" yields a label of "customLatency.total"
			// with Unit.NONE, so the caller shows the raw key with no unit instead of failing. A
			// new object is created on each call and nothing is stored, so later calls for the
			// same pair take this path again.
			displayMetadata = new DisplayMetaData(counterName, Unit.NONE);
		}
		// Non-null: either the record's own DisplayMetaData or the placeholder built just above.
		return displayMetadata;
	}

	/**
	 * Resolves a counter's full metadata in three steps, and the first match wins. It tries the
	 * static table for (objectType, counterName). On a miss it tries the tenant's search field
	 * under "performance." plus the counter name, accepted only if that field is both extended and
	 * a performance field. Otherwise it builds a placeholder. A table hit returns the stored
	 * instance, the same object for every caller and tenant. The other two paths build a new
	 * CounterMetaData on each call and never add it to the table, so repeated misses repeat the
	 * search-registry lookup.
	 */
	public CounterMetaData getMetaData(final String tenantId, final MetaDataObjectType objectType,
			final String counterName) {
		// Both keys must match exactly, with the same case. "capacity.raw" exists under VOLUME,
		// STORAGE and STORAGE_POOL but not under QTREE, so a QTREE lookup of that name falls
		// through to the search registry.
		CounterMetaData metadata = metaData.get(objectType, counterName);
		// Null here can only mean the pair is absent, because the immutable table holds no null
		// values. The tenant-specific source is consulted only in this case, so a built-in entry
		// always wins over a tenant search field with the same type and name.
		if (metadata == null) {
			// The search registry is queried with a "performance."-prefixed key, so counterName
			// "customLatency.total" under VOLUME becomes the key
			// "performance.customLatency.total". By Java string concatenation, a null counterName
			// would produce the key "performance.null".
			final SearchMetaData searchMetaData =
					SearchMetaDataRegistry.getInstance().get(tenantId, objectType, "performance." + counterName);
			// All three conditions must hold: a match exists, it is marked extended and it is a
			// performance field. A match that fails either flag is treated like no match and leads
			// to the placeholder. The null check comes first, so the two flag calls cannot throw
			// on a miss.
			if (searchMetaData != null && searchMetaData.isExtended() && searchMetaData.isPerformance()) {
				// Builds a record from the search field: its DisplayMetaData supplies the label
				// and unit, and its timeseries flag sets supportsHistory. A non-timeseries field
				// therefore gets supportsHistory false, as the Max counters in the static table
				// do. No PrelertMetaData is attached on this path, so tenant counters never carry
				// that flag.
				metadata = new CounterMetaData()
						.setMetaData(searchMetaData.getDisplayMetaData())
						.setSupportsHistory(searchMetaData.isTimeseries());
			} else {
				// Logged at debug rather than warn because the placeholder built next is still a
				// usable result. This line runs on every miss, since nothing from this path is
				// cached.
				logger.debug("Could not find metadata for " + objectType + " " + counterName);
				// Placeholder: the label is the raw counter name and the unit is Unit.NONE, so
				// "customLatency.total" is shown as "customLatency.total". setSupportsHistory is
				// not called, so history support is left at whatever CounterMetaData uses by
				// default.
				metadata = new CounterMetaData()
						.setMetaData(new DisplayMetaData(counterName, Unit.NONE));
			}
		}
		// Always non-null: the table entry, the record built from the search field, or the
		// placeholder.
		return metadata;
	}
}
