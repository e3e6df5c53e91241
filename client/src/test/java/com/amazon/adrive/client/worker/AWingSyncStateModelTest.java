/*
 * Drives AWingSyncStateModel through scripted event sequences and checks the state name or error
 * count after each step. The first test walks through scans, transfers, success and errors. The
 * second checks that the error table grows for distinct files, ignores repeats and empties on
 * success.
 */
package com.amazon.adrive.client.worker;

import com.amazon.adrive.client.sync.SyncEngineCallback.SyncEngineEvent;
import com.amazon.adrive.client.sync.SyncEngineCallback.SyncEngineEventType;
import com.amazon.adrive.client.sync.SyncEngineCallback.SyncTransferDirection;
import com.amazon.adrive.client.sync.SyncState;
import com.amazon.adrive.client.sync.exception.InvalidLocalFilenameException;
import com.amazon.clouddrive.device.exception.StorageLimitException;

import java.net.SocketTimeoutException;

import org.junit.Assert;
import org.junit.Test;

public class AWingSyncStateModelTest {

	@Test
	public void testGetSyncState() {
		AWingSyncStateModel syncStateModel = new AWingSyncStateModel();
		
		// A plain event for non-error transfers; the default branch of onEvent reads nothing from
		// it.
		SyncEngineEvent testEvent = new SyncEngineEvent(SyncState.SYNCED, -1, null, "", SyncTransferDirection.DOWNLOAD);
		// Scan events are passed a null event below, which works because the scan cases in onEvent
		// read nothing from it.
		SyncEngineEventType scan = SyncEngineEventType.BEGIN_SCAN_CLOUD;
		SyncEngineEventType transferRemote = SyncEngineEventType.TRANSFER_REMOTE;
		SyncEngineEventType transferDeleteRemote = SyncEngineEventType.DELETE_REMOTE;
		SyncEngineEventType transferLocal =  SyncEngineEventType.TRANSFER_LOCAL;
		SyncEngineEventType transferDeleteLocal = SyncEngineEventType.DELETE_LOCAL;
		SyncEngineEventType transientError = SyncEngineEventType.TRANSIENT_ERROR;
		// SYNC_SUCCESS is also sent with a null event, since that branch only resets fields and
		// clears the maps.
		SyncEngineEventType syncSuccess = SyncEngineEventType.SYNC_SUCCESS;
		

		
		SyncEngineEvent cloudDriveOutOfSpace = new SyncEngineEvent(SyncState.CLOUD_OUT_OF_STORAGE, 0, new StorageLimitException(), "", SyncTransferDirection.UPLOAD);
		SyncEngineEvent invalidFile = new SyncEngineEvent(SyncState.SYNCING_WITH_TRANSIENT_ERROR, 0, new InvalidLocalFilenameException("tmp"), "", SyncTransferDirection.DOWNLOAD);
		// SocketTimeoutException is not among the causes onEvent classifies, so this error must
		// leave the state as it was.
		SyncEngineEvent ignoredError = new SyncEngineEvent(SyncState.SYNCING_WITH_TRANSIENT_ERROR, 0, new SocketTimeoutException(), "", SyncTransferDirection.DOWNLOAD);

		//init syncing
		Assert.assertTrue(syncStateModel.getSyncState().getName() == "SYNCING");
		//ensure is still syncing (no change)
		syncStateModel.onEvent(scan, null);
		Assert.assertTrue(syncStateModel.getSyncState().getName() == "SYNCING");
		//ensure is still syncing (no error event dispatched)
		syncStateModel.onEvent(transferRemote, testEvent);
		Assert.assertTrue(syncStateModel.getSyncState().getName() == "SYNCING");
		//syncing successful
		syncStateModel.onEvent(syncSuccess, null);
		Assert.assertTrue(syncStateModel.getSyncState().getName() == "SYNCED");
		//a new transfer returns to syncing
		syncStateModel.onEvent(transferLocal, testEvent);
		// The transfer reaches the default branch with the error flag clear, so SYNCED drops back
		// to SYNCING.
		Assert.assertTrue(syncStateModel.getSyncState().getName() == "SYNCING");
		
		
		//go to out of storage error
		syncStateModel.onEvent(transientError, cloudDriveOutOfSpace);
		// StorageLimitException maps to CLOUD_OUT_OF_STORAGE and sets the error flag, which the
		// next three ordinary events must not override.
		Assert.assertTrue(syncStateModel.getSyncState().getName() == "CLOUD_OUT_OF_STORAGE");
		//should still be in an error state when generating engine events
		syncStateModel.onEvent(scan, null);
		Assert.assertTrue(syncStateModel.getSyncState().getName() == "CLOUD_OUT_OF_STORAGE");
		syncStateModel.onEvent(transferDeleteRemote, testEvent);
		Assert.assertTrue(syncStateModel.getSyncState().getName() == "CLOUD_OUT_OF_STORAGE");
		syncStateModel.onEvent(transferRemote, testEvent);
		Assert.assertTrue(syncStateModel.getSyncState().getName() == "CLOUD_OUT_OF_STORAGE");
		
		//go to invalid filename error
		syncStateModel.onEvent(transientError, invalidFile);
		// A different error state replaces the current one because the two states differ; the flag
		// was already set.
		Assert.assertTrue(syncStateModel.getSyncState().getName() == "SYNCING_WITH_TRANSIENT_ERROR");
		//go to sync successful
		syncStateModel.onEvent(syncSuccess, null);		
	 	// Success clears the flag, so the following local delete can return the model to SYNCING.
	 	Assert.assertTrue(syncStateModel.getSyncState().getName() == "SYNCED");
		//Sync local delete change
		syncStateModel.onEvent(transferDeleteLocal, testEvent);
		Assert.assertTrue(syncStateModel.getSyncState().getName() == "SYNCING");
		
		//ensure ignored error does not change the sync state
		syncStateModel.onEvent(transientError, ignoredError);
		Assert.assertTrue(syncStateModel.getSyncState().getName() == "SYNCING");
	}
	
	
	
	@Test
	public void testGetErrorList() {
		AWingSyncStateModel syncStateModel = new AWingSyncStateModel();
		
		SyncEngineEventType transientError = SyncEngineEventType.TRANSIENT_ERROR;
		SyncEngineEventType syncSuccess = SyncEngineEventType.SYNC_SUCCESS;
		// The two events are built with different name strings; the count of two below needs their
		// errors to land under different file-path keys.
		SyncEngineEvent cloudDriveOutOfSpace = new SyncEngineEvent(SyncState.CLOUD_OUT_OF_STORAGE, 0, new StorageLimitException(), "cloudDriveOutOfSpace", SyncTransferDirection.UPLOAD);
		SyncEngineEvent invalidFile = new SyncEngineEvent(SyncState.SYNCING_WITH_TRANSIENT_ERROR, 0, new InvalidLocalFilenameException("tmp"), "invalidFile", SyncTransferDirection.DOWNLOAD);
		
		// Paging from offset 0 with count 100 is wider than any table here, so the size equals the
		// full error count.
		Assert.assertEquals("Initial errorList should be empty", 0, syncStateModel.getSyncErrors(0, 100).size());
		// Single error event
		syncStateModel.onEvent(transientError, invalidFile);
		// An invalid filename is one of the recorded causes, so exactly one entry appears.
		Assert.assertEquals("Should have 1 sync error", 1, syncStateModel.getSyncErrors(0, 100).size());
		// ensure that absence of errors is recognized
		syncStateModel.onEvent(syncSuccess, null);
		Assert.assertEquals("Should be no errors after syncSuccess",  0, syncStateModel.getSyncErrors(0, 100).size());

		// Any additional non-duplicate error events are recognized
		syncStateModel.onEvent(transientError, invalidFile);
		syncStateModel.onEvent(transientError, cloudDriveOutOfSpace);
		Assert.assertEquals("Should have 2 sync errors", 2, syncStateModel.getSyncErrors(0, 100).size());
		
		// Duplicate events do not add additional error entries.
		syncStateModel.onEvent(transientError, cloudDriveOutOfSpace);
		// The repeat maps to the same file-path key and overwrites its entry, so the count stays
		// at two.
		Assert.assertEquals("Sync errors should not contain duplicates", 2, syncStateModel.getSyncErrors(0, 100).size());

		// Absence of errors check.
		syncStateModel.onEvent(syncSuccess, null);
		Assert.assertEquals("Should be no errors after syncSuccess", 0, syncStateModel.getSyncErrors(0, 100).size());
	}
}
