/*
 * Narrows batch properties to query suppliers, so implementations supply only the driving query
 * and sub-queries.
 */
package com.soltevo.oci.metadata.interfaces;

import com.soltevo.oci.metadata.interfaces.data.PropertiesSupplier;
import com.soltevo.oci.metadata.interfaces.data.QueryPropertiesSupplier;

import java.util.ArrayList;
import java.util.List;

public interface BatchQueryProperties extends BatchProperties{
	public abstract QueryPropertiesSupplier getDrivingQuery();

	public default PropertiesSupplier getDrivingProperties() {
		return getDrivingQuery();
	}
	public abstract List<QueryPropertiesSupplier> getSubQueries();
	public default List<PropertiesSupplier> getSubProperties() {
		// Returns a new list on each call, so changes to it do not reach the list from
		// getSubQueries.
		return new ArrayList<>(getSubQueries());
	}
	/**
	 * By default, returns a supplier whose value is null.
	 */
	public default QueryPropertiesSupplier getAnnotationQuery() { return () -> null; }
}
