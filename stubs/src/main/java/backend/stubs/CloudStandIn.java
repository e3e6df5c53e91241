package backend.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stand-in for the cloud storage service that the local sync service talks to: a small working
 * replacement that runs on this machine, for running and testing the program without the real
 * service. It keeps everything in memory and serves only the operations the program calls.
 * <p>
 * Requests are form-encoded POSTs on any path with the operation in {@code Operation}; answers are
 * {@code {"<Op>Response":{"<Op>Result":{...}}}}, errors {@code {"Error":{"Code":..,"Message":..}}}.
 * Every such request must carry the device token and a signature ({@code x-adrive-token},
 * {@code x-adrive-signature}); the token names the account. File content goes to {@code /upload}
 * (multipart form, as to a storage bucket) and comes back from {@code /download/<storageKey>}.
 * <p>
 * Start: {@code java -jar stubs-1.0.jar [--port=26500] [--quotaBytes=5368709120]}, or the system
 * properties {@code stubs.port} and {@code stubs.quotaBytes}; in-process: {@link #start(int, long)}.
 */
public class CloudStandIn {

    public static final int DEFAULT_PORT = 26500;
    public static final long DEFAULT_QUOTA_BYTES = 5L * 1024 * 1024 * 1024;

    public static final String MARKETPLACE_ID = "MARKET1";
    public static final String MARKETPLACE_URL = "www.example.com";
    /** Terms of use versions per marketplace: {marketplaceId, version}. */
    private static final String[][] TERMS_OF_USE = {
        {MARKETPLACE_ID, "2013-06-01"}, {MARKETPLACE_ID, "2014-03-01"}, {"MARKET2", "2014-01-01"}};

    private static final String PENDING = "PENDING";
    private static final String AVAILABLE = "AVAILABLE";
    private static final String RECYCLED = "RECYCLED";

    private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private volatile long quotaBytes;

    /** Accounts by device token. */
    private final Map<String, Account> accounts = new HashMap<>();
    /** Uploaded content by storage key. */
    private final Map<String, Blob> blobs = new HashMap<>();

    private CloudStandIn(int port, long quotaBytes) throws IOException {
        this.quotaBytes = quotaBytes;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /**
     * Starts the stand-in on 127.0.0.1.
     *
     * @param port the port, 0 for any free one (see {@link #getPort()})
     * @param quotaBytes the storage quota of every account
     */
    public static CloudStandIn start(int port, long quotaBytes) throws IOException {
        return new CloudStandIn(port, quotaBytes);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void setQuotaBytes(long quotaBytes) {
        this.quotaBytes = quotaBytes;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("stubs.port", DEFAULT_PORT);
        long quota = Long.getLong("stubs.quotaBytes", DEFAULT_QUOTA_BYTES);
        for (String arg : args) {
            if (arg.startsWith("--port=")) {
                port = Integer.parseInt(arg.substring("--port=".length()));
            } else if (arg.startsWith("--quotaBytes=")) {
                quota = Long.parseLong(arg.substring("--quotaBytes=".length()));
            } else {
                System.err.println("Usage: java -jar stubs-1.0.jar [--port=N] [--quotaBytes=N]");
                System.exit(1);
            }
        }
        CloudStandIn standIn = start(port, quota);
        System.out.println("Cloud stand-in on http://127.0.0.1:" + standIn.getPort() + ", quota " + quota + " bytes");
    }

    private static class Account {
        final String customerId = UUID.randomUUID().toString();
        final Map<String, Node> nodes = new HashMap<>();
        final Node root;
        String termsOfUse;
        long clock;

        Account(String termsOfUse) {
            this.termsOfUse = termsOfUse;
            root = new Node(true, "", null, tick());
            root.status = AVAILABLE;
            nodes.put(root.id, root);
        }

        /** Change time in ms: the wall clock, but strictly rising within the account. */
        long tick() {
            clock = Math.max(System.currentTimeMillis(), clock + 1);
            return clock;
        }
    }

    private static class Node {
        final String id = UUID.randomUUID().toString();
        final boolean folder;
        final long created;
        String name;
        String parentId;
        String status;
        String md5;
        long size;
        String contentKey;
        long contentVersion;
        long version = 1;
        long lastUpdated;

        Node(boolean folder, String name, String parentId, long now) {
            this.folder = folder;
            this.name = name;
            this.parentId = parentId;
            this.created = now;
            this.lastUpdated = now;
            this.status = folder ? AVAILABLE : PENDING;
        }
    }

    /** Content issued for one file node; bytes and md5 are set once uploaded. */
    private static class Blob {
        final Account account;
        final String objectId;
        byte[] bytes;
        String md5;

        Blob(Account account, String objectId) {
            this.account = account;
            this.objectId = objectId;
        }
    }

    /** An error answered to the caller with its code. */
    private static class CloudError extends Exception {
        final String code;

        CloudError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("/upload")) {
                upload(ex, body);
            } else if (path.startsWith("/download/")) {
                download(ex, path.substring("/download/".length()));
            } else {
                serviceCall(ex, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void serviceCall(HttpExchange ex, byte[] body) throws IOException, JSONException {
        Map<String, String> args = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                args.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String op = args.get("Operation");
        JSONObject answer = new JSONObject();
        int status = 200;
        try {
            JSONObject result = call(op, ex.getRequestHeaders().getFirst("x-adrive-token"),
                    ex.getRequestHeaders().getFirst("x-adrive-signature"), args);
            answer.put(op + "Response", new JSONObject().put(op + "Result", result));
        } catch (CloudError e) {
            status = 400;
            answer.put("Error", new JSONObject().put("Code", e.code).put("Message", e.getMessage()));
        }
        send(ex, status, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private synchronized JSONObject call(String op, String token, String signature, Map<String, String> a)
            throws CloudError, JSONException {
        if (token == null || token.isBlank() || signature == null || signature.isBlank()) {
            throw new CloudError("InvalidTokenException", "The request carries no device token or signature");
        }
        Account account = accounts.get(token);
        if ("getEndpointsExternal".equals(op)) {
            String base = "http://127.0.0.1:" + getPort();
            return new JSONObject().put("marketplaceAsUrl", MARKETPLACE_URL).put("marketplaceAtSignup", MARKETPLACE_ID)
                    .put("customerExists", account != null ? "YES" : "NO")
                    .put("adriveServiceDevice", base + "/device").put("adriveServiceDevice2", base + "/device2")
                    .put("adriveSyncServiceDevice", base + "/sync");
        } else if ("getTermsOfUse".equals(op)) {
            JSONArray list = new JSONArray();
            for (String[] terms : TERMS_OF_USE) {
                list.put(new JSONObject().put("marketplaceId", terms[0]).put("version", terms[1])
                        .put("url", "https://" + MARKETPLACE_URL + "/terms/" + terms[1]));
            }
            return new JSONObject().put("termsOfUseList", list);
        } else if ("createAccount".equals(op)) {
            if (account != null) {
                throw new CloudError("AccountAlreadyExistsException", "The account already exists");
            }
            accounts.put(token, new Account(a.get("termsOfUse")));
            return new JSONObject();
        }
        if (account == null) {
            throw new CloudError("AccountNotFoundException", "No account for this device token");
        }
        switch (op == null ? "" : op) {
            case "getAcceptedTermsOfUse":
                return new JSONObject().put("termsOfUse", account.termsOfUse == null ? JSONObject.NULL : account.termsOfUse);
            case "acceptTermsOfUse":
                account.termsOfUse = a.get("termsOfUse");
                return new JSONObject();
            case "getUserStorage":
                long used = usedSpace(account);
                return new JSONObject().put("customerId", account.customerId).put("totalSpace", quotaBytes)
                        .put("usedSpace", used).put("freeSpace", Math.max(0, quotaBytes - used));
            case "getInfoByPath":
                return info(account, nodeByPath(account, a.get("path")));
            case "getInfoById":
                return info(account, node(account, a.get("objectId")));
            case "createById":
                return new JSONObject().put("info", info(account, create(account, a)));
            case "listById":
                return list(account, a);
            case "getUploadUrlById":
                return uploadUrl(account, a);
            case "getDownloadUrlById":
                Node file = node(account, a.get("objectId"));
                if (file.folder || file.contentKey == null || RECYCLED.equals(file.status)) {
                    throw new CloudError("InvalidParameterException", file.name + " has no content to download");
                }
                return new JSONObject().put("url", "http://127.0.0.1:" + getPort() + "/download/" + file.contentKey);
            case "getDifference":
                return difference(account, a);
            case "applyChange":
                return new JSONObject().put("current", item(applyChange(account, a)));
            default:
                throw new CloudError("InvalidParameterException", "Unknown operation: " + op);
        }
    }

    private Node node(Account account, String id) throws CloudError {
        Node node = account.nodes.get(id);
        if (node == null) {
            throw new CloudError("MetadataNotFoundException", "No node " + id);
        }
        return node;
    }

    /** The live (not recycled) child of the folder with that name, or null. */
    private Node child(Account account, Node folder, String name) {
        for (Node n : account.nodes.values()) {
            if (folder.id.equals(n.parentId) && n.name.equals(name) && !RECYCLED.equals(n.status)) {
                return n;
            }
        }
        return null;
    }

    private List<Node> children(Account account, Node folder) {
        List<Node> children = new ArrayList<>();
        for (Node n : account.nodes.values()) {
            if (folder.id.equals(n.parentId) && !RECYCLED.equals(n.status)) {
                children.add(n);
            }
        }
        children.sort(Comparator.comparing(n -> n.name));
        return children;
    }

    private Node liveFolder(Account account, String id) throws CloudError {
        Node folder = node(account, id);
        if (!folder.folder || RECYCLED.equals(folder.status)) {
            throw new CloudError("InvalidParameterException", folder.name + " is not a folder in use");
        }
        return folder;
    }

    private Node nodeByPath(Account account, String path) throws CloudError {
        Node node = account.root;
        for (String name : (path == null ? "" : path).split("/")) {
            if (!name.isEmpty()) {
                node = node.folder ? child(account, node, name) : null;
                if (node == null) {
                    throw new CloudError("MetadataNotFoundException", "No node at " + path);
                }
            }
        }
        return node;
    }

    private String path(Account account, Node node) {
        if (node.parentId == null) {
            return "/";
        }
        String parent = path(account, account.nodes.get(node.parentId));
        return (parent.equals("/") ? "" : parent) + "/" + node.name;
    }

    private long usedSpace(Account account) {
        long used = 0;
        for (Node n : account.nodes.values()) {
            if (!n.folder && AVAILABLE.equals(n.status)) {
                used += n.size;
            }
        }
        return used;
    }

    /** Throws StorageLimitException when the file's content would take the account past its quota. */
    private void checkQuota(Account account, Node file, long newSize) throws CloudError {
        long used = usedSpace(account) - (AVAILABLE.equals(file.status) ? file.size : 0) + newSize;
        if (used > quotaBytes) {
            throw new CloudError("StorageLimitException", "Storage quota of " + quotaBytes + " bytes exceeded");
        }
    }

    /** A new folder is available at once, a new file is PENDING until its content is committed. */
    private Node create(Account account, Map<String, String> a) throws CloudError {
        Node parent = liveFolder(account, a.get("parentId"));
        String name = a.get("name");
        if (name == null || name.isEmpty() || name.contains("/")) {
            throw new CloudError("InvalidParameterException", "Invalid name: " + name);
        }
        boolean folder = "FOLDER".equalsIgnoreCase(a.get("type"));
        Node existing = child(account, parent, name);
        if (existing != null) {
            if (existing.folder != folder) {
                throw new CloudError("ObjectAlreadyExistsException", name + " exists with another type");
            }
            return existing;
        }
        Node node = new Node(folder, name, parent.id, account.tick());
        account.nodes.put(node.id, node);
        return node;
    }

    private JSONObject list(Account account, Map<String, String> a) throws CloudError, JSONException {
        List<Node> children = children(account, liveFolder(account, a.get("objectId")));
        int max = a.containsKey("maxItems") ? Integer.parseInt(a.get("maxItems")) : children.size();
        JSONArray objects = new JSONArray();
        for (Node n : children.subList(0, Math.min(max, children.size()))) {
            objects.put(info(account, n));
        }
        return new JSONObject().put("objects", objects);
    }

    private JSONObject uploadUrl(Account account, Map<String, String> a) throws CloudError, JSONException {
        Node file = node(account, a.get("objectId"));
        if (file.folder || RECYCLED.equals(file.status)) {
            throw new CloudError("InvalidParameterException", file.name + " is not a file in use");
        }
        checkQuota(account, file, Long.parseLong(a.getOrDefault("size", "0")));
        String storageKey = UUID.randomUUID().toString();
        blobs.put(storageKey, new Blob(account, file.id));
        JSONObject request = new JSONObject().put("endpoint", "http://127.0.0.1:" + getPort() + "/upload")
                .put("methodName", "POST").put("resourcePath", "/upload").put("headers", new JSONObject())
                .put("parameters", new JSONObject().put("key", storageKey));
        return new JSONObject().put("customerId", account.customerId).put("objectId", file.id)
                .put("path", path(account, file)).put("storageKey", storageKey).put("httpRequest", request);
    }

    private JSONObject difference(Account account, Map<String, String> a) throws JSONException {
        long after = Long.parseLong(a.getOrDefault("after", "0"));
        List<Node> changed = new ArrayList<>();
        for (Node n : account.nodes.values()) {
            if (n != account.root && !PENDING.equals(n.status) && n.lastUpdated > after) {
                changed.add(n);
            }
        }
        changed.sort(Comparator.comparingLong(n -> n.lastUpdated));
        int max = a.containsKey("maxItems") ? Math.max(1, Integer.parseInt(a.get("maxItems"))) : changed.size();
        JSONArray items = new JSONArray();
        for (Node n : changed.subList(0, Math.min(max, changed.size()))) {
            items.put(item(n));
        }
        JSONObject result = new JSONObject().put("changes", items);
        if (changed.size() > max) {
            result.put("resume", changed.get(max - 1).lastUpdated);
        }
        return result;
    }

    /**
     * Checks that before.* still describes the node, then applies after.*: a tombstone, a move or
     * rename, or the content uploaded under storageKey.
     */
    private Node applyChange(Account account, Map<String, String> a) throws CloudError {
        Node node = node(account, a.get("before.syncId"));
        boolean recycled = RECYCLED.equals(node.status);
        if (node == account.root
                || Long.parseLong(a.getOrDefault("before.fileContentVersion", "0")) != node.contentVersion
                || !Objects.equals(a.get("before.name"), node.name)
                || !Objects.equals(a.get("before.parentSyncId"), node.parentId)
                || Boolean.parseBoolean(a.get("before.tombstone")) != recycled) {
            throw new CloudError("SyncItemModifiedException", node.name + " was changed in the cloud");
        }
        boolean changed = false;
        if (Boolean.parseBoolean(a.get("after.tombstone"))) {
            if (!recycled) {
                List<Node> children = children(account, node);
                for (Node child : children) {
                    if (!PENDING.equals(child.status)) {
                        throw new CloudError("SyncException", node.name + " is not an empty folder");
                    }
                }
                for (Node pending : children) {
                    account.nodes.remove(pending.id);
                }
                node.status = RECYCLED;
                changed = true;
            }
        } else {
            if (recycled) {
                throw new CloudError("SyncException", node.name + " is deleted");
            }
            String name = a.getOrDefault("after.name", node.name);
            String parentId = a.getOrDefault("after.parentSyncId", node.parentId);
            if (!name.equals(node.name) || !parentId.equals(node.parentId)) {
                Node parent = liveFolder(account, parentId);
                for (Node up = parent; up != null; up = account.nodes.get(up.parentId)) {
                    if (up == node) {
                        throw new CloudError("InvalidParameterException", "Cannot move " + node.name + " into itself");
                    }
                }
                if (name.isEmpty() || name.contains("/") || child(account, parent, name) != null) {
                    throw new CloudError("ObjectAlreadyExistsException", name + " exists in the target folder");
                }
                node.name = name;
                node.parentId = parentId;
                changed = true;
            }
            String storageKey = a.get("storageKey");
            if (storageKey != null && !storageKey.equals(node.contentKey)) {
                Blob blob = blobs.get(storageKey);
                if (blob == null || blob.account != account || !blob.objectId.equals(node.id) || blob.bytes == null) {
                    throw new CloudError("SyncException", "No uploaded content for " + node.name + " under " + storageKey);
                }
                checkQuota(account, node, blob.bytes.length);
                node.md5 = blob.md5;
                node.size = blob.bytes.length;
                node.contentKey = storageKey;
                node.contentVersion++;
                node.status = AVAILABLE;
                changed = true;
            }
        }
        if (changed) {
            node.version++;
            node.lastUpdated = account.tick();
        }
        return node;
    }

    private JSONObject info(Account account, Node n) throws JSONException {
        return new JSONObject().put("customerId", account.customerId).put("objectId", n.id).put("name", n.name)
                .put("parentObjectId", n.parentId == null ? JSONObject.NULL : n.parentId)
                .put("type", n.folder ? "FOLDER" : "FILE").put("status", n.status).put("size", n.size)
                .put("md5", n.md5 == null ? JSONObject.NULL : n.md5).put("path", path(account, n))
                .put("creationDate", n.created / 1000.0).put("lastUpdatedDate", n.lastUpdated / 1000.0)
                .put("version", n.version).put("fileContentVersion", n.contentVersion);
    }

    private JSONObject item(Node n) throws JSONException {
        return new JSONObject().put("syncId", n.id).put("name", n.name)
                .put("parentSyncId", n.parentId == null ? JSONObject.NULL : n.parentId)
                .put("md5hex", n.md5 == null ? JSONObject.NULL : n.md5).put("fileContentVersion", n.contentVersion)
                .put("lastUpdated", n.lastUpdated).put("size", n.size).put("tombstone", RECYCLED.equals(n.status));
    }

    /** The storage bucket's form upload: keeps the `file` part under the `key` part, ETag = hex MD5. */
    private void upload(HttpExchange ex, byte[] body) throws IOException, NoSuchAlgorithmException {
        // Keeps only the key and file fields and always answers 204, unlike S3's browser form
        // upload, which also honours fields such as success_action_status and Content-Type.
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        Map<String, byte[]> parts = at < 0 ? new HashMap<>()
                : multipart(body, type.substring(at + "boundary=".length()).split(";")[0].replace("\"", ""));
        byte[] key = parts.get("key");
        byte[] content = parts.get("file");
        Blob blob;
        synchronized (this) {
            blob = key == null ? null : blobs.get(new String(key, StandardCharsets.UTF_8));
        }
        if (blob == null || content == null) {
            send(ex, 403, "text/plain", "Unknown storage key or no file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
        synchronized (this) {
            blob.bytes = content;
            blob.md5 = md5;
        }
        // The ETag is the bare hex digest, while S3 sends its ETag wrapped in double quotes.
        ex.getResponseHeaders().set("ETag", md5);
        ex.sendResponseHeaders(204, -1);
    }

    /**
     * Always sends the whole content with status 200 and ignores any Range header, while S3
     * answers a range request with 206 and only the requested bytes.
     */
    private void download(HttpExchange ex, String storageKey) throws IOException {
        Blob blob;
        synchronized (this) {
            blob = blobs.get(storageKey);
        }
        if (blob == null || blob.bytes == null) {
            send(ex, 404, "text/plain", "No content".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "application/octet-stream", blob.bytes);
        }
    }

    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2; // past the delimiter and its CRLF (or "--" at the end)
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, blankLine, start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            Matcher name = PART_NAME.matcher(new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1));
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + blankLine.length, next - 2));
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] target, int from) {
        outer:
        for (int i = from; i <= data.length - target.length; i++) {
            for (int j = 0; j < target.length; j++) {
                if (data[i + j] != target[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
