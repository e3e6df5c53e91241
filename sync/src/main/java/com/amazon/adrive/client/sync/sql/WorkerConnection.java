package com.amazon.adrive.client.sync.sql;

import com.amazon.adrive.client.sync.exception.SyncTransientException;
import com.amazon.adrive.client.sync.impl.LocalDBItem;
import com.amazon.adrive.client.sync.impl.RemoteDBItem;

import java.io.File;
import java.util.EnumSet;

/**
 * Runs the synced-table updates and the lookups used while individual items are worked on.
 */
public class WorkerConnection extends ConnectionWrapper<WorkerConnection.Sql> {
    enum Sql {
        /**
         * <b>Parameters</b>
         * <ol>
         *     <li>iNode ID (long)</li>
         *     <li>Object ID (String)</li>
         *     <li>Local relative path (String)</li>
         *     <li>Local serialized DB item (byte[])</li>
         *     <li>Remote object's parent ID (String)</li>
         *     <li>Remote serialized DB item (byte[])</li>
         *     <li>Remote object's MD5 sum (String)</li>
         * </ol>
         */
        SYNCED_UPDATE("REPLACE INTO synced VALUES(?,?,?,?,?,?,?)"),

        /**
         * <b>Parameters</b>
         * <ol>
         *     <li>iNode ID (long)</li>
         * </ol>
         */
        SYNCED_DELETE("DELETE FROM synced WHERE local_id = ?"),

        /**
         * <b>Parameters</b>
         * <ol>
         *     <li>New Path Prefix Replacement (String)</li>
         *     <li>Path Length (remove existing path prefix) (int)</li>
         *     <li>Old Path Prefix (String, its %, _ and \ escaped with \, followed by a separator and
         *     a single %)</li>
         * </ol>
         */
        FIXUP_MOVE_CHILDREN(
                "UPDATE synced SET local_path = ? || SUBSTR(local_path, ?) WHERE local_path like ? ESCAPE '\\'"
        ),

        /**
         * <b>Parameters</b>
         * <ol>
         *     <li>New Path (String)</li>
         *     <li>Old Path (String)</li>
         * </ol>
         */
        FIXUP_MOVE_SELF("UPDATE synced SET local_path = ? WHERE local_path = ?"),

        /**
         * Performs a lookup on the remote_scan table.
         *
         * <b>Parameters</b>
         * <ol>
         *     <li>Object ID (String)</li>
         * </ol>
         */
        LOOKUP_REMOTE_SCAN("remote_scan", "object_id"),

        /**
         * Performs a lookup on the local_scan table.
         *
         * <b>Parameters</b>
         * <ol>
         *     <li>inode ID (long)</li>
         * </ol>
         */
        LOOKUP_LOCAL_SCAN("local_scan", "inode_id"),

        /**
         * Looks up an entry in the synced table by its MD5 Sum.
         *
         * <b>Parameters</b>
         * <ol>
         *     <li>MD5 sum (String)</li>
         * </ol>
         */
        LOOKUP_BY_MD5("synced", "synced_md5"),

        /**
         * Looks up an entry in the synced table by its Object ID.
         *
         * <b>Parameters</b>
         * <ol>
         *     <li>Object ID (String)</li>
         * </ol>
         */
        LOOKUP_BY_REMOTE_ID("synced", "remote_id"),

        /**
         * Looks up an entry in the synced table by its iNode ID.
         *
         * <b>Parameters</b>
         * <ol>
         *     <li>iNode ID (long)</li>
         * </ol>
         */
        LOOKUP_BY_LOCAL_ID("synced", "local_id");

        Sql(String sql) {
            this.sql = sql;
        }

        /**
         * Expands to "SELECT * FROM <table> WHERE <field> = ?". The table and field are formatted
         * straight into the SQL, so only constant names belong here.
         */
        Sql(String table, String field) {
            this.sql = String.format("SELECT * FROM %s WHERE %s = ?", table, field);
        }

        @Override
        public String toString() {
            return sql;
        }

        private final String sql;
    }

    public WorkerConnection(File dbFile) {
        super(dbFile, Sql.class);
    }

    /**
     * Statements on this connection are committed in auto-commit mode.
     */
    @Override
    protected boolean isAutoCommit() {
        return true;
    }

    public void syncedUpdate(LocalDBItem local, RemoteDBItem remote) throws SyncTransientException {
        // Only checked when assertions are enabled. The row needs both a nonzero inode ID and an
        // object ID.
        assert(local != null && remote != null && local.inodeId != 0 && remote.objectId != null);

        // Binding order must match the seven SYNCED_UPDATE columns, with local fields and remote
        // fields interleaved.
        updateCatch(Sql.SYNCED_UPDATE,  true,
                forLong(local.inodeId), forString(remote.objectId), forString(local.path),
                forBytes(local.getData()), forString(remote.parentObjectId),
                forBytes(remote.getData()), forString(remote.md5)
        );
    }

    public void syncedUpdate(File file, File syncRoot, RemoteDBItem remote)
            throws SyncTransientException {
        LocalDBItem local = new LocalDBItem(syncRoot, file, null);
        syncedUpdate(local, remote);
    }

    public void syncedDelete(LocalDBItem local) throws SyncTransientException {
        updateCatch(Sql.SYNCED_DELETE, true, forLong(local.inodeId));
    }

    /**
     * Rewrites paths under moveFrom first, then moveFrom itself. For example, moving "a/b" to
     * "x/c" with "/" as separator gives the pattern "a/b/%" and the start position 4. SQL SUBSTR
     * is 1-based, so "a/b/f.txt" keeps "/f.txt" and becomes "x/c/f.txt". The separator in the
     * pattern stops a sibling such as "a/bc" from matching.
     */
    public void fixupMove(String moveFrom, String moveTo) throws SyncTransientException {
        /*
         * LIKE wildcards (% and _) and the escape character inside moveFrom are escaped, so they
         * match only themselves.
         */
        String prefix = (moveFrom + File.separator).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        updateCatch(
                Sql.FIXUP_MOVE_CHILDREN, false,
                forString(moveTo), forInt(moveFrom.length() + 1),
                forString(prefix + "%")
        );
        // Matches only the exact old path, so it does not overlap the children update above.
        updateCatch(Sql.FIXUP_MOVE_SELF, true, forString(moveTo), forString(moveFrom));
    }

    public RemoteDBItem lookupRemoteScan(String objectId) throws SyncTransientException {
        QueryResult qr = query(EnumSet.of(QueryResult.QR.REMOTE_SCAN), Sql.LOOKUP_REMOTE_SCAN, forString(objectId));

        return qr != null ? qr.getScannedRemote() : null;
    }

    public LocalDBItem lookupLocalScan(long inodeId) throws SyncTransientException {
        QueryResult qr = query(EnumSet.of(QueryResult.QR.LOCAL_SCAN), Sql.LOOKUP_LOCAL_SCAN, forLong(inodeId));

        return qr != null ? qr.getScannedLocal() : null;
    }

    /**
     * Returns a file only when the synced row's local item still resolves to a current file under
     * syncRoot. Otherwise it returns null.
     */
    public File lookupByMd5(String md5, File syncRoot) throws SyncTransientException {
        QueryResult qr = query(EnumSet.of(QueryResult.QR.SYNCED), Sql.LOOKUP_BY_MD5, forString(md5));
        if (qr != null) {
            LocalDBItem local = qr.getSyncedLocal();
            File validFile = local.tryGetCurrentFile(syncRoot, true);
            if (validFile != null) {
                return validFile;
            }
        }

        return null;
    }

    /**
     * Gets the synced LocalDBItem for the item corresponding to the remote ID that was passed in.
     *
     * @param objectId The object ID to lookup.
     * @return The LocalDBItem, or null if there is no result.
     * @throws SyncTransientException
     */
    public LocalDBItem lookupSyncedLocal(String objectId) throws SyncTransientException {
        QueryResult qr = query(EnumSet.of(QueryResult.QR.SYNCED), Sql.LOOKUP_BY_REMOTE_ID, forString(objectId));

        return qr != null ? qr.getSyncedLocal() : null;
    }

    /**
     * Gets the synced RemoteDBItem for the item corresponding to the local ID that was passed in.
     *
     * @param localId The inode ID from which to lookup.
     * @return The RemoteDBItem, or null if there is no result.
     * @throws SyncTransientException
     */
    public RemoteDBItem lookupSyncedRemote(long localId) throws SyncTransientException {
        QueryResult qr = query(EnumSet.of(QueryResult.QR.SYNCED), Sql.LOOKUP_BY_LOCAL_ID, forLong(localId));

        return qr != null ? qr.getSyncedRemote() : null;
    }
}
