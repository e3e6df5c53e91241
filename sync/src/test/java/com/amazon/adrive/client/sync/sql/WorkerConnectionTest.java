/*
 * Tests WorkerConnection's synced-table statements against a SQLite database that InitConnection
 * creates in a temporary folder, so each test starts from an empty schema. Fixture rows are
 * inserted and read back over separate JDBC connections, each with remote id "remote-" plus its
 * inode id.
 */
package com.amazon.adrive.client.sync.sql;

import static org.junit.Assert.*;

import com.amazon.adrive.client.sync.exception.SyncTransientException;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The synced-table statements of WorkerConnection on a fresh sync database. Rows are written and
 * read back through plain JDBC; paths are relative to the sync root, as the scanners store them.
 */
public class WorkerConnectionTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File dbFile;
    private WorkerConnection conn;

    @Before
    public void createDb() throws Exception {
        dbFile = new File(folder.getRoot(), "sync.db");
        InitConnection init = new InitConnection(dbFile);
        init.create();
        init.close();
        // The tested connection opens only after InitConnection has created and closed the
        // database.
        conn = new WorkerConnection(dbFile);
    }

    @After
    public void closeDb() {
        conn.close();
    }

    @Test
    public void fixupMoveLeavesASiblingThatDiffersAtAnUnderscore() throws Exception {
        // "/axb" differs from "/a_b" only where the underscore sits, so the move must match the
        // underscore literally. A SQL LIKE pattern would treat an unescaped '_' as any one
        // character.
        insertSynced(1, "/a_b");
        insertSynced(2, "/a_b/f.txt");
        insertSynced(3, "/axb");
        insertSynced(4, "/axb/g.txt");

        conn.fixupMove(path("/a_b"), path("/c"));

        // The expected order follows ORDER BY local_path: "/axb" sorts before "/c" because 'a' <
        // 'c'.
        assertEquals(Arrays.asList(path("/axb"), path("/axb/g.txt"), path("/c"), path("/c/f.txt")), paths());
    }

    @Test
    public void lookupWaitsWhileAnUpdateHoldsTheConnection() throws Exception {
        Thread lookup = new Thread(() -> {
            try {
                conn.lookupSyncedLocal("remote-1");
            } catch (SyncTransientException e) {
                throw new IllegalStateException(e);
            }
        });
        // update() holds this lock while it binds and runs its statement.
        synchronized (conn) {
            lookup.start();
            // If the lookup is still alive after one second while this thread holds conn's
            // monitor, it is blocked on that lock rather than running.
            lookup.join(1000);
            assertTrue("the lookup ran on the connection during the update", lookup.isAlive());
        }
        // Waits without a timeout so the lookup finishes after the monitor is released.
        lookup.join();
    }

    private static String path(String path) {
        // Converts to the platform separator; on POSIX the path is unchanged.
        return path.replace('/', File.separatorChar);
    }

    private void insertSynced(long inodeId, String path) throws Exception {
        // Under JDBC's default auto-commit, the insert is committed before WorkerConnection reads
        // it.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + dbFile);
             PreparedStatement insert = db.prepareStatement(
                     "INSERT INTO synced (local_id, remote_id, local_path) VALUES (?, ?, ?)")) {
            insert.setLong(1, inodeId);
            insert.setString(2, "remote-" + inodeId);
            insert.setString(3, path(path));
            insert.executeUpdate();
        }
    }

    private List<String> paths() throws Exception {
        List<String> paths = new ArrayList<String>();
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + dbFile);
             ResultSet rows = db.createStatement().executeQuery("SELECT local_path FROM synced ORDER BY local_path")) {
            while (rows.next()) {
                paths.add(rows.getString(1));
            }
        }
        return paths;
    }
}
