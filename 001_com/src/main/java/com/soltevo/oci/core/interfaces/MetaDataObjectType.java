/*
 * Enumerates the kinds of metadata object the program handles, each with a name, a display name
 * and optional alternate names used for lookup. String lookup goes through getByName or
 * getByNameIgnoreCase, which scan the constants in declaration order and test each with hasName or
 * hasNameIgnoringCase. toString and toDataLakeMeasurement both derive from the name rather than
 * from the Java constant name.
 */
package com.soltevo.oci.core.interfaces;

public enum MetaDataObjectType {
    
    DATA_SOURCE("DataSource"),
    STORAGE("Storage"),
    STORAGE_NODE("StorageNode"),
    STORAGE_VIRTUAL_MACHINE("StorageVirtualMachine"),
    STORAGE_POOL("StoragePool"),
    VOLUME("Volume"),
    INTERNAL_VOLUME("InternalVolume"),
    ISCSI_SESSION("IscsiSession"),
    ISCSI_NETWORK_PORTAL("IscsiNetworkPortal"),
    DISK("Disk"),
    HOST("Host"),
    /**
     * Example: getByName("Vmdk") and getByName("VirtualDisk") both return this constant, while
     * toString gives "HV_VirtualDisk".
     */
    HV_VIRTUAL_DISK("HV_VirtualDisk", "Vmdk", "VirtualDisk"),
    HV_DATA_STORE("HV_DataStore", "DataStore"),
    HV_VIRTUAL_MACHINE("HV_VirtualMachine", "VirtualMachine"),
    HV_NAS_SHARE("HV_NasShare", "NasShare"),
    PORT("Port"),
    FABRIC("Fabric"),
    SWITCH("Switch"),
    NPV_SWITCH("NPV Switch"),
    QTREE("Qtree"),
    QUOTA("Quota"),
    TAPE("Tape"),
    GENERIC("Generic"),
    ZONE("Zone"),
    ZONE_MEMBER("ZoneMember"),
    APPLICATION("Application"),
    SHARE("Share"),
    VIOLATION("Violation"),
    PATH("Path"),
    NAS_PERF_PATH("NasPerfPath"),
    RISK("Risk"),
    ALERT("Alert");

    // properties  
    private String name;
    private String displayName;
    /**
     * Always set to the same value as name, so getMetadataObjectType and getName return equal
     * strings.
     */
    private String metadataObjectType;
    private String[] alternateNames;


    private MetaDataObjectType(String name) {
    	// Delegating with no varargs leaves alternateNames an empty array rather than null, so the
    	// loops in hasName and hasNameIgnoringCase need no null check on it.
    	this(name, name);
    }
    
    private MetaDataObjectType(String name, String displayName, String... alternateNames) {
        this.name = name;
        this.metadataObjectType = name;
        this.displayName = displayName;
        this.alternateNames = alternateNames;
    }

    public String getMetadataObjectType() {
        return metadataObjectType;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String[] getAlternateNames() {
        return alternateNames;
    }

    /**
     * Checks the name and display name first, then the alternate names until one matches; a null
     * argument never matches.
     */
    private boolean hasName(String name) {
        boolean matches = name != null && (name.equals(this.getName()) || name.equals(this.getDisplayName()));
        
        int i = 0;
        while (name != null && !matches && i < alternateNames.length) {
            matches = name.equals(alternateNames[i]);
            i++;
        }
        
        return matches;
    }

    private boolean hasNameIgnoringCase(String name) {
    	boolean matches = name != null && (name.equalsIgnoreCase(this.getName()) || name.equalsIgnoreCase(this.getDisplayName()));
    	
        int i = 0;
        while (name != null && !matches && i < alternateNames.length) {
            matches = name.equalsIgnoreCase(alternateNames[i]);
            i++;
        }
        
        return matches;
    }
    
    @Override
    public String toString() {
        // Returns the name, not the constant name, so for HV_VIRTUAL_DISK it is "HV_VirtualDisk"
        // and valueOf cannot parse it back; use getByName for that.
        return name;
    }
    
    /**
     * Finds the type whose name, display name or one of the alternate names equals the given name
     * @param name name to look up
     * @return matching type if found otherwise null
     */
    public static MetaDataObjectType getByName(String name)
    {
        // Returns the first match in declaration order, so if two constants shared a name the
        // earlier one would win.
        for(MetaDataObjectType metaDataObjectType: MetaDataObjectType.values()) {
        	if(metaDataObjectType.hasName(name)) {
                return metaDataObjectType;         		
        	}
        }
        return null;
    }

    /**
     * Finds the type whose name, display name or one of the alternate names equals the given name ignoring case
     * @param name name to look up
     * @return matching type if found otherwise null
     */
    public static MetaDataObjectType getByNameIgnoreCase(String name)
    {
        for(MetaDataObjectType metaDataObjectType: MetaDataObjectType.values()) {
        	if(metaDataObjectType.hasNameIgnoringCase(name)) {
                return metaDataObjectType;         		
        	}
        }
        return null;
    }
    
    public String toDataLakeMeasurement() {
    	// Lowercases and turns spaces into underscores: "HV_DataStore" becomes "hv_datastore" and
    	// "NPV Switch" becomes "npv_switch".
    	return this.getName().toLowerCase().replaceAll(" ", "_");
    }
    
}
