/*
 * Declares, for port objects, which searchable fields exist and which SQL query fills each one.
 * Four queries pull port data: the port's own configuration, what it is connected to, the
 * controller seen on it, and its fabric membership. Each query returns rows keyed by a port id
 * column, pId. generateSearchMetaData then ties each inventory field to one query and one result
 * column by name, and adds performance metric fields that carry a metric index and no query. Any
 * column name used there must match an alias in the matching SQL text exactly.
 */
package com.soltevo.oci.metadata.interfaces.data.generator;

import com.soltevo.oci.common.CommonConstant;
import com.soltevo.oci.core.interfaces.MetaDataObjectType;
import com.soltevo.oci.metadata.interfaces.Unit;
import com.soltevo.oci.metadata.interfaces.data.DbQueryProperties;
import com.soltevo.oci.metadata.interfaces.data.QueryPropertiesSupplier;
import com.soltevo.oci.metadata.interfaces.data.SearchMetaData;
import com.soltevo.oci.metadata.interfaces.data.SearchObjectMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.Type;
import com.soltevo.oci.metadata.interfaces.data.customSort.NaturalSortingValueNormalizer;
import com.soltevo.oci.metadata.interfaces.data.enums.AggregateType;
import com.soltevo.oci.metadata.interfaces.data.enums.PortContainerType;
import com.soltevo.oci.metadata.interfaces.data.enums.PortContainerTypeConverter;
import com.soltevo.oci.metadata.interfaces.data.enums.PortType;
import com.soltevo.oci.metadata.interfaces.data.enums.PortTypeConverter;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;

/**
 * Builds the search metadata for the PORT object type on top of SearchObjectMetaDataGenerator,
 * which receives the query set through its constructor and the field list through
 * generateSearchMetaData.
 */
public class PortSearchMetaDataGenerator extends SearchObjectMetaDataGenerator {

    /**
     * Field path for the port name, tied to the CONFIG column name, which falls back to the WWN
     * when the port has no name.
     */
    public static final String NAME_INDEXED_FIELD_ATTR = "name";
    /**
     * Field path for the port WWN; it is a KEYWORD, globally searchable and not groupable.
     */
    public static final String WWN_INDEXED_FIELD_ATTR = "wwn";
    /**
     * Dotted field path for the type of the device that owns the port; its values come from the
     * CONFIG column deviceType and pass through PortContainerTypeConverter.
     */
    public static final String DEVICE_TYPE_INDEXED_ATTR = "device.type";
    /**
     * Dotted field path for the owning device's display name, read from the CONFIG column
     * deviceName.
     */
    public static final String DEVICE_NAME_INDEXED_FIELD_ATTR = "device.name";

    /**
     * Passes every Query constant to the parent through EnumSet.allOf, so a constant added to the
     * enum is registered with no change here.
     */
    public PortSearchMetaDataGenerator() {
        super(MetaDataObjectType.PORT, EnumSet.allOf(Query.class));
    }

    /**
     * Each constant pairs a source name with one SQL text and the id column pId. Every SELECT,
     * including each branch of a UNION ALL, aliases a port object id to pId, so rows from
     * different queries refer to the same port key. The statements are built by string
     * concatenation with CommonConstant values. Each JOIN on device, attribute or connectivity
     * also filters on MERGE_ORIGINATOR and END_DATE_STRING, so only rows carrying that originator
     * and that end time are read.
     */
    private enum Query implements QueryPropertiesSupplier {
        /**
         * Returns one row per port that is not generated (isGenerated = 0) and whose device is not
         * a LogicalSwitch. Integer fields use -2147483648 as a sentinel that becomes NULL, and
         * speed also maps -1 to NULL; a port with speed -1 gets a NULL speed. A NULL name falls
         * back to the WWN. For deviceType, a root of Host, Tape or Storage wins. Otherwise a
         * Switch whose Type attribute is one of the four NPV values reports NPV_SWITCH. For
         * example, a Switch device with Type NPV_HUB and no root row gives root.objecttype NULL,
         * the IN test fails, and the result is NPV_SWITCH. In every other case the device's own
         * objecttype is used.
         */
        CONFIG("config",
                " SELECT " +
                        "     p.objid AS pId, " +
                        "     IF(p.isdead = 0, 1, 0) AS isActive, " +
                        "     p.wwn AS wwn, " +
                        "     p.type AS type, " +
                        "     IF(p.portnumber = -2147483648, NULL, p.portnumber) AS portIndex, " +
                        "     IF(p.blade = -2147483648, NULL, p.blade) AS blade, " +
                        "     IFNULL(p.name, p.wwn) AS name, " +
                        "     IF(p.portspeed = -2147483648 OR p.portspeed=-1, NULL, p.portspeed) AS speed, " +
                        "     p.gbictype AS gbicType, " +
                        "     da.fc4protocol AS fc4Protocol, " +
                        "     IF(root.objecttype IN ('Host', 'Tape', 'Storage'), " +
                        "         root.objecttype, " +
                        "         IF(device.objecttype = 'Switch' AND at.value IS NOT NULL AND at.value IN ('NPV_CHASSIS','NPV_LOGICAL','NPV_PHYSICAL','NPV_HUB'), " +
                        "            'NPV_SWITCH', " +
                        "            device.objecttype)) AS deviceType, " +
                        "     IF (root.objecttype IN ('Host', 'TAPE', 'Storage', 'Switch'), " +
                        "              root.objid,  device.objid) AS deviceId, " +
                        "     IF(root.objecttype IN ('Host', 'Tape', 'Storage'), " +
                        "         root.alias, device.alias) AS deviceName, " +
                        "     device.wwn AS nodeWwn " +
                        " FROM " +
                        "     sanscreen.port_current p " +
                        " JOIN " +
                        "     sanscreen.port_current_da da " +
                        " ON " +
                        "     p.objid = da.objid AND " +
                        "     p.isGenerated = 0 " +
                        " JOIN " +
                            "     sanscreen.device device " +
                        " ON " +
                        "     p.deviceid = device.objid AND " +
                        "     device.objecttype != 'LogicalSwitch' AND " +
                        "     device.originid = " + CommonConstant.MERGE_ORIGINATOR + " AND " +
                        "     device.endtime = " + CommonConstant.END_DATE_STRING +
                        " LEFT JOIN " +
                            "     sanscreen.attribute at " +
                        " ON " +
                        "     device.objid = at.objid AND " +
                        "     at.name = 'Type' AND " +
                        "     at.originid = " + CommonConstant.MERGE_ORIGINATOR + " AND " +
                        "     at.endtime = " + CommonConstant.END_DATE_STRING +
                        " LEFT JOIN " +
                            "     sanscreen.device root " +
                        " ON " +
                        "     device.rootid = root.objid AND " +
                        "     root.originid = " + CommonConstant.MERGE_ORIGINATOR + " AND " +
                        "     root.endtime = " + CommonConstant.END_DATE_STRING,
                "pId"),

        /**
         * UNION ALL of four SELECTs, so a port can get several rows, one per connection, which
         * suits the list fields fed from this query. The first branch keys on the name-server
         * switch port and describes the attached nx port, using the same root and NPV rules as
         * CONFIG. The second branch keys on the nx port, describes the switch port it attaches to,
         * and labels it 'Switch'. The last two branches read switch-to-switch links from the
         * connectivity table, once from the source side and once from the target side, so each end
         * lists the other. Both skip rows whose other end is -1. UNION ALL keeps duplicate rows.
         */
        CONNECTIVITY("connectivity",
                " SELECT " +
                        "     ns.switchPortId AS pId, " +
                        "     IFNULL(p.name, p.wwn) AS connectedPortName, " +
                        "     p.wwn AS connectedPortWwn, " +
                        "     d.wwn AS connectedNodeWwn, " +
                        "     IF(r.objecttype IN ('Host', 'Tape', 'Storage', 'Switch'), " +
                        "         r.alias, d.alias) AS connectedDeviceName, " +
                        "     IF(r.objecttype IN ('Host', 'Tape', 'Storage'), " +
                        "         r.objecttype, " +
                        "         IF(d.objecttype = 'Switch' AND at.value IS NOT NULL AND at.value IN ('NPV_CHASSIS','NPV_LOGICAL','NPV_PHYSICAL','NPV_HUB'), " +
                        "            'NPV_SWITCH', " +
                        "            d.objecttype)) AS connectedDeviceType " +
                        " FROM " +
                        "     sanscreen.fc_name_server_entry_current ns " +
                        " JOIN " +
                        "     sanscreen.port_current p " +
                        " ON " +
                        "     p.objid = ns.nxPortId AND " +
                        "     p.isGenerated = 0 " +
                        " JOIN " +
                        "     sanscreen.device d " +
                        " ON " +
                        "     p.deviceid = d.objid AND " +
                        "     d.originid = " + CommonConstant.MERGE_ORIGINATOR + " AND " +
                        "     d.endtime = " + CommonConstant.END_DATE_STRING + " " +
                        " LEFT JOIN " +
                            "     sanscreen.device r " +
                        " ON " +
                        "     d.rootid = r.objid AND " +
                        "     r.originid = " + CommonConstant.MERGE_ORIGINATOR + " AND " +
                        "     r.endtime = " + CommonConstant.END_DATE_STRING + " " +
                        " LEFT JOIN " +
                            "     sanscreen.attribute at " +
                        " ON " +
                        "     d.objid = at.objid AND " +
                        "     at.name = 'Type' AND " +
                        "     at.originid = " + CommonConstant.MERGE_ORIGINATOR + " AND " +
                        "     at.endtime = " + CommonConstant.END_DATE_STRING +
                        " UNION ALL " +
                        " SELECT " +
                        "     ns.nxPortId AS pId, " +
                        "     IFNULL(p.name, p.wwn) AS connectedPortName, " +
                        "     p.wwn AS connectedPortWwn, " +
                        "     d.wwn AS connectedNodeWwn, " +
                        "     d.alias AS connectedDeviceName, " +
                        "     'Switch' AS connectedDeviceType " +
                        " FROM " +
                        "     sanscreen.fc_name_server_entry_current ns " +
                        " JOIN " +
                        "     sanscreen.port_current p " +
                        " ON " +
                        "     p.objid = ns.switchPortId AND " +
                        "     p.isGenerated = 0 " +
                        " JOIN " +
                        "     sanscreen.device d " +
                        " ON " +
                        "     p.deviceid = d.objid AND " +
                        "     d.originid = " + CommonConstant.MERGE_ORIGINATOR + " AND " +
                        "     d.endtime = " + CommonConstant.END_DATE_STRING + " " +
                        " UNION ALL " +
                        " SELECT " +
                        "     src_port.objid AS pId, " +
                        "     IFNULL(dst_port.name, dst_port.wwn) AS connectedPortName, " +
                        "     dst_port.wwn AS connectedPortWwn, " +
                        "     dst_device.wwn AS connectedNodeWwn, " +
                        "     dst_device.alias AS connectedDeviceName, " +
                        "     'Switch' AS connectedDeviceType " +
                        " FROM " +
                        "      sanscreen.port_current src_port " +
                        " JOIN " +
                        "     sanscreen.device src_device " +
                        " ON " +
                        "     src_port.isGenerated = 0 AND " +
                        "     src_port.deviceid = src_device.objid AND " +
                        "     src_device.objecttype = 'Switch' AND " +
                        "     src_device.originid = " + CommonConstant.MERGE_ORIGINATOR + " AND " +
                        "     src_device.endtime = " + CommonConstant.END_DATE_STRING + " " +
                        " JOIN " +
                        "     sanscreen.connectivity c " +
                        " ON " +
                        "     c.sourceportid = src_port.objid AND " +
                        "     c.targetportid != -1 AND " +
                        "     c.originid = " + CommonConstant.MERGE_ORIGINATOR + " AND " +
                        "     c.endtime = " + CommonConstant.END_DATE_STRING + " " +
                        " JOIN " +
                        "     sanscreen.port_current dst_port " +
                        " ON " +
                        "     dst_port.isGenerated = 0 AND " +
                        "     dst_port.objid = c.targetportid " +
                        "  JOIN " +
                        "     sanscreen.device dst_device " +
                        " ON " +
                        "     dst_port.deviceid = dst_device.objid AND " +
                        "     dst_device.objecttype = 'Switch' AND " +
                        "     dst_device.originid = " + CommonConstant.MERGE_ORIGINATOR + " AND " +
                        "     dst_device.endtime = " + CommonConstant.END_DATE_STRING + " " +
                        " UNION ALL " +
                        " SELECT " +
                        "     src_port.objid AS pId, " +
                        "     IFNULL(dst_port.name, dst_port.wwn) AS connectedPortName, " +
                        "     dst_port.wwn AS connectedPortWwn, " +
                        "     dst_device.wwn AS connectedNodeWwn, " +
                        "     dst_device.alias AS connectedDeviceName, " +
                        "     'Switch' AS connectedDeviceType " +
                        " FROM " +
                        "      sanscreen.port_current src_port " +
                        " JOIN " +
                        "     sanscreen.device src_device " +
                        " ON " +
                        "     src_port.isGenerated = 0 AND " +
                        "     src_port.deviceid = src_device.objid AND " +
                        "     src_device.objecttype = 'Switch' AND " +
                        "     src_device.originid = " + CommonConstant.MERGE_ORIGINATOR + " AND " +
                        "     src_device.endtime = " + CommonConstant.END_DATE_STRING + " " +
                        " JOIN " +
                        "     sanscreen.connectivity c " +
                        " ON " +
                        "     c.targetportid = src_port.objid AND " +
                        "     c.sourceportid != -1 AND " +
                        "     c.originid = " + CommonConstant.MERGE_ORIGINATOR + " AND " +
                        "     c.endtime = " + CommonConstant.END_DATE_STRING + " " +
                        " JOIN " +
                        "     sanscreen.port_current dst_port " +
                        " ON " +
                        "     dst_port.isGenerated = 0 AND " +
                        "     dst_port.objid = c.sourceportid " +
                        " JOIN " +
                        "     sanscreen.device dst_device " +
                        " ON " +
                        "     dst_port.deviceid = dst_device.objid AND " +
                        "     dst_device.objecttype = 'Switch' AND " +
                        "     dst_device.originid = " + CommonConstant.MERGE_ORIGINATOR + " AND " +
                        "     dst_device.endtime = " + CommonConstant.END_DATE_STRING + " ",
                "pId"),

        /**
         * Both branches read the controller of the port that matches ns.nxPortId, and only
         * non-null controllers. The first branch reports it under the switch port id and removes
         * repeated rows with DISTINCT. The second reports it under the nx port's own id. DISTINCT
         * applies only to the first branch, and UNION ALL does not remove rows repeated across the
         * two branches.
         */
        CONTROLLER("controller",
                " SELECT DISTINCT " +
                        "     ns.switchPortId AS pId, " +
                        "     p.controller AS controller " +
                        " FROM " +
                        "     sanscreen.fc_name_server_entry_current ns " +
                        " JOIN " +
                        "     sanscreen.port_current p " +
                        " ON " +
                        "     p.isGenerated = 0 AND " +
                        "     p.objid = " + "ns.nxPortId AND " +
                        "     p.controller IS NOT NULL " +
                        " UNION ALL " +
                        " SELECT " +
                        "     ns.nxPortId AS pId, " +
                        "     p.controller AS controller " +
                        " FROM " +
                        "     sanscreen.fc_name_server_entry_current ns " +
                        " JOIN " +
                        "     sanscreen.port_current p " +
                        " ON " +
                        "     p.isGenerated = 0 AND " +
                        "     p.objid = ns.nxPortId AND " +
                        "     p.controller IS NOT NULL " +
                        " ",
                "pId"),

        /**
         * Port-to-fabric links come from the staging_port_to_fabric table, and the fabric itself
         * is read as a device row, so a port in two fabrics yields two rows. The VSANId attribute
         * is LEFT JOINed, so a fabric without it still appears with a NULL vsanId. The attribute
         * value is compared as text, and the string '-2147483648' is turned into NULL.
         */
        FABRICS("fabric",
                " SELECT " +
                        "      p2f.portId AS pId, " +
                        "      f.objid AS fabricId, " +
                        "     f.alias AS fabricName, " +
                        "     IF(a.value = '-2147483648', NULL, a.value) AS vsanId " +
                        " FROM " +
                        "     sanscreen.staging_port_to_fabric p2f " +
                        " JOIN " +
                        "     sanscreen.port_current p " +
                        " ON " +
                        "     p.objid = p2f.portId AND " +
                        "     p.isGenerated = 0 " +
                        " JOIN " +
                        "     sanscreen.device f " +
                        " ON " +
                        "     f.objid = p2f.fabricId AND " +
                        "     f.originid = " + CommonConstant.MERGE_ORIGINATOR + " AND " +
                        "     f.endtime = " + CommonConstant.END_DATE_STRING + " " +
                        " LEFT JOIN " +
                        "     sanscreen.attribute a " +
                        " ON " +
                        "     f.objid = a.objid AND " +
                        "     a.name = 'VSANId' AND " +
                        "     a.originid =  " + CommonConstant.MERGE_ORIGINATOR + " AND " +
                        "      a.endtime = " + CommonConstant.END_DATE_STRING,
                "pId");

        /**
         * Built once per constant in the constructor and handed out as is by getQueryProperties.
         */
        private DbQueryProperties queryProperties;

        /**
         * Every constant passes its source name, its SQL and pId to this constructor. The id
         * column given here must match the alias in the SELECT.
         */
        Query(String name, String sqlQuery, String idColName) {
            queryProperties = new DbQueryProperties(name, sqlQuery, idColName);
        }

        /**
         * Lets the parent class read each query's DbQueryProperties through the
         * QueryPropertiesSupplier interface.
         */
        @Override
        public DbQueryProperties getQueryProperties() {
            return queryProperties;
        }
    }

    /**
     * Returns a fixed-size list from Arrays.asList that holds the inventory fields first and the
     * performance metrics after them. Each inventory entry names a field path, a label, a type, or
     * an enum class with its converter, then the query and the column that supplies its value.
     * Entries fed from CONNECTIVITY or FABRICS call setIsList because those queries can return
     * several rows for one port. Performance entries take no query. Except for txMax and rxMax,
     * which are marked setAdvanced and get no index, each one gets a metric index, and the indices
     * run without gaps from 0 to 27.
     */
    @Override
    public Collection<SearchMetaData> generateSearchMetaData() {
        // Column names such as "speed", "deviceType" and "connectedDeviceName" must equal the
        // aliases in the chosen query's SQL. Renaming an alias without changing its entry here
        // breaks the link between the two. The name field adds a NaturalSortingValueNormalizer for
        // custom sorting. portIndex, blade and speed group with AVG. The error and BB-credit
        // counters call setAggregations with SUM three times, while traffic rates, frame rates,
        // frame sizes and utilization keep their defaults. A new indexed metric would take index
        // 28, and reusing an existing index would give two fields the same metric position.
        return Arrays.asList(
                createInventorySearchMetaData("name", "Name", Type.TEXT, Query.CONFIG, NAME_INDEXED_FIELD_ATTR).setGlobalSearch()
                        .setValueNormalizerForCustomSorting(new NaturalSortingValueNormalizer()).setGroupable(false),
                createInventorySearchMetaData("isActive", "Is Active", Type.BOOLEAN, Query.CONFIG, "isActive"),
                createInventorySearchMetaData(WWN_INDEXED_FIELD_ATTR, "WWN", Type.KEYWORD, Query.CONFIG, "wwn").setGlobalSearch().setGroupable(false),
                createInventorySearchMetaData("type", "Type", PortType.class, PortTypeConverter.INSTANCE, Query.CONFIG, "type"),
                createInventorySearchMetaData("portIndex", "Port Index", Type.INT, Query.CONFIG, "portIndex").setGroupByAggregateType(AggregateType.AVG),
                createInventorySearchMetaData("blade", "Blade", Type.INT, Query.CONFIG, "blade").setGroupByAggregateType(AggregateType.AVG),
                createInventorySearchMetaData("speed", "Port Speed", Type.INT, Unit.GBPS, Query.CONFIG, "speed").setGroupByAggregateType(AggregateType.AVG),
                createInventorySearchMetaData("gbicType", "GBIC", Type.KEYWORD, Query.CONFIG, "gbicType"),
                createInventorySearchMetaData("fc4Protocol", "FC4 Protocol", Type.KEYWORD, Query.CONFIG, "fc4Protocol"),
                createInventorySearchMetaData(DEVICE_TYPE_INDEXED_ATTR, "Device Type", PortContainerType.class, PortContainerTypeConverter.INSTANCE, Query.CONFIG, "deviceType"),
                createInventorySearchMetaData(DEVICE_NAME_INDEXED_FIELD_ATTR, "Device", Type.TEXT, Query.CONFIG, "deviceName"),
                createInventorySearchMetaData("device.id", "Device Id", Type.LONG, Query.CONFIG, "deviceId"),
                createInventorySearchMetaData("nodeWwn", "Node WWN", Type.KEYWORD, Query.CONFIG, "nodeWwn").setGroupable(false),
                createInventorySearchMetaData("controller", "Controller", Type.KEYWORD, Query.CONTROLLER, "controller"),
                createInventorySearchMetaData("connectedPorts.device.name", "Connected Device", Type.TEXT, Query.CONNECTIVITY, "connectedDeviceName"
                ).setGroupable(true).setIsList(),
                createInventorySearchMetaData("connectedPorts.device.type", "Connected Device Type", PortContainerType.class, PortContainerTypeConverter.INSTANCE, Query.CONNECTIVITY, "connectedDeviceType").setIsList(),
                createInventorySearchMetaData("connectedPorts.name", "Connected Port", Type.TEXT, Query.CONNECTIVITY, "connectedPortName").setIsList(),
                createInventorySearchMetaData("connectedPorts.wwn", "Connected Port WWN", Type.KEYWORD, Query.CONNECTIVITY, "connectedPortWwn").setGroupable(false).setIsList(),
                createInventorySearchMetaData("connectedPorts.nodeWwn", "Connected Node WWN", Type.KEYWORD, Query.CONNECTIVITY, "connectedNodeWwn").setGroupable(false).setIsList(),
                createInventorySearchMetaData("fabrics.name", "Fabric", Type.TEXT, Query.FABRICS, "fabricName").setIsList(),
                createInventorySearchMetaData("fabrics.id", "Fabric Id", Type.LONG, Query.FABRICS, "fabricId", true).setIsList(),
                createInventorySearchMetaData("fabrics.vsanId", "VSAN ID", Type.KEYWORD, Query.FABRICS, "vsanId").setGroupable(false).setIsList(),
                // Metrics - performance
                createPerformanceSearchMetaData("performance.trafficRate.rx", "Traffic - Rx", Type.DOUBLE, Unit.MIBS).setMetricIdx(0),
                createPerformanceSearchMetaData("performance.trafficRate.tx", "Traffic - Tx", Type.DOUBLE, Unit.MIBS).setMetricIdx(1),
                createPerformanceSearchMetaData("performance.trafficRate.total", "Traffic - Total", Type.DOUBLE, Unit.MIBS).setMetricIdx(2),
                createPerformanceSearchMetaData("performance.portErrors.crc", "CRC Errors", Type.LONG, Unit.NONE)
                        .setAggregations(AggregateType.SUM, AggregateType.SUM, AggregateType.SUM).setMetricIdx(3),
                createPerformanceSearchMetaData("performance.portErrors.syncLoss", "Sync Loss Count", Type.LONG, Unit.NONE)
                        .setAggregations(AggregateType.SUM, AggregateType.SUM, AggregateType.SUM).setMetricIdx(4),
                createPerformanceSearchMetaData("performance.portErrors.signalLoss", "Signal Loss Count", Type.LONG, Unit.NONE)
                        .setAggregations(AggregateType.SUM, AggregateType.SUM, AggregateType.SUM).setMetricIdx(5),
                createPerformanceSearchMetaData("performance.portErrors.class3Discard", "Class 3 Discards", Type.LONG, Unit.NONE)
                        .setAggregations(AggregateType.SUM, AggregateType.SUM, AggregateType.SUM).setMetricIdx(6),
                createPerformanceSearchMetaData("performance.portErrors.frameTooShort", "Frame Size Too Short", Type.LONG, Unit.NONE).setAggregations(AggregateType.SUM, AggregateType.SUM, AggregateType.SUM).setMetricIdx(7),
                createPerformanceSearchMetaData("performance.portErrors.frameTooLong","Frame Size Too Long", Type.LONG, Unit.NONE).setAggregations(AggregateType.SUM, AggregateType.SUM, AggregateType.SUM).setMetricIdx(8),
                createPerformanceSearchMetaData("performance.portErrors.linkResetRx", "Link Resets - Rx", Type.LONG, Unit.NONE).setAggregations(AggregateType.SUM, AggregateType.SUM, AggregateType.SUM).setMetricIdx(9),
                createPerformanceSearchMetaData("performance.portErrors.linkResetTx", "Link Resets - Tx", Type.LONG, Unit.NONE).setAggregations(AggregateType.SUM, AggregateType.SUM, AggregateType.SUM).setMetricIdx(10),
                createPerformanceSearchMetaData("performance.portErrors.total", "Port Errors - Total", Type.LONG, Unit.NONE)
                        .setAggregations(AggregateType.SUM, AggregateType.SUM, AggregateType.SUM).setMetricIdx(11),
                createPerformanceSearchMetaData("performance.bbCreditZero.total","BB Credit Zero - Total", Type.LONG, Unit.NONE).setAggregations(AggregateType.SUM, AggregateType.SUM, AggregateType.SUM).setMetricIdx(12),
                createPerformanceSearchMetaData("performance.bbCreditZero.rx","BB Credit Zero - Rx",Type.LONG, Unit.NONE).setAggregations(AggregateType.SUM, AggregateType.SUM, AggregateType.SUM).setMetricIdx(13),
                createPerformanceSearchMetaData("performance.bbCreditZero.tx","BB Credit Zero - Tx", Type.LONG, Unit.NONE).setAggregations(AggregateType.SUM, AggregateType.SUM, AggregateType.SUM).setMetricIdx(14),
                createPerformanceSearchMetaData("performance.bbCreditZeroMs.tx","BB Credit Zero Duration - Tx", Type.DOUBLE, Unit.MILLISECONDS).setAggregations(AggregateType.SUM, AggregateType.SUM, AggregateType.SUM).setMetricIdx(15),
                createPerformanceSearchMetaData("performance.portErrors.encIn","Encoding Inside Frame Error Received", Type.LONG, Unit.NONE).setAggregations(AggregateType.SUM, AggregateType.SUM, AggregateType.SUM).setMetricIdx(16),
                createPerformanceSearchMetaData("performance.portErrors.encOut","Encoding Outside Frame Error Received", Type.LONG, Unit.NONE).setAggregations(AggregateType.SUM, AggregateType.SUM, AggregateType.SUM).setMetricIdx(17),
                createPerformanceSearchMetaData("performance.portErrors.linkFailure","Link Failures", Type.LONG, Unit.NONE).setAggregations(AggregateType.SUM, AggregateType.SUM, AggregateType.SUM).setMetricIdx(18),
                createPerformanceSearchMetaData("performance.portErrors.timeoutDiscardTx","Timeout Discard Frames - Tx",Type.LONG, Unit.NONE).setAggregations(AggregateType.SUM, AggregateType.SUM, AggregateType.SUM).setMetricIdx(19),
                createPerformanceSearchMetaData("performance.trafficFrameRate.tx", "Frame Rate - Tx", Type.DOUBLE, Unit.FRAME_SEC).setMetricIdx(20),
                createPerformanceSearchMetaData("performance.trafficFrameRate.rx", "Frame Rate - Rx", Type.DOUBLE, Unit.FRAME_SEC).setMetricIdx(21),
                createPerformanceSearchMetaData("performance.trafficFrameRate.total", "Frame Rate - Total", Type.DOUBLE, Unit.FRAME_SEC).setMetricIdx(22),
                createPerformanceSearchMetaData("performance.trafficFrameSizeAvg.tx", "Frame Size Average - Tx", Type.LONG, Unit.BYTES_FRAME).setMetricIdx(23),
                createPerformanceSearchMetaData("performance.trafficFrameSizeAvg.rx", "Frame Size Average - Rx", Type.LONG, Unit.BYTES_FRAME).setMetricIdx(24),
                // Traffic Utilization
                createPerformanceSearchMetaData("performance.trafficUtilization.tx", "Traffic Utilization - Tx", Type.DOUBLE, Unit.PERCENTAGE).setMetricIdx(25),
                createPerformanceSearchMetaData("performance.trafficUtilization.txMax", "Traffic Utilization Max - Tx", Type.DOUBLE, Unit.PERCENTAGE).setAdvanced(),
                createPerformanceSearchMetaData("performance.trafficUtilization.rx", "Traffic Utilization - Rx", Type.DOUBLE, Unit.PERCENTAGE).setMetricIdx(26),
                createPerformanceSearchMetaData("performance.trafficUtilization.rxMax", "Traffic Utilization Max - Rx", Type.DOUBLE, Unit.PERCENTAGE).setAdvanced(),
                createPerformanceSearchMetaData("performance.trafficUtilization.total", "Traffic Utilization - Total", Type.DOUBLE, Unit.PERCENTAGE).setMetricIdx(27)
        );
    }
}
