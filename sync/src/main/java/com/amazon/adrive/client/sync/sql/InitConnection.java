package com.amazon.adrive.client.sync.sql;

import com.amazon.adrive.client.sync.impl.FilterStatus;

import java.io.File;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * SQL functions to store remote and local file system / changes in
 */
public class InitConnection extends ConnectionWrapper<InitConnection.Sql> {

    // Although SQL keywords can be in any case, they are always in uppercase to distinguish from column names.
    private static final String table = "CREATE TABLE IF NOT EXISTS %s (%s)";
    /**
     * Names come from the lowercased enum constant name. DATA_LOCAL_SCAN becomes "CREATE INDEX IF
     * NOT EXISTS index_data_local_scan ON local_scan(data)", and LOCAL_SCAN creates the table
     * local_scan. Renaming a constant therefore renames its table or index.
     */
    private static final String index = "CREATE INDEX IF NOT EXISTS index_%s ON %s";

    /**
     * store contents of both the scan of the local and remote folders
     */
    enum Sql {

        /**
         * Zero ids are rejected because QueryResult treats an id of 0 as "no row" in outer joins.
         */
        LOCAL_SCAN(table, "inode_id INTEGER PRIMARY KEY NOT NULL CHECK (inode_id != 0), path TEXT, data BLOB"),

        REMOTE_SCAN(
                table,
                "object_id TEXT PRIMARY KEY NOT NULL, parent_id TEXT, data BLOB, md5 TEXT, filter_status INTEGER"
                ),

        /**
         * local_id is the primary key and remote_id is UNIQUE, so each local item maps to at most
         * one remote item and the reverse.
         */
        SYNCED(table, "local_id INTEGER PRIMARY KEY NOT NULL CHECK (local_id != 0), "
                + "remote_id TEXT UNIQUE NOT NULL, local_path TEXT, local_data BLOB, remote_parent_id TEXT,"
                + " remote_data BLOB, synced_md5 TEXT"),

        FILTER_RESOLVE(table,
                "resolve_object_id TEXT PRIMARY KEY NOT NULL, resolve_parent_id TEXT, resolve_filter_status INTEGER"
                ),

        DATA_LOCAL_SCAN(index, "local_scan(data)"),
        DATA_REMOTE_SCAN(index, "remote_scan(data)"),
        PARENT_REMOTE_SCAN(index, "remote_scan(parent_id)"),
        LOCAL_DATA_SYNCED(index, "synced(local_data)"),
        REMOTE_DATA_SYNCED(index, "synced(remote_data)"),
        REMOTE_PARENT_SYNCED(index, "synced(remote_parent_id)"),
        MD5_SYNCED(index, "synced(synced_md5)"),
        LOCAL_PATH_SYNCED(index, "synced(local_path)");

        private final String sql;

        Sql(String format, String schema) {
            this.sql = String.format(format, name().toLowerCase(), schema);
        }

        @Override
        public String toString() {
            return sql;
        }
    }

    /**
     * Verify a database matches this version of the SQL
     *
     * @return a hash that can be easily checked
     */
    public static int getSchemaHash() {
        // Covers every statement's text and the FilterStatus names, in order. Because IF NOT
        // EXISTS leaves existing tables unchanged, any schema edit must change this hash, which
        // gives a new database name.
        List<String> schemaList = new ArrayList<String>();
        for (Sql s : Sql.values()) {
            schemaList.add(s.toString());
        }
        for (FilterStatus f : FilterStatus.values()) {
            schemaList.add(f.toString());
        }
        return schemaList.hashCode();
    }

    public InitConnection(File dbFile) {
        super(dbFile, Sql.class);
    }

    public void create() throws SQLException {
        Statement initStmt = conn.createStatement();
        try {
            // Tables are declared before indexes, so they exist when their indexes are created. IF
            // NOT EXISTS makes repeated runs harmless.
            for (Sql stmt : Sql.values()) {
                initStmt.execute(stmt.toString());
            }
        } finally {
            initStmt.close();
        }
    }
}
