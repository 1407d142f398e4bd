/*
 * Declares a registry of metadata kept per asupVersion string and object type. It returns metadata
 * items and several sets of search attributes for each type. It also checks tenant-level tags,
 * reloads from an XML file or path, and cleans up.
 */
package com.soltevo.oci.metadata.interfaces;

import com.soltevo.oci.core.interfaces.MetaDataObjectType;
import com.soltevo.oci.metadata.interfaces.data.MetaData;
import com.soltevo.oci.metadata.interfaces.data.SearchMetaData;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface MetaDataRegistry<T extends MetaData>
{

	Set<MetaDataObjectType> getAllMetaDataObjectTypes(String asupVersion);

	Collection<T> get(String asupVersion,MetaDataObjectType element);

	Collection<SearchMetaData> getInventorySearchMetaDataAttrs(String asupVersion, MetaDataObjectType element);

	Collection<SearchMetaData> getExtendedInventorySearchMetaDataAttrs(String asupVersion, MetaDataObjectType element);
	
	Collection<SearchMetaData> getPerformanceSearchMetaDataAttrs(String asupVersion, MetaDataObjectType element);
	

	Map<MetaDataObjectType, Collection<T>> getAll(String asupVersion);

	/**
	 * Implementations that do not override this throw UnsupportedOperationException, so callers
	 * must know the registry supports versioned lookups.
	 */
	default VersionedSearchMetaData getVersionedSearchMetaData(String asupVersion) { throw new UnsupportedOperationException("Method not supported by the current implementation."); };

	public SearchMetaData get(String asupVersion, MetaDataObjectType element, String attribute);

	public Collection<SearchMetaData> getGlobalSearchMetaDataAttrs(String arrayId,
			MetaDataObjectType objType);

	public boolean contains(String tenantId, MetaDataObjectType objType, String tag);

	/**
	 * The two reload overloads both take a tenant id; one takes the XML as a File and the other as
	 * a path string.
	 */
	public void reload(String tenantId, File xmlFile);

	public void reload(String tenantId, String xmlFilePath);

	public void cleanUp();

}
