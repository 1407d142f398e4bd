/*
 * Declares the two searchable performance fields of NAS performance paths, both marked advanced.
 * The constructor registers an empty query set, so neither field reads a query column.
 */
package com.soltevo.oci.metadata.interfaces.data.generator;

import com.soltevo.oci.core.interfaces.MetaDataObjectType;
import com.soltevo.oci.metadata.interfaces.Unit;
import com.soltevo.oci.metadata.interfaces.data.SearchMetaData;
import com.soltevo.oci.metadata.interfaces.data.SearchObjectMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.Type;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class NasPerfPathSearchMetaDataGenerator extends SearchObjectMetaDataGenerator{

    public NasPerfPathSearchMetaDataGenerator() {
        super(MetaDataObjectType.NAS_PERF_PATH, Collections.emptySet());
    }

    @Override
    public Collection<SearchMetaData> generateSearchMetaData() {
        // The Max field takes no metric index and points setIndexedFieldName at the total field,
        // which holds index 0.
        return Arrays.asList(
        		createPerformanceSearchMetaData("performance.observedNFSv3Iops.total", "Observed NFSv3 IOPS - Total", Type.DOUBLE, Unit.IOS).setAdvanced().setMetricIdx(0),
                createPerformanceSearchMetaData("performance.observedNFSv3Iops.totalMax", "Observed NFSv3 IOPS - Max", Type.DOUBLE, Unit.IOS).setIndexedFieldName("performance.observedNFSv3Iops.total").setAdvanced()
            );
 
    }
}
