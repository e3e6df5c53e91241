/*
 * Tracks the overall sync state and a per-file error table by reacting to sync engine events in
 * onEvent, and exposes them through getSyncState and the paged getSyncErrors. Transient errors
 * with a recognised cause record an entry keyed by file path and move the model to an error state.
 * The inErrorState flag keeps ordinary events from overwriting that state until SYNC_SUCCESS
 * clears the errors and sets SYNCED, or reset is called.
 */
package com.amazon.adrive.client.worker;

import com.amazon.adrive.client.sync.SyncEngineCallback;
import com.amazon.adrive.client.sync.SyncState;
import com.amazon.adrive.client.sync.exception.FileTooBigException;
import com.amazon.adrive.client.sync.exception.InvalidLocalFilenameException;
import com.amazon.adrive.client.sync.exception.LocalOutOfDiskSpaceException;
import com.amazon.adrive.client.sync.exception.UploadDownloadTimeoutException;
import com.amazon.clouddrive.device.exception.AccountLockedException;
import com.amazon.clouddrive.device.exception.StorageLimitException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AWingSyncStateModel implements SyncEngineCallback
{
	private static final Logger logger = LoggerFactory.getLogger(AWingSyncStateModel.class);
	
    /**
     * Keyed by file path, so a repeated error on the same path replaces its entry instead of
     * adding one; iteration over it must still hold its lock, as getSyncErrors does.
     */
    private final Map<String, SyncError> syncErrors = Collections.synchronizedMap(new HashMap<String, SyncError>());
    private final Map<String, SyncError> retryCounts = new HashMap<String, SyncError>();
    private SyncState syncState = SyncState.SYNCING;
    private boolean inErrorState;
    
    public List<SyncError> getSyncErrors(int offset, int count)
    {
    	// remove null key if present
    	syncErrors.remove(null);
		// Order follows the hash map's iteration, so paging is consistent only while the table is
		// unchanged. Example: with 5 errors, offset 3 and count 10 skip three entries and return
		// the last two; count 0 or offset -1 gives an empty list.
		List<SyncError> errorsInRange = new ArrayList<SyncError>(Math.max(count, 0));
		// return nothing if count is not positive or if offset is negative
		if (count > 0 && offset >= 0)
		{
			// The synchronized wrapper does not guard iteration over its views, so this lock keeps
			// puts and clears out during the walk.
			synchronized (syncErrors)
			{
				// copy in range subset of the errors.
				Iterator<SyncError> i = syncErrors.values().iterator();
				// bypass first (offset) elements
				while (offset > 0 && i.hasNext())
				{
					i.next();
					offset--;
				}
				// add next (count) elements
				while (count > 0 && i.hasNext())
				{
					errorsInRange.add(i.next());
					count--;
				}
			}
		}
		return errorsInRange;
    }

	
	public SyncStateWrapper getSyncState() {
		return new SyncStateWrapper(syncState);
	}
	 	
	/**
	 * Resets the state model to a syncing state.
	 */
	public void reset() {
		syncState = SyncState.SYNCING;
		// Leaves syncErrors in place; only SYNC_SUCCESS empties the table.
		inErrorState = false;
	}
	

	@Override
	public void onEvent(SyncEngineEventType eventType, SyncEngineEvent event) 
	{
	   switch (eventType)
	   {
	   	 case BEGIN_SCAN_CLOUD:
	   	 case SCAN_CLOUD:
	     case END_SCAN_CLOUD:
	     case BEGIN_SCAN_LOCAL:
	     case END_SCAN_LOCAL:
	        // do nothing
	        break;
	     case TRANSIENT_ERROR:
	     {
	    	Throwable cause = event.getTriggerException();
	        // Checked only when assertions are enabled; otherwise a null cause fails every
	        // instanceof test below and leaves the state unchanged.
	        assert(cause != null) : "Sync engine should not pass TRANSIENT_ERROR with null cause!";
	       	logger.warn("TRANSIENT_ERROR:", cause);
			SyncError error = new SyncError(
						event.getTriggerItem(),
						SyncError.ErrorType.UNKNOWN, 
						SyncError.Direction.convertDirection(event.getSyncTransferDirection()));
			// Starts from the current state, so a cause outside the listed exception types records
			// nothing and changes nothing.
			SyncState errorSyncState = syncState;
						
	        if( cause instanceof StorageLimitException || cause instanceof AccountLockedException)
	        {
	           errorSyncState = SyncState.CLOUD_OUT_OF_STORAGE;
	           syncErrors.put(error.getFilePath(), error);
	        }
	        else if (cause instanceof LocalOutOfDiskSpaceException) 
	        {
	           errorSyncState = SyncState.LOCAL_DISK_OUT_OF_STORAGE;
	           syncErrors.put(error.getFilePath(), error);
	        } 
	        else if (cause instanceof FileTooBigException)
	        {
	           errorSyncState = SyncState.SYNCING_WITH_TRANSIENT_ERROR;
	           syncErrors.put(error.getFilePath(), error);
	        }
	        else if (cause instanceof InvalidLocalFilenameException)
	        {
	           errorSyncState = SyncState.SYNCING_WITH_TRANSIENT_ERROR;
	           syncErrors.put(error.getFilePath(), error);
	        }
			  else if (cause instanceof UploadDownloadTimeoutException)
			  {
			  	errorSyncState = SyncState.SYNCING_WITH_TRANSIENT_ERROR;
			  	syncErrors.put(error.getFilePath(), error);
			  }
	        
	        // The flag and warning are set only on an actual change, so repeated errors of one
	        // kind log once.
	        if( syncState != errorSyncState )
	        {
	           logger.warn("SyncState Error: {} on {}", errorSyncState, event.getTriggerItem());
	           inErrorState = true;
	           syncState = errorSyncState;
	        }
	        break;
	     }
	     case SYNC_SUCCESS:
	    	inErrorState = false;
	        syncState = SyncState.SYNCED;
	        retryCounts.clear();
	        syncErrors.clear();
	        break;
	     default:
	        // Any other event, such as a transfer or delete, moves SYNCED back to SYNCING, but an
	        // error state stays until SYNC_SUCCESS or reset.
	        if( !inErrorState)
	        {
	           syncState = SyncState.SYNCING;
	        }
	        break;
	   }
	 }
}
