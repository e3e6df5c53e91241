/*
 * Keeps monitor state in plain fields behind synchronized methods, so a thread writing progress
 * and a thread reading it see consistent values. cancel sets the flag and then calls each listener
 * in the order it was added.
 */
package com.amazon.clouddrive.device.client.monitor;

import java.util.LinkedHashSet;

/**
 * Simple monitor
 */
public class SimpleMonitor implements OperationMonitor {
    private int mMaxProgress = 0;
    private int mProgress = 0;
    private long bytesTransferred = 0;
    private long fileSize = 0;
    /**
     * The LinkedHashSet keeps listeners in registration order and ignores a listener added twice,
     * so each one is called at most once per cancel.
     */
    private LinkedHashSet<CancelListener> mCancelListeners = new LinkedHashSet<CancelListener>();
    private boolean cancelled;

    @Override
    public synchronized int getMaxProgress() {
        return mMaxProgress;
    }

    @Override
    public synchronized void setMaxProgress(int maxProgress) {
        mMaxProgress = maxProgress;
    }

    @Override
    public synchronized int getProgress() {
        return mProgress;
    }

    @Override
    public synchronized void setProgress(int progress) {
        mProgress = progress;
    }

    @Override
    public synchronized long getBytesTransferred() {
        return bytesTransferred;
    }

    @Override
    public synchronized void setBytesTransferred(long bytesTransferred) {
        this.bytesTransferred = bytesTransferred;
    }

    @Override
    public synchronized long getFileSize() {
        return fileSize;
    }

    @Override
    public synchronized void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    @Override
    public synchronized void cancel() throws Exception {
        // The flag is set before any listener runs. If a listener throws, the later listeners are
        // skipped, but isCancelled still reports true and the exception reaches the caller of
        // cancel.
        cancelled = true;
        for(CancelListener cancelListener : mCancelListeners) {
            cancelListener.onCancel();
        }
    }

    @Override
    public synchronized void addCancelListener(CancelListener cancelListener) {
        mCancelListeners.add(cancelListener);
    }

    @Override
    public synchronized void removeCancelListener(CancelListener cancelListener) {
        mCancelListeners.remove(cancelListener);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
