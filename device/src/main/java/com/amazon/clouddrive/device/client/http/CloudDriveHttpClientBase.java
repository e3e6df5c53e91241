/*
 * Implements the cloud drive client operations. Each operation builds a flat map of string
 * arguments holding an "Operation" name and its parameters, then passes it to
 * getServiceResponseAndEndpoint. That method first makes sure the endpoint settings are loaded
 * through getEndpointInfo and then hands the map to the abstract getServiceResponse, which a
 * subclass supplies. Results are unwrapped from "<op>Response"/"<op>Result" by
 * getResultFromResponse and turned into domain objects by JSONToAdriveObjectUtil, with JSON parse
 * failures rethrown as CloudDriveException. Endpoint and marketplace values are cached in
 * java.util.prefs per configuration mode and copied into Configuration on every call. Uploads run
 * create, get upload URL, transfer, then complete; downloads fetch a URL and stream it in
 * fixed-size blocks.
 */
package com.amazon.clouddrive.device.client.http;

import com.amazon.clouddrive.device.client.AccountDetails;
import com.amazon.clouddrive.device.client.AccountStatus;
import com.amazon.clouddrive.device.client.AccountStatusChangeLog;
import com.amazon.clouddrive.device.client.AccountStatusReason;
import com.amazon.clouddrive.device.client.Asset;
import com.amazon.clouddrive.device.client.CloudDriveClient;
import com.amazon.clouddrive.device.client.ConflictResolution;
import com.amazon.clouddrive.device.client.CustomerInformation;
import com.amazon.clouddrive.device.client.DeviceId;
import com.amazon.clouddrive.device.client.EmptyRecycleBinResponse;
import com.amazon.clouddrive.device.client.EndpointInfo;
import com.amazon.clouddrive.device.client.FileUtil;
import com.amazon.clouddrive.device.client.HttpRequest;
import com.amazon.clouddrive.device.client.MetadataMap;
import com.amazon.clouddrive.device.client.ObjectInfo;
import com.amazon.clouddrive.device.client.ObjectType;
import com.amazon.clouddrive.device.client.StorageDetails;
import com.amazon.clouddrive.device.client.SubscriptionProblem;
import com.amazon.clouddrive.device.client.TermsOfUse;
import com.amazon.clouddrive.device.client.TransactionType;
import com.amazon.clouddrive.device.client.UploadUrlResponse;
import com.amazon.clouddrive.device.client.monitor.OperationMonitor;
import com.amazon.clouddrive.device.client.util.JSONToAdriveObjectUtil;
import com.amazon.clouddrive.device.config.Configuration;
import com.amazon.clouddrive.device.exception.AccessDeniedException;
import com.amazon.clouddrive.device.exception.AccountAlreadyExistsException;
import com.amazon.clouddrive.device.exception.AccountLockedException;
import com.amazon.clouddrive.device.exception.AccountNotFoundException;
import com.amazon.clouddrive.device.exception.CloudDriveException;
import com.amazon.clouddrive.device.exception.CloudDriveNetworkException;
import com.amazon.clouddrive.device.exception.DownloadLimitationBreachException;
import com.amazon.clouddrive.device.exception.FileBinaryDataNotFoundException;
import com.amazon.clouddrive.device.exception.InvalidParameterException;
import com.amazon.clouddrive.device.exception.InvalidTokenException;
import com.amazon.clouddrive.device.exception.MetadataNotFoundException;
import com.amazon.clouddrive.device.exception.ObjectAlreadyExistsException;
import com.amazon.clouddrive.device.exception.ObjectLimitException;
import com.amazon.clouddrive.device.exception.RenameLimitExceededException;
import com.amazon.clouddrive.device.exception.StorageLimitException;
import com.amazon.clouddrive.device.exception.SystemException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply the transport through getServiceResponse; every operation below is built on
 * that one abstract call.
 */
public abstract class CloudDriveHttpClientBase extends HttpClientBase implements CloudDriveClient {
   private static final Logger logger = LoggerFactory.getLogger(CloudDriveHttpClientBase.class);
   /**
    * Buffer size for the download copy loop, 32 × 1024 = 32768 bytes per read at most.
    */
   public static final int BLOCK_SIZE = 32 * 1024;
   /**
    * URLConnection timeouts are in milliseconds, so a download fails if the connection is not set
    * up within 5 seconds.
    */
   public static final int CONNECT_TIMEOUT = 5000;
   /**
    * Maximum wait between successive reads of a download body, 15 seconds; a stalled stream ends
    * the download with an IOException instead of blocking forever.
    */
   public static final int READ_TIMEOUT = 15000;

   /**
    * Sends one argument map and returns the parsed JSON reply. getEndpointInfo calls this directly
    * rather than getServiceResponseAndEndpoint, because going through the wrapper would recurse
    * back into the endpoint lookup.
    */
   @Override
   public abstract JSONObject getServiceResponse(Map<String, String> bodyArgs) throws CloudDriveException;

   /**
    * Every operation in this class goes through here, so the endpoint cache is checked before each
    * request. The EndpointInfo result is discarded; only its side effects on Preferences and
    * Configuration matter. Maps without a "customerId" entry pass null to the lookup, which only
    * matters when the cache is empty.
    */
   @Override
   protected JSONObject getServiceResponseAndEndpoint(Map<String, String> bodyArgs) throws CloudDriveException {
      getEndpointInfo(bodyArgs.get("customerId"));
      return getServiceResponse(bodyArgs);
   }

   /**
    * Looks up three cached values whose keys end in the current mode, e.g. for mode X the keys are
    * "endPoint.X", "marketPlaceAsUrl.X" and "marketplaceId.X". If any is missing, all three are
    * fetched through the getEndpointsExternal operation and stored. Returns a populated
    * EndpointInfo only when a fetch happened. When all three values are already cached it returns
    * null, so callers must not rely on the result.
    */
   public EndpointInfo getEndpointInfo(String customerId) throws CloudDriveException {
      Configuration config = Configuration.getInstance();
      // The node comes from the runtime class's package, so subclasses in different packages keep
      // separate caches.
      Preferences prefs = Preferences.userNodeForPackage(getClass());
      String endpointKey = "endPoint." + config.getMode();
      String endpoint = prefs.get(endpointKey, null);
      String marketUrlKey = "marketPlaceAsUrl." + config.getMode();
      String marketUrlValue = prefs.get(marketUrlKey, null);
      String marketIdKey = "marketplaceId." + config.getMode();
      String marketIdValue = prefs.get(marketIdKey, null);

      EndpointInfo info = null;
      // One missing value is enough to refetch and overwrite all three, so a partly written cache
      // repairs itself on the next call.
      if (endpoint == null || marketUrlValue == null || marketIdValue == null) {
         HashMap<String, String> endpointBodyArgs = new HashMap<String, String>();
         endpointBodyArgs.put("customerId", customerId);
         endpointBodyArgs.put("Operation", "getEndpointsExternal");
         // Sends the endpoint request without the endpoint wrapper; the customerId given may be
         // null, and the map then carries a null value.
         JSONObject response = getServiceResponse(endpointBodyArgs);
         JSONObject resultObj = getResultFromResponse(response, "getEndpointsExternal");
         try {
            // In alpha mode the endpoint is built from local configuration: the base address plus
            // one of two paths, chosen by the signRequests flag (default false). Only the
            // marketplace values come from the service reply.
            if ("alpha".equalsIgnoreCase(config.getMode())) {
               endpoint = config.getString("ADriveService.endPoint.alpha");
               endpoint += (config.getBoolean("signRequests", false) ?
                     config.getString("ADriveService.path.device") : config.getString("ADriveService.path.device2"));
            } else {
               // Outside alpha mode the service chooses the endpoint: "adriveServiceDevice" when
               // requests are signed, otherwise "adriveServiceDevice2".
               endpoint = (config.getBoolean("signRequests", false) ?
                     resultObj.getString("adriveServiceDevice") : resultObj.getString("adriveServiceDevice2"));
            }
            logger.debug("setting endpoint to {}", endpoint);
            // The endpoint is stored before the marketplace fields are read. If
            // "marketplaceAtSignup" is missing, the JSONException leaves only the endpoint cached,
            // and the next call refetches because the marketplace values are still null.
            prefs.put(endpointKey, endpoint);
            prefs.put(marketIdKey, resultObj.getString("marketplaceAtSignup"));
            marketIdValue = resultObj.getString("marketplaceAtSignup");
            prefs.put(marketUrlKey, resultObj.getString("marketplaceAsUrl"));
            marketUrlValue = resultObj.getString("marketplaceAsUrl");
            // "customerExists" is compared case-sensitively with "YES"; any other value, including
            // "yes", means false.
            info = new EndpointInfo("YES".equals(resultObj.getString("customerExists")), marketUrlValue);
         } catch (JSONException ex) {
            throw new CloudDriveException(ex);
         }
      }
      // Runs whether the values came from the cache or from the service. Each is published under
      // "ADriveService." plus the preference key, e.g. "ADriveService.endPoint.X".
      config.setString("ADriveService." + endpointKey, endpoint);
      config.setString("ADriveService." + marketIdKey, marketIdValue);
      config.setString("ADriveService." + marketUrlKey, marketUrlValue);
      // Both device path settings are reset to empty strings on every call, including the first
      // one, after alpha mode has already read them above.
      config.setString("ADriveService.path.device", "");
      config.setString("ADriveService.path.device2", "");
      return info;
   }

   /**
    * Removes every key in this class's preferences node, including values cached for other modes,
    * so the next getEndpointInfo call refetches. A BackingStoreException is only logged, and the
    * old values may then survive.
    */
   public void clearCachedEndpoints() {
      Preferences prefs = Preferences.userNodeForPackage(getClass());
      try {
         prefs.clear();
      } catch (BackingStoreException ex) {
         logger.warn("failed to clear cached endpoints", ex);
      }
   }

   /**
    * Unwraps two levels named after the operation. For methodName "listById" it returns
    * response.listByIdResponse.listByIdResult. If either level is missing, the JSONException is
    * rethrown as CloudDriveException.
    */
   @Override
   protected JSONObject getResultFromResponse(JSONObject response, String methodName) throws CloudDriveException {
      try {
         JSONObject bodyObj = response.getJSONObject(methodName + "Response");
         return bodyObj.getJSONObject(methodName + "Result");
      } catch (JSONException e) {
         throw new CloudDriveException(e);
      }
   }

   /**
    * Maps the error object's "Code" to a typed exception that carries "Message". The access-denied
    * code is matched as "AccessDenied", not "AccessDeniedException". An unknown code gives a plain
    * CloudDriveException with text "code: message", e.g. "Throttled: slow down". A missing Code or
    * Message throws JSONException to the caller.
    */
   public CloudDriveException getException(JSONObject errorObject) throws JSONException {
      String code = errorObject.getString("Code");
      String message = errorObject.getString("Message");
      if (code.equals("ObjectAlreadyExistsException")) {
         return new ObjectAlreadyExistsException(message);
      } else if (code.equals("AccountNotFoundException")) {
         return new AccountNotFoundException(message);
      } else if (code.equals("AccountAlreadyExistsException")) {
         return new AccountAlreadyExistsException(message);
      } else if (code.equals("InvalidTokenException")) {
         return new InvalidTokenException(message);
      } else if (code.equals("MetadataNotFoundException")) {
         return new MetadataNotFoundException(message);
      } else if (code.equals("InvalidParameterException")) {
         return new InvalidParameterException(message);
      } else if (code.equals("DownloadLimitationBreachException")) {
         return new DownloadLimitationBreachException(message);
      } else if (code.equals("AccessDenied")) {
         return new AccessDeniedException(message);
      } else if (code.equals("SystemException")) {
         return new SystemException(message);
      } else if (code.equals("StorageLimitException")) {
         return new StorageLimitException(message);
      } else if (code.equals("ObjectLimitException")) {
         return new ObjectLimitException(message);
      } else if (code.equals("AccountLockedException")) {
         return new AccountLockedException(message);
      } else if (code.equals("RenameLimitExceededException")) {
         return new RenameLimitExceededException(message);
      } else if (code.equals("FileBinaryDataNotFoundException")) {
         return new FileBinaryDataNotFoundException(message);
      } else {
         return new CloudDriveException(code + ": " + message);
      }
   }

   /**
    * Sends the query text verbatim and returns each element of the "items" array as its toString
    * form. A JSON object element therefore comes back as JSON text, and an empty array gives an
    * empty list.
    */
   public List<String> selectMetadata(String customerId, String query, OperationMonitor operationMonitor)
         throws CloudDriveException, InterruptedException {
      HashMap<String, String> bodyArgs = new HashMap<String, String>();
      bodyArgs.put("customerId", customerId);
      bodyArgs.put("query", query);
      bodyArgs.put("Operation", "selectMetadata");
      List<String> results = new ArrayList<String>();
      try {
         JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
         JSONObject resultObj = getResultFromResponse(response, "selectMetadata");
         // A result without an "items" array raises JSONException, which is reported as
         // CloudDriveException.
         JSONArray items = resultObj.getJSONArray("items");
         for (int i = 0; i < items.length(); i++) {
            Object item = items.get(i);
            results.add(item.toString());
         }
         return results;
      } catch (JSONException e) {
         throw new CloudDriveException(e);
      }
   }

   /**
    * Builds the query by appending whereClause after "select * from object where ", e.g. "name =
    * 'a'" becomes "select * from object where name = 'a'". Each returned item is read as a string,
    * parsed as a JSON object and converted to ObjectInfo.
    */
   public List<ObjectInfo> selectObjectInfo(String customerId, String whereClause, OperationMonitor operationMonitor)
         throws CloudDriveException, InterruptedException {
      HashMap<String, String> bodyArgs = new HashMap<String, String>();
      bodyArgs.put("customerId", customerId);
      bodyArgs.put("query", "select * from object where " + whereClause);
      bodyArgs.put("Operation", "selectMetadata");
      List<ObjectInfo> results = new ArrayList<ObjectInfo>();
      try {
         JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
         JSONObject resultObj = getResultFromResponse(response, "selectMetadata");
         JSONArray items = resultObj.getJSONArray("items");
         for (int i = 0; i < items.length(); i++) {
            // An item whose text is not a JSON object raises JSONException, which aborts the whole
            // call rather than skipping that item.
            results.add(JSONToAdriveObjectUtil.getObjectInfoFromSelectResultObj(new JSONObject(items.getString(i))));
         }
         return results;
      } catch (JSONException e) {
         throw new CloudDriveException(e);
      }
   }

   /**
    * Requests the metadata for one object, restricted to the given domains, which are sent as
    * "domains.member.1", "domains.member.2" and so on. The domains set must not be null, since
    * putMembers iterates it. The result object is converted whole by
    * JSONToAdriveObjectUtil.getMetadataObject.
    */
   public MetadataMap getMetadata(String customerId, String objectId, Set<String> domains, String additionalKey,
         OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
      HashMap<String, String> bodyArgs = new HashMap<String, String>();
      bodyArgs.put("customerId", customerId);
      bodyArgs.put("objectId", objectId);
      putMembers(bodyArgs, "domains", domains);
      bodyArgs.put("Operation", "getMetadata");
      MetadataMap map = new MetadataMap();
      JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
      JSONObject resultObj = getResultFromResponse(response, "getMetadata");
      map = JSONToAdriveObjectUtil.getMetadataObject(resultObj);
      return map;
   }

   /**
    * Adds the pair only when both key and value are neither null nor empty. A null maxItems is
    * therefore omitted, while "false" for showHidden is still sent because it is a non-empty
    * string.
    */
   private static final void putIfNotEmpty(Map<String, String> bodyArgs, String key, String value) {
      if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
         bodyArgs.put(key, value);
      }
   }

   /**
    * Numbers the members from 1 in the collection's iteration order. For example, listName
    * "domainNames" with {"a","b"} gives domainNames.member.1=a and domainNames.member.2=b. An
    * empty collection adds nothing, and a null collection throws NullPointerException.
    */
   private static final void putMembers(Map<String, String> bodyArgs, String listName, Collection<String> members) {
      int i = 1;
      for (String member : members) {
         bodyArgs.put(listName + ".member." + (i++), member);
      }
   }

   /**
    * Reads totalSpace, usedSpace, freeSpace and customerId from the result. All four are required,
    * and any missing or non-numeric one ends in CloudDriveException. The customerId stored comes
    * from the reply, not from the argument.
    */
   public CustomerInformation getUserStorage(String customerId, OperationMonitor operationMonitor) throws CloudDriveException {
      HashMap<String, String> bodyArgs = new HashMap<String, String>();
      bodyArgs.put("customerId", customerId);
      bodyArgs.put("Operation", "getUserStorage");

      CustomerInformation custInfo = null;

      try {
         JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
         JSONObject resultObj = getResultFromResponse(response, "getUserStorage");
         long totalSpace = resultObj.getLong("totalSpace");
         long usedSpace = resultObj.getLong("usedSpace");
         long freeSpace = resultObj.getLong("freeSpace");
         String cid = resultObj.getString("customerId");
         custInfo = new CustomerInformation(cid, totalSpace, usedSpace, freeSpace);
         return custInfo;
      } catch (JSONException e) {
         throw new CloudDriveException(e);
      }
   }

   /**
    * All four result fields are required. The transaction type string is converted through
    * TransactionType.fromString before the SubscriptionProblem is built.
    */
   public SubscriptionProblem getSubscriptionProblem(String customerId, OperationMonitor operationMonitor)
         throws CloudDriveException, InterruptedException {
      HashMap<String, String> bodyArgs = new HashMap<String, String>();
      bodyArgs.put("customerId", customerId);
      bodyArgs.put("Operation", "getSubscriptionProblem");

      SubscriptionProblem custProblem = null;

      try {
         JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
         JSONObject resultObj = getResultFromResponse(response, "getSubscriptionProblem");
         String targetPlanId = resultObj.getString("targetPlanId");

         String transTypeValue = resultObj.getString("transactionType");
         TransactionType transType = TransactionType.fromString(transTypeValue);
         String previousPlanDetail = resultObj.getString("previousPlanDetail");
         String problemCode = resultObj.getString("problemCode");

         custProblem = new SubscriptionProblem(targetPlanId, transType, previousPlanDetail, problemCode);
         return custProblem;
      } catch (JSONException e) {
         throw new CloudDriveException(e);
      }
   }

   /**
    * Returns the "termsOfUse" string of the result; a missing field raises CloudDriveException.
    */
   public String getAcceptedTermsOfUse(String customerId, OperationMonitor operationMonitor)
         throws CloudDriveException, InterruptedException {
      HashMap<String, String> bodyArgs = new HashMap<String, String>();
      bodyArgs.put("customerId", customerId);
      bodyArgs.put("Operation", "getAcceptedTermsOfUse");

      try {
         JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
         JSONObject resultObj = getResultFromResponse(response, "getAcceptedTermsOfUse");
         return resultObj.getString("termsOfUse");
      } catch (JSONException e) {
         throw new CloudDriveException(e);
      }
   }

   /**
    * Sends the accepted version under the "termsOfUse" key together with the device type and
    * serial number. The reply is discarded without unwrapping, so only errors raised inside the
    * request call reach the caller.
    */
   public void acceptTermsOfUse(String customerId, String versionNumber) throws CloudDriveException, InterruptedException {
      HashMap<String, String> bodyArgs = new HashMap<String, String>();
      DeviceId deviceId = getDeviceId();
      bodyArgs.put("customerId", customerId);
      bodyArgs.put("termsOfUse", versionNumber);
      bodyArgs.put("deviceId.deviceType", deviceId.getDeviceType());
      bodyArgs.put("deviceId.deviceSerialNumber", deviceId.getDeviceSerialNumber());
      bodyArgs.put("Operation", "acceptTermsOfUse");

      getServiceResponseAndEndpoint(bodyArgs);
   }

   /**
    * Converts each element of "termsOfUseList" through JSONToAdriveObjectUtil, keeping the
    * service's order. An element that is not a JSON object fails the whole call.
    */
   public List<TermsOfUse> getTermsOfUse(String customerId) throws CloudDriveException, InterruptedException {
      HashMap<String, String> bodyArgs = new HashMap<String, String>();
      bodyArgs.put("customerId", customerId);
      bodyArgs.put("Operation", "getTermsOfUse");

      try {
         JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
         JSONObject resultObj = getResultFromResponse(response, "getTermsOfUse");
         JSONArray termsArray = resultObj.getJSONArray("termsOfUseList");
         List<TermsOfUse> termsList = new ArrayList<TermsOfUse>();
         for (int i = 0; i < termsArray.length(); i++) {
            JSONObject item = termsArray.getJSONObject(i);
            TermsOfUse terms = JSONToAdriveObjectUtil.getTermsOfUseFromObject(item);
            termsList.add(terms);
         }
         return termsList;
      } catch (JSONException e) {
         throw new CloudDriveException(e);
      }
   }

   /**
    * Requires "version", "url" and "marketplaceId"; any of them missing throws JSONException to
    * the caller.
    */
   private TermsOfUse getTermsOfUseFromObject(JSONObject obj) throws JSONException {
      TermsOfUse terms = new TermsOfUse(obj.getString("version"), obj.getString("url"), obj.getString("marketplaceId"));
      return terms;
   }

   /**
    * Two steps: resolve a download URL through the service, then stream it. The output stream is
    * closed by downloadFileFromUrl whether or not the transfer succeeds.
    */
   public void downloadFileById(String customerId, String objectId, OutputStream data, OperationMonitor operationMonitor)
         throws CloudDriveException, InterruptedException, IOException {
      URL url = getDownloadUrlById(customerId, objectId, operationMonitor);
      downloadFileFromUrl(data, url, operationMonitor);
   }

   /**
    * Returns the byte count of one read, or -1 at end of stream. Read failures are reported as
    * CloudDriveNetworkException rather than as a raw IOException.
    */
   private static final int readOrThrowNetworkException(InputStream inStream, byte[] buffer) throws CloudDriveNetworkException {
      try {
         return inStream.read(buffer);
      } catch (IOException e) {
         throw new CloudDriveNetworkException(e);
      }
   }

   /**
    * Streams the URL body into data, reporting progress and checking for cancellation after each
    * block. The stream passed in is owned here: it is closed in every outcome, so callers cannot
    * keep writing to it afterwards.
    */
   public void downloadFileFromUrl(OutputStream data, URL url, OperationMonitor operationMonitor)
         throws CloudDriveException, IOException, InterruptedException {

      // Allow user to preempt us right off before we touch the net
      if (Thread.interrupted() || (operationMonitor != null && operationMonitor.isCancelled())) {
         throw new InterruptedException();
      }

      URLConnection conn = null;
      InputStream inStream = null;
      try {
         conn = url.openConnection();
         conn.setConnectTimeout(CONNECT_TIMEOUT);
         conn.setReadTimeout(READ_TIMEOUT);
         conn.connect();

         // Stays -1 when there is no monitor. getContentLength also returns -1 when the header is
         // absent, so a monitor sees 0 for an empty file and -1 for an unknown size.
         int totalBytes = -1;
         if (operationMonitor != null) {
            // We might not get Content-Length; thus we distinguish
            // 0-bytes file from no Content-Length
            totalBytes = conn.getContentLength();
            // Both the maximum progress and the file size receive the same header value, which may
            // be -1.
            operationMonitor.setMaxProgress(totalBytes);
            operationMonitor.setFileSize(totalBytes);
         }
         int totalBytesRead = 0;
         inStream = conn.getInputStream();
         byte[] buffer = new byte[BLOCK_SIZE];
         int curBytesRead = 0;
         // Copies until read returns -1. Each read returns at most 32768 bytes and may return
         // fewer, so a 70000-byte body needs at least three reads, for example 32768, 32768 and
         // 4464.
         while ((curBytesRead = readOrThrowNetworkException(inStream, buffer)) != -1) {
            data.write(buffer, 0, curBytesRead);
            totalBytesRead += curBytesRead;
            if (operationMonitor != null) {
               operationMonitor.setProgress(totalBytesRead);
               // Progress is cumulative. After the reads above the monitor sees 32768, then 65536,
               // then 70000.
               operationMonitor.setBytesTransferred(totalBytesRead);
            }
            // Allow user or host system to preempt us
            if (Thread.interrupted() || (operationMonitor != null && operationMonitor.isCancelled())) {
               throw new InterruptedException();
            }
         }
      } catch (IOException e) {
         logger.debug("Caught ", e);
         throw e;
      } finally {
         // Nested finally: data is closed even when closing the input stream throws, and the input
         // stream is closed before the output stream.
         try {
            if (inStream != null) {
               inStream.close();
            }
         } finally {
            data.close();
         }
      }
   }

   /**
    * Without a monitor there is no progress reporting, and only a thread interrupt can cancel the
    * download.
    */
   public void downloadFileFromUrl(OutputStream data, URL url) throws CloudDriveException, IOException, InterruptedException {
      downloadFileFromUrl(data, url, null);
   }

   /**
    * Same two-step flow as downloadFileById, but the object is addressed by path.
    */
   public void downloadFileByPath(String customerId, String path, OutputStream data, OperationMonitor operationMonitor)
         throws CloudDriveException, InterruptedException, IOException {
      URL url = getDownloadUrlByPath(customerId, path, operationMonitor);
      downloadFileFromUrl(data, url, operationMonitor);
   }

   /**
    * Creates an object under a parent id, with autoParent "true" and hidden "false" always sent.
    * The boolean overwrite is sent as "true" or "false", and conflictResolution as its toString
    * form, so a null type or conflictResolution throws NullPointerException. The ObjectInfo is
    * read from the result's nested "info" object.
    */
   public ObjectInfo createById(String customerId, ObjectType type, String parentId, String name,
         boolean overwrite, ConflictResolution conflictResolution, OperationMonitor operationMonitor)
         throws CloudDriveException, InterruptedException {
      HashMap<String, String> bodyArgs = new HashMap<String, String>();
      bodyArgs.put("customerId", customerId);
      bodyArgs.put("type", type.toString());
      bodyArgs.put("parentId", parentId);
      bodyArgs.put("name", name);
      bodyArgs.put("overwrite", overwrite ? "true" : "false");
      bodyArgs.put("conflictResolution", conflictResolution.toString());
      bodyArgs.put("autoParent", "true");
      bodyArgs.put("hidden", "false");
      bodyArgs.put("Operation", "createById");
      ObjectInfo objectInfo = null;
      try {
         JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
         JSONObject resultObj = getResultFromResponse(response, "createById");
         // Unlike getInfoById, the object description sits one level deeper under "info"; without
         // it the call fails with CloudDriveException.
         resultObj = resultObj.getJSONObject("info");
         objectInfo = JSONToAdriveObjectUtil.getObjectInfoFromResultObj(resultObj);
         return objectInfo;
      } catch (JSONException e) {
         throw new CloudDriveException(e);
      }
   }

   /**
    * Same as createById, but the parent is given as a path under the "path" key, and the device
    * type and serial number are added.
    */
   public ObjectInfo createByPath(String customerId, ObjectType type, String parent, String name, boolean overwrite,
         ConflictResolution conflictResolution, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
      DeviceId deviceId = getDeviceId();
      HashMap<String, String> bodyArgs = new HashMap<String, String>();
      bodyArgs.put("customerId", customerId);
      bodyArgs.put("type", type.toString());
      bodyArgs.put("path", parent);
      bodyArgs.put("name", name);
      bodyArgs.put("overwrite", overwrite ? "true" : "false");
      bodyArgs.put("conflictResolution", conflictResolution.toString());
      bodyArgs.put("autoParent", "true");
      bodyArgs.put("hidden", "false");
      bodyArgs.put("deviceId.deviceType", deviceId.getDeviceType());
      bodyArgs.put("deviceId.deviceSerialNumber", deviceId.getDeviceSerialNumber());
      bodyArgs.put("Operation", "createByPath");
      ObjectInfo objectInfo = null;
      try {
         JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
         JSONObject resultObj = getResultFromResponse(response, "createByPath");
         resultObj = resultObj.getJSONObject("info");
         objectInfo = JSONToAdriveObjectUtil.getObjectInfoFromResultObj(resultObj);
         return objectInfo;
      } catch (JSONException e) {
         throw new CloudDriveException(e);
      }

   }

   /**
    * Asks the service where to send the file body for an existing object. Size goes as a decimal
    * string, the verb is fixed to "POST" and the payer to "adrive". The result is converted into
    * an UploadUrlResponse, which holds the HTTP request to perform and the storage key needed to
    * complete the upload.
    */
   public UploadUrlResponse getUploadUrlById(String customerId, String objectId, long size, OperationMonitor operationMonitor)
         throws CloudDriveException, InterruptedException {
      DeviceId deviceId = getDeviceId();
      HashMap<String, String> bodyArgs = new HashMap<String, String>();
      bodyArgs.put("customerId", customerId);
      bodyArgs.put("objectId", objectId);
      bodyArgs.put("size", Long.toString(size));
      bodyArgs.put("verb", "POST");
      bodyArgs.put("payerId", "adrive");
      bodyArgs.put("deviceId.deviceType", deviceId.getDeviceType());
      bodyArgs.put("deviceId.deviceSerialNumber", deviceId.getDeviceSerialNumber());
      bodyArgs.put("Operation", "getUploadUrlById");
      logger.debug("In getUploadUrlById(): device type: {}, device id: {}", deviceId.getDeviceType(),
            deviceId.getDeviceSerialNumber());
      UploadUrlResponse retVal = null;
      try {
         JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
         JSONObject resultObj = getResultFromResponse(response, "getUploadUrlById");
         retVal = JSONToAdriveObjectUtil.populateUploadUrlResponse(resultObj);
         return retVal;
      } catch (JSONException e) {
         throw new CloudDriveException(e);
      }
   }

   /**
    * Path-addressed variant. It sends verb "PUT" and method "POST" in place of the single "POST"
    * verb used by getUploadUrlById, plus the same payer and device identity.
    */
   public UploadUrlResponse getUploadUrlByPath(String customerId, String path, long size, OperationMonitor operationMonitor)
         throws CloudDriveException, InterruptedException {
      DeviceId deviceId = getDeviceId();
      HashMap<String, String> bodyArgs = new HashMap<String, String>();
      bodyArgs.put("customerId", customerId);
      bodyArgs.put("path", path);
      bodyArgs.put("size", Long.toString(size));
      bodyArgs.put("verb", "PUT");
      bodyArgs.put("method", "POST");
      bodyArgs.put("payerId", "adrive");
      bodyArgs.put("deviceId.deviceType", deviceId.getDeviceType());
      bodyArgs.put("deviceId.deviceSerialNumber", deviceId.getDeviceSerialNumber());
      bodyArgs.put("Operation", "getUploadUrlByPath");
      UploadUrlResponse retVal = null;
      try {
         JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
         JSONObject resultObj = getResultFromResponse(response, "getUploadUrlByPath");
         retVal = JSONToAdriveObjectUtil.populateUploadUrlResponse(resultObj);
         return retVal;
      } catch (JSONException e) {
         throw new CloudDriveException(e);
      }
   }

   /**
    * Confirms an upload by sending the storage key returned by getUploadUrlById for the same
    * object.
    */
   public void completeFileUploadById(String customerId, String objectId, String storageKey)
         throws CloudDriveException, InterruptedException {
      HashMap<String, String> bodyArgs = new HashMap<String, String>();
      bodyArgs.put("customerId", customerId);
      bodyArgs.put("objectId", objectId);
      bodyArgs.put("storageKey", storageKey);
      bodyArgs.put("Operation", "completeFileUploadById");
      try {
         JSONObject responseObj = getServiceResponseAndEndpoint(bodyArgs);
         // Only checks that "completeFileUploadByIdResponse" exists; the inner Result level is not
         // required here, and a missing wrapper becomes CloudDriveException.
         responseObj.getJSONObject("completeFileUploadByIdResponse");
      } catch (JSONException e) {
         throw new CloudDriveException(e);
      }
   }

   /**
    * Path variant of the upload confirmation.
    */
   public void completeFileUploadByPath(String customerId, String path, String storageKey)
         throws CloudDriveException, InterruptedException {
      HashMap<String, String> bodyArgs = new HashMap<String, String>();
      bodyArgs.put("customerId", customerId);
      bodyArgs.put("path", path);
      bodyArgs.put("storageKey", storageKey);
      bodyArgs.put("Operation", "completeFileUploadByPath");
      JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
      // Unwraps down to the Result level, so a reply without "completeFileUploadByPathResult"
      // fails, which is stricter than the by-id variant.
      getResultFromResponse(response, "completeFileUploadByPath");

   }

   /**
    * Requests a download URL with attachment "true" and the device identity. Both a missing "url"
    * field and a string that java.net.URL cannot parse are reported as CloudDriveException.
    */
   public URL getDownloadUrlById(String customerId, String objectId, OperationMonitor operationMonitor)
         throws CloudDriveException, InterruptedException {
      DeviceId deviceId = getDeviceId();
      HashMap<String, String> bodyArgs = new HashMap<String, String>();
      bodyArgs.put("customerId", customerId);
      bodyArgs.put("objectId", objectId);
      bodyArgs.put("deviceId.deviceType", deviceId.getDeviceType());
      bodyArgs.put("deviceId.deviceSerialNumber", deviceId.getDeviceSerialNumber());
      bodyArgs.put("attachment", "true");
      bodyArgs.put("Operation", "getDownloadUrlById");
      logger.debug("In getDownloadUrlById(): device type: {}, device id: {}", deviceId.getDeviceType(),
            deviceId.getDeviceSerialNumber());
      try {
         JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
         JSONObject resultObj = getResultFromResponse(response, "getDownloadUrlById");
         String urlString = resultObj.getString("url");
         URL url = new URL(urlString);
         return url;
      } catch (JSONException e) {
         throw new CloudDriveException(e);
      } catch (MalformedURLException e) {
         throw new CloudDriveException(e);
      }
   }

   /**
    * Path-addressed variant of getDownloadUrlById with the same arguments and error handling.
    */
   public URL getDownloadUrlByPath(String customerId, String path, OperationMonitor operationMonitor)
         throws CloudDriveException, InterruptedException {
      DeviceId deviceId = getDeviceId();
      HashMap<String, String> bodyArgs = new HashMap<String, String>();
      bodyArgs.put("customerId", customerId);
      bodyArgs.put("path", path);
      bodyArgs.put("deviceId.deviceType", deviceId.getDeviceType());
      bodyArgs.put("deviceId.deviceSerialNumber", deviceId.getDeviceSerialNumber());
      bodyArgs.put("attachment", "true");
      bodyArgs.put("Operation", "getDownloadUrlByPath");
      logger.debug("In getDownloadUrlByPath(): device type: {}, device id: {}", deviceId.getDeviceType(),
            deviceId.getDeviceSerialNumber());
      try {
         JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
         JSONObject resultObj = getResultFromResponse(response, "getDownloadUrlByPath");
         String urlString = resultObj.getString("url");
         URL url = new URL(urlString);
         return url;
      } catch (JSONException e) {
         throw new CloudDriveException(e);
      } catch (MalformedURLException e) {
         throw new CloudDriveException(e);
      }
   }

   /**
    * Creates the file entry with overwrite always true and the given conflict rule, then uploads
    * the body to the returned object id. That makes two service round trips before any file bytes
    * move.
    */
   public void uploadFileById(String customerId, String parentId, String name, File file, ConflictResolution conflictResolution,
         OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
      ObjectInfo info = createById(customerId, ObjectType.FILE, parentId, name, true, conflictResolution, operationMonitor);
      String objectId = info.getObjectId();
      uploadFileByObjectId(customerId, objectId, name, file, operationMonitor);
   }

   /**
    * Path variant. The body is still uploaded by object id once createByPath has returned one.
    */
   public void uploadFileByPath(String customerId, String path, String name, File file,
         ConflictResolution conflictResolution, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
      ObjectInfo info = createByPath(customerId, ObjectType.FILE, path, name, true, conflictResolution, operationMonitor);
      String objectId = info.getObjectId();
      uploadFileByObjectId(customerId, objectId, name, file, operationMonitor);
   }

   /**
    * Wraps the file as an "application/octet-stream" body named name. Its size comes from
    * File.length(), which is 0 for a file that does not exist.
    */
   public void uploadFileByObjectId(String customerId, String objectId, String name, File file, OperationMonitor operationMonitor)
         throws CloudDriveException, InterruptedException {
      ContentBody contentBody = new FileBody(file, name, "application/octet-stream", "UTF-8");

      uploadFileByObjectId(customerId, objectId, contentBody, name, file.length(), operationMonitor);
   }

   /**
    * Stream bodies have no length of their own, so the size used for the upload URL request comes
    * from the caller.
    */
   private void uploadFileByObjectId(String customerId, String objectId, InputStream is, String name, long size,
         OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
      ContentBody contentBody = new InputStreamBody(is, name);
      uploadFileByObjectId(customerId, objectId, contentBody, name, size, operationMonitor);
   }

   /**
    * Order matters. getUploadUrlById yields both the request to send and the storage key; the
    * transfer must use that request, and completeFileUploadById must receive the same key
    * afterwards. A failure in the transfer skips the completion step.
    */
   private void uploadFileByObjectId(String customerId, String objectId, ContentBody contentBody, String name, long size,
         OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
      UploadUrlResponse uuResponse = getUploadUrlById(customerId, objectId, size, operationMonitor);
      HttpRequest httpRequest = uuResponse.getHttpRequest();
      FileUtil.uploadFileToS3(httpRequest, contentBody, name, size, operationMonitor);
      completeFileUploadById(customerId, objectId, uuResponse.getStorageKey());
   }

   // InputStream prototype
   public void uploadFileById(String customerId, String parentId, String name, long size, InputStream is,
         ConflictResolution conflictResolution, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
      // Stream-based upload. The object is created first, then the caller's stream is sent with
      // the caller-declared size.
      ObjectInfo info = createById(customerId, ObjectType.FILE, parentId, name, true, conflictResolution, operationMonitor);
      String objectId = info.getObjectId();
      uploadFileByObjectId(customerId, objectId, is, name, size, operationMonitor);
   }

   /**
    * Stream-based upload addressed by path. The body is uploaded by the object id that
    * createByPath returns.
    */
   public void uploadFileByPath(String customerId, String path, String name, long size, InputStream is,
         ConflictResolution conflictResolution, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
      ObjectInfo info = createByPath(customerId, ObjectType.FILE, path, name, true, conflictResolution, operationMonitor);
      String objectId = info.getObjectId();
      uploadFileByObjectId(customerId, objectId, is, name, size, operationMonitor);
   }

   /**
    * Creates a folder with overwrite true and ConflictResolution.RENAME; the created ObjectInfo is
    * discarded.
    */
   public void createFolderById(String customerId, String parentId, String name, OperationMonitor operationMonitor)
         throws CloudDriveException, InterruptedException {
      createById(customerId, ObjectType.FOLDER, parentId, name, true, ConflictResolution.RENAME, operationMonitor);
   }

   /**
    * Path variant of createFolderById with the same fixed overwrite and RENAME settings.
    */
   public void createFolderByPath(String customerId, String path, String name, OperationMonitor operationMonitor)
         throws CloudDriveException, InterruptedException {
      createByPath(customerId, ObjectType.FOLDER, path, name, true, ConflictResolution.RENAME, operationMonitor);
   }

   /**
    * The only metadata lookup that checks for cancellation before sending. populatePath is always
    * "true", and domains go out as "domainNames.member.n", so the set must not be null.
    */
   public ObjectInfo getInfoById(String customerId, String objectId, Set<String> domains, OperationMonitor operationMonitor)
         throws CloudDriveException, InterruptedException {
      // Allow user to preempt us right off before we touch the net
      if (Thread.interrupted() || (operationMonitor != null && operationMonitor.isCancelled())) {
         throw new InterruptedException();
      }

      HashMap<String, String> bodyArgs = new HashMap<String, String>();
      bodyArgs.put("customerId", customerId);
      bodyArgs.put("objectId", objectId);
      putMembers(bodyArgs, "domainNames", domains);
      bodyArgs.put("populatePath", "true");
      bodyArgs.put("Operation", "getInfoById");

      ObjectInfo objectInfo = null;
      try {
         JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
         JSONObject resultObj = getResultFromResponse(response, "getInfoById");
         objectInfo = JSONToAdriveObjectUtil.getObjectInfoFromResultObj(resultObj);
         return objectInfo;
      } catch (JSONException e) {
         throw new CloudDriveException(e);
      }
   }

   /**
    * Path variant of getInfoById without the early cancellation check. The same domain-set rule
    * applies.
    */
   public ObjectInfo getInfoByPath(String customerId, String path, Set<String> domains, OperationMonitor operationMonitor)
         throws CloudDriveException, InterruptedException {
      HashMap<String, String> bodyArgs = new HashMap<String, String>();
      bodyArgs.put("customerId", customerId);
      bodyArgs.put("path", path);
      putMembers(bodyArgs, "domainNames", domains);
      bodyArgs.put("populatePath", "true");
      bodyArgs.put("Operation", "getInfoByPath");

      ObjectInfo objectInfo = null;
      try {
         JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
         JSONObject resultObj = getResultFromResponse(response, "getInfoByPath");
         objectInfo = JSONToAdriveObjectUtil.getObjectInfoFromResultObj(resultObj);
         return objectInfo;
      } catch (JSONException e) {
         throw new CloudDriveException(e);
      }
   }

   /**
    * Lists the children of an object. ordering, nextToken, maxItems and filter are omitted when
    * null or empty, and showHidden is always sent as "true" or "false". Only the "objects" array
    * is read from the result, each entry converted to ObjectInfo in order.
    */
   public List<ObjectInfo> listById(String customerId, String objectId, String ordering, String nextToken, Long maxItems,
         Set<String> domains, boolean showHidden, String filter, OperationMonitor operationMonitor)
         throws CloudDriveException, InterruptedException {
      HashMap<String, String> bodyArgs = new HashMap<String, String>();
      bodyArgs.put("customerId", customerId);
      bodyArgs.put("objectId", objectId);
      putIfNotEmpty(bodyArgs, "ordering", ordering);
      putIfNotEmpty(bodyArgs, "nextToken", nextToken);
      // maxItems is sent as a decimal string, e.g. 50L becomes "50"; null leaves the parameter
      // out.
      putIfNotEmpty(bodyArgs, "maxItems", maxItems == null ? null : maxItems.toString());
      putMembers(bodyArgs, "domainNames", domains);
      putIfNotEmpty(bodyArgs, "showHidden", Boolean.toString(showHidden));
      putIfNotEmpty(bodyArgs, "filter", filter);
      bodyArgs.put("Operation", "listById");

      List<ObjectInfo> list = new ArrayList<ObjectInfo>();
      try {
         JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
         JSONObject resultObj = getResultFromResponse(response, "listById");
         JSONArray objectArray = resultObj.getJSONArray("objects");
         for (int i = 0; i < objectArray.length(); i++) {
            JSONObject item = objectArray.getJSONObject(i);
            ObjectInfo objectInfo = JSONToAdriveObjectUtil.getObjectInfoFromResultObj(item);
            list.add(objectInfo);

         }
         return list;
      } catch (JSONException e) {
         throw new CloudDriveException(e);
      }
   }

   /**
    * Path variant of listById with the same optional-argument rules.
    */
   public List<ObjectInfo> listByPath(String customerId, String path, String ordering, String nextToken, Long maxItems,
         Set<String> domains, boolean showHidden, String filter, OperationMonitor operationMonitor)
         throws CloudDriveException, InterruptedException {
      HashMap<String, String> bodyArgs = new HashMap<String, String>();
      bodyArgs.put("customerId", customerId);
      bodyArgs.put("path", path);
      putIfNotEmpty(bodyArgs, "ordering", ordering);
      putIfNotEmpty(bodyArgs, "nextToken", nextToken);
      putIfNotEmpty(bodyArgs, "maxItems", maxItems == null ? null : maxItems.toString());
      putMembers(bodyArgs, "domainNames", domains);
      putIfNotEmpty(bodyArgs, "showHidden", Boolean.toString(showHidden));
      putIfNotEmpty(bodyArgs, "filter", filter);
      // "listByPath" is never empty, so this always adds the Operation entry, just like a plain
      // put would.
      putIfNotEmpty(bodyArgs, "Operation", "listByPath");

      List<ObjectInfo> list = new ArrayList<ObjectInfo>();
      try {
         JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
         JSONObject resultObj = getResultFromResponse(response, "listByPath");
         JSONArray objectArray = resultObj.getJSONArray("objects");
         for (int i = 0; i < objectArray.length(); i++) {
            JSONObject item = objectArray.getJSONObject(i);
            ObjectInfo objectInfo = JSONToAdriveObjectUtil.getObjectInfoFromResultObj(item);
            list.add(objectInfo);
         }
         return list;
      } catch (JSONException e) {
         throw new CloudDriveException(e);
      }
   }

   /**
    * Moves an object under a new parent id with overwrite always "true". The reply is not
    * unwrapped, so only errors raised by the request call itself are reported.
    */
   public void moveById(String customerId, String sourceId, String destinationParentId, String destinationName,
         ConflictResolution conflictResolution, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
      HashMap<String, String> bodyArgs = new HashMap<String, String>();
      bodyArgs.put("customerId", customerId);
      bodyArgs.put("sourceId", sourceId);
      bodyArgs.put("destinationParentId", destinationParentId);
      bodyArgs.put("destinationName", destinationName);
      bodyArgs.put("overwrite", "true");
      bodyArgs.put("conflictResolution", conflictResolution.toString());
      bodyArgs.put("Operation", "moveById");

      getServiceResponseAndEndpoint(bodyArgs);
   }

   /**
    * Moves an object by id to a destination path. autoParent is sent as "true" or "false", and
    * overwrite is always "true".
    */
   public void moveByIdToPath(String customerId, String sourceId, String destinationPath, String destinationName,
         boolean autoParent, ConflictResolution conflictResolution, OperationMonitor operationMonitor)
         throws CloudDriveException, InterruptedException {
      HashMap<String, String> bodyArgs = new HashMap<String, String>();
      bodyArgs.put("customerId", customerId);
      bodyArgs.put("sourceId", sourceId);
      bodyArgs.put("destinationPath", destinationPath);
      bodyArgs.put("destinationName", destinationName);
      bodyArgs.put("autoParent", autoParent ? "true" : "false");
      bodyArgs.put("overwrite", "true");
      bodyArgs.put("conflictResolution", conflictResolution.toString());
      bodyArgs.put("Operation", "moveByIdToPath");
      getServiceResponseAndEndpoint(bodyArgs);
   }

   /**
    * Both ends are addressed by path. The reply must contain "moveByPathResult", otherwise
    * CloudDriveException is thrown.
    */
   public void moveByPath(String customerId, String sourcePath, String destinationPath, String destinationName,
         boolean autoParent, ConflictResolution conflictResolution, OperationMonitor operationMonitor)
         throws CloudDriveException, InterruptedException {
      HashMap<String, String> bodyArgs = new HashMap<String, String>();
      bodyArgs.put("customerId", customerId);
      bodyArgs.put("sourcePath", sourcePath);
      bodyArgs.put("destinationPath", destinationPath);
      bodyArgs.put("destinationName", destinationName);
      bodyArgs.put("autoParent", autoParent ? "true" : "false");
      bodyArgs.put("overwrite", "true");
      bodyArgs.put("conflictResolution", conflictResolution.toString());
      bodyArgs.put("Operation", "moveByPath");
      JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
      getResultFromResponse(response, "moveByPath");
   }

   /**
    * Copies by id with payer "adrive" and overwrite always "true". The reply must contain the
    * copyById Result level.
    */
   public void copyById(String customerId, String sourceId, String destinationParentId, String destinationName,
         ConflictResolution conflictResolution, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
      HashMap<String, String> bodyArgs = new HashMap<String, String>();
      bodyArgs.put("customerId", customerId);
      bodyArgs.put("sourceId", sourceId);
      bodyArgs.put("destinationParentId", destinationParentId);
      bodyArgs.put("destinationName", destinationName);
      bodyArgs.put("payerId", "adrive");
      bodyArgs.put("overwrite", "true");
      bodyArgs.put("conflictResolution", conflictResolution.toString());
      bodyArgs.put("Operation", "copyById");
      JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
      getResultFromResponse(response, "copyById");
   }

   /**
    * Path-addressed copy. Unlike copyById it sends autoParent but no payerId.
    */
   public void copyByPath(String customerId, String sourcePath, String destinationPath, String destinationName,
         boolean autoParent, ConflictResolution conflictResolution, OperationMonitor operationMonitor)
         throws CloudDriveException, InterruptedException {
      HashMap<String, String> bodyArgs = new HashMap<String, String>();
      bodyArgs.put("customerId", customerId);
      bodyArgs.put("sourcePath", sourcePath);
      bodyArgs.put("destinationPath", destinationPath);
      bodyArgs.put("destinationName", destinationName);
      bodyArgs.put("autoParent", autoParent ? "true" : "false");
      bodyArgs.put("overwrite", "true");
      bodyArgs.put("conflictResolution", conflictResolution.toString());
      bodyArgs.put("Operation", "copyByPath");
      JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
      getResultFromResponse(response, "copyByPath");
   }

   /**
    * Removes by id. The reply is not unwrapped, so a missing Result level goes unnoticed here.
    */
   public void removeById(String customerId, String objectId, OperationMonitor operationMonitor)
         throws CloudDriveException, InterruptedException {
      HashMap<String, String> bodyArgs = new HashMap<String, String>();
      bodyArgs.put("customerId", customerId);
      bodyArgs.put("objectId", objectId);
      bodyArgs.put("Operation", "removeById");
      getServiceResponseAndEndpoint(bodyArgs);
   }

   /**
    * Removes by path, with the same unchecked reply as removeById.
    */
   public void removeByPath(String customerId, String path, OperationMonitor operationMonitor)
         throws CloudDriveException, InterruptedException {
      HashMap<String, String> bodyArgs = new HashMap<String, String>();
      bodyArgs.put("customerId", customerId);
      bodyArgs.put("path", path);
      bodyArgs.put("Operation", "removeByPath");
      getServiceResponseAndEndpoint(bodyArgs);
   }

   /**
    * Moves an object to the recycle bin. The reply must contain "recycleByIdResult".
    */
   public void recycleById(String customerId, String objectId, OperationMonitor operationMonitor)
         throws CloudDriveException, InterruptedException {
      HashMap<String, String> bodyArgs = new HashMap<String, String>();
      bodyArgs.put("customerId", customerId);
      bodyArgs.put("objectId", objectId);
      bodyArgs.put("Operation", "recycleById");
      JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
      getResultFromResponse(response, "recycleById");
   }

   /**
    * Path variant of recycleById with the same Result-level check.
    */
   public void recycleByPath(String customerId, String path, OperationMonitor operationMonitor)
         throws CloudDriveException, InterruptedException {
      HashMap<String, String> bodyArgs = new HashMap<String, String>();
      bodyArgs.put("customerId", customerId);
      bodyArgs.put("path", path);
      bodyArgs.put("Operation", "recycleByPath");
      JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
      getResultFromResponse(response, "recycleByPath");
   }

   /**
    * Restores a recycled object by id. The reply must contain "restoreByIdResult".
    */
   public void restoreById(String customerId, String objectId, OperationMonitor operationMonitor)
         throws CloudDriveException, InterruptedException {
      HashMap<String, String> bodyArgs = new HashMap<String, String>();
      bodyArgs.put("customerId", customerId);
      bodyArgs.put("objectId", objectId);
      bodyArgs.put("Operation", "restoreById");
      JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
      getResultFromResponse(response, "restoreById");
   }

   /**
    * Path variant of restoreById with the same Result-level check.
    */
   public void restoreByPath(String customerId, String path, OperationMonitor operationMonitor)
         throws CloudDriveException, InterruptedException {
      HashMap<String, String> bodyArgs = new HashMap<String, String>();
      bodyArgs.put("customerId", customerId);
      bodyArgs.put("path", path);
      bodyArgs.put("Operation", "restoreByPath");
      JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
      getResultFromResponse(response, "restoreByPath");
   }

   /**
    * Returns the customerId and the "partial" flag from the result. Both fields are required; a
    * missing one gives CloudDriveException.
    */
   public EmptyRecycleBinResponse emptyRecycleBin(String customerId, OperationMonitor operationMonitor)
         throws CloudDriveException, InterruptedException {
      HashMap<String, String> bodyArgs = new HashMap<String, String>();
      bodyArgs.put("customerId", customerId);
      bodyArgs.put("Operation", "emptyRecycleBin");
      try {
         JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
         JSONObject resultObj = getResultFromResponse(response, "emptyRecycleBin");
         return new EmptyRecycleBinResponse(resultObj.getString("customerId"), resultObj.getBoolean("partial"));
      } catch (JSONException e) {
         throw new CloudDriveException(e);
      }
   }

   /**
    * Asks whether this device may download, sending its type and serial number, and returns the
    * "canDownload" boolean.
    */
   public boolean canDeviceDownload(String customerId) throws CloudDriveException, InterruptedException {
      DeviceId deviceId = getDeviceId();
      HashMap<String, String> bodyArgs = new HashMap<String, String>();
      bodyArgs.put("customerId", customerId);
      bodyArgs.put("deviceId.deviceType", deviceId.getDeviceType());
      bodyArgs.put("deviceId.deviceSerialNumber", deviceId.getDeviceSerialNumber());
      bodyArgs.put("Operation", "canDeviceDownload");
      logger.debug("In canDeviceDownload(): device type: {}, device id: {}", deviceId.getDeviceType(),
            deviceId.getDeviceSerialNumber());
      try {
         JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
         JSONObject resultObj = getResultFromResponse(response, "canDeviceDownload");
         return resultObj.getBoolean("canDownload");
      } catch (JSONException e) {
         throw new CloudDriveException(e);
      }
   }

   // Bulk operations are left unimplemented
   public void moveBulkById(String customerId, String query, List<String> sourceInclusionIds, List<String> sourceExclusionIds,
         String destinationParentId, ConflictResolution conflictResolution, OperationMonitor operationMonitor)
         throws CloudDriveException, InterruptedException {
   }

   public void copyBulkById(String customerId, String query, List<String> sourceInclusionIds, List<String> sourceExclusionIds,
         String destinationParentId, ConflictResolution conflictResolution, OperationMonitor operationMonitor)
         throws CloudDriveException, InterruptedException {
   }

   public void removeBulkById(String customerId, String query, List<String> inclusionIds, List<String> exclusionIds,
         OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
   }

   public void recycleBulkById(String customerId, String query, List<String> inclusionIds, List<String> exclusionIds,
         OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
   }

   public void restoreBulkById(String customerId, String query, List<String> inclusionIds, List<String> exclusionIds,
         OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
   }

   /**
    * Returns the assets of one object from "assetObjectList", converted in order. Any element that
    * is not a JSON object fails the whole call.
    */
   public List<Asset> listAssets(String customerId, String objectId, OperationMonitor operationMonitor)
         throws CloudDriveException {
      HashMap<String, String> bodyArgs = new HashMap<String, String>();
      bodyArgs.put("customerId", customerId);
      bodyArgs.put("objectId", objectId);
      bodyArgs.put("Operation", "listAssets");

      try {
         JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
         JSONObject resultObj = getResultFromResponse(response, "listAssets");

         ArrayList<Asset> assets = new ArrayList<Asset>();
         JSONArray objectArray = resultObj.getJSONArray("assetObjectList");
         for (int i = 0; i < objectArray.length(); i++) {
            JSONObject item = objectArray.getJSONObject(i);
            Asset asset = JSONToAdriveObjectUtil.getAssetFromResultObj(item);
            assets.add(asset);
         }
         return assets;
      } catch (JSONException e) {
         throw new CloudDriveException(e);
      }

   }

   /**
    * Bulk asset listing. query is sent only when non-empty, and null id sets are skipped instead
    * of failing. Each key of "assetObjectListMap" maps to its converted asset list, e.g.
    * {"a":[x,y],"b":[]} gives a→2 assets and b→an empty list.
    */
   public Map<String, List<Asset>> listAssetsBulk(String customerId, String query, Set<String> inclusionIds,
         Set<String> exclusionIds, OperationMonitor operationMonitor) throws CloudDriveException {
      HashMap<String, String> bodyArgs = new HashMap<String, String>();
      bodyArgs.put("customerId", customerId);
      putIfNotEmpty(bodyArgs, "query", query);
      if (inclusionIds != null) {
         putMembers(bodyArgs, "inclusionIds", inclusionIds);
      }
      if (exclusionIds != null) {
         putMembers(bodyArgs, "exclusionIds", exclusionIds);
      }
      bodyArgs.put("Operation", "listAssetsBulk");
      try {
         JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
         JSONObject resultObj = getResultFromResponse(response, "listAssetsBulk");
         LinkedHashMap<String, List<Asset>> result = new LinkedHashMap<String, List<Asset>>();
         int numKeys = 0;
         JSONObject map = resultObj.getJSONObject("assetObjectListMap");
         // The LinkedHashMap keeps the order in which JSONObject.keys() yields the keys, which
         // need not match the order in the reply text.
         Iterator<String> i = map.keys();
         while (i.hasNext()) {
            numKeys++;
            String key = i.next();
            JSONArray arr = map.getJSONArray(key);
            ArrayList<Asset> assetsThisObject = new ArrayList<Asset>(arr.length());
            for (int j = 0; j < arr.length(); j++) {
               JSONObject obj = arr.getJSONObject(j);
               Asset asset = JSONToAdriveObjectUtil.getAssetFromResultObj(obj);
               assetsThisObject.add(asset);
            }
            result.put(key, assetsThisObject);
         }
         return result;
      } catch (JSONException e) {
         throw new CloudDriveException(e);
      }
   }

   /**
    * Sends only the device identity, with no customerId. If the endpoint cache is empty, the
    * endpoint request therefore goes out with a null customerId.
    */
   public long getMinimumSupportedVersion() throws CloudDriveException, InterruptedException {
      DeviceId deviceId = getDeviceId();
      HashMap<String, String> bodyArgs = new HashMap<String, String>();
      bodyArgs.put("deviceId.deviceType", deviceId.getDeviceType());
      bodyArgs.put("deviceId.deviceSerialNumber", deviceId.getDeviceSerialNumber());
      bodyArgs.put("Operation", "getMinimumSupportedVersion");
      logger.debug("In getMinimumSupportedVersion(): device type: {}, device id: {}", deviceId.getDeviceType(),
            deviceId.getDeviceSerialNumber());
      try {
         JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
         JSONObject resultObj = getResultFromResponse(response, "getMinimumSupportedVersion");
         // A missing or non-numeric "minimumSupportedVersion" raises CloudDriveException.
         return resultObj.getLong("minimumSupportedVersion");
      } catch (JSONException e) {
         throw new CloudDriveException(e);
      }
   }

   /**
    * Sends versionCode as a decimal string, e.g. 42 becomes "42", together with the device
    * identity, and returns the "versionSupported" boolean.
    */
   public boolean isVersionSupported(long versionCode) throws CloudDriveException, InterruptedException {
      DeviceId deviceId = getDeviceId();
      HashMap<String, String> bodyArgs = new HashMap<String, String>();
      bodyArgs.put("versionCode", Long.toString(versionCode));
      bodyArgs.put("deviceId.deviceType", deviceId.getDeviceType());
      bodyArgs.put("deviceId.deviceSerialNumber", deviceId.getDeviceSerialNumber());
      bodyArgs.put("Operation", "isVersionSupported");
      logger.debug("In isVersionSupported(): device type: {}, device id: {}", deviceId.getDeviceType(),
            deviceId.getDeviceSerialNumber());
      try {
         JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
         JSONObject resultObj = getResultFromResponse(response, "isVersionSupported");
         return resultObj.getBoolean("versionSupported");
      } catch (JSONException e) {
         throw new CloudDriveException(e);
      }
   }

   /**
    * Builds AccountDetails from the result. "status" and "accountStatusReason" are required and
    * converted through their fromString methods. The customerId comes from the argument, not from
    * the reply.
    */
   public AccountDetails getAccountDetails(String customerId) throws CloudDriveException, InterruptedException {
      HashMap<String, String> bodyArgs = new HashMap<String, String>();
      bodyArgs.put("customerId", customerId);
      bodyArgs.put("Operation", "getAccountDetails");

      try {
         JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
         JSONObject resultObj = getResultFromResponse(response, "getAccountDetails");

         String accountStatusValue = resultObj.getString("status");
         AccountStatus accountStatus = AccountStatus.fromString(accountStatusValue);
         String accountStatusReasonValue = resultObj.getString("accountStatusReason");
         AccountStatusReason accountStatusReason = AccountStatusReason.fromString(accountStatusReasonValue);
         Date creationDate = getNullableDateFromResultObj(resultObj, "creationDate");
         Date lastUpdateDate = getNullableDateFromResultObj(resultObj, "lastUpdatedDate");

         // The eight storage and object counters default to 0 when absent, so an account reply
         // without "overage" reports 0 rather than failing.
         long capacity = JSONToAdriveObjectUtil.getLongValueWithDefault(resultObj, "capacity", 0L);
         long usage = JSONToAdriveObjectUtil.getLongValueWithDefault(resultObj, "usage", 0L);
         long freeSpace = JSONToAdriveObjectUtil.getLongValueWithDefault(resultObj, "freeSpace", 0L);
         long overage = JSONToAdriveObjectUtil.getLongValueWithDefault(resultObj, "overage", 0L);
         long objectCountAvailable = JSONToAdriveObjectUtil.getLongValueWithDefault(resultObj, "objectCountAvailable", 0L);
         long objectCountCapacity = JSONToAdriveObjectUtil.getLongValueWithDefault(resultObj, "objectCountCapacity", 0L);
         long objectCountOverage = JSONToAdriveObjectUtil.getLongValueWithDefault(resultObj, "objectCountOverage", 0L);
         long objectCountUsage = JSONToAdriveObjectUtil.getLongValueWithDefault(resultObj, "objectCountUsage", 0L);

         // The subscription id and terms-of-use version may be missing and are then passed as
         // null.
         String subscriptionId = JSONToAdriveObjectUtil.getNullableStringValue(resultObj, "subscriptionId");
         String termsOfUseVersion = JSONToAdriveObjectUtil.getNullableStringValue(resultObj, "termsOfUseVersion");

         boolean unlimitedMusicFlag = getBooleanValueWithDefault(resultObj, "unlimitedMusicFlag", false);

         // The status change log and storage details are always empty lists; nothing in the reply
         // fills them.
         List<AccountStatusChangeLog> statusChangeList = new ArrayList<AccountStatusChangeLog>();
         List<StorageDetails> storageDetails = new ArrayList<StorageDetails>();

         AccountDetails details = new AccountDetails(customerId, accountStatus, accountStatusReason,
               creationDate, lastUpdateDate, capacity, usage, freeSpace, overage, objectCountAvailable, objectCountCapacity,
               objectCountOverage, objectCountUsage, statusChangeList, storageDetails, subscriptionId, termsOfUseVersion, unlimitedMusicFlag);

         return details;
      } catch (JSONException e) {
         throw new CloudDriveException(e);
      }
   }

   /**
    * Creates the account, adding "termsOfUse" only when non-empty, plus the device identity. The
    * reply is discarded without unwrapping.
    */
   public void createAccount(String customerId, String termsOfUse) throws AccountAlreadyExistsException,
         CloudDriveException, InterruptedException {
      HashMap<String, String> bodyArgs = new HashMap<String, String>();
      DeviceId deviceId = getDeviceId();
      bodyArgs.put("customerId", customerId);
      if (StringUtils.isNotEmpty(termsOfUse)) {
         bodyArgs.put("termsOfUse", termsOfUse);
      }
      bodyArgs.put("deviceId.deviceType", deviceId.getDeviceType());
      bodyArgs.put("deviceId.deviceSerialNumber", deviceId.getDeviceSerialNumber());
      bodyArgs.put("Operation", "createAccount");

      getServiceResponseAndEndpoint(bodyArgs);
   }

}
