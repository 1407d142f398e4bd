/*
 * Describes a batch whose size and name have defaults, while implementations supply the driving
 * properties and the list of sub-properties.
 */
package com.soltevo.oci.metadata.interfaces;

import com.soltevo.oci.metadata.interfaces.data.PropertiesSupplier;
import com.soltevo.oci.properties.ContainerInjectedProperties;

import java.util.List;

public interface BatchProperties {
	public default int getBatchSize()
	{
		return ContainerInjectedProperties.getInteger("INDEXER_BATCH_SIZE", "1000");
	}
	public default String getName()
	{
		// Defaults to the implementing class's fully qualified name.
		return this.getClass().getName();
	}
	public abstract PropertiesSupplier getDrivingProperties();
	public abstract List<PropertiesSupplier> getSubProperties();
}
