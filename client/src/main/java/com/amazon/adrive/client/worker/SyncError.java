/*
 * Holds the failure record for one file that did not sync: its path, error type, transfer
 * direction and a retry counter. Path, type and direction are fixed at construction, while the
 * counter starts at 0 and only grows through incrementRetryCount. Direction.convertDirection maps
 * the sync engine's transfer direction onto this class's own enum.
 */
package com.amazon.adrive.client.worker;

import com.amazon.adrive.client.sync.SyncEngineCallback;

/**
 * Encapsulates the error information for a file that failed to sync.
 */
public class SyncError {

    private final String filePath;
    private final ErrorType errorType;
    private final Direction direction;
    /**
     * Not final because it is the only field that changes after construction.
     */
    private int retryCount;

    public enum ErrorType {
        UNKNOWN("Unknown");

        private final String type;

        private ErrorType(String type) {
            this.type = type;
        }

        public String toString() {
            return type;
        }
    }

    public enum Direction {
        UPLOAD("Upload"),
        DOWNLOAD("Download"),
        NOT_APPLICABLE("NA");

        private final String direction;

        private Direction(String direction) {
            this.direction = direction;
        }

        public static Direction convertDirection(SyncEngineCallback.SyncTransferDirection direction) {
            switch (direction) {
                case UPLOAD:
                    return UPLOAD;
                case DOWNLOAD:
                    return DOWNLOAD;
                // Any other engine direction falls back to NOT_APPLICABLE, whose text form is
                // "NA".
                default:
                    return NOT_APPLICABLE;
            }
        }

        public String toString() {
            return direction;
        }
    }

    public SyncError(String filePath, ErrorType errorType, Direction direction) {
        this.filePath = filePath;
        this.errorType = errorType;
        this.direction = direction;
        this.retryCount = 0;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public ErrorType getErrorType() {
        return this.errorType;
    }

    public Direction getDirection() {
        return direction;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    /**
     * Pre-increment returns the new count, so the first call on a fresh error returns 1.
     */
    public int incrementRetryCount() {
        return ++this.retryCount;
    }
}
