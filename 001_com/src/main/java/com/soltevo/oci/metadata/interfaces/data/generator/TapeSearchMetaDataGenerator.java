package com.soltevo.oci.metadata.interfaces.data.generator;

import com.soltevo.oci.common.CommonConstant;
import com.soltevo.oci.core.interfaces.MetaDataObjectType;
import com.soltevo.oci.metadata.interfaces.data.DbQueryProperties;
import com.soltevo.oci.metadata.interfaces.data.QueryPropertiesSupplier;
import com.soltevo.oci.metadata.interfaces.data.SearchMetaData;
import com.soltevo.oci.metadata.interfaces.data.SearchObjectMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.Type;
import com.soltevo.oci.metadata.interfaces.data.enums.AggregateType;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;

/**
 * Supplies search metadata for tapes from a single CONFIG query.
 */
public class TapeSearchMetaDataGenerator extends SearchObjectMetaDataGenerator {

	public static final String NAME_INDEXED_FIELD_ATTR = "name";
	public static final String IP_INDEXED_FIELD_ATTR = "ip";
	public static final String VENDOR_INDEXED_FIELD_ATTR = "vendor";
	private static final String SERIAL_NUMBER_INDEXED_FIELD_ATTR = "serialNumber";

	private final static String FC_PORT_COUNT_FIELD_ATTR = "fcPortCount";

	public TapeSearchMetaDataGenerator() {
		super(MetaDataObjectType.TAPE, EnumSet.allOf(Query.class));
	}

	// fcPortCount counts the ports of the tape and of its child devices (chassis and drives)
	private enum Query implements QueryPropertiesSupplier {
		/**
		 * parent is the tape and child is each device whose rootid points at it. A port matches
		 * when it belongs to the parent or to any child. The child and attribute joins multiply
		 * rows, so COUNT(DISTINCT p.objid) counts each port once. For example, a tape with 1 port
		 * and 2 children with 2 ports each gives fcPortCount 5. The child join is a left join and
		 * the other joins are inner joins: a tape with no attribute row sharing its originid and
		 * endtime, or no port, produces no row.
		 */
		CONFIG("config", " SELECT "
				+ "  parent.objid,"
				+ "  parent.alias AS NAME,"
				+ "  parent.identifier,"
				+ "  parent.ip,"
				+ "  MAX(IF(a.name = 'Manufacturer',a.value, NULL ) ) AS vendor,"
				+ "  MAX(IF(a.name = 'SerialNumber',a.value,NULL)) AS serialNumber, "
				+ "  IF((parent.isdead = 0),1,0) AS isActive, "
				+ "  COUNT(DISTINCT(p.objid)) AS fcPortCount "
				+ "  FROM "
				+ "  sanscreen.device parent "
				+ "  LEFT JOIN sanscreen.device child "
				+ "  ON child.rootid = parent.objid "
				+ " AND child.originid = " + CommonConstant.MERGE_ORIGINATOR + " AND child.endtime = " + CommonConstant.END_DATE_STRING + " "
				+ " JOIN sanscreen.attribute a "
				+ " ON parent.objid = a.objid AND a.originid = parent.originid AND a.endtime = parent.endtime"
				+ " AND parent.objecttype = 'Tape' AND parent.originid = " + CommonConstant.MERGE_ORIGINATOR + " AND parent.endtime = " + CommonConstant.END_DATE_STRING
				+ " INNER JOIN  sanscreen.port_current p "
				+ " ON parent.objid = p.deviceid OR child.objid = p.deviceid "
				+ " GROUP BY parent.objid;", "parent.objid");

		private DbQueryProperties queryProperties;

		Query(final String name, final String sqlQuery, final String idColName) {
			this.queryProperties = new DbQueryProperties(name, sqlQuery, idColName);
		}

		@Override
		public DbQueryProperties getQueryProperties() {
			return this.queryProperties;
		}
	}

	@Override
	public Collection<SearchMetaData> generateSearchMetaData() {

		// fcPortCount is summed when results are grouped. Identifier and IP are read through the
		// qualified parent columns, while the other fields use the column aliases.
		return Arrays.asList(
				createInventorySearchMetaData(NAME_INDEXED_FIELD_ATTR, "Name", Type.TEXT, Query.CONFIG, "name")
						.setGlobalSearch()
						.setGroupable(false),
				createInventorySearchMetaData("identifier", "Identifier", Type.KEYWORD, Query.CONFIG, "parent.identifier")
						.setGlobalSearch()
						.setAdvanced()
						.setGroupable(false),
				createInventorySearchMetaData(IP_INDEXED_FIELD_ATTR, "IP", Type.TEXT, Query.CONFIG, "parent.ip")
						.setGlobalSearch("[ ,]+")
						.setGroupable(false),
				createInventorySearchMetaData(VENDOR_INDEXED_FIELD_ATTR, "Vendor", Type.TEXT, Query.CONFIG, "vendor")
						.setGlobalSearch(),
				createInventorySearchMetaData(SERIAL_NUMBER_INDEXED_FIELD_ATTR, "Serial Number", Type.KEYWORD, Query.CONFIG, "serialNumber")
						.setGlobalSearch()
						.setGroupable(false),
				createInventorySearchMetaData(FC_PORT_COUNT_FIELD_ATTR, "FC Port Count", Type.INT, Query.CONFIG, "fcPortCount")
						.setGroupByAggregateType(AggregateType.SUM),
				createInventorySearchMetaData("isActive", "Is Active", Type.BOOLEAN, Query.CONFIG, "isActive")
 		);
	}

}
