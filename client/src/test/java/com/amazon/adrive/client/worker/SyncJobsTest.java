/*
 * Runs the sync service end to end. call builds JSON-RPC requests and hands them straight to
 * CloudDriveServletWorker.process, whose SyncEngine syncs a temp folder against the CloudStandIn
 * server. Each test reads and changes the cloud side through CloudDriveHttpClient and
 * CloudDriveSyncHttpClient, using the same token and key as its requests. The class setup starts
 * the server, points the configured service port at it and builds the one worker. Each test then
 * accepts terms and starts sync for a fresh random token, and deregisters afterwards. Checks wait
 * in await until the cloud or the folder reaches the expected state.
 */
package com.amazon.adrive.client.worker;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.apache.commons.codec.digest.DigestUtils.md5Hex;
import static org.codehaus.jackson.map.SerializationConfig.Feature.WRITE_ENUMS_USING_TO_STRING;
import static org.junit.Assert.*;

import backend.stubs.CloudStandIn;
import com.amazon.adrive.client.auth.AuthorizationManager;
import com.amazon.adrive.client.common.Constants;
import com.amazon.adrive.client.platform.OS;
import com.amazon.adrive.client.sync.SyncEngine;
import com.amazon.adrive.client.sync.impl.SyncEngineFactoryImpl;
import com.amazon.clouddrive.device.account.AccountCredentials;
import com.amazon.clouddrive.device.account.auth.AuthClient;
import com.amazon.clouddrive.device.client.CloudDriveClient;
import com.amazon.clouddrive.device.client.ConflictResolution;
import com.amazon.clouddrive.device.client.FileUtil;
import com.amazon.clouddrive.device.client.ObjectInfo;
import com.amazon.clouddrive.device.client.ObjectType;
import com.amazon.clouddrive.device.client.UploadUrlResponse;
import com.amazon.clouddrive.device.client.http.CloudDriveHttpClient;
import com.amazon.clouddrive.device.client.monitor.SimpleMonitor;
import com.amazon.clouddrive.device.config.Configuration;
import com.amazon.clouddrive.device.config.PropertyConfiguration;
import com.amazon.clouddrive.device.exception.MetadataNotFoundException;
import com.amazon.clouddrive.device.net.HttpServiceInterface;
import com.amazon.clouddrive.device.sync.ADriveSyncableItem;
import com.amazon.clouddrive.device.sync.CloudDriveSyncClient;
import com.amazon.clouddrive.device.sync.SyncItemModifiedException;
import com.amazon.clouddrive.sync.client.http.CloudDriveSyncHttpClient;

import java.io.File;
import java.io.FilenameFilter;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sync requests through CloudDriveServletWorker.process, joined as AWingLocalService.main joins
 * it, against the cloud stand-in. Each test syncs a fresh folder with a fresh account, whose cloud
 * side it reads and changes through the program's own clients.
 */
public class SyncJobsTest {
    /**
     * Cloud quota passed to CloudStandIn.start. fileOverQuotaIsListedAsUploadError writes
     * QUOTA_BYTES + 1 = 4097 bytes to go one byte over it.
     */
    private static final long QUOTA_BYTES = 4096;

    private static CloudStandIn standIn;
    /**
     * Built once in startService and shared by every test. Each request tells accounts apart by
     * the token and key in its params.
     */
    private static CloudDriveServletWorker worker;
    private static File base;
    /**
     * Base64 PKCS#8 RSA private key, made once. It is sent as privateKey in every request and also
     * given to the test's own cloud clients.
     */
    private static String key;
    /**
     * Holds the configured ADriveService.port from before the override, so stopService can put it
     * back.
     */
    private static String shippedPort;

    /**
     * JUnit makes a new instance per test method, so each test gets its own random token, account
     * and folder name under base.
     */
    private final String token = UUID.randomUUID().toString();
    private File root;
    private CloudDriveClient cloud;
    private CloudDriveSyncClient sync;

    @BeforeClass
    public static void startService() throws Exception {
        standIn = CloudStandIn.start(0, QUOTA_BYTES);
        base = Files.createTempDirectory("syncjobs").toFile();
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        key = Base64.getEncoder().encodeToString(rsa.generateKeyPair().getPrivate().getEncoded());
        // The sync databases land under this data path; deregisterDeletesDatabaseAndReleasesLock
        // lists them there.
        OS.setDataPath(new File(base, "data").getPath());
        PropertyConfiguration.initialize();
        Configuration config = Configuration.getInstance();
        config.setMode("prod");
        shippedPort = config.getString("ADriveService.port");
        // Sends service traffic to the CloudStandIn port instead of the shipped one.
        config.setString("ADriveService.port", String.valueOf(standIn.getPort()));
        AWingSyncStateModel model = new AWingSyncStateModel();
        SyncEngine engine = new SyncEngineFactoryImpl(AuthorizationManager.getInstance()).getSyncEngine();
        // The same model gets the engine's callbacks and goes to the worker, so both share it.
        engine.setSyncEngineCallback(model);
        worker = new CloudDriveServletWorker(engine, model, config);
    }

    @AfterClass
    public static void stopService() {
        Configuration.getInstance().setString("ADriveService.port", shippedPort);
        standIn.stop();
        FileUtils.deleteQuietly(base);
    }

    @Before
    public void startSync() {
        root = new File(base, token);
        // The new token's account accepts terms first, then sync starts on root. Either failing
        // stops the test in setup.
        assertNull(call(Method.acceptTermsOfUse, params()).getError());
        assertNotNull(call(Method.startSync, params("syncRoot", root.getPath())).getResult());
        // Same token and key as in params, so these clients see the account the engine syncs.
        AuthClient.AuthTokenObject auth = new AuthClient.AuthTokenObject(token, key);
        AccountCredentials credentials = new AccountCredentials("", "", "", "", "", "CloudSync/2.3/");
        cloud = new CloudDriveHttpClient(credentials, auth);
        sync = new CloudDriveSyncHttpClient(new HttpServiceInterface(credentials, auth));
    }

    @After
    public void deregister() {
        // Sent without params, and the result is not checked, so teardown still deletes root if
        // deregistering fails.
        call(Method.deregisterSync, null);
        FileUtils.deleteQuietly(root);
    }

    @Test
    public void startSyncConvergesBothWays() throws Exception {
        write("docs/sub/a.txt", "one");
        write("Thumbs.db", "local only");
        await(() -> md5Hex("one").equals(cloudMd5("/docs/sub/a.txt")));
        // By the time a.txt is in the cloud, Thumbs.db still has no cloud entry: the engine leaves
        // it out.
        assertNull(info("/Thumbs.db"));

        write("docs/sub/a.txt", "two");
        await(() -> md5Hex("two").equals(cloudMd5("/docs/sub/a.txt")));

        // The rename plus removing the now-empty sub folder must show up as /docs/b.txt present
        // and /docs/sub gone.
        assertTrue(file("docs/sub/a.txt").renameTo(file("docs/b.txt")));
        assertTrue(file("docs/sub").delete());
        await(() -> info("/docs/b.txt") != null && info("/docs/sub") == null);

        // Then the other direction: a cloud-side write must reach the folder, and a local delete
        // must remove the cloud entry.
        cloudWrite("/docs", "c.txt", "cloud");
        await(() -> file("docs/c.txt").isFile());
        assertEquals("cloud", read("docs/c.txt"));
        assertTrue(file("docs/b.txt").delete());
        await(() -> info("/docs/b.txt") == null);
    }

    @Test
    public void cloudMovesDeletionsAndConflictsReachTheFolder() throws Exception {
        write("a.txt", "a");
        write("gone.txt", "gone");
        write("c.txt", "base");
        assertTrue(file("dir").mkdir());
        await(() -> cloudMd5("/a.txt") != null && cloudMd5("/gone.txt") != null && cloudMd5("/c.txt") != null
                && info("/dir") != null);
        // With sync stopped, the cloud changes and the local edit below pile up, and the engine
        // meets them all at once on restart.
        assertNotNull(call(Method.stopSync, null).getResult());

        // Moves a.txt into dir as b.txt by applying a before/after pair of the item directly.
        ADriveSyncableItem before = new ADriveSyncableItem(info("/a.txt"));
        ADriveSyncableItem after = before.makeCopy();
        after.setName("b.txt");
        after.setParentSyncId(info("/dir").getObjectId());
        sync.applyChange("", before, after);
        // A change made against a state the cloud has moved past is refused.
        assertThrows(SyncItemModifiedException.class, () -> sync.applyChange("", before, after));
        // Marking the copy as a tombstone and applying it deletes gone.txt in the cloud.
        ADriveSyncableItem gone = new ADriveSyncableItem(info("/gone.txt"));
        ADriveSyncableItem tombstone = gone.makeCopy();
        tombstone.setTombstone(true);
        sync.applyChange("", gone, tombstone);
        // Both sides change c.txt while stopped, which must leave exactly one conflict copy.
        cloudWrite("/", "c.txt", "cloud edit");
        write("c.txt", "local edit");
        // Params carry only token and key, so sync restarts in the root already set.
        assertNotNull(call(Method.startSync, params()).getResult());

        FilenameFilter conflict = (dir, name) -> name.matches("c\\..*\\.conflict\\.txt");
        await(() -> file("dir/b.txt").isFile() && !file("a.txt").exists() && !file("gone.txt").exists()
                && root.list(conflict).length == 1);
        // The cloud edit keeps the name c.txt, and the local edit ends up in the c.*.conflict.txt
        // copy.
        assertEquals("a", read("dir/b.txt"));
        assertEquals("cloud edit", read("c.txt"));
        assertEquals("local edit", read(root.list(conflict)[0]));
    }

    @Test
    public void setSyncRootMovesTheRunningSyncFolder() throws Exception {
        // A blank syncRoot is refused with the INVALID_REQUEST code, -32600.
        assertEquals(Error.INVALID_REQUEST.getCode(),
                call(Method.setSyncRoot, params("syncRoot", " ")).getError().getCode());
        write("a.txt", "a");
        await(() -> cloudMd5("/a.txt") != null);

        File old = root;
        root = new File(base, token + "-moved");
        // read and file now resolve against the new root, so a.txt being readable and old being
        // gone show the contents moved.
        assertNotNull(call(Method.setSyncRoot, params("syncRoot", root.getPath())).getResult());
        assertFalse(old.exists());
        assertEquals("a", read("a.txt"));
        write("b.txt", "b");
        await(() -> cloudMd5("/b.txt") != null);
        assertNotNull(info("/a.txt"));
    }

    @Test
    public void stopSyncHaltsUntilStartedInTheSetRoot() throws Exception {
        // A fixed 3 s pause instead of await, because nothing is expected to change and await
        // would write into root.
        assertNotNull(call(Method.stopSync, null).getResult());
        write("a.txt", "a");
        Thread.sleep(3000);
        assertNull(info("/a.txt"));

        root = new File(base, token + "-set");
        // a.txt, written before the root was set, must still reach the cloud once sync starts in
        // the new root.
        assertNotNull(call(Method.setSyncRoot, params("syncRoot", root.getPath())).getResult());
        assertNotNull(call(Method.startSync, params()).getResult());
        await(() -> md5Hex("a").equals(cloudMd5("/a.txt")));
    }

    @Test
    public void fileOverQuotaIsListedAsUploadError() throws Exception {
        // new char[4097] is all '\0'. replace turns it into 4097 'x' characters, one UTF-8 byte
        // each.
        write("big.bin", new String(new char[(int) QUOTA_BYTES + 1]).replace('\0', 'x'));
        await(() -> "CLOUD_OUT_OF_STORAGE".equals(
                ((SyncStateWrapper) call(Method.getSyncState, null).getResult()).getName()));

        Object errors = call(Method.getSyncErrors, params("offset", "0", "count", "10")).getResult();
        // WRITE_ENUMS_USING_TO_STRING turns enum fields into their toString, which is what
        // "Upload" is compared with.
        JsonNode list = new ObjectMapper().configure(WRITE_ENUMS_USING_TO_STRING, true)
                .valueToTree(errors).get("errorList");
        assertEquals(1, list.size());
        assertEquals("/big.bin", list.get(0).get("filePath").getTextValue());
        assertEquals("Upload", list.get(0).get("direction").getTextValue());
        // A non-numeric offset is refused with INVALID_REQUEST.
        assertEquals(Error.INVALID_REQUEST.getCode(),
                call(Method.getSyncErrors, params("offset", "x", "count", "1")).getError().getCode());
    }

    @Test
    public void deregisterDeletesDatabaseAndReleasesLock() throws Exception {
        File data = new File(OS.getDataPath());
        FilenameFilter db = (dir, name) -> name.matches("sync-.*\\.db");
        // Exactly one sync-*.db file exists while this test's sync runs.
        assertEquals(1, data.list(db).length);
        try (FileChannel lock = new RandomAccessFile(file(".lock"), "rw").getChannel()) {
            // The engine holds root/.lock inside this JVM, so tryLock on an overlapping range
            // throws instead of returning null.
            assertThrows(OverlappingFileLockException.class, lock::tryLock);
            assertNotNull(call(Method.deregisterSync, null).getResult());
            assertEquals(0, data.list(db).length);
            // After deregistering, the database is gone and the lock is free. Closing the channel
            // releases the test's own lock.
            assertNotNull(lock.tryLock());
        }
    }

    @Test
    public void syncFolderMovedAwayEndsItsSyncThread() throws Exception {
        write("a.txt", "a");
        await(() -> cloudMd5("/a.txt") != null);
        // Number of "Sync main" threads while sync runs; the move must bring it lower.
        long running = syncThreads();

        File moved = new File(base, token + "-away");
        assertTrue(root.renameTo(moved));
        // The moved folder is still watched, so the filtered files that await writes there start
        // cycles, and a cycle stops sync when it finds the folder gone.
        root = moved;
        await(() -> syncThreads() < running);
    }

    private static long syncThreads() {
        // Takes a snapshot of all live threads and counts those whose name starts with the prefix.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Sync main")).count();
    }

    /**
     * Calls the worker in-process with no HTTP. method.name() is the JSON-RPC method string, and
     * the id is always 1.
     */
    private static ResponseObject call(Method method, Map<String, String> params) {
        RequestObject request = new RequestObject();
        request.setMethod(method.name());
        request.setId(1);
        request.setParams(params);
        return worker.process(request);
    }

    /**
     * Always adds token and privateKey, then reads pairs as key, value. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private Map<String, String> params(String... pairs) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", token);
        params.put("privateKey", key);
        for (int i = 0; i < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
        return params;
    }

    /** Polls for up to 90 s, writing a filtered file every 5 s: that starts a sync cycle. */
    private void await(Callable<Boolean> condition) throws Exception {
        // Checks every 200 ms and fails once polls reaches 450 (450 × 200 ms = 90 s). Every 25th
        // poll (5 s) rewrites Thumbs.db with the poll number, so its content changes each time.
        for (int polls = 1; !condition.call(); polls++) {
            assertTrue("condition not reached in 90 s", polls < 450);
            if (polls % 25 == 0) {
                write("Thumbs.db", String.valueOf(polls));
            }
            Thread.sleep(200);
        }
    }

    private File file(String path) {
        return new File(root, path);
    }

    private void write(String path, String text) throws Exception {
        FileUtils.writeStringToFile(file(path), text, UTF_8);
    }

    private String read(String path) throws Exception {
        return FileUtils.readFileToString(file(path), UTF_8);
    }

    /**
     * Turns MetadataNotFoundException into null, so callers can test whether a path exists without
     * catching.
     */
    private ObjectInfo info(String path) throws Exception {
        try {
            return cloud.getInfoByPath("", path, Constants.ACD_DOMAINS, new SimpleMonitor());
        } catch (MetadataNotFoundException e) {
            return null;
        }
    }

    /**
     * null when the path has no cloud entry.
     */
    private String cloudMd5(String path) throws Exception {
        ObjectInfo info = info(path);
        return info == null ? null : info.getMd5();
    }

    /** Writes a cloud file the way UploadWorker does: create, upload content, apply the change. */
    private void cloudWrite(String folder, String name, String text) throws Exception {
        byte[] bytes = text.getBytes(UTF_8);
        // Creates the file entry under the folder's object id, with overwrite off and
        // ConflictResolution.NONE.
        ObjectInfo file = cloud.createById("", ObjectType.FILE, info(folder).getObjectId(), name, false,
                ConflictResolution.NONE, new SimpleMonitor());
        // The upload URL is sized to the UTF-8 byte count of the text.
        UploadUrlResponse url = cloud.getUploadUrlById("", file.getObjectId(), bytes.length, new SimpleMonitor());
        ADriveSyncableItem before = new ADriveSyncableItem(file);
        ADriveSyncableItem after = before.makeCopy();
        // The after item takes the md5 that the upload returns. applyChange then commits the
        // before/after pair with the upload's storage key.
        after.setMd5hex(FileUtil.uploadFileToS3(url.getHttpRequest(), new ByteArrayBody(bytes, name), name,
                bytes.length, new SimpleMonitor()));
        sync.applyChange("", before, after, url.getStorageKey());
    }
}
