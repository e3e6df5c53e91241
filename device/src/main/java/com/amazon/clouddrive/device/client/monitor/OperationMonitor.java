/*
 * Shared progress and cancellation state for a transfer: the transferring code sets a scaled int
 * progress and its maximum plus exact byte counts, and polls isCancelled to stop, while cancel
 * notifies registered listeners.
 */
package com.amazon.clouddrive.device.client.monitor;

/**
 * Monitor to use when checking progress
 *
 */
public interface OperationMonitor {

    int getMaxProgress();

    void setMaxProgress(int maxProgress);

    int getProgress();

    void setProgress(int progress);

    long getBytesTransferred();

    void setBytesTransferred(long bytesTransferred);

    long getFileSize();

    void setFileSize(long fileSize);
 
    void cancel() throws Exception;

    void addCancelListener(CancelListener listener);

    void removeCancelListener(CancelListener listener);

    boolean isCancelled();

    public interface CancelListener {
        void onCancel() throws Exception;
    }
}
