package com.amazon.adrive.client.sync.sql;

import com.amazon.adrive.client.sync.exception.SyncTransientException;
import com.amazon.adrive.client.sync.impl.FilterStatus;
import com.amazon.adrive.client.sync.impl.LocalDBItem;
import com.amazon.adrive.client.sync.impl.RemoteDBItem;

import java.io.File;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the scan-phase statements over local_scan, remote_scan and filter_resolve, and moves
 * changed scanned paths into synced.
 */
public class ScanConnection extends ConnectionWrapper<ScanConnection.Sql> {
    private final Logger logger = LoggerFactory.getLogger(ScanConnection.class);

    /**
     * Each constant's toString is its SQL text, and its parameter list must match the order in
     * which the callers below bind values.
     */
    enum Sql {
        /**
         * <b>Local Parameters</b>
         *  <ol>
         *      <li>iNode ID (long)</li>
         *      <li>Relative Path (String)</li>
         *      <li>Serialized Local Item (byte[])</li>
         *  </ol>
         */
        LOCAL_INSERT("REPLACE INTO local_scan VALUES(?,?,?)"),

        /**
         * <b>Remote Parameters</b>
         *  <ol>
         *      <li>Object ID (String)</li>
         *      <li>Parent ID (String)</li>
         *      <li>Serialized Remote Item (byte[])</li>
         *      <li>MD5 sum (String)</li>
         *      <li>Filter status ({@link com.amazon.adrive.client.sync.impl.FilterStatus}, int)</li>
         *  </ol>
         */
        REMOTE_INSERT("REPLACE INTO remote_scan VALUES(?,?,?,?,?)"),

        /**
         * This should take 0 parameters.
         */
        LOCAL_CLEAR("DELETE FROM local_scan"),

        /**
         * This should take 0 parameters.
         */
        REMOTE_CLEAR("DELETE FROM remote_scan"),

        /**
         * This should take 0 parameters.
         */
        FILTER_RESOLVE_CLEAR("DELETE FROM filter_resolve"),

        /**
         * This should take 0 parameters.
         */
        UPDATE_PATHS(
            "UPDATE synced" +
            " SET local_path = (SELECT path FROM local_scan WHERE inode_id = local_id)" +
            " WHERE EXISTS (SELECT 1 FROM local_scan " +
                " WHERE inode_id = local_id" +
                " AND path != local_path" +
            ")"
        ),

        /**
         * Parameters:
         * <ol>
         *     <li> Object ID (String)</li>
         * </ol>
         */
        LOOKUP_REMOTE_SCAN("SELECT * FROM remote_scan WHERE object_id = ?"),

        /**
         * Parameters:
         * <ol>
         *     <li> Object ID (String)</li>
         *     <li> Parent Object ID (String)</li>
         *     <li> Filter Status (int)</li>
         *     <li> Object ID (String) (again)</li>
         *     <li> Filter Status (int) (again)</li>
         * </ol>
         */
        WRITE_FILTER_RESOLVE(
            "REPLACE INTO filter_resolve" +
            " SELECT ?, ?, ?" +
            " WHERE NOT EXISTS (" +
                "SELECT 1 from remote_scan " +
                " WHERE object_id = ? AND filter_status = ?" +
            ")"
        ),

        /**
         * <b>This must be executed before RECURSE_INTO.</b> <br/>
         * Updates the filter_resolve entry for every <b>root</b> object (one whose parent is not in
         * filter_resolve) that still has an unknown filter status, taking the status from its parent in remote_scan.
         */
        RESOLVE_ROOT_UNKNOWNS(
            "UPDATE filter_resolve" +
            " SET resolve_filter_status = (" +
                "SELECT "+ caseInheritFilter("filter_status") +
                " FROM remote_scan" +
                " WHERE object_id = resolve_parent_id" +
            ") WHERE NOT EXISTS (" +
                "SELECT 1 FROM filter_resolve as check_present " +
                " WHERE filter_resolve.resolve_parent_id = check_present.resolve_object_id" +
            ")" +
            " AND resolve_filter_status = " + FilterStatus.UNKNOWN.ordinal()
        ),

        /**
         * Adds all of the "next layer down" objects from remote_scan to the temporary filter_resolve table
         * (to eventually be copied back into remote_scan), giving each the parent's resolved filter status
         * (filter by name becomes inherited). Children that are tombstones or filtered by name are skipped.
         *
         * This is repeated until no more rows are added, then RECURSE_FIXUP resolves the remaining unknowns
         * and the result is copied back into remote_scan.
         */
        RECURSE_INTO(
            "INSERT INTO filter_resolve" +
                " SELECT object_id, parent_id, " + caseInheritFilter("resolve_filter_status") +
                "FROM remote_scan" +
                    " JOIN filter_resolve as parent" +
                        " ON parent_id = parent.resolve_object_id" +
                " WHERE NOT EXISTS (" +
                    "SELECT 1 FROM filter_resolve as check_present" +
                        "  WHERE object_id = check_present.resolve_object_id" +
                ")" +
                    " AND filter_status NOT IN " + knownFilterStatus()
        ),

        /**
         * Fixes up unknowns in the next layer down.
         * This should be called only after RECURSE_INTO, and will take 0 parameters.
         */
        RECURSE_FIXUP(
            "UPDATE filter_resolve" +
                " SET resolve_filter_status = (" +
                    "SELECT " + caseInheritFilter("parent.resolve_filter_status") +
                    " FROM filter_resolve as parent" +
                        " WHERE parent.resolve_object_id = filter_resolve.resolve_parent_id" +
                ") WHERE resolve_filter_status = " + FilterStatus.UNKNOWN.ordinal()
        ),

        /**
         * Copies out the results of filtering from the filter_resolve table to remote_scan.
         */
        COPY_OUT(
            "UPDATE remote_scan" +
                " SET filter_status = (" +
                    "SELECT resolve_filter_status FROM filter_resolve" +
                        " WHERE object_id = resolve_object_id" +
                ") WHERE EXISTS (" +
                    "SELECT 1 FROM filter_resolve" +
                        " WHERE object_id = resolve_object_id" +
                        " AND filter_status != resolve_filter_status" +
                ")"
        );

        Sql(String sql) {
            this.sql = sql;
        }

        @Override
        public String toString() {
            return sql;
        }

        private final String sql;
    }

    /**
     * Builds a SQL CASE that turns FILTER_BY_NAME into FILTER_INHERITED and keeps any other value,
     * so a child of a name-filtered parent is marked inherited. The padding spaces are needed
     * because callers concatenate the result directly, as in RECURSE_INTO before "FROM".
     */
    static private String caseInheritFilter(String fsCol) {
        return String.format(" (CASE %s WHEN %d THEN %d ELSE %s END) ",
                fsCol, FilterStatus.FILTER_BY_NAME.ordinal(),
                FilterStatus.FILTER_INHERITED.ordinal(), fsCol);
    }

    /**
     * Builds an SQL list of the TOMBSTONE and FILTER_BY_NAME ordinals. RECURSE_INTO skips children
     * with these statuses. Statuses are stored as ordinals, so reordering FilterStatus changes
     * what stored rows mean.
     */
    static private String knownFilterStatus() {
        return String.format(" (%d, %d) ",
                FilterStatus.TOMBSTONE.ordinal(),
                FilterStatus.FILTER_BY_NAME.ordinal());
    }

    public ScanConnection(File dbFile) {
        super(dbFile, Sql.class);
    }

    public void localInsert(LocalDBItem local) throws SyncTransientException {
        // Only checked when assertions are enabled. An inode ID of 0 is treated as invalid.
        assert(local != null && local.inodeId != 0);

        updateCatch(Sql.LOCAL_INSERT, false,
                forLong(local.inodeId), forString(local.path), forBytes(local.getData())
        );
    }

    public void remoteInsert(RemoteDBItem remote) throws SyncTransientException {
        assert(remote != null && remote.objectId != null);

        // The same typed status is bound twice: once as the value to resolve and once as the
        // remote_scan status to compare against.
        Typer.TypedObject fs = forInt(remote.filterStatus.ordinal());
        // Tombstones never enter filter_resolve, so COPY_OUT never changes their status. This must
        // run before REMOTE_INSERT because its NOT EXISTS checks remote_scan for this object with
        // the same status. Running it afterwards would always find the row just written and never
        // record it.
        if (remote.filterStatus != FilterStatus.TOMBSTONE) {
            updateCatch(Sql.WRITE_FILTER_RESOLVE, false,
                    forString(remote.objectId), forString(remote.parentObjectId), fs,
                    forString(remote.objectId), fs
            );
        }

        updateCatch(Sql.REMOTE_INSERT, false,
                forString(remote.objectId), forString(remote.parentObjectId), forBytes(remote.getData()),
                forString(remote.md5), fs
        );
    }

    public void localClear() throws SyncTransientException {
        updateCatch(Sql.LOCAL_CLEAR, true);
    }

    public void remoteClear() throws SyncTransientException {
        updateCatch(Sql.REMOTE_CLEAR, true);
    }

    public void updateLocalPaths() throws SyncTransientException {
        // Only synced rows whose local_id appears in local_scan with a different path are
        // rewritten.
        updateCatch(Sql.UPDATE_PATHS, false);
    }

    public RemoteDBItem lookupRemoteScan(String objectId) throws SyncTransientException {
        QueryResult qr = query(EnumSet.of(QueryResult.QR.REMOTE_SCAN), Sql.LOOKUP_REMOTE_SCAN, forString(objectId));

        // Returns null when no remote_scan row has this object ID.
        return qr != null ? qr.getScannedRemote() : null;
    }

    /**
     * Order matters. Roots are resolved first so RECURSE_INTO copies real statuses downward. Each
     * RECURSE_INTO pass adds one layer of objects not yet present, so the loop ends when a layer
     * adds nothing.
     */
    public void resolveFilters() throws SyncTransientException {
        int numUpdates = updateCatch(Sql.RESOLVE_ROOT_UNKNOWNS, false);
        logger.debug("Resolved {} filter unknowns from parents", numUpdates);

        do {
            numUpdates = updateCatch(Sql.RECURSE_INTO, false);
            logger.debug("Next layer down, added {} descendants for resolving", numUpdates);
        } while (numUpdates > 0);

        // Each pass can only resolve unknowns whose parent was resolved on an earlier pass, so
        // deep trees need several passes.
        do {
            numUpdates = updateCatch(Sql.RECURSE_FIXUP, false);
            logger.debug("Fixed up {} descendants", numUpdates);
        } while (numUpdates > 0);

        // Only rows whose status actually differs are written.
        numUpdates = updateCatch(Sql.COPY_OUT, false);
        logger.debug("Copied out {} filter statuses", numUpdates);

        // Empties the working table so the next resolveFilters starts with no leftover rows.
        updateCatch(Sql.FILTER_RESOLVE_CLEAR, false);
    }
}
