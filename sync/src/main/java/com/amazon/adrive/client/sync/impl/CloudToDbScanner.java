/*
 * Pulls remote changes into the local scan database. scanCloud occasionally resets the checkpoint
 * to force a full rescan. It then has getRemoteItems page through getDifference from the saved
 * timestamp, tag each item with a FilterStatus and insert it over the SCAN connection, which
 * scanCloud closes in every case. lastUpdateRemote, lastUpdateHash and foundUpdates persist
 * between calls. Together they decide where the next query starts and whether scanCloud reports
 * anything new.
 */
package com.amazon.adrive.client.sync.impl;

import com.amazon.adrive.client.sync.SyncEngineCallback;
import com.amazon.adrive.client.sync.SyncState;
import com.amazon.adrive.client.sync.exception.InvalidLocalFilenameException;
import com.amazon.adrive.client.sync.exception.SyncTransientException;
import com.amazon.adrive.client.sync.sql.ScanConnection;
import com.amazon.clouddrive.device.exception.CloudDriveException;
import com.amazon.clouddrive.device.sync.ADriveSyncableItem;
import com.amazon.clouddrive.device.sync.GetDifferenceResponse;

import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudToDbScanner {

    private static final Logger logger = LoggerFactory.getLogger(CloudToDbScanner.class);
    private static int MAX_QUERY_RESULTS = 1000;
    private static int CLOCK_SKEW_BUFFER_MS = 60000;
    private static double FULL_SCAN_PROBABILITY = 0.001;

    private final Random random = new Random();

    private final SQLiteController db;
    /**
     * Checkpoint timestamp. Starting it at the buffer value makes the first query ask for items
     * updated after 0, which is all of them.
     */
    private long lastUpdateRemote = CLOCK_SKEW_BUFFER_MS;
    private int lastUpdateHash = 0;
    private int foundUpdates = 0;

    private final OSDependantFileFilter.NameFilter osFileFilter = OSDependantFileFilter.getNameFilter();

    public CloudToDbScanner(SQLiteController controller) {
        this.db = controller;
    }

    private void getRemoteItems() throws SyncTransientException, InterruptedException {
        // Each query starts one buffer (60000 ms) before the checkpoint, so items stamped up to a
        // minute behind it are fetched again; a checkpoint of 500000 queries after 440000.
        long latest = lastUpdateRemote - CLOCK_SKEW_BUFFER_MS;
        GetDifferenceResponse response = null;
        foundUpdates = 0;
        int filteredUpdates = 0;
        ScanConnection conn = null;

        // Paging runs until the server returns no resume token. Each page's query starts from the
        // timestamp of the last item seen, held in latest.
        do {
            logger.debug("Getting remote items updated after {}", latest);
            try {
                response = db.getSyncClient().getDifference("", latest, MAX_QUERY_RESULTS);

            } catch (CloudDriveException e) {
                logger.error("Error calling getDifference API on server: {}", e);
                // A server error ends paging without rethrowing. Items already inserted stay, and
                // the method still resolves filters and updates the checkpoint from what it
                // received; on a first-page failure response stays null.
                break;
            }
            for (ADriveSyncableItem item : response.getItems()) {
                // latest follows the newest item timestamp; the ordering assertion in
                // validateAscending only runs when assertions are enabled.
                latest = validateAscending(latest, item);
                conn = db.getConnection(SQLiteController.ConnectionMode.SCAN);
                FilterStatus fs = getFilterStatus(item, conn);
                RemoteDBItem remote = new RemoteDBItem(item, fs);
                // The filtered count is used only for the debug log.
                if(fs == FilterStatus.FILTER_BY_NAME){
                    filteredUpdates++;
                }
                conn.remoteInsert(remote);
            }
            foundUpdates += response.getItems().size();
            if(foundUpdates > 0) logger.debug("{} new items scanned, {} filtered", foundUpdates, filteredUpdates);
        } while (response.getResumeToken() != null);

        if (foundUpdates > 0) {
            // conn cannot be null here, because a positive count means the loop body ran at least
            // once.
            assert conn != null;
            conn.resolveFilters();
        }

        // If no item is newer than the checkpoint, the buffer window keeps returning the same
        // items, and checkUpdateHash decides whether to step past them.
        if (lastUpdateRemote < latest) {
            lastUpdateRemote = latest;
            logger.debug("Last update time: {}", lastUpdateRemote);
        } else {
            checkUpdateHash(latest, response);
        }
    }

    /**
     * If the last page's item list hashes the same as on the previous stalled pass, the checkpoint
     * jumps to latest + 60001. The next query (checkpoint minus 60000) then starts just after
     * latest, and foundUpdates is zeroed so scanCloud reports nothing new. For example, latest
     * 95000 gives checkpoint 155001 and a query after 95001. Otherwise the hash is remembered for
     * the next comparison.
     */
    private void checkUpdateHash(long latest, GetDifferenceResponse response) {
        if (foundUpdates > 0 && response != null) {
            int updateHash = response.getItems().hashCode();
            if (updateHash == lastUpdateHash) {
                lastUpdateRemote = latest + CLOCK_SKEW_BUFFER_MS + 1;
                foundUpdates = 0;
                logger.debug("New checkpoint time: {}", lastUpdateRemote);
            } else {
                lastUpdateHash = updateHash;
            }
        }
    }

    /**
     * Checks run in this order: tombstone, OS-invalid name, controller name filter, direct child
     * of the root, then reuse of an earlier result.
     */
    private FilterStatus getFilterStatus(ADriveSyncableItem item, ScanConnection conn) throws SyncTransientException {
        if (item.isTombstone()) {
            return FilterStatus.TOMBSTONE;
        }

        // Names the local OS cannot hold are reported to the callback and stored as
        // FILTER_BY_NAME.
        if(!osFileFilter.isValidName(item.getName())){
            InvalidLocalFilenameException e = new InvalidLocalFilenameException(item.getName());
            SyncEngineCallback.SyncEngineEvent event = new SyncEngineCallback.SyncEngineEvent(SyncState.SYNCING, 1, e, item.getSyncId(), SyncEngineCallback.SyncTransferDirection.NOTAPPLY);
            this.db.getCallback().onEvent(SyncEngineCallback.SyncEngineEventType.SCAN_CLOUD, event);
            return FilterStatus.FILTER_BY_NAME;
        }

        // Names excluded by the controller's filter get the same status, but no event is sent.
        if(db.filterRemoteItem(item)) {
            return FilterStatus.FILTER_BY_NAME;
        }

        // If the parent item is the sync root, the item is syncable
        if (db.isRemoteRoot(item.getParentSyncId())) {
            return FilterStatus.SYNCABLE;
        }

        // If the item's name and parent have not changed, we can reuse the
        // previous result
        RemoteDBItem prevRemote = conn.lookupRemoteScan(item.getSyncId());
        // An earlier TOMBSTONE status is never carried over to a live item. Anything not reused is
        // left UNKNOWN, for the resolveFilters call that runs after paging.
        if (prevRemote != null && prevRemote.name.equals(item.getName()) && prevRemote.parentObjectId.equals(item.getParentSyncId()) && prevRemote.filterStatus != FilterStatus.TOMBSTONE) {
            return prevRemote.filterStatus;
        } else {
            return FilterStatus.UNKNOWN;
        }
    }

    private long validateAscending(long latest, ADriveSyncableItem item) throws SyncTransientException {
        long itemLastUpdated = item.getLastUpdated();
        assert itemLastUpdated >= latest : "Items should arrive in ascending order by last updated timestamp";
        return itemLastUpdated;
    }

    /**
     * Returns true only when this pass found items that checkUpdateHash did not discard as a
     * repeat.
     */
    public boolean scanCloud() throws SyncTransientException, InterruptedException {
        try {
            randomFullScan();
            getRemoteItems();
        } finally {
            this.db.close(SQLiteController.ConnectionMode.SCAN);
        }
        return foundUpdates > 0;
    }

    private void randomFullScan() throws SyncTransientException {
        // About one call in a thousand resets the checkpoint, so the next query refetches every
        // item from time 0.
        if (random.nextFloat() < FULL_SCAN_PROBABILITY) {
            this.lastUpdateRemote = CLOCK_SKEW_BUFFER_MS;
        }
    }
}
