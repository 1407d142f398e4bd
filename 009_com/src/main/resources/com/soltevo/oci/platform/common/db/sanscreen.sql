-- Tables of the sanscreen database that the platform common code reads and writes.
-- The database itself must exist. Run with SqlFile.executeFile (a database prefix turns
-- "sanscreen." into "<prefix>sanscreen.").

-- ParamTable / PluginParam: name/value parameters ("INSERT ... VALUES(?, ?) ON DUPLICATE KEY UPDATE").
CREATE TABLE IF NOT EXISTS sanscreen.param (
    param VARCHAR(255) NOT NULL PRIMARY KEY,
    value TEXT
);

-- AuditTable: columns in the order AuditTable.parseObject reads them.
CREATE TABLE IF NOT EXISTS sanscreen.audit (
    auditid BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    auditComponent VARCHAR(32) NOT NULL,
    action VARCHAR(128) NOT NULL,
    displayname VARCHAR(255),
    username VARCHAR(255),
    userid BIGINT,
    time BIGINT,
    description TEXT,
    ip VARCHAR(64)
);
