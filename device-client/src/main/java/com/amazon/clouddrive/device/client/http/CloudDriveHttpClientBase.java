/*
 * Implements the cloud drive client operations on top of a single abstract transport call,
 * getServiceResponse, which subclasses supply. Each operation fills a flat string map with service
 * parameters and an "Operation" name, sends it through getServiceResponseAndEndpoint, and unwraps
 * the JSON found at <op>Response.<op>Result into domain objects. Before each of those calls,
 * getEndpointInfo caches endpoint and marketplace values per configuration mode in Java
 * Preferences and copies them into the shared Configuration singleton; clearCachedEndpoints forces
 * a refetch. An upload runs four steps in order: create the object, get a pre-signed request, POST
 * a multipart body with Apache HttpClient, then confirm with the storage key. A download fetches a
 * temporary URL and streams it through URLConnection in 32768-byte blocks.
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
import com.amazon.clouddrive.device.client.HttpRequest;
import com.amazon.clouddrive.device.client.MetadataMap;
import com.amazon.clouddrive.device.client.ObjectInfo;
import com.amazon.clouddrive.device.client.ObjectStatus;
import com.amazon.clouddrive.device.client.ObjectType;
import com.amazon.clouddrive.device.client.StorageDetails;
import com.amazon.clouddrive.device.client.StorageSystem;
import com.amazon.clouddrive.device.client.SubscriptionProblem;
import com.amazon.clouddrive.device.client.TermsOfUse;
import com.amazon.clouddrive.device.client.TransactionType;
import com.amazon.clouddrive.device.client.UploadUrlResponse;
import com.amazon.clouddrive.device.client.monitor.MultipartEntityWithMonitor;
import com.amazon.clouddrive.device.client.monitor.OperationMonitor;
import com.amazon.clouddrive.device.config.Configuration;
import com.amazon.clouddrive.device.exception.AccessDeniedException;
import com.amazon.clouddrive.device.exception.AccountAlreadyExistsException;
import com.amazon.clouddrive.device.exception.AccountLockedException;
import com.amazon.clouddrive.device.exception.AccountNotFoundException;
import com.amazon.clouddrive.device.exception.CloudDriveException;
import com.amazon.clouddrive.device.exception.CloudDriveNetworkException;
import com.amazon.clouddrive.device.exception.CloudDriveRetryableException;
import com.amazon.clouddrive.device.exception.DownloadLimitationBreachException;
import com.amazon.clouddrive.device.exception.IOInterruptedException;
import com.amazon.clouddrive.device.exception.InvalidParameterException;
import com.amazon.clouddrive.device.exception.InvalidTokenException;
import com.amazon.clouddrive.device.exception.MetadataNotFoundException;
import com.amazon.clouddrive.device.exception.ObjectAlreadyExistsException;
import com.amazon.clouddrive.device.exception.ObjectLimitException;
import com.amazon.clouddrive.device.exception.RenameLimitExceededException;
import com.amazon.clouddrive.device.exception.StorageLimitException;
import com.amazon.clouddrive.device.exception.SystemException;
import com.amazon.clouddrive.device.util.DateUtil;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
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
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no instance fields. The endpoint cache lives in the Preferences node of the runtime
 * class's package and in the Configuration singleton, so every instance of the same subclass
 * shares it.
 */
public abstract class CloudDriveHttpClientBase implements CloudDriveClient
{
    private static final Logger logger = LoggerFactory.getLogger(CloudDriveHttpClientBase.class);
    /**
     * Size in bytes of the read buffer used by downloadFileFromUrl. A cancellation or interrupt is
     * noticed only between blocks, so at most one more block of this size is written after it is
     * requested.
     */
    public static final int BLOCK_SIZE = 32768;

    /**
     * Transport hook. It receives the flat parameter map, which always carries an "Operation" key
     * when called from this class, and returns the parsed service JSON. Most operations here
     * expect that JSON to hold an "<Operation>Response" member, which they read through
     * getResultFromResponse.
     */
    public abstract JSONObject getServiceResponse(Map<String, String> bodyArgs) throws CloudDriveException;

    /**
     * Runs the endpoint lookup for the request's customerId first, so that Configuration holds the
     * endpoint keys before the transport call; the returned EndpointInfo is discarded. Requests
     * without a customerId, such as getMinimumSupportedVersion, pass null to the lookup.
     */
    private JSONObject getServiceResponseAndEndpoint(Map<String, String> bodyArgs) throws CloudDriveException
    {
        // resolve and cache the endpoint before calling the service
        getEndpointInfo(bodyArgs.get("customerId"));
        return getServiceResponse(bodyArgs);
    }

    /**
     * Returns an EndpointInfo only when it had to query the service. When all three preference
     * values are already cached, info stays null and nothing is fetched. On both paths the three
     * values are written into Configuration and the device path keys are blanked, so callers that
     * ignore the return value still depend on these side effects.
     */
    public EndpointInfo getEndpointInfo(String customerId) throws CloudDriveException
    {
        Configuration config = Configuration.getInstance();
        // The node is chosen from the runtime class's package, so subclasses in different packages
        // keep separate caches.
        Preferences prefs = Preferences.userNodeForPackage(getClass());

        // Each key carries the configuration mode as a suffix. For example, mode "beta" gives
        // "endPoint.beta", so every mode keeps its own cached values.
        String endpointKey = "endPoint." + config.getMode();
        String endpoint = prefs.get(endpointKey, null);

        String marketUrlKey = "marketPlaceAsUrl." + config.getMode();
        String marketUrlValue = prefs.get(marketUrlKey, null);

        String marketIdKey = "marketplaceId." + config.getMode();
        String marketIdValue = prefs.get(marketIdKey, null);

        EndpointInfo info = null;

        // One missing value is enough to trigger a full refetch, which rewrites all three values.
        if (endpoint == null || marketUrlValue == null || marketIdValue == null)
        {
            HashMap<String, String> endpointBodyArgs = new HashMap<String, String>();
            endpointBodyArgs.put("customerId", customerId);
            endpointBodyArgs.put("Operation", "getEndpointsExternal");

            // Calls the transport directly instead of going through getServiceResponseAndEndpoint,
            // which would re-enter this method.
            JSONObject response = getServiceResponse(endpointBodyArgs);
            JSONObject resultObj = getResultFromResponse(response, "getEndpointsExternal");
            try
            {
                // In alpha mode the endpoint comes from configuration, not from the response. It
                // is the alpha base plus path.device when signRequests is true, and path.device2
                // otherwise. The response is still needed for the marketplace values and
                // customerExists.
                if ("alpha".equalsIgnoreCase(config.getMode()))
                {
                    endpoint = config.getString("ADriveService.endPoint.alpha");
                    endpoint += (config.getBoolean("signRequests", false) ? config.getString("ADriveService.path.device") : config.getString("ADriveService.path.device2"));
                } else
                {
                    // Outside alpha mode, signRequests chooses which response field holds the
                    // endpoint: adriveServiceDevice when it is true, and adriveServiceDevice2 when
                    // it is false or unset.
                    endpoint = config.getBoolean("signRequests", false) ? resultObj.getString("adriveServiceDevice") : resultObj.getString("adriveServiceDevice2");
                }

                logger.debug("setting endpoint to {}", endpoint);
                // Values are stored one by one while the fields are still being read. If
                // marketplaceAtSignup or marketplaceAsUrl is missing, a later key stays unset and
                // the next call refetches. If only customerExists is missing, all three are
                // already stored, so the next call finds a complete cache and returns null without
                // an error.
                prefs.put(endpointKey, endpoint);
                prefs.put(marketIdKey, resultObj.getString("marketplaceAtSignup"));
                marketIdValue = resultObj.getString("marketplaceAtSignup");
                prefs.put(marketUrlKey, resultObj.getString("marketplaceAsUrl"));
                marketUrlValue = resultObj.getString("marketplaceAsUrl");
                // customerExists is compared case-sensitively with "YES"; any other value,
                // including "yes", means false.
                info = new EndpointInfo("YES".equals(resultObj.getString("customerExists")), marketUrlValue);
            }
            catch (JSONException ex)
            {
                throw new CloudDriveException(ex);
            }
        }

        // Runs on both the cached and the fetched path, so Configuration always reflects what the
        // preferences hold after this call.
        config.setString("ADriveService." + endpointKey, endpoint);
        config.setString("ADriveService." + marketIdKey, marketIdValue);
        config.setString("ADriveService." + marketUrlKey, marketUrlValue);

        // ensure the Service Endpoint does Not include the service path
        config.setString("ADriveService.path.device", "");
        config.setString("ADriveService.path.device2", "");

        return info;
    }

    /**
     * Removes every key in this class's preference node, not only the endpoint ones, so the next
     * getEndpointInfo refetches. Values already copied into Configuration stay until that next
     * call overwrites them. A backing-store failure is only logged, and the cache may then remain.
     */
    public void clearCachedEndpoints()
    {
        Preferences prefs = Preferences.userNodeForPackage(getClass());
        try
        {
            prefs.clear();
        } catch (BackingStoreException ex)
        {
            logger.warn("failed to clear cached endpoints", ex);
        }
    }

    /**
     * Given a response from an operation method, return the result object.
     *
     * @param response the service response
     * @param methodName the name of the operation method, without the suffix
     * "Response" or "Result"
     * @return the result object
     */
    private JSONObject getResultFromResponse(JSONObject response, String methodName) throws CloudDriveException
    {
        JSONObject bodyObj;
        try
        {
            // For methodName "listById" this reads response.listByIdResponse.listByIdResult. A
            // missing level at either depth throws JSONException, which is rethrown as
            // CloudDriveException.
            bodyObj = response.getJSONObject(methodName + "Response");
            return bodyObj.getJSONObject(methodName + "Result");
        } catch (JSONException e)
        {
            throw new CloudDriveException(e);
        }
    }

    /**
     * Given an error response object (ErrorResponse.Error) return the
     * corresponding exception. Unknown types get mapped to CloudDriveException.
     */
    public CloudDriveException getException(JSONObject errorObject) throws JSONException
    {
        // Code and Message are both required. If either is missing, JSONException goes to the
        // caller instead of a mapped exception being returned. Matching is exact and
        // case-sensitive.
        String code = errorObject.getString("Code");
        String message = errorObject.getString("Message");
        if (code.equals("ObjectAlreadyExistsException"))
        {
            return new ObjectAlreadyExistsException(message);
        } else if (code.equals("AccountNotFoundException"))
        {
            return new AccountNotFoundException(message);
        } else if (code.equals("AccountAlreadyExistsException"))
        {
            return new AccountAlreadyExistsException(message);
        } else if (code.equals("InvalidTokenException"))
        {
            return new InvalidTokenException(message);
        } else if (code.equals("MetadataNotFoundException"))
        {
            return new MetadataNotFoundException(message);
        } else if (code.equals("InvalidParameterException"))
        {
            return new InvalidParameterException(message);
        } else if (code.equals("DownloadLimitationBreachException"))
        {
            return new DownloadLimitationBreachException(message);
        } else if (code.equals("AccessDenied"))
        {
            // The service code for this case is "AccessDenied", without the Exception suffix that
            // the other codes carry.
            return new AccessDeniedException(message);
        } else if (code.equals("SystemException"))
        {
            return new SystemException(message);
        } else if (code.equals("StorageLimitException"))
        {
            return new StorageLimitException(message);
        } else if (code.equals("ObjectLimitException"))
        {
            return new ObjectLimitException(message);
        } else if (code.equals("AccountLockedException"))
        {
            return new AccountLockedException(message);
        } else if (code.equals("RenameLimitExceededException"))
        {
            return new RenameLimitExceededException(message);
        } else
        {
            // Unknown codes keep the code in the message text. For example, Code "Throttled" with
            // Message "slow down" gives a CloudDriveException reading "Throttled: slow down".
            return new CloudDriveException(code + ": " + message);
        }
    }

    /**
     * Sends the query string unchanged and returns each item as text. String items come back as
     * they are, while JSON objects or arrays come back as their JSON serialization through
     * toString. An empty items array gives an empty list; a missing one fails the call.
     */
    @Override
    public List<String> selectMetadata(String customerId, String query, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {
        Map<String, String> bodyArgs = new HashMap<String, String>();
        bodyArgs.put("customerId", customerId);
        bodyArgs.put("query", query);
        bodyArgs.put("Operation", "selectMetadata");

        List<String> results = new ArrayList<String>();
        try
        {
            JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
            JSONObject resultObj = getResultFromResponse(response, "selectMetadata");

            JSONArray items = resultObj.getJSONArray("items");
            for (int i = 0; i < items.length(); i++)
            {
                Object item = items.get(i);
                results.add(item.toString());
            }
        } catch (JSONException e)
        {
            throw new CloudDriveException(e);
        }

        return results;
    }

    /**
     * Builds the query by appending whereClause verbatim. For example, whereClause "name='a'"
     * gives "select * from object where name='a'". Each returned item is parsed as JSON text and
     * mapped with the select variant, which reads dates as ISO strings, not epoch seconds.
     */
    @Override
    public List<ObjectInfo> selectObjectInfo(String customerId, String whereClause, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {
        Map<String, String> bodyArgs = new HashMap<String, String>();
        bodyArgs.put("customerId", customerId);
        bodyArgs.put("query", "select * from object where " + whereClause);
        bodyArgs.put("Operation", "selectMetadata");

        List<ObjectInfo> results = new ArrayList<ObjectInfo>();
        try
        {
            JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
            JSONObject resultObj = getResultFromResponse(response, "selectMetadata");

            JSONArray items = resultObj.getJSONArray("items");
            for (int i = 0; i < items.length(); i++)
            {
                results.add(this.getObjectInfoFromSelectResultObj(new JSONObject(items.getString(i))));
            }
        } catch (JSONException e)
        {
            throw new CloudDriveException(e);
        }

        return results;
    }

    /**
     * domains must be non-null because putMembers iterates it; an empty set sends no member keys.
     * The result goes through getMetadataObject, which yields an empty map, not an error, when the
     * result has no usable metadata member.
     */
    @Override
    public MetadataMap getMetadata(String customerId, String objectId, Set<String> domains, String additionalKey, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {
        HashMap<String, String> bodyArgs = new HashMap<String, String>();
        bodyArgs.put("customerId", customerId);
        bodyArgs.put("objectId", objectId);

        putMembers(bodyArgs, "domains", domains);
        bodyArgs.put("Operation", "getMetadata");

        MetadataMap map = new MetadataMap();

        JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
        JSONObject resultObj = getResultFromResponse(response, "getMetadata");

        map = getMetadataObject(resultObj);

        return map;
    }

    /**
     * Skips the pair when the key or the value is null or empty, so optional parameters are left
     * out rather than sent blank. For example, a null maxItems arrives here as null and no
     * maxItems key is added.
     */
    private void putIfNotEmpty(Map<String, String> bodyArgs, String key, String value)
    {
        if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value))
        {
            bodyArgs.put(key, value);
        }
    }

    /**
     * Numbers members from 1 in the collection's iteration order. For example, {"a","b"} under
     * "domains" yields domains.member.1=a and domains.member.2=b. An empty collection adds
     * nothing, and a null one throws NullPointerException. For a HashSet the numbering order is
     * unspecified.
     */
    private void putMembers(Map<String, String> bodyArgs, String listName, Collection<String> members)
    {
        int i = 1;
        for (String member : members)
        {
            bodyArgs.put(listName + ".member." + i++, member);
        }
    }

    /**
     * All four result fields are required; a missing or non-numeric one becomes a
     * CloudDriveException. The customer id placed in the result comes from the response, not from
     * the argument.
     */
    @Override
    public CustomerInformation getUserStorage(String customerId, OperationMonitor operationMonitor) throws CloudDriveException
    {
        HashMap<String, String> bodyArgs = new HashMap<String, String>();
        bodyArgs.put("customerId", customerId);
        bodyArgs.put("Operation", "getUserStorage");

        CustomerInformation custInfo = null;
        try
        {
            JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
            JSONObject resultObj = getResultFromResponse(response, "getUserStorage");

            long totalSpace = resultObj.getLong("totalSpace");
            long usedSpace = resultObj.getLong("usedSpace");
            long freeSpace = resultObj.getLong("freeSpace");
            String cid = resultObj.getString("customerId");

            custInfo = new CustomerInformation(cid, totalSpace, usedSpace, freeSpace);

        } catch (JSONException e)
        {
            throw new CloudDriveException(e);
        }
        return custInfo;
    }

    /**
     * All four result fields must be present. The transaction type text is converted with
     * TransactionType.fromString before the SubscriptionProblem is built.
     */
    @Override
    public SubscriptionProblem getSubscriptionProblem(String customerId, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {
        HashMap<String, String> bodyArgs = new HashMap<String, String>();
        bodyArgs.put("customerId", customerId);
        bodyArgs.put("Operation", "getSubscriptionProblem");

        SubscriptionProblem custProblem = null;
        try
        {
            JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
            JSONObject resultObj = getResultFromResponse(response, "getSubscriptionProblem");

            String targetPlanId = resultObj.getString("targetPlanId");
            String transTypeValue = resultObj.getString("transactionType");

            TransactionType transType = TransactionType.fromString(transTypeValue);
            String previousPlanDetail = resultObj.getString("previousPlanDetail");
            String problemCode = resultObj.getString("problemCode");

            custProblem = new SubscriptionProblem(targetPlanId, transType, previousPlanDetail, problemCode);
        } catch (JSONException e)
        {
            throw new CloudDriveException(e);
        }

        return custProblem;
    }

    /**
     * Returns the termsOfUse string from the result; if the field is missing, the call throws
     * CloudDriveException.
     */
    @Override
    public String getAcceptedTermsOfUse(String customerId, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {
        HashMap<String, String> bodyArgs = new HashMap<String, String>();
        bodyArgs.put("customerId", customerId);
        bodyArgs.put("Operation", "getAcceptedTermsOfUse");

        try
        {
            JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
            JSONObject resultObj = getResultFromResponse(response, "getAcceptedTermsOfUse");

            return resultObj.getString("termsOfUse");
        } catch (JSONException e)
        {
            throw new CloudDriveException(e);
        }
    }

    /**
     * Sends the version together with the device type and serial number. The response is not read,
     * so only exceptions raised by the request itself reach the caller.
     */
    @Override
    public void acceptTermsOfUse(String customerId, String versionNumber) throws CloudDriveException, InterruptedException
    {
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
     * Builds one TermsOfUse per entry of termsOfUseList, in array order. An empty array gives an
     * empty list. An entry missing version, url or marketplaceId fails the whole call instead of
     * being skipped.
     */
    @Override
    public List<TermsOfUse> getTermsOfUse(String customerId) throws CloudDriveException, InterruptedException
    {
        HashMap<String, String> bodyArgs = new HashMap<String, String>();
        bodyArgs.put("customerId", customerId);
        bodyArgs.put("Operation", "getTermsOfUse");

        try
        {
            JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
            JSONObject resultObj = getResultFromResponse(response, "getTermsOfUse");

            JSONArray termsArray = resultObj.getJSONArray("termsOfUseList");

            List<TermsOfUse> termsList = new ArrayList<TermsOfUse>();
            for (int i = 0; i < termsArray.length(); i++)
            {
                JSONObject item = termsArray.getJSONObject(i);
                TermsOfUse terms = getTermsOfUseFromObject(item);
                termsList.add(terms);
            }
            return termsList;
        } catch (JSONException e)
        {
            throw new CloudDriveException(e);
        }
    }

    /**
     * All three fields are required. JSONException is left for getTermsOfUse to wrap.
     */
    private TermsOfUse getTermsOfUseFromObject(JSONObject obj) throws JSONException
    {
        TermsOfUse terms = new TermsOfUse(obj.getString("version"), obj.getString("url"), obj.getString("marketplaceId"));
        return terms;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void downloadFileById(String customerId, String objectId, OutputStream data, OperationMonitor operationMonitor)
            throws CloudDriveException, InterruptedException, IOException
    {
        // Makes two requests: first a temporary URL from the service, then a plain GET of that
        // URL. If the URL request throws, data is left open. Once downloadFileFromUrl passes its
        // first cancellation check, it closes data whatever happens next.
        URL url = getDownloadUrlById(customerId, objectId, operationMonitor);
        downloadFileFromUrl(data, url, operationMonitor);
    }

    /**
     * Only read failures become CloudDriveNetworkException. A failing network read can therefore
     * be told apart from a failing write to the caller's stream, which stays a plain IOException.
     * A return of -1 means end of stream.
     */
    private int readOrThrowNetworkException(InputStream inStream, byte[] buffer) throws CloudDriveNetworkException
    {
        try
        {
            return inStream.read(buffer);
        } catch (IOException e)
        {
            throw new CloudDriveNetworkException(e);
        }
    }

    /**
     * Given the url to the file, this method will download the file from the url.
     *
     * @param data the output stream where data should be written to
     * @param url the location where the file is located
     * @param operationMonitor An optional object that can be used to report progress to, and check for cancellation with.
     * @throws CloudDriveException
     * @throws IOException
     * @throws InterruptedException
     */
    public void downloadFileFromUrl(OutputStream data, URL url, OperationMonitor operationMonitor) throws CloudDriveException, IOException, InterruptedException
    {
        // Checked before any connection is opened. Thread.interrupted() also clears the interrupt
        // flag, so the thrown InterruptedException is the only remaining sign of the interrupt.
        // data is not closed on this path because the try block has not started.
        if (Thread.interrupted() || (operationMonitor != null && operationMonitor.isCancelled()))
        {
            throw new InterruptedException();
        }
        URLConnection conn = null;
        InputStream inStream = null;
        try
        {
            conn = url.openConnection();
            conn.connect();

            // getContentLength returns -1 when the length is unknown, and that -1 is passed to the
            // monitor as both the maximum and the file size. Without a monitor the length is never
            // read.
            int totalBytes = -1;
            if (operationMonitor != null)
            {
                totalBytes = conn.getContentLength();
                operationMonitor.setMaxProgress(totalBytes);
                operationMonitor.setFileSize(totalBytes);
            }

            int totalBytesRead = 0;
            inStream = conn.getInputStream();
            byte[] buffer = new byte[BLOCK_SIZE];
            int curBytesRead = 0;
            // A read may return fewer than BLOCK_SIZE bytes, so only curBytesRead bytes are
            // written on each pass. The loop ends when read returns -1.
            while ((curBytesRead = readOrThrowNetworkException(inStream, buffer)) != -1)
            {
                data.write(buffer, 0, curBytesRead);
                totalBytesRead += curBytesRead;
                if (operationMonitor != null)
                {
                    operationMonitor.setProgress(totalBytesRead);
                    operationMonitor.setBytesTransferred(totalBytesRead);
                }
                // Checked after every written block, so a cancellation stops the download mid-file
                // and leaves the bytes already written in data.
                if (Thread.interrupted() || (operationMonitor != null && operationMonitor.isCancelled()))
                {
                    throw new InterruptedException();
                }
            }
        } catch (IOException e)
        {
            // The IOException is logged at debug level and rethrown unchanged; the finally block
            // still closes both streams.
            logger.debug("Caught ", e);
            throw e;
        } finally
        {
            // The nested finally closes data even if closing inStream throws. Once the try block
            // starts, the caller's stream is always closed by this method and cannot be reused
            // afterwards.
            try
            {
                if (inStream != null)
                {
                    inStream.close();
                }
            } finally
            {
                data.close();
            }
        }
    }

    /**
     * Same download without progress reporting or monitor cancellation; only a thread interrupt
     * can stop it between blocks.
     */
    public void downloadFileFromUrl(OutputStream data, URL url) throws CloudDriveException, IOException, InterruptedException
    {
        downloadFileFromUrl(data, url, null);
    }

    /**
     * Download file by path implementation
     *
     * Gets the download URL for the path and downloads the file at that location
     * via downloadFileFromUrl(...).
     *
     * @param customerId the id of the customer
     * @param path the path on the server
     * @param data the output stream where data should be written to
     * @param operationMonitor
     * @throws CloudDriveException
     * @throws InterruptedException
     * @throws IOException
     */
    public void downloadFileByPath(String customerId, String path, OutputStream data, OperationMonitor operationMonitor)
            throws CloudDriveException, InterruptedException, IOException
    {
        // Same two-step flow as downloadFileById, except that the URL is resolved from a path.
        // data stays open if that first request throws.
        URL url = getDownloadUrlByPath(customerId, path, operationMonitor);
        downloadFileFromUrl(data, url, operationMonitor);
    }

    /**
     * Sends overwrite as given, and always sends autoParent=true and hidden=false. Unlike
     * createByPath, no device fields are sent. The result is mapped by getObjectInfoFromResultObj,
     * so it must contain type and status.
     */
    @Override
    public ObjectInfo createById(String customerId, ObjectType type, String parentId, String name, boolean overwrite, ConflictResolution conflictResolution, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {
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

        try
        {
            JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
            JSONObject resultObj = getResultFromResponse(response, "createById");
            objectInfo = getObjectInfoFromResultObj(resultObj);

        } catch (JSONException e)
        {
            throw new CloudDriveException(e);
        }

        return objectInfo;
    }

    /**
     * The parent argument is sent as the "path" parameter and name is sent separately. The device
     * type and serial number are added to the request.
     */
    @Override
    public ObjectInfo createByPath(String customerId, ObjectType type, String parent, String name, boolean overwrite, ConflictResolution conflictResolution, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {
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
        try
        {
            JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
            JSONObject resultObj = getResultFromResponse(response, "createByPath");

            objectInfo = getObjectInfoFromResultObj(resultObj);
        } catch (JSONException e)
        {
            throw new CloudDriveException(e);
        }

        return objectInfo;
    }

    /**
     * Asks for a pre-signed request with verb POST for an upload of size bytes.
     * populateUploadUrlResponse collects the httpRequest, path and storageKey from the reply. The
     * storageKey is what completeFileUploadById later confirms.
     */
    @Override
    public UploadUrlResponse getUploadUrlById(String customerId, String objectId, long size, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {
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

        logger.debug("In getUploadUrlById(): device type: {}, device id: {}", deviceId.getDeviceType(), deviceId.getDeviceSerialNumber());

        UploadUrlResponse retVal = null;

        try
        {
            JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
            JSONObject resultObj = getResultFromResponse(response, "getUploadUrlById");

            retVal = populateUploadUrlResponse(resultObj);
        } catch (JSONException e)
        {
            throw new CloudDriveException(e);
        }

        return retVal;
    }

    /**
     * customerId, objectId, path, storageKey and httpRequest are all required. A missing one
     * throws JSONException, which the two upload URL methods wrap.
     */
    private UploadUrlResponse populateUploadUrlResponse(JSONObject resultObj) throws JSONException
    {
        String customerId = resultObj.getString("customerId");
        String objectId = resultObj.getString("objectId");

        HttpRequest httpRequest = populateHttpRequestObject(resultObj);
        String path = resultObj.getString("path");
        String storageKey = resultObj.getString("storageKey");

        UploadUrlResponse retVal = new UploadUrlResponse(storageKey, httpRequest, path, objectId, customerId);
        return retVal;
    }

    /**
     * endpoint, methodName and resourcePath are required strings. headers and parameters must be
     * present as objects but may be empty, giving empty maps.
     */
    private HttpRequest populateHttpRequestObject(JSONObject resultObj) throws JSONException
    {
        JSONObject httpRequestObject = resultObj.getJSONObject("httpRequest");

        String endPoint = httpRequestObject.getString("endpoint");
        String methodName = httpRequestObject.getString("methodName");
        String resourcePath = httpRequestObject.getString("resourcePath");

        JSONObject headersObj = httpRequestObject.getJSONObject("headers");
        Map<String, String> headersMap = populateMapFromJSONObject(headersObj);

        JSONObject parametersObj = httpRequestObject.getJSONObject("parameters");
        Map<String, String> parametersMap = populateMapFromJSONObject(parametersObj);

        HttpRequest httpRequest = new HttpRequest(resourcePath, parametersMap, headersMap, methodName, endPoint);
        return httpRequest;

    }

    /**
     * JSONObject.names() returns null for an empty object, hence the check; an empty object gives
     * an empty map. Each value is read with getString under its own key.
     */
    private Map<String, String> populateMapFromJSONObject(JSONObject jsonObj) throws JSONException
    {
        Map<String, String> map = new HashMap<String, String>();
        JSONArray names = jsonObj.names();

        if (names != null)
        {
            for (int i = 0; i < names.length(); i++)
            {
                String key = names.getString(i);
                map.put(key, jsonObj.getString(key));
            }
        }
        return map;
    }

    /**
     * Differs from the by-id request: it addresses the object by path and sends verb PUT plus a
     * separate method POST. The reply is parsed the same way by populateUploadUrlResponse.
     */
    @Override
    public UploadUrlResponse getUploadUrlByPath(String customerId, String path, long size, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {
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

        try
        {
            JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
            JSONObject resultObj = getResultFromResponse(response, "getUploadUrlByPath");

            retVal = populateUploadUrlResponse(resultObj);

        } catch (JSONException e)
        {
            throw new CloudDriveException(e);
        }

        return retVal;
    }

    /**
     * Confirms the upload by storage key. Only the presence of the completeFileUploadByIdResponse
     * member is checked; an inner Result member is not required.
     */
    @Override
    public void completeFileUploadById(String customerId, String objectId, String storageKey) throws CloudDriveException, InterruptedException
    {
        HashMap<String, String> bodyArgs = new HashMap<String, String>();
        bodyArgs.put("customerId", customerId);
        bodyArgs.put("objectId", objectId);
        bodyArgs.put("storageKey", storageKey);
        bodyArgs.put("Operation", "completeFileUploadById");

        try
        {
            JSONObject responseObj = getServiceResponseAndEndpoint(bodyArgs);
            responseObj.getJSONObject("completeFileUploadByIdResponse");

            // nothing else to process
        } catch (JSONException e)
        {
            throw new CloudDriveException(e);
        }
    }

    /**
     * Unlike the by-id form, this requires the nested completeFileUploadByPathResult member
     * through getResultFromResponse.
     */
    @Override
    public void completeFileUploadByPath(String customerId, String path, String storageKey) throws CloudDriveException, InterruptedException
    {
        HashMap<String, String> bodyArgs = new HashMap<String, String>();
        bodyArgs.put("customerId", customerId);
        bodyArgs.put("path", path);
        bodyArgs.put("storageKey", storageKey);
        bodyArgs.put("Operation", "completeFileUploadByPath");

        JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
        getResultFromResponse(response, "completeFileUploadByPath");
    }

    /**
     * Return a temporary HTTP URL that can be used to retrieve the content
     * of an object.
     */
    public URL getDownloadUrlById(String customerId, String objectId, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {
        DeviceId deviceId = getDeviceId();
        HashMap<String, String> bodyArgs = new HashMap<String, String>();
        bodyArgs.put("customerId", customerId);
        bodyArgs.put("objectId", objectId);
        bodyArgs.put("deviceId.deviceType", deviceId.getDeviceType());
        bodyArgs.put("deviceId.deviceSerialNumber", deviceId.getDeviceSerialNumber());
        bodyArgs.put("attachment", "true");
        bodyArgs.put("Operation", "getDownloadUrlById");

        logger.debug("In getDownloadUrlById(): device type: {}, device id: {}", deviceId.getDeviceType(), deviceId.getDeviceSerialNumber());

        try
        {
            JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
            JSONObject resultObj = getResultFromResponse(response, "getDownloadUrlById");
            String urlString = resultObj.getString("url");
            // A url field that java.net.URL cannot parse becomes CloudDriveException, just as a
            // missing field does.
            URL url = new URL(urlString);
            return url;
        } catch (JSONException e)
        {
            throw new CloudDriveException(e);
        } catch (MalformedURLException e)
        {
            throw new CloudDriveException(e);
        }
    }

    /**
     * Return a temporary HTTP URL that can be used to retrieve the content
     * of an object.
     */
    public URL getDownloadUrlByPath(String customerId, String path, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {
        // Path-based twin of getDownloadUrlById, sending the same device fields and attachment
        // flag.
        DeviceId deviceId = getDeviceId();
        HashMap<String, String> bodyArgs = new HashMap<String, String>();
        bodyArgs.put("customerId", customerId);
        bodyArgs.put("path", path);
        bodyArgs.put("deviceId.deviceType", deviceId.getDeviceType());
        bodyArgs.put("deviceId.deviceSerialNumber", deviceId.getDeviceSerialNumber());
        bodyArgs.put("attachment", "true");
        bodyArgs.put("Operation", "getDownloadUrlByPath");

        logger.debug("In getDownloadUrlByPath(): device type: {}, device id: {}", deviceId.getDeviceType(), deviceId.getDeviceSerialNumber());

        try
        {
            JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
            JSONObject resultObj = getResultFromResponse(response, "getDownloadUrlByPath");
            String urlString = resultObj.getString("url");
            URL url = new URL(urlString);
            return url;
        } catch (JSONException e)
        {
            throw new CloudDriveException(e);
        } catch (MalformedURLException e)
        {
            throw new CloudDriveException(e);
        }
    }

    /**
     * Creates the file object first with overwrite=true, then uploads the content to the returned
     * object id. If the upload step throws, the object created in the first step is not removed
     * here.
     */
    @Override
    public void uploadFileById(String customerId, String parentId, String name, File file, ConflictResolution conflictResolution, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {
        ObjectInfo info = createById(customerId, ObjectType.FILE, parentId, name, true, conflictResolution, operationMonitor);
        String objectId = info.getObjectId();

        uploadFileByObjectId(customerId, objectId, name, file, operationMonitor);
    }

    /**
     * Creates the object by path, but the content upload that follows always goes by the new
     * object id.
     */
    @Override
    public void uploadFileByPath(String customerId, String path, String name, File file, ConflictResolution conflictResolution, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {
        ObjectInfo info = createByPath(customerId, ObjectType.FILE, path, name, true, conflictResolution, operationMonitor);
        String objectId = info.getObjectId();

        uploadFileByObjectId(customerId, objectId, name, file, operationMonitor);
    }

    /**
     * Wraps the file as a FileBody with content type application/octet-stream and charset UTF-8.
     * file.length() is the size sent in the upload URL request; it is 0 for a file that does not
     * exist.
     */
    public void uploadFileByObjectId(String customerId, String objectId, String name, File file, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {
        ContentBody contentBody = new FileBody(file, name, "application/octet-stream", "UTF-8");
        uploadFileByObjectId(customerId, objectId, contentBody, name, file.length(), operationMonitor);
    }

    /**
     * Stream form. The caller supplies size, which is only sent in the upload URL request; the
     * body itself is streamed from is.
     */
    private void uploadFileByObjectId(String customerId, String objectId, InputStream is, String name, long size, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {
        ContentBody contentBody = new InputStreamBody(is, name);
        uploadFileByObjectId(customerId, objectId, contentBody, name, size, operationMonitor);
    }

    /**
     * Upload sequence: get a pre-signed upload request for the object, POST a multipart body to
     * its endpoint, then confirm with completeFileUploadById. The server-supplied parameters go
     * first, then "filename", then the file part last. The confirmation runs only if the POST
     * returned a 2xx status without throwing. A new HttpClient is created per call and shut down
     * before the method returns.
     */
    private void uploadFileByObjectId(String customerId, String objectId, ContentBody contentBody, String name, long size, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {
        // Each upload gets a fresh pre-signed request. Its storage key is kept until the
        // confirmation at the end of this method.
        UploadUrlResponse uuResponse = getUploadUrlById(customerId, objectId, size, operationMonitor);
        HttpRequest httpRequest = uuResponse.getHttpRequest();
        Map<String, String> parametersMap = httpRequest.getParameters();

        // A new client is created for each upload and shut down in the finally below, so no
        // connections carry over between uploads.
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(httpRequest.getEndpoint());

        MultipartEntityWithMonitor entity = new MultipartEntityWithMonitor(null, null, Charset.forName("UTF-8"), operationMonitor);

        try
        {
            // Server-supplied form fields are added in the map's iteration order, ahead of the
            // filename field and the file part.
            Set<String> keySet = parametersMap.keySet();
            for (String key : keySet)
            {
                entity.addPart(key, new StringBody(parametersMap.get(key), Charset.forName("UTF-8")));
            }
            entity.addPart("filename", new StringBody(name, Charset.forName("UTF-8")));
            entity.addPart("file", contentBody);

            entity.setFileSize();
            entity.setHttpUriRequest(httpPost);
        } catch (UnsupportedEncodingException e)
        {
            throw new CloudDriveException(e);
        }
        httpPost.setEntity(entity);

        try
        {
            HttpResponse response = httpclient.execute(httpPost);
            logger.debug("HttpResponse: {}", response.getStatusLine());
            // The content was not stored: it must not be confirmed below.
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode < 200 || statusCode >= 300)
            {
                throw new CloudDriveException("Upload failed: " + response.getStatusLine());
            }
        } catch (IOInterruptedException e)
        {
            // Caught ahead of the other IO catches and reported to the caller as
            // InterruptedException.
            throw new InterruptedException();
        } catch (ClientProtocolException e)
        {
            throw new CloudDriveException(e);
        } catch (IOException e)
        {
            // ClientProtocolException is a subclass of IOException, so its catch must stay above
            // this one. Protocol errors become a plain CloudDriveException, while any other IO
            // failure is reported as retryable.
            throw new CloudDriveRetryableException(e);
        } finally
        {
            // Runs on success and on failure. close() is also called when the client implements
            // Closeable, and any error from close is ignored.
            httpclient.getConnectionManager().shutdown();
            if (httpclient instanceof Closeable)
            {
                try
                {
                    ((Closeable) httpclient).close();
                } catch (IOException e)
                {
                    // ignore it
                }
            }
        }
        // Reached only when the POST returned a 2xx status without throwing. The storage key from
        // the upload URL response ties this confirmation to the transfer just made.
        completeFileUploadById(customerId, objectId, uuResponse.getStorageKey());
    }

    /**
     * Stream variant: creates the object under the parent id with overwrite=true, then streams is
     * as the file part.
     */
    @Override
    public void uploadFileById(String customerId, String parentId, String name, long size, InputStream is, ConflictResolution conflictResolution, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {
        ObjectInfo info = createById(customerId, ObjectType.FILE, parentId, name, true, conflictResolution, operationMonitor);
        String objectId = info.getObjectId();
        uploadFileByObjectId(customerId, objectId, is, name, size, operationMonitor);
    }

    /**
     * Creates the object by path with overwrite=true, then streams is to the new object id.
     */
    @Override
    public void uploadFileByPath(String customerId, String path, String name, long size, InputStream is, ConflictResolution conflictResolution, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {
        ObjectInfo info = createByPath(customerId, ObjectType.FILE, path, name, true, conflictResolution, operationMonitor);
        String objectId = info.getObjectId();
        uploadFileByObjectId(customerId, objectId, is, name, size, operationMonitor);
    }

    /**
     * Always sends overwrite=true with RENAME conflict resolution, and discards the returned
     * ObjectInfo.
     */
    @Override
    public void createFolderById(String customerId, String parentId, String name, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {
        createById(customerId, ObjectType.FOLDER, parentId, name, true, ConflictResolution.RENAME, operationMonitor);
    }

    /**
     * Path form of createFolderById, with the same fixed overwrite and RENAME settings.
     */
    @Override
    public void createFolderByPath(String customerId, String path, String name, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {
        createByPath(customerId, ObjectType.FOLDER, path, name, true, ConflictResolution.RENAME, operationMonitor);
    }

    /**
     * Unlike getInfoByPath, this checks for an interrupt or a cancelled monitor before sending and
     * throws InterruptedException. domains must be non-null and is sent as domainNames.member.N.
     * populatePath=true is always sent.
     */
    @Override
    public ObjectInfo getInfoById(String customerId, String objectId, Set<String> domains, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {
        if (Thread.interrupted() || (operationMonitor != null && operationMonitor.isCancelled()))
        {
            throw new InterruptedException();
        }
        HashMap<String, String> bodyArgs = new HashMap<String, String>();
        bodyArgs.put("customerId", customerId);
        bodyArgs.put("objectId", objectId);

        putMembers(bodyArgs, "domainNames", domains);
        bodyArgs.put("populatePath", "true");
        bodyArgs.put("Operation", "getInfoById");

        ObjectInfo objectInfo = null;

        try
        {
            JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
            JSONObject resultObj = getResultFromResponse(response, "getInfoById");

            objectInfo = getObjectInfoFromResultObj(resultObj);
        } catch (JSONException e)
        {
            throw new CloudDriveException(e);
        }
        return objectInfo;
    }

    /**
     * Maps a result whose dates are epoch seconds. type and status are required and must match an
     * enum constant name exactly; for other text, valueOf throws IllegalArgumentException, which
     * callers do not convert. Missing numbers default to size 0, version 1 and fileContentVersion
     * 0. Missing flags default to false, and other missing strings and dates become null.
     */
    private ObjectInfo getObjectInfoFromResultObj(JSONObject resultObj) throws JSONException
    {
        ObjectInfo objectInfo = new ObjectInfo(
                getNullableStringValue(resultObj, "customerId"),
                getNullableStringValue(resultObj, "name"),
                getNullableStringValue(resultObj, "keyName"),
                getNullableStringValue(resultObj, "objectId"),
                getNullableStringValue(resultObj, "parentObjectId"),
                getNullableStringValue(resultObj, "parentPathBeforeRecycle"),
                ObjectType.valueOf(resultObj.getString("type")),
                ObjectStatus.valueOf(resultObj.getString("status")),
                getLongValueWithDefault(resultObj, "size", new Long(0)),
                getNullableStringValue(resultObj, "md5"),
                getNullableDateFromResultObj(resultObj, "creationDate"),
                getNullableDateFromResultObj(resultObj, "lastUpdatedDate"),
                getNullableStringValue(resultObj, "permissions"),
                getStorageSystemObject(resultObj),
                getMetadataObject(resultObj),
                getNullableStringValue(resultObj, "path"),
                getNullableStringValue(resultObj, "extension"),
                getBooleanValueWithDefault(resultObj, "hidden", false),
                getNullableStringValue(resultObj, "localFilePath"),
                getNullableDateFromResultObj(resultObj, "purchaseDate"),
                getNullableStringValue(resultObj, "asin"),
                getNullableStringValue(resultObj, "orderId"),
                getNullableStringValue(resultObj, "payerId"),
                getBooleanValueWithDefault(resultObj, "uploaded", false),
                getBooleanValueWithDefault(resultObj, "purchased", false),
                getLongValueWithDefault(resultObj, "version", new Long(1)),
                getLongValueWithDefault(resultObj, "fileContentVersion", new Long(0)),
                getNullableStringValue(resultObj, "assetListKey"),
                getNullableStringValue(resultObj, "mimeType"));
        return objectInfo;
    }
    
   
    /**
     * Same field mapping as getObjectInfoFromResultObj, except that the three dates are read as
     * ISO strings through DateUtil. It serves selectObjectInfo items. The two argument lists must
     * change together whenever the ObjectInfo constructor does.
     */
    private ObjectInfo getObjectInfoFromSelectResultObj(JSONObject resultObj) throws JSONException
    {
        ObjectInfo objectInfo = new ObjectInfo(
                getNullableStringValue(resultObj, "customerId"),
                getNullableStringValue(resultObj, "name"),
                getNullableStringValue(resultObj, "keyName"),
                getNullableStringValue(resultObj, "objectId"),
                getNullableStringValue(resultObj, "parentObjectId"),
                getNullableStringValue(resultObj, "parentPathBeforeRecycle"),
                ObjectType.valueOf(resultObj.getString("type")),
                ObjectStatus.valueOf(resultObj.getString("status")),
                getLongValueWithDefault(resultObj, "size", new Long(0)),
                getNullableStringValue(resultObj, "md5"),
                getNullableISODateFromResultObj(resultObj, "creationDate"),
                getNullableISODateFromResultObj(resultObj, "lastUpdatedDate"),
                getNullableStringValue(resultObj, "permissions"),
                getStorageSystemObject(resultObj),
                getMetadataObject(resultObj),
                getNullableStringValue(resultObj, "path"),
                getNullableStringValue(resultObj, "extension"),
                getBooleanValueWithDefault(resultObj, "hidden", false),
                getNullableStringValue(resultObj, "localFilePath"),
                getNullableISODateFromResultObj(resultObj, "purchaseDate"),
                getNullableStringValue(resultObj, "asin"),
                getNullableStringValue(resultObj, "orderId"),
                getNullableStringValue(resultObj, "payerId"),
                getBooleanValueWithDefault(resultObj, "uploaded", false),
                getBooleanValueWithDefault(resultObj, "purchased", false),
                getLongValueWithDefault(resultObj, "version", new Long(1)),
                getLongValueWithDefault(resultObj, "fileContentVersion", new Long(0)),
                getNullableStringValue(resultObj, "assetListKey"),
                getNullableStringValue(resultObj, "mimeType"));
        return objectInfo;
    }
    

    /**
     * Returns null for an absent key, a JSON null, or a value that getString rejects, which is
     * logged. Despite the throws clause, no JSONException escapes.
     */
    private String getNullableStringValue(JSONObject resultObj, String key) throws JSONException
    {

        if (resultObj.has(key) && !resultObj.isNull(key))
        {
            try
            {
                return resultObj.getString(key);
            } catch (JSONException e)
            {
                logger.error("JSONException", e);
            }
        }
       
        return null;
    }

    /**
     * Reads the value as a string and parses it with new Long(String), so "42" gives 42. A value
     * Long cannot parse, such as "1.5", throws NumberFormatException, which is not caught here.
     * Absent or null values return the default, which must be non-null because it is unboxed.
     */
    private Long getLongValueWithDefault(JSONObject resultObj, String key, Long defaultValue)
    {
       
        if (resultObj.has(key) && !resultObj.isNull(key))
        {
            try
            {
                return new Long(resultObj.getString(key));
            } catch (JSONException e)
            {
                logger.error("JSONException", e);
            }
        }
        
        return new Long(defaultValue);
    }

    /**
     * getBoolean accepts JSON booleans and the strings "true" and "false" in any letter case.
     * Anything else is logged and the default is returned.
     */
    private boolean getBooleanValueWithDefault(JSONObject resultObj, String key, boolean defaultValue)
    {
        if (resultObj.has(key) && !resultObj.isNull(key))
        {
            try
            {
                return resultObj.getBoolean(key);
            } catch (JSONException e)
            {
                logger.error("JSONException", e);
            }
        }
        return defaultValue;
    }

    /**
     * The service sends dates as epoch seconds, possibly fractional. They are scaled to
     * milliseconds and rounded to the nearest one. For example, 1.5 becomes 1500 ms and 1.0009
     * becomes 1001 ms. Absent, null or non-numeric values give null.
     */
    private Date getNullableDateFromResultObj(JSONObject resultObj, String key)
    {

        Date retVal = null;
        if (resultObj.has(key) && !resultObj.isNull(key))
        {
            try
            {
                long timestamp = Math.round(resultObj.getDouble(key) * 1000);
                retVal = new Date(timestamp);
            } catch (JSONException e)
            {
                logger.error("JSONException", e);
            }
        }
        return retVal;
    }
    
    /**
     * Any failure, including an exception from DateUtil.createDateFromIsoString, is logged and
     * gives null, so a malformed date never fails the surrounding object.
     */
    private Date getNullableISODateFromResultObj(JSONObject resultObj, String key)
    {
        Date createdDate = null;
        if (resultObj.has(key) && !resultObj.isNull(key))
        {
            try
            {
                String isoDateString = resultObj.getString(key);
                createdDate = DateUtil.createDateFromIsoString(isoDateString);
            } catch (JSONException e)
            {
                logger.error("JSONException", e);
            } catch (Exception e)
            {
                logger.error("Exception", e);
            }
        }
        return createdDate;
    }

    /**
     * Returns null when storageSystem is absent, JSON null or not an object. Inside it, type,
     * storageKey and payerId are optional, and encrypted defaults to false.
     */
    private StorageSystem getStorageSystemObject(JSONObject resultObj)
    {
        String key = "storageSystem";
        JSONObject storageSystemObj;
        if (resultObj.has(key) && !resultObj.isNull(key))
        {
            try
            {
                storageSystemObj = resultObj.getJSONObject(key);
                if (storageSystemObj == null)
                {
                    return null;
                }
                StorageSystem storageSystem = new StorageSystem(
                        getNullableStringValue(storageSystemObj, "type"),
                        getNullableStringValue(storageSystemObj, "storageKey"),
                        getBooleanValueWithDefault(storageSystemObj, "encrypted", false),
                        getNullableStringValue(storageSystemObj, "payerId"));
                return storageSystem;
            } catch (JSONException e)
            {
                logger.error("JSONException", e);
            }
        }
        return null;
    }

    /**
     * Always returns a map, which is empty when metadata is absent, null or not an object. Each
     * key is copied with getNullableStringValue, so a JSON null value is passed to put as null
     * rather than dropped.
     */
    private MetadataMap getMetadataObject(JSONObject resultObj)
    {
        String key = "metadata";
        JSONObject metadataObj;
        MetadataMap map = new MetadataMap();
        if (resultObj.has(key) && !resultObj.isNull(key))
        {
            try
            {
                metadataObj = resultObj.getJSONObject(key);
                JSONArray names = metadataObj.names();
                if (names != null)
                {
                    for (int i = 0; i < names.length(); i++)
                    {
                        String dataKey = names.getString(i);
                        map.put(dataKey, getNullableStringValue(metadataObj, dataKey));
                    }
                }
            } catch (JSONException e)
            {
                logger.error("JSONException: ", e);
            }

        }
        return map;
    }

    /**
     * Path twin of getInfoById, but with no cancellation check before sending. domains must be
     * non-null, and populatePath=true is always sent.
     */
    public ObjectInfo getInfoByPath(String customerId, String path, Set<String> domains, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {
        HashMap<String, String> bodyArgs = new HashMap<String, String>();
        bodyArgs.put("customerId", customerId);
        bodyArgs.put("path", path);

        putMembers(bodyArgs, "domainNames", domains);
        bodyArgs.put("populatePath", "true");
        bodyArgs.put("Operation", "getInfoByPath");

        ObjectInfo objectInfo = null;

        try
        {
            JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
            JSONObject resultObj = getResultFromResponse(response, "getInfoByPath");

            objectInfo = getObjectInfoFromResultObj(resultObj);
        } catch (JSONException e)
        {
            throw new CloudDriveException(e);
        }

        return objectInfo;
    }

    /**
     * ordering, nextToken, maxItems and filter are sent only when non-empty; showHidden is always
     * sent as "true" or "false". Only the result's objects array is read. Every entry goes through
     * getObjectInfoFromResultObj, so one entry with a missing or unknown type or status fails the
     * whole list.
     */
    @Override
    public List<ObjectInfo> listById(String customerId, String objectId, String ordering, String nextToken, Long maxItems, Set<String> domains, boolean showHidden, String filter, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {
        HashMap<String, String> bodyArgs = new HashMap<String, String>();
        bodyArgs.put("customerId", customerId);
        bodyArgs.put("objectId", objectId);
        putIfNotEmpty(bodyArgs, "ordering", ordering);
        putIfNotEmpty(bodyArgs, "nextToken", nextToken);
        putIfNotEmpty(bodyArgs, "maxItems", maxItems == null ? null : maxItems.toString());
        putMembers(bodyArgs, "domainNames", domains);
        putIfNotEmpty(bodyArgs, "showHidden", Boolean.toString(showHidden));
        putIfNotEmpty(bodyArgs, "filter", filter);
        bodyArgs.put("Operation", "listById");

        List<ObjectInfo> list = new ArrayList<ObjectInfo>();
        try
        {
            JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
            JSONObject resultObj = getResultFromResponse(response, "listById");

            JSONArray objectArray = resultObj.getJSONArray("objects");
            for (int i = 0; i < objectArray.length(); i++)
            {
                JSONObject item = objectArray.getJSONObject(i);
                ObjectInfo objectInfo = getObjectInfoFromResultObj(item);
                list.add(objectInfo);
            }
        } catch (JSONException e)
        {
            throw new CloudDriveException(e);
        }

        return list;
    }

    /**
     * Same as listById but addressed by path. Operation is added through putIfNotEmpty, which has
     * the same effect as put for this non-empty value.
     */
    public List<ObjectInfo> listByPath(String customerId, String path, String ordering, String nextToken, Long maxItems, Set<String> domains, boolean showHidden, String filter, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {
        HashMap<String, String> bodyArgs = new HashMap<String, String>();
        bodyArgs.put("customerId", customerId);
        bodyArgs.put("path", path);
        putIfNotEmpty(bodyArgs, "ordering", ordering);
        putIfNotEmpty(bodyArgs, "nextToken", nextToken);
        putIfNotEmpty(bodyArgs, "maxItems", maxItems == null ? null : maxItems.toString());
        putMembers(bodyArgs, "domainNames", domains);
        putIfNotEmpty(bodyArgs, "showHidden", Boolean.toString(showHidden));
        putIfNotEmpty(bodyArgs, "filter", filter);
        putIfNotEmpty(bodyArgs, "Operation", "listByPath");

        List<ObjectInfo> list = new ArrayList<ObjectInfo>();
        try
        {
            JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
            JSONObject resultObj = getResultFromResponse(response, "listByPath");

            JSONArray objectArray = resultObj.getJSONArray("objects");
            for (int i = 0; i < objectArray.length(); i++)
            {
                JSONObject item = objectArray.getJSONObject(i);
                ObjectInfo objectInfo = getObjectInfoFromResultObj(item);
                list.add(objectInfo);
            }
        } catch (JSONException e)
        {
            throw new CloudDriveException(e);
        }

        return list;
    }

    /**
     * Always sends overwrite=true, with conflictResolution sent as its toString text. The
     * moveByIdResult member must be present, or the call fails.
     */
    @Override
    public void moveById(String customerId, String sourceId, String destinationParentId, String destinationName, ConflictResolution conflictResolution, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {
        HashMap<String, String> bodyArgs = new HashMap<String, String>();
        bodyArgs.put("customerId", customerId);
        bodyArgs.put("sourceId", sourceId);
        bodyArgs.put("destinationParentId", destinationParentId);
        bodyArgs.put("destinationName", destinationName);
        bodyArgs.put("overwrite", "true");
        bodyArgs.put("conflictResolution", conflictResolution.toString());
        bodyArgs.put("Operation", "moveById");

        JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
        getResultFromResponse(response, "moveById");
    }

    /**
     * Unlike the other move and copy calls, the response is not unwrapped, so a reply without a
     * moveByIdToPathResult member is accepted.
     */
    @Override
    public void moveByIdToPath(String customerId, String sourceId, String destinationPath, String destinationName, boolean autoParent, ConflictResolution conflictResolution, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {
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
     * autoParent is passed through as "true" or "false", and overwrite is always true. The
     * moveByPathResult member must be present.
     */
    @Override
    public void moveByPath(String customerId, String sourcePath, String destinationPath, String destinationName, boolean autoParent, ConflictResolution conflictResolution, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {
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
     * Besides the move fields, this sends the same fixed payerId used by the upload URL requests;
     * copyByPath sends none. The copyByIdResult member must be present.
     */
    @Override
    public void copyById(String customerId, String sourceId, String destinationParentId, String destinationName, ConflictResolution conflictResolution, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {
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
     * autoParent is passed through and overwrite is always true. The copyByPathResult member must
     * be present.
     */
    @Override
    public void copyByPath(String customerId, String sourcePath, String destinationPath, String destinationName, boolean autoParent, ConflictResolution conflictResolution, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {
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
     * The response is not unwrapped, so only exceptions from the request reach the caller. By
     * contrast, recycleById requires its Result member.
     */
    @Override
    public void removeById(String customerId, String objectId, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {
        HashMap<String, String> bodyArgs = new HashMap<String, String>();
        bodyArgs.put("customerId", customerId);
        bodyArgs.put("objectId", objectId);
        bodyArgs.put("Operation", "removeById");

        getServiceResponseAndEndpoint(bodyArgs);
    }

    /**
     * Path form of removeById; the response is likewise not inspected.
     */
    @Override
    public void removeByPath(String customerId, String path, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {
        HashMap<String, String> bodyArgs = new HashMap<String, String>();
        bodyArgs.put("customerId", customerId);
        bodyArgs.put("path", path);
        bodyArgs.put("Operation", "removeByPath");

        getServiceResponseAndEndpoint(bodyArgs);
    }

    /**
     * Requires the recycleByIdResult member, but reads no payload from it.
     */
    @Override
    public void recycleById(String customerId, String objectId, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {
        HashMap<String, String> bodyArgs = new HashMap<String, String>();
        bodyArgs.put("customerId", customerId);
        bodyArgs.put("objectId", objectId);
        bodyArgs.put("Operation", "recycleById");

        JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
        getResultFromResponse(response, "recycleById");
    }

    /**
     * Requires the recycleByPathResult member, but reads no payload from it.
     */
    @Override
    public void recycleByPath(String customerId, String path, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {
        HashMap<String, String> bodyArgs = new HashMap<String, String>();
        bodyArgs.put("customerId", customerId);
        bodyArgs.put("path", path);
        bodyArgs.put("Operation", "recycleByPath");

        JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
        getResultFromResponse(response, "recycleByPath");
    }

    /**
     * Requires the restoreByIdResult member, but reads no payload from it.
     */
    @Override
    public void restoreById(String customerId, String objectId, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {
        HashMap<String, String> bodyArgs = new HashMap<String, String>();
        bodyArgs.put("customerId", customerId);
        bodyArgs.put("objectId", objectId);
        bodyArgs.put("Operation", "restoreById");

        JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
        getResultFromResponse(response, "restoreById");
    }

    /**
     * Requires the restoreByPathResult member, but reads no payload from it.
     */
    @Override
    public void restoreByPath(String customerId, String path, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {
        HashMap<String, String> bodyArgs = new HashMap<String, String>();
        bodyArgs.put("customerId", customerId);
        bodyArgs.put("path", path);
        bodyArgs.put("Operation", "restoreByPath");

        JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
        getResultFromResponse(response, "restoreByPath");
    }

    /**
     * Returns the response's customerId and its partial flag. Both are required, and partial must
     * parse as a boolean.
     */
    @Override
    public EmptyRecycleBinResponse emptyRecycleBin(String customerId, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {
        HashMap<String, String> bodyArgs = new HashMap<String, String>();
        bodyArgs.put("customerId", customerId);
        bodyArgs.put("Operation", "emptyRecycleBin");

        try
        {
            JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
            JSONObject resultObj = getResultFromResponse(response, "emptyRecycleBin");

            return new EmptyRecycleBinResponse(resultObj.getString("customerId"), resultObj.getBoolean("partial"));
        } catch (JSONException e)
        {
            throw new CloudDriveException(e);
        }
    }

    /**
     * Sends the customer together with this device's type and serial number. The canDownload field
     * is required and read with getBoolean.
     */
    @Override
    public boolean canDeviceDownload(String customerId) throws CloudDriveException, InterruptedException
    {
        DeviceId deviceId = getDeviceId();
        HashMap<String, String> bodyArgs = new HashMap<String, String>();
        bodyArgs.put("customerId", customerId);
        bodyArgs.put("deviceId.deviceType", deviceId.getDeviceType());
        bodyArgs.put("deviceId.deviceSerialNumber", deviceId.getDeviceSerialNumber());
        bodyArgs.put("Operation", "canDeviceDownload");

        logger.debug("In canDeviceDownload(): device type: {}, device id: {}", deviceId.getDeviceType(), deviceId.getDeviceSerialNumber());

        try
        {
            JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
            JSONObject resultObj = getResultFromResponse(response, "canDeviceDownload");
            return resultObj.getBoolean("canDownload");
        } catch (JSONException e)
        {
            throw new CloudDriveException(e);
        }
    }

    @Override
    public void moveBulkById(String customerId, String query, List<String> sourceInclusionIds, List<String> sourceExclusionIds, String destinationParentId, ConflictResolution conflictResolution, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {

    }

    @Override
    public void copyBulkById(String customerId, String query, List<String> sourceInclusionIds, List<String> sourceExclusionIds, String destinationParentId, ConflictResolution conflictResolution, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {

    }

    @Override
    public void removeBulkById(String customerId, String query, List<String> inclusionIds, List<String> exclusionIds, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {

    }

    @Override
    public void recycleBulkById(String customerId, String query, List<String> inclusionIds, List<String> exclusionIds, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {

    }

    @Override
    public void restoreBulkById(String customerId, String query, List<String> inclusionIds, List<String> exclusionIds, OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException
    {

    }

    /**
     * Maps each entry of assetObjectList with getAssetFromResultObj. The array itself is required,
     * while every field inside an entry is optional.
     */
    @Override
    public List<Asset> listAssets(String customerId, String objectId, OperationMonitor operationMonitor) throws CloudDriveException
    {
        HashMap<String, String> bodyArgs = new HashMap<String, String>();
        bodyArgs.put("customerId", customerId);
        bodyArgs.put("objectId", objectId);
        bodyArgs.put("Operation", "listAssets");

        try
        {
            JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
            JSONObject resultObj = getResultFromResponse(response, "listAssets");

            List<Asset> assets = new ArrayList<Asset>();
            JSONArray objectArray = resultObj.getJSONArray("assetObjectList");
            for (int i = 0; i < objectArray.length(); i++)
            {
                JSONObject item = objectArray.getJSONObject(i);
                Asset asset = getAssetFromResultObj(item);
                assets.add(asset);
            }
            return assets;
        } catch (JSONException e)
        {
            throw new CloudDriveException(e);
        }
    }

    /**
     * query is sent only when non-empty, and each id set only when non-null, numbered as
     * inclusionIds.member.N and exclusionIds.member.N. The result keeps object ids in the order
     * JSONObject.keys() yields them, and each id maps to its assets in array order.
     */
    @Override
    public Map<String, List<Asset>> listAssetsBulk(String customerId, String query, Set<String> inclusionIds, Set<String> exclusionIds, OperationMonitor operationMonitor) throws CloudDriveException
    {
        Map<String, String> bodyArgs = new HashMap<String, String>();
        bodyArgs.put("customerId", customerId);
        putIfNotEmpty(bodyArgs, "query", query);
        if (inclusionIds != null)
        {
            putMembers(bodyArgs, "inclusionIds", inclusionIds);
        }
        if (exclusionIds != null)
        {
            putMembers(bodyArgs, "exclusionIds", exclusionIds);
        }
        bodyArgs.put("Operation", "listAssetsBulk");

        try
        {
            JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
            JSONObject resultObj = getResultFromResponse(response, "listAssetsBulk");

            LinkedHashMap<String, List<Asset>> result = new LinkedHashMap<String, List<Asset>>();
            int numKeys = 0;
            JSONObject map = resultObj.getJSONObject("assetObjectListMap");
            for (Iterator<String> i = map.keys(); i.hasNext();)
            {
                numKeys++;
                String key = i.next();
                JSONArray arr = map.getJSONArray(key);
                List<Asset> assetsThisObject = new ArrayList<Asset>(arr.length());
                for (int j = 0; j < arr.length(); j++)
                {
                    JSONObject obj = arr.getJSONObject(j);
                    Asset asset = getAssetFromResultObj(obj);
                    assetsThisObject.add(asset);
                }
                result.put(key, assetsThisObject);

            }

            return result;
        } catch (JSONException e)
        {
            throw new CloudDriveException(e);
        }
    }

    /**
     * fileName and url may come back null and metadata may be an empty map. Despite the throws
     * clause, none of these readers throws.
     */
    private Asset getAssetFromResultObj(JSONObject resultObj) throws JSONException
    {
        Asset asset = new Asset(
                getNullableStringValue(resultObj, "fileName"),
                getMetadataObject(resultObj),
                getNullableStringValue(resultObj, "url"));
        return asset;
    }

    /**
     * Sends only the device fields and no customerId, so the endpoint lookup before it runs with a
     * null customer id. minimumSupportedVersion must be present and numeric.
     */
    @Override
    public long getMinimumSupportedVersion() throws CloudDriveException, InterruptedException
    {
        DeviceId deviceId = getDeviceId();
        HashMap<String, String> bodyArgs = new HashMap<String, String>();
        bodyArgs.put("deviceId.deviceType", deviceId.getDeviceType());
        bodyArgs.put("deviceId.deviceSerialNumber", deviceId.getDeviceSerialNumber());
        bodyArgs.put("Operation", "getMinimumSupportedVersion");

        logger.debug("In getMinimumSupportedVersion(): device type: {}, device id: {}", deviceId.getDeviceType(), deviceId.getDeviceSerialNumber());

        try
        {
            JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
            JSONObject resultObj = getResultFromResponse(response, "getMinimumSupportedVersion");

            return resultObj.getLong("minimumSupportedVersion");
        } catch (JSONException e)
        {
            throw new CloudDriveException(e);
        }
    }

    /**
     * Sends versionCode as decimal text, so 42 becomes "42", together with the device fields.
     * versionSupported must be present in the result as a boolean.
     */
    @Override
    public boolean isVersionSupported(long versionCode) throws CloudDriveException, InterruptedException
    {
        DeviceId deviceId = getDeviceId();
        HashMap<String, String> bodyArgs = new HashMap<String, String>();
        bodyArgs.put("versionCode", Long.toString(versionCode));
        bodyArgs.put("deviceId.deviceType", deviceId.getDeviceType());
        bodyArgs.put("deviceId.deviceSerialNumber", deviceId.getDeviceSerialNumber());
        bodyArgs.put("Operation", "isVersionSupported");

        logger.debug("In isVersionSupported(): device type: {}, device id: {}", deviceId.getDeviceType(), deviceId.getDeviceSerialNumber());

        try
        {
            JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
            JSONObject resultObj = getResultFromResponse(response, "isVersionSupported");

            return resultObj.getBoolean("versionSupported");
        } catch (JSONException e)
        {
            throw new CloudDriveException(e);
        }
    }

    /**
     * @{inheritDoc }
     */
    @Override
    public AccountDetails getAccountDetails(String customerId) throws CloudDriveException, InterruptedException
    {
        // status and accountStatusReason are required strings. Dates are epoch seconds and may be
        // null, numeric fields default to 0, and unlimitedMusicFlag defaults to false.
        // subscriptionId and termsOfUseVersion may be null.
        HashMap<String, String> bodyArgs = new HashMap<String, String>();
        bodyArgs.put("customerId", customerId);
        bodyArgs.put("Operation", "getAccountDetails");

        try
        {
            JSONObject response = getServiceResponseAndEndpoint(bodyArgs);
            JSONObject resultObj = getResultFromResponse(response, "getAccountDetails");
            
            String accountStatusValue = resultObj.getString("status");
            AccountStatus accountStatus = AccountStatus.fromString(accountStatusValue);
            String accountStatusReasonValue = resultObj.getString("accountStatusReason");
            AccountStatusReason accountStatusReason = AccountStatusReason.fromString(accountStatusReasonValue);
            Date creationDate = getNullableDateFromResultObj(resultObj,"creationDate");
            Date lastUpdateDate = getNullableDateFromResultObj(resultObj,"lastUpdatedDate");
            long capacity = getLongValueWithDefault(resultObj, "capacity", 0L);
            long usage = getLongValueWithDefault(resultObj, "usage", 0L);
            long freeSpace = getLongValueWithDefault(resultObj, "freeSpace", 0L);
            long overage = getLongValueWithDefault(resultObj, "overage", 0L);
            long objectCountAvailable = getLongValueWithDefault(resultObj, "objectCountAvailable", 0L);
            long objectCountCapacity = getLongValueWithDefault(resultObj, "objectCountCapacity", 0L);
            long objectCountOverage = getLongValueWithDefault(resultObj, "objectCountOverage", 0L);
            long objectCountUsage = getLongValueWithDefault(resultObj, "objectCountUsage", 0L);
            String subscriptionId = getNullableStringValue(resultObj, "subscriptionId");
            String termsOfUseVersion = getNullableStringValue(resultObj, "termsOfUseVersion");
            boolean unlimitedMusicFlag = getBooleanValueWithDefault(resultObj, "unlimitedMusicFlag", false);
            
            // status change log and storage details are not populated
            List<AccountStatusChangeLog> statusChangeList = new ArrayList<AccountStatusChangeLog>();
            List<StorageDetails> storageDetails = new ArrayList<StorageDetails> ();
            
            // The customerId stored here is the method argument; any customerId in the response is
            // not read.
            AccountDetails details = new AccountDetails(customerId, 
                    accountStatus, 
                    accountStatusReason, 
                    creationDate, 
                    lastUpdateDate, 
                    capacity, 
                    usage, 
                    freeSpace, 
                    overage, 
                    objectCountAvailable, 
                    objectCountCapacity, 
                    objectCountOverage, 
                    objectCountUsage, 
                    statusChangeList, 
                    storageDetails, 
                    subscriptionId, 
                    termsOfUseVersion, 
                    unlimitedMusicFlag);
            
            return details;
        } catch (JSONException e)
        {
            throw new CloudDriveException(e);
        }
    }
    
    /**
     * @{inheritDoc }
     */
    @Override
    public void createAccount(String customerId, String termsOfUse) throws AccountAlreadyExistsException,CloudDriveException, InterruptedException
    {
        // termsOfUse is sent only when non-empty, while the device type and serial number are
        // always sent. The response is not read, so only exceptions from the request reach the
        // caller.
        HashMap<String, String> bodyArgs = new HashMap<String, String>();
        DeviceId deviceId = getDeviceId();
        bodyArgs.put("customerId", customerId);
        if (StringUtils.isNotEmpty(termsOfUse))
        {
            bodyArgs.put("termsOfUse", termsOfUse);
        }
        bodyArgs.put("deviceId.deviceType", deviceId.getDeviceType());
        bodyArgs.put("deviceId.deviceSerialNumber", deviceId.getDeviceSerialNumber());
        bodyArgs.put("Operation", "createAccount");

        getServiceResponseAndEndpoint(bodyArgs);
    }
}
