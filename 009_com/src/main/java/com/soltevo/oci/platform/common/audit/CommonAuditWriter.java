/*
 * Turns audit events into Audit records, writes each one to the audit table and then trims the
 * table so that only recent entries stay. The public entry points differ in how they fill in the
 * user id, display name and IP. All of them pass through the synchronized saveAndPurge, which may
 * skip the entry for the internal account, or else inserts it and purges older rows in one guarded
 * step.
 */
package com.soltevo.oci.platform.common.audit;

import com.soltevo.oci.common.util.Login;
import com.soltevo.oci.platform.common.audit.interfaces.data.AuditComponent;
import com.soltevo.oci.platform.common.table.TableException;

import java.sql.Connection;

public class CommonAuditWriter {
    /**
     * Only USER_LOGIN_FAILED takes the failure path, and every other type goes to the plain audit
     * method; in both cases the enum name becomes the stored action type.
     */
    public static void audit(Connection connection, AuditComponent auditComponent, String description, AuditType auditType,
            Long userId, String userName ,String ip, long auditTime, int auditLogLimit) throws Exception {
        if (auditType == AuditType.USER_LOGIN_FAILED) {
            auditLoginFailure(connection, auditComponent, description, auditType.name(), userId, userName ,ip, auditTime,
                    auditLogLimit);
        } else {
            audit(connection, auditComponent, description, auditType.name(), userId, userName ,ip, auditTime,
                    auditLogLimit);
        }
    }

    public static void audit(Connection connection, AuditComponent auditComponent, String description, String auditType,
            Long userId, String userName ,String ip, long auditTime, int auditLogLimit) throws Exception {
        Audit audit = new Audit(auditComponent, auditType, null, userName, userId, auditTime, description, getClientIpAddress(ip));
        saveAndPurge(connection, audit, auditLogLimit);
    }

    public static void auditLoginFailure(Connection connection, AuditComponent auditComponent, String description, String auditType,
            Long userId, String userName ,String ip, long auditTime, int auditLogLimit) throws Exception {
        // A failed login may have no known user, so a null user id is stored as -1.
        Audit audit = new Audit(auditComponent, auditType, null, userName, userId != null ? userId : Long.valueOf(-1L), auditTime, description, getClientIpAddress(ip));
        saveAndPurge(connection, audit, auditLogLimit);
    }

    public static void auditSSOLogin(Connection connection, AuditComponent auditComponent, AuditType auditType, String description,
            String displayName, String userName, String ip, long auditTime, int auditLogLimit) throws Exception {
        // SSO logins always carry user id -1, and the IP is stored as given, without the
        // null-to-empty step.
        Audit audit = new Audit(auditComponent, auditType.name(), displayName, userName, -1L, auditTime, description,
                ip);
        saveAndPurge(connection, audit, auditLogLimit);
    }

    /**
     * Synchronized on the class, so the insert and the purge of one call cannot interleave with
     * another call's insert and purge.
     */
    private static synchronized void saveAndPurge(Connection connection, Audit audit, int auditLogLimit)
            throws TableException {

        // Entries for the internal account are dropped when they have no display name; the other
        // entry points always pass a null display name, so only SSO entries with a display name
        // are kept for that account.
        if(Login.INTERNAL.account().equalsIgnoreCase(audit.getUserName()) && audit.getDisplayName().isEmpty()) {
            return;
        }

        AuditTable auditTable = new AuditTable(connection);
        
        // keep only the newest auditLogLimit entries
        long purgeId = auditTable.insertGenerateKey(audit) - auditLogLimit + 1;
        // With a generated key of 1000 and a limit of 100, purgeId is 901, which is the lowest id
        // of the newest 100 entries when keys are consecutive.
        auditTable.purge(purgeId);
    }

    private static String getClientIpAddress(String userIp) {
        // A missing IP is stored as an empty string.
        return userIp == null ? "" : userIp;
    }
}
