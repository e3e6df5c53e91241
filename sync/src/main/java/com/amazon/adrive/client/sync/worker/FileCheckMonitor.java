/*
 * Tracks the cumulative byte count of a transfer, running a supplied check every 100 KiB and
 * debug-logging every 5 MiB. setBytesTransferred is synchronized, so lastChecked and lastLogged
 * stay consistent across threads.
 */
package com.amazon.adrive.client.sync.worker;

import com.amazon.clouddrive.device.client.monitor.SimpleMonitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileCheckMonitor extends SimpleMonitor {
    private static final Logger logger = LoggerFactory.getLogger(FileCheckMonitor.class);

    // Log 5 MB
    private static final int LOG_THRESHOLD = 5 * 1024 * 1024;
    // Run the periodic check every 100KB
    public static final int CHECK_THRESHOLD = 100 * 1024;

    private final Runnable periodicCheck;
    private final String name;

    /**
     * Byte counts at which the check last ran and progress was last logged; both start at zero, so
     * the first check fires once 102,400 bytes have passed.
     */
    private long lastChecked = 0;
    private long lastLogged = 0;

    public FileCheckMonitor(String name, Runnable periodicCheck) {
        this.periodicCheck = periodicCheck;
        this.name = name;
    }

    @Override
    public synchronized void setBytesTransferred(long bytesTransferred) {
        super.setBytesTransferred(bytesTransferred);

        // Counts must never decrease; the assertion only runs with assertions enabled (-ea).
        assert bytesTransferred >= lastChecked;
        if (bytesTransferred - lastChecked >= CHECK_THRESHOLD) {
            // Example: reports of 60 KiB then 120 KiB run the check at 120 KiB; a report of 200
            // KiB then skips it, since 80 KiB < 100 KiB. If run() throws, lastChecked is not
            // advanced.
            periodicCheck.run();
            lastChecked = bytesTransferred;
        }

        assert bytesTransferred >= lastLogged;
        if (bytesTransferred - lastLogged >= LOG_THRESHOLD) {
            logger.debug("{} bytes transferred for {}", bytesTransferred, name);
            lastLogged = bytesTransferred;
        }
    }
}
