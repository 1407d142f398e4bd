/*
 * Holds one audit log entry: which component and action it records, who acted, when, a free-text
 * detail and the client address. It has no setters, so each value is fixed once a constructor has
 * set it. The writer builds these before insertion with the id-less constructor, and the record is
 * then handed to the audit table.
 */
package com.soltevo.oci.platform.common.audit;

import com.soltevo.oci.platform.common.audit.interfaces.data.AuditComponent;

public class Audit {

    private Long id;
    private AuditComponent auditComponent;
    private String actionType;
    private String displayName;
    private String userName;
    private Long userId;
    private Long time;
    private String details;
    private String ip;

    /**
     * The id arrives as a primitive long and is boxed into the Long field, so getId never returns
     * null for an object built here.
     */
    public Audit(long id, AuditComponent auditComponent, String actionType, String displayName, String userName, 
            Long userId, Long time, String details, String ip) {
        this.auditComponent = auditComponent;
        this.actionType = actionType;
        this.details = details;
        this.id = id;
        this.time = time;
        this.userId = userId;
        this.userName = userName;
        // A null display name becomes an empty string, because the writer calls
        // getDisplayName().isEmpty() and would otherwise fail on entries without a display name.
        this.displayName = displayName == null ? "" : displayName;
        this.ip = ip;
    }

    /**
     * Used for entries not yet stored: the id is set to -1, and the key comes from the table on
     * insert.
     */
    public Audit(AuditComponent auditComponent, String actionType, String displayName, String userName, 
            Long userId, Long time, String details, String ip) {
        this(-1, auditComponent, actionType, displayName, userName, userId, time, details, ip);
    }

    public AuditComponent getAuditComponent() {
        return auditComponent;
    }

    public String getActionType() {
        return actionType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUserName() {
        return userName;
    }
    
    public Long getUserId() {
        return userId;
    }

    public Long getTime() {
        return time;
    }

    public String getDetails() {
        return details;
    }

    public Long getId() {
        return id;
    }

    public String getIp() {
        return ip;
    }
    
    /**
     * String fields are wrapped in single quotes while numbers and the component are printed bare,
     * so a null string shows as 'null'.
     */
    @Override
    public String toString() {
        return "Audit{" +
                "id=" + id +
                ", auditComponent=" + auditComponent +
                ", actionType='" + actionType + '\'' +
                ", displayName='" + displayName + '\'' +
                ", userName='" + userName + '\'' +
                ", userId=" + userId +
                ", time=" + time +
                ", details='" + details + '\'' +
                ", ip='" + ip + '\'' +
                '}';
    }
}
