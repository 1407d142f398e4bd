/*
 * Declares the search metadata for violations: one CONFIG query reads objid and name from
 * serviceassurance.violation, and generateSearchMetaData maps that query's name column to a single
 * text field. The base class receives the violation object type and every Query constant, and the
 * field refers back to Query.CONFIG.
 */
package com.soltevo.oci.metadata.interfaces.data.generator;

import com.soltevo.oci.core.interfaces.MetaDataObjectType;
import com.soltevo.oci.metadata.interfaces.data.DbQueryProperties;
import com.soltevo.oci.metadata.interfaces.data.QueryPropertiesSupplier;
import com.soltevo.oci.metadata.interfaces.data.SearchMetaData;
import com.soltevo.oci.metadata.interfaces.data.SearchObjectMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.Type;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;

public class ViolationSearchMetaDataGenerator extends SearchObjectMetaDataGenerator {
	public static final String NAME_INDEXED_FIELD_ATTR = "name";

	public ViolationSearchMetaDataGenerator() {
		// EnumSet.allOf passes every Query constant, so a new constant reaches the base class with
		// no change here.
		super(MetaDataObjectType.VIOLATION, EnumSet.allOf(Query.class));
	}

	private enum Query implements QueryPropertiesSupplier {
		CONFIG("config", " SELECT objid, name FROM serviceassurance.violation", "objid");

		private DbQueryProperties queryProperties;

		Query(final String name, final String sqlQuery, final String idColName) {
			this.queryProperties = new DbQueryProperties(name, sqlQuery, idColName);
		}

		Query(final String name, final String sqlQuery, final String incrementalQuery, final String idColName) {
			this.queryProperties = new DbQueryProperties(name, sqlQuery, incrementalQuery, idColName);
		}

		@Override
		public DbQueryProperties getQueryProperties() {
			return this.queryProperties;
		}
	}

	@Override
	public Collection<SearchMetaData> generateSearchMetaData() {

		// The returned list is immutable and holds exactly one field, which is searchable globally
		// and marked advanced.
		return Collections.singletonList(
				createInventorySearchMetaData(NAME_INDEXED_FIELD_ATTR, "Name", Type.TEXT, Query.CONFIG, "name")
						.setGlobalSearch()
						.setAdvanced()
		);
	}
}
