/*
 * Rebuilds the local table of the scan database by walking the sync root, using the inherited
 * FSMonitor changed flag to decide when. scanFolder scans only when the watcher has flagged a
 * change, or on a rare random full scan. updateScanFS clears the table, recurses through the tree
 * inserting one LocalDBItem per entry, then calls updateLocalPaths. A failed scan sets the flag
 * again so the next scanFolder retries, and the SCAN connection is closed in every case.
 */
package com.amazon.adrive.client.sync.impl;

import com.amazon.adrive.client.sync.exception.SyncLocalModifiedException;
import com.amazon.adrive.client.sync.exception.SyncTransientException;
import com.amazon.adrive.client.sync.sql.ScanConnection;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalToDbScanner extends FSMonitor {

    private final Logger logger = LoggerFactory.getLogger(LocalToDbScanner.class);
    private static int FILE_SCAN_DELAY_MS = 1;
    private static double FULL_SCAN_PROBABILITY = 0.001;

    private final Random random = new Random();

    private final SQLiteController db;
    private int counter;

    public LocalToDbScanner(SQLiteController controller) {
        super(controller.getRootFolder().getPath());
        this.db = controller;
    }

    public boolean scanFolder() throws SyncTransientException, InterruptedException {
        // Besides watcher-flagged changes, about one call in a thousand forces a scan anyway.
        if (!hasChanged() && !(random.nextFloat() < FULL_SCAN_PROBABILITY)) {
            return false;
        }

        updateScanFS();
        return true;
    }

    private void updateScanFS() throws SyncTransientException, InterruptedException {
        counter = 0;
        // The flag is cleared before the walk, so changes the watcher sees during the scan set it
        // again and cause another pass.
        clearChanged();
        boolean scanSuccessful = false;
        ScanConnection scanConn = this.db.getConnection(SQLiteController.ConnectionMode.SCAN);
        try {
            scanConn.localClear();
            updateScanFSImpl(this.db.getRootFolder(), null, scanConn);
            scanConn.updateLocalPaths();
            logger.debug("Scanned {} local files/folders", counter);
            scanSuccessful = true;
        } catch (IOException e) {
            throw new SyncTransientException(e);
        } finally {
            if (!scanSuccessful) {
                setChanged();
            }
            this.db.close(SQLiteController.ConnectionMode.SCAN);
        }
    }

    private void updateScanFSImpl(File file, LocalDBItem parent, ScanConnection scanConn) throws SyncTransientException,
            InterruptedException, IOException {
        final boolean isRoot = parent == null;
        // Skips vanished entries and any path that differs from its canonical form, such as a
        // symlink, so links are never followed.
        if (!file.exists() || !file.equals(file.getCanonicalFile())) {
            logger.debug("Skipping symlink: {}", file);
            return;
        }

        // The 1 ms pause per entry throttles the walk and lets an interrupt stop it with
        // InterruptedException.
        Thread.sleep(FILE_SCAN_DELAY_MS);
        counter++;
        if (counter % 1000 == 0) {
            logger.debug("Scanned {} local files/folders", counter);
        }

        final LocalDBItem local = new LocalDBItem(this.db.getRootFolder(), file, parent);
        // The root itself gets no row; it only serves as parent of the top-level entries.
        if (!isRoot) {
            scanConn.localInsert(local);
        }
        if (file.isDirectory()) {
            final File[] children = file.listFiles();
            // listFiles returns null when the directory cannot be listed, which aborts the whole
            // scan as transient.
            if (children == null) {
                logger.error("Error getting children of {}", file);
                throw new SyncTransientException(file.getPath());
            }
            for (File child : children) {
                // A filtered child is skipped together with its whole subtree.
                if(!db.filterLocalItem(child)){
                    updateScanFSImpl(child, local, scanConn);
                }
            }

            // Check that the folder still has the same inode and fields
            // after its children were scanned.
            final File localFile = local.getCurrentFile(this.db.getRootFolder(), true);
            if (!file.equals(localFile)) {
                throw new SyncLocalModifiedException(file.toString() + " modified during scan");
            }
        }
    }
}
