package com.amazon.adrive.client.sync.sql;

import com.amazon.adrive.client.sync.SyncFatalException;
import com.amazon.adrive.client.sync.impl.FilterStatus;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Utility used from other SQL wrappers to do database diff queries
 */
public class DiffConnection extends ConnectionWrapper<DiffConnection.Query> {

    /**
     * Filter status is compared in SQL by ordinal. Reordering FilterStatus changes what stored
     * values mean, and the schema hash includes FilterStatus names, so a change also moves sync to
     * a new database.
     */
    private static final int SYNCABLE = FilterStatus.SYNCABLE.ordinal();

    public static enum Query {

        // Locally scanned items that are not yet synced or whose data changed
        LOCAL_TO_REMOTE("*",
                "local_scan LEFT OUTER JOIN synced",
                "local_id = inode_id",
                "local_data IS NULL OR local_data != data"
                ),

        // Syncable remote items that are not yet synced, or whose data or parent changed
        REMOTE_TO_LOCAL(
                "*",
                "remote_scan LEFT OUTER JOIN synced",
                "remote_id = object_id",
                "(remote_data IS NULL OR remote_data != data  OR remote_parent_id != parent_id) AND filter_status = "
                        + SYNCABLE

                ),

        // Synced items missing from the local scan, ordered by local path descending
        LOCAL_DELETE("synced.*",
                "synced LEFT OUTER JOIN local_scan",
                "local_id = inode_id",
                "inode_id IS NULL ORDER BY local_path DESC"
                ),

        // Synced items whose remote counterpart is not syncable, ordered by local path descending
        REMOTE_DELETE(
                "synced.*",
                "synced JOIN remote_scan",
                "remote_id = object_id",
                "filter_status != " + SYNCABLE + " ORDER BY local_path DESC"
                );

        private final String sql;

        /**
         * The WHERE text is spliced in as given, so it can carry an ORDER BY. For example,
         * LOCAL_DELETE becomes "SELECT synced.* FROM synced LEFT OUTER JOIN local_scan ON local_id
         * = inode_id WHERE inode_id IS NULL ORDER BY local_path DESC". None of these queries take
         * parameters.
         */
        Query(String cols, String from, String on, String where) {
            sql = String.format("SELECT %s FROM %s ON %s WHERE %s", cols, from, on, where);
        }

        @Override
        public String toString() {
            return sql;
        }
    }

    /**
     * @throws SyncFatalException if this wasn't able to set up a read-only connection
     */
    public DiffConnection(File dbFile) {
        super(dbFile, Query.class);
        try {
            // This connection only runs the diff queries and never writes. The driver refuses
            // setReadOnly on an open connection, so SQLite itself is told to refuse writes.
            conn.createStatement().execute("PRAGMA query_only = true");
        } catch (SQLException e) {
            throw new SyncFatalException("Error connecting to db", e);
        }
    }

    /**
     * This connection only reads, so it uses autocommit
     */
    @Override
    protected boolean isAutoCommit() {
        return true;
    }

    /**
     * Execute a query and return the result
     */
    public ResultSet getResults(Query query) throws SQLException {
        // The caller must close the returned ResultSet.
        return query(query);
    }
}
