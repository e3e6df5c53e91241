/*
 * Tests the native helpers against the real file system. A file's id must equal its unix inode,
 * and a directory watch must wake a waiter for changes inside nested folders.
 */
package com.amazon.adrive.nativeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NativeOperationsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void inodeIsTheFilesInode() throws Exception {
		File f = tmp.newFile("a.txt");
		// The unix:ino attribute throws UnsupportedOperationException where the unix attribute
		// view is missing, so this test needs such a system.
		assertEquals(((Number) Files.getAttribute(f.toPath(), "unix:ino")).longValue(),
				NativeOperations.getFileSystemId(f.getPath()));
	}

	@Test
	public void changesBelowTheFolderWakeTheWaiter() throws Exception {
		File existing = tmp.newFolder("existing");
		int fd = NativeOperations.startWatchDir(tmp.getRoot().getPath());
		ExecutorService pool = Executors.newSingleThreadExecutor();
		try {
			// The wait runs on the pool thread so this thread can make the change. get with a
			// timeout fails the test if no change is reported within five seconds.
			Future<?> wait = pool.submit(() -> NativeOperations.waitForNextChange(fd));
			File added = new File(existing, "added");
			added.mkdir();
			wait.get(5, TimeUnit.SECONDS);

			wait = pool.submit(() -> NativeOperations.waitForNextChange(fd));
			// After a 200 ms pause the waiter must still be running, which shows it does not
			// return without a new change.
			Thread.sleep(200);
			assertFalse(wait.isDone());
			// Writes into a folder created after the watch started, so the watch must also cover
			// folders added later.
			Files.write(new File(added, "b.txt").toPath(), new byte[] { 1 });
			wait.get(5, TimeUnit.SECONDS);
		} finally {
			// Asks the pool thread to stop even if a wait is still pending when an assertion
			// fails.
			pool.shutdownNow();
		}
	}
}
