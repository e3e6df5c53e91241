/*
 * Unchecked error for running short of local disk space. Each constructor builds a two-line
 * message. The first line names either a file and its size or the sync as a whole. The second line
 * gives usable space and the minimum free-space buffer.
 */
package com.amazon.adrive.client.sync.exception;

import java.io.File;

public class LocalOutOfDiskSpaceException extends RuntimeException {

    private static final long serialVersionUID = 1960135272839777288L;

    public LocalOutOfDiskSpaceException(File file, long fileLength, long diskSpaceAvailable, long minimumFreeDiskSpace) {
        super(String.format("Insufficient disk space to download %s of size %d\nUsable space: %d, minimum free space buffer: %d", file, fileLength, diskSpaceAvailable, minimumFreeDiskSpace));
    }

    public LocalOutOfDiskSpaceException(long diskSpaceAvailable, long minimumFreeDiskSpace) {
        super(String.format("Insufficient disk space to continue sync\nUsable space: %d, minimum free space buffer: %d", diskSpaceAvailable, minimumFreeDiskSpace));
    }

    public LocalOutOfDiskSpaceException(String msg) {
        super(msg);
    }

}
