/*
 * Declares the searchable fields of disks and the SQL that feeds them. The CONFIG query reads one
 * row per disk with its storage name and its normalized type, role and status. STORAGE_POOLS reads
 * one row per disk and pool pair. The constructor hands both queries to the superclass.
 * generateSearchMetaData binds inventory fields to those queries by column name and performance
 * fields to metric indices 0 to 8.
 */
package com.soltevo.oci.metadata.interfaces.data.generator;

import com.soltevo.oci.core.interfaces.MetaDataObjectType;
import com.soltevo.oci.metadata.interfaces.Unit;
import com.soltevo.oci.metadata.interfaces.data.DbQueryProperties;
import com.soltevo.oci.metadata.interfaces.data.QueryPropertiesSupplier;
import com.soltevo.oci.metadata.interfaces.data.SearchMetaData;
import com.soltevo.oci.metadata.interfaces.data.SearchObjectMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.Type;
import com.soltevo.oci.metadata.interfaces.data.enums.AggregateType;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;

public class DiskSearchMetaDataGenerator extends SearchObjectMetaDataGenerator {

  /**
   * Both queries are keyed by the disk objid; neither has an incremental variant.
   */
  private enum Query implements QueryPropertiesSupplier {
    /**
     * Capacity is converted from GB to MB by multiplying by 1024, so 2 becomes 2048, and a speed
     * of 0 or below becomes NULL. Type, role and status each take the enum column when it is
     * non-empty and either is not OTHER or the raw column is empty; otherwise they take the raw
     * column. So typeEnum OTHER with type X gives X, typeEnum OTHER with an empty type gives
     * OTHER, and an empty typeEnum gives type. The inner join drops disks whose storage device row
     * fails its filters. The left join keeps disks that have no name row, leaving name NULL.
     */
    CONFIG("config",
        "SELECT  "
            + " p.objid, "
            + " da.name AS name, "
            + " p.isVirtual, "
            + " capacityGB * 1024 AS capacityMB, "
            + " diskgroup, "
            + " IF(speed > 0, speed, NULL) AS speed, "
            + " IF(COALESCE(p.typeEnum,'')<>''&&(p.typeEnum<>'OTHER'||COALESCE(p.type,'')=''), p.typeEnum, p.type) AS type, "
            + " location, "
            + " p.serialnumber, "
            + " IF(COALESCE(p.roleEnum,'')<>''&&(p.roleEnum<>'OTHER'||COALESCE(p.role,'')=''), p.roleEnum, p.role) AS role, "
            + " IF(COALESCE(p.statusEnum,'')<>''&&(p.statusEnum<>'OTHER'||COALESCE(p.status,'')=''), p.statusEnum, p.status) AS status, "
            + " vendor, "
            + " p.model, "
            + " d.alias AS storagename"
            + " FROM "
            + " sanscreen.disk_current p"
            + "   INNER JOIN sanscreen.device d"
            + "     ON p.storageId = d.objid"
            + "     AND d.objecttype = 'storage'"
            + "     AND d.originid = - 1"
            + "     AND d.endtime = 5000000000000"
            + "     AND d.isdead = 0"
            + "   LEFT JOIN sanscreen.disk_current_da da"
            + "     ON da.objid = p.objid",
        "p.objid"),
    /**
     * Only pools flagged includeInDwhCapacity = 1 are joined, so a disk in no such pool yields no
     * row and a disk in two pools yields two rows. The fields below read the qualified names
     * sp.objid and sp.name.
     */
    STORAGE_POOLS("storagepool", " SELECT "
        + " d.objid, "
        + " sp.objid, "
        + " sp.name"
        + " FROM sanscreen.storage_pool_to_disk_current spd "
        + " JOIN sanscreen.disk_current d "
        + "   ON d.objid = spd.diskId "
        + " JOIN sanscreen.storage_pool_current sp "
        + "   ON spd.storagePoolId = sp.objid AND sp.includeInDwhCapacity = 1", "d.objid");

    private DbQueryProperties queryProperties;

    Query(String name, String sqlQuery, String idColName) {
      queryProperties = new DbQueryProperties(name, sqlQuery, idColName);
    }

    @Override
    public DbQueryProperties getQueryProperties() {
      return queryProperties;
    }
  }

  /**
   * These two constants match the keys of the name and vendor fields declared below.
   */
  public static final String NAME_INDEXED_FIELD_ATTR = "name";
  public static final String VENDOR_INDEXED_FIELD_ATTR = "vendor";

  public DiskSearchMetaDataGenerator() {
    // Passes both queries through EnumSet.allOf, so a constant added to Query is picked up here
    // with no other change.
    super(MetaDataObjectType.DISK, EnumSet.allOf(Query.class));
  }

  public Collection<SearchMetaData> generateSearchMetaData() {
    // Name, disk size and serial number are not groupable. Disk size is summed when grouped, and
    // speed, in RPM, is averaged. The storage pool id and name fields read every pool row of a
    // disk as a list, and the id field passes an extra true flag. Performance fields cover
    // utilization, IOPS and throughput, each with total, read and write at consecutive metric
    // indices 0 to 8. Each Max field carries no index, points its indexed field name at the
    // matching total and cannot be monitored.
    return Arrays.asList(
        createInventorySearchMetaData("name", "Name", Type.TEXT,
            Query.CONFIG, "name").setGroupable(false),
        createInventorySearchMetaData("storage.name",
            "Storage", Type.TEXT, Query.CONFIG, "storagename"),
        createInventorySearchMetaData("isVirtual", "Is Virtual",
            Type.BOOLEAN,Query.CONFIG, "isVirtual"),
        createInventorySearchMetaData("diskSize.total",
            "Disk Size", Type.DOUBLE, Unit.MIB, Query.CONFIG, "capacityMB")
        .setGroupable(false).setGroupByAggregateType(AggregateType.SUM),
        createInventorySearchMetaData("diskGroup",
            "Disk Group", Type.KEYWORD, Query.CONFIG, "diskgroup"),
        createInventorySearchMetaData("speed",
            "Speed", Type.LONG, Unit.RPM, Query.CONFIG, "speed").setGroupByAggregateType(
                AggregateType.AVG),
        createInventorySearchMetaData("type", "Type",
            Type.KEYWORD, Query.CONFIG, "type"),
        createInventorySearchMetaData("location",
            "Location", Type.KEYWORD, Query.CONFIG, "location"),
        createInventorySearchMetaData("serialNumber",
            "Serial Number", Type.KEYWORD, Query.CONFIG, "serialnumber").setGroupable(false),
        createInventorySearchMetaData("role", "Role",
            Type.KEYWORD, Query.CONFIG, "role"),
        createInventorySearchMetaData("status",
            "Status", Type.KEYWORD, Query.CONFIG, "status"),
        createInventorySearchMetaData("vendor",
            "Vendor", Type.KEYWORD, Query.CONFIG, "vendor"),
        createInventorySearchMetaData("model",
            "Model", Type.KEYWORD, Query.CONFIG, "model"),
        createInventorySearchMetaData("storagePools.id", "Storage Pools Id",
            Type.LONG, Query.STORAGE_POOLS, "sp.objid", true).setIsList(),
        createInventorySearchMetaData("storagePools.name", "Storage Pools",
            Type.TEXT, Query.STORAGE_POOLS, "sp.name").setIsList(),
        createPerformanceSearchMetaData("performance.utilization.total", "Utilization - Total",
            Type.DOUBLE, Unit.PERCENTAGE)
        .setMetricIdx(0),
        createPerformanceSearchMetaData("performance.utilization.read", "Utilization - Read",
            Type.DOUBLE, Unit.PERCENTAGE)
        .setMetricIdx(1),
        createPerformanceSearchMetaData("performance.utilization.write", "Utilization - Write",
            Type.DOUBLE, Unit.PERCENTAGE)
        .setMetricIdx(2),
        createPerformanceSearchMetaData("performance.utilization.totalMax", "Utilization - Max",
            Type.DOUBLE, Unit.PERCENTAGE)
        .setIndexedFieldName("performance.utilization.total").setMonitoringAllowed(false),
        createPerformanceSearchMetaData("performance.iops.total", "IOPS - Total",
            Type.DOUBLE, Unit.IOS)
        .setMetricIdx(3),
        createPerformanceSearchMetaData("performance.iops.read", "IOPS - Read",
            Type.DOUBLE, Unit.IOS)
        .setMetricIdx(4),
        createPerformanceSearchMetaData("performance.iops.write", "IOPS - Write",
            Type.DOUBLE, Unit.IOS)
        .setMetricIdx(5),
        createPerformanceSearchMetaData("performance.iops.totalMax", "IOPS - Max",
            Type.DOUBLE, Unit.IOS)
        .setIndexedFieldName("performance.iops.total").setMonitoringAllowed(false),
        createPerformanceSearchMetaData("performance.throughput.total", "Throughput - Total",
            Type.DOUBLE, Unit.MIBS)
        .setMetricIdx(6),
        createPerformanceSearchMetaData("performance.throughput.read", "Throughput - Read",
            Type.DOUBLE, Unit.MIBS)
        .setMetricIdx(7),
        createPerformanceSearchMetaData("performance.throughput.write", "Throughput - Write",
            Type.DOUBLE, Unit.MIBS)
        .setMetricIdx(8),
        createPerformanceSearchMetaData("performance.throughput.totalMax", "Throughput - Max",
            Type.DOUBLE, Unit.MIBS)
        .setIndexedFieldName("performance.throughput.total").setMonitoringAllowed(false)
        );
  }

}
