package com.amazon.adrive.client.sync.sql;

import com.amazon.adrive.client.sync.exception.SyncTransientException;
import com.amazon.adrive.client.sync.impl.FilterStatus;
import com.amazon.adrive.client.sync.impl.LocalDBItem;
import com.amazon.adrive.client.sync.impl.RemoteDBItem;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumSet;

/**
 * Cache one row of results from a query with a known set of tables
 */
public class QueryResult {

    // different types of tables available for query
    public enum QR {
        SYNCED, LOCAL_SCAN, REMOTE_SCAN
    }

    private LocalDBItem scannedLocal = null;
    private LocalDBItem syncedLocal = null;
    private RemoteDBItem scannedRemote = null;
    private RemoteDBItem syncedRemote = null;

    /**
     * Only the columns of the requested tables are read. Requesting a table the query did not
     * select fails with an SQLException for the missing column.
     */
    public QueryResult(ResultSet result, EnumSet<QR> tables) throws SQLException, SyncTransientException {
        if (tables.contains(QR.LOCAL_SCAN)) {
            getScannedLocal(result);
        }
        if (tables.contains(QR.REMOTE_SCAN)) {
            getScannedRemote(result);
        }
        if (tables.contains(QR.SYNCED)) {
            getSyncedLocal(result);
            getSyncedRemote(result);
        }
    }

    /**
     * Reads the SYNCED local values, left null if the row has none
     */
    private void getSyncedLocal(ResultSet result) throws SyncTransientException, SQLException {
        // getLong returns 0 for SQL NULL. Since the schema forbids id 0, this means the outer join
        // found no synced row.
        long inodeId = result.getLong("local_id");
        if (inodeId != 0) {
            this.syncedLocal = new LocalDBItem(inodeId, result.getString("local_path"),
                    result.getBytes("local_data"));
        }
    }

    /**
     * Reads the SYNCED remote values, left null if the row has none
     */
    private void getSyncedRemote(ResultSet result) throws SyncTransientException, SQLException {
        String objectId = result.getString("remote_id");
        if (objectId != null) {
            // The synced table stores no filter status, so synced items are always marked
            // SYNCABLE.
            this.syncedRemote = new RemoteDBItem(objectId,
                    result.getString("remote_parent_id"),
                    result.getString("synced_md5"),
                    result.getBytes("remote_data"),
                    FilterStatus.SYNCABLE);
            assert this.syncedRemote.filterStatus != FilterStatus.UNKNOWN;
        }
    }

    /**
     * Reads the SCANNED local values, left null if the row has none
     */
    private void getScannedLocal(ResultSet result) throws SyncTransientException, SQLException {
        long inodeId = result.getLong("inode_id");
        if (inodeId != 0) {
            this.scannedLocal = new LocalDBItem(inodeId, result.getString("path"),
                    result.getBytes("data"));
        }
    }

    /**
     * Reads the SCANNED remote values, left null if the row has none
     */
    private void getScannedRemote(ResultSet result) throws SyncTransientException, SQLException {
        String objectId = result.getString("object_id");
        if (objectId != null) {
            // The stored ordinal indexes FilterStatus directly. A value outside the enum's range
            // throws ArrayIndexOutOfBoundsException.
            this.scannedRemote = new RemoteDBItem(objectId,
                    result.getString("parent_id"),
                    result.getString("md5"),
                    result.getBytes("data"),
                    FilterStatus.values()[result.getInt("filter_status")]);
            assert scannedRemote.filterStatus != FilterStatus.UNKNOWN;
        }
    }


    public LocalDBItem getScannedLocal() {
        return this.scannedLocal;
    }

    public LocalDBItem getSyncedLocal() {
        return this.syncedLocal;
    }

    public RemoteDBItem getScannedRemote() {
        return this.scannedRemote;
    }

    public RemoteDBItem getSyncedRemote() {
        return this.syncedRemote;
    }
}
