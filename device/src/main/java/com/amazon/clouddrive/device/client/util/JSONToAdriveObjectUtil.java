/*
 * Turns JSON objects from service responses into the client's model objects: object records,
 * storage systems, HTTP requests, upload URL responses, assets and terms of use. Small field
 * readers treat an absent or JSON-null field as null, empty or a caller default, and most of them
 * log JSONException rather than throw. The builders for requests, upload responses and terms of
 * use instead read their fields as required and let JSONException propagate. The two ObjectInfo
 * builders differ only in reading dates as epoch seconds or as ISO strings. Upload responses are
 * built by nesting: the request part comes from an httpRequest sub-object whose headers and
 * parameters are flattened into string maps.
 */
package com.amazon.clouddrive.device.client.util;

import com.amazon.clouddrive.device.client.Asset;
import com.amazon.clouddrive.device.client.HttpRequest;
import com.amazon.clouddrive.device.client.MetadataMap;
import com.amazon.clouddrive.device.client.ObjectInfo;
import com.amazon.clouddrive.device.client.ObjectStatus;
import com.amazon.clouddrive.device.client.ObjectType;
import com.amazon.clouddrive.device.client.StorageSystem;
import com.amazon.clouddrive.device.client.TermsOfUse;
import com.amazon.clouddrive.device.client.UploadUrlResponse;
import com.amazon.clouddrive.device.util.DateUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONToAdriveObjectUtil {

	public static final Logger logger = Logger.getLogger(JSONToAdriveObjectUtil.class);


	/**
	 * A present value that is not a boolean is logged and replaced by defVal, the same as an
	 * absent or null field.
	 */
	public static boolean getBooleanValueWithDefault(JSONObject resultObj,
			String fieldName, boolean defVal) {
		
		boolean returnVal = defVal;
		if (resultObj.has(fieldName) && !resultObj.isNull(fieldName) ){
			try {
				returnVal = resultObj.getBoolean(fieldName);
			} catch (JSONException e) {
				logger.error(
						"JSONException", e);
			}
		}
		return returnVal;
	}
	
	/**
	 * Parses the field's string form as a long; an absent, null or unreadable field falls back to
	 * defVal, which is unboxed and so must be non-null in those cases. A string that is not a
	 * whole number, such as "12.5", raises NumberFormatException, which is not caught here.
	 */
	public static Long getLongValueWithDefault(JSONObject resultObj,
			String fieldName, Long defVal) {
		
		Long returnVal = null;
		if (resultObj.has(fieldName) && !resultObj.isNull(fieldName) ){
			try {
				returnVal = new Long(resultObj.getString(fieldName));
			} catch (JSONException e) {
				logger.error(
						"JSONException", e);
			}
		}
		
		if (returnVal == null)
			returnVal = new Long(defVal.longValue());
		
		return returnVal;
	}
	
	/**
	 * Unlike most readers here, errors propagate: a non-numeric string throws
	 * NumberFormatException instead of returning null.
	 */
	public static Integer getNullableIntegerValue(JSONObject resultObj, String fieldName)
			throws NumberFormatException, JSONException {

		Integer returnVal = null;
		if (resultObj.has(fieldName) && !resultObj.isNull(fieldName) )
			returnVal = new Integer(resultObj.getString(fieldName));

		return returnVal;
	}
	
	/**
	 * Returns null for an absent or null field, but a value that is not an array throws
	 * JSONException.
	 */
	public static JSONArray getNullableArray(JSONObject resultObj, String fieldName)
			throws JSONException {

		JSONArray arr = null;
		if (resultObj.has(fieldName) && !resultObj.isNull(fieldName) )
			arr = resultObj.getJSONArray(fieldName);

		return arr;
	}
	
	/**
	 * Always returns a map, empty when metadata is absent, null or not an object; each key is
	 * copied with its value as a string, or null when the value is JSON null.
	 */
	public static MetadataMap getMetadataObject(JSONObject resultObj) {
		final String metadataName = "metadata";
		
		MetadataMap metadataMap = new MetadataMap();

		if (resultObj.has(metadataName) && !resultObj.isNull(metadataName) ){
			try {
				JSONObject metaobj = resultObj.getJSONObject(metadataName);	
				
				JSONArray theNames = metaobj.names();
				if (theNames!=null){
					for (int i=0; i< theNames.length(); i++){
						String dataKey = theNames.getString(i);
						metadataMap.put(dataKey, getNullableStringValue(metaobj, dataKey));
					}
				}
				
			} catch (JSONException e) {
				logger.error(
						"JSONException: ", e);
			}
		}
		
		return metadataMap;
	}

	public static java.util.Date getNullableDateFromResultObj(JSONObject resultObj, String fieldName){
		java.util.Date returnVal =  null;
		if (resultObj.has(fieldName) && !resultObj.isNull(fieldName)){
			try {
				// The value is epoch seconds; the cast drops any fraction below a millisecond,
				// e.g. 1.2345 gives 1234 ms, and any JSONException leaves the result null.
				long mlsec = (long) (resultObj.getDouble(fieldName)*1000);
				returnVal = new java.util.Date (mlsec);
			} catch (JSONException e) {
				logger.error(
						"JSONException", e);
			}
		}
		return returnVal;
	}
	
	/**
	 * Returns null for an absent or null field and also when the text cannot be parsed as an ISO
	 * date; every such failure is logged, not thrown.
	 */
	public static Date getNullableISODateFromResultObj(JSONObject resultObj, String fieldName) {
		java.util.Date returnVal =  null;
		if (resultObj.has(fieldName) && !resultObj.isNull(fieldName)){
			try {
				String dateString = resultObj.getString(fieldName);
				
				returnVal = DateUtil.createDateFromIsoString(dateString);
				
			} catch (JSONException e) {
				logger.error(
						"JSONException", e);
			} catch (Exception e) {
				logger.error(
						"Exception", e);
			}
		}
		return returnVal;
	}
	
	/**
	 * An unreadable value is logged and gives null, the same as an absent or JSON-null field.
	 */
	public static String getNullableStringValue(JSONObject resultObj,
			String fieldName) throws JSONException {

		String strVal = null;

		if (resultObj.has(fieldName) && !resultObj.isNull(fieldName)) {
			try {
				strVal = resultObj.getString(fieldName);
			} catch (JSONException e) {
				logger.error(
						"JSONException", e);
			}
		}
		return strVal;
	}
	
	/**
	 * Builds a record whose dates are epoch seconds. Only type and status are required: a missing
	 * one throws JSONException, and a string that names no ObjectType or ObjectStatus constant
	 * throws IllegalArgumentException from valueOf. Other fields fall back to null or to defaults:
	 * size 0, version 1, fileContentVersion 0, and hidden, uploaded and purchased false.
	 */
	public static ObjectInfo getObjectInfoFromResultObj(JSONObject resObj) throws JSONException {
		
		//Status object converts server string to device enumerated value
		ObjectInfo objectInfo = new ObjectInfo(
		/*customerId*/getNullableStringValue(resObj, "customerId"),
		/*name*/getNullableStringValue(resObj, "name"),
		/*keyName*/getNullableStringValue(resObj, "keyName"),
        /*objectId*/getNullableStringValue(resObj, "objectId"),
        /*parentObjectId*/getNullableStringValue(resObj, "parentObjectId"),
        /*parentPathBeforeRecycle*/getNullableStringValue(resObj, "parentPathBeforeRecycle"),
		/*type*/ObjectType.valueOf(resObj.getString("type")),
		/*status*/ObjectStatus.valueOf(resObj.getString("status")),
		/*size*/getLongValueWithDefault(resObj, "size", new Long(0)),
		/*md5*/getNullableStringValue(resObj, "md5"),
		/*creationDate*/getNullableDateFromResultObj(resObj, "creationDate"),
		/*lastUpdatedDate*/getNullableDateFromResultObj(resObj, "lastUpdatedDate"),
		/*permissions*/getNullableStringValue(resObj, "permissions"),
        /*storageSystem*/getStorageSystemObject(resObj),
		/*metadata*/getMetadataObject(resObj),
		/*path*/getNullableStringValue(resObj, "path"),
		/*extension*/getNullableStringValue(resObj, "extension"),
		/*hidden*/getBooleanValueWithDefault(resObj, "hidden", false),
		/*localFilePath*/getNullableStringValue(resObj, "localFilePath"),
		/*purchaseDate*/getNullableDateFromResultObj(resObj, "purchaseDate"),
		/*asin*/getNullableStringValue(resObj, "asin"),
		/*orderId*/getNullableStringValue(resObj, "orderId"),
		/*payerId*/getNullableStringValue(resObj, "payerId"),
		/*uploaded*/getBooleanValueWithDefault(resObj, "uploaded", false),
		/*purchased*/getBooleanValueWithDefault(resObj, "purchased", false),
		/*version*/getLongValueWithDefault(resObj, "version", 1L),
		/*fileContentVersion*/getLongValueWithDefault(resObj, "fileContentVersion", 0L),
		/*assetListKey*/getNullableStringValue(resObj, "assetListKey"),
		/*mimeType*/getNullableStringValue(resObj, "mimeType"));
		return objectInfo;
	}

	/**
	 * Same fields and defaults as getObjectInfoFromResultObj, but creationDate, lastUpdatedDate
	 * and purchaseDate are read as ISO date strings, so an unparseable date becomes null rather
	 * than an error.
	 */
	public static ObjectInfo getObjectInfoFromSelectResultObj(JSONObject resObj)  throws JSONException {
		
		//Status object converts server string to device enumerated value
		ObjectInfo objectInfo = new ObjectInfo(
		/*customerId*/getNullableStringValue(resObj, "customerId"),
		/*name*/getNullableStringValue(resObj, "name"),
		/*keyName*/getNullableStringValue(resObj, "keyName"),
        /*objectId*/getNullableStringValue(resObj, "objectId"),
        /*parentObjectId*/getNullableStringValue(resObj, "parentObjectId"),
        /*parentPathBeforeRecycle*/getNullableStringValue(resObj, "parentPathBeforeRecycle"),
		/*type*/ObjectType.valueOf(resObj.getString("type")),
		/*status*/ObjectStatus.valueOf(resObj.getString("status")),
        /*size*/getLongValueWithDefault(resObj, "size", new Long(0)),
		/*md5*/getNullableStringValue(resObj, "md5"),
		/*creationDate*/getNullableISODateFromResultObj(resObj, "creationDate"),
		/*lastUpdatedDate*/getNullableISODateFromResultObj(resObj, "lastUpdatedDate"),
		/*permissions*/getNullableStringValue(resObj, "permissions"),
        /*storageSystem*/getStorageSystemObject(resObj),
		/*metadata*/getMetadataObject(resObj),
		/*path*/getNullableStringValue(resObj, "path"),
		/*extension*/getNullableStringValue(resObj, "extension"),
		/*hidden*/getBooleanValueWithDefault(resObj, "hidden", false),
		/*localFilePath*/getNullableStringValue(resObj, "localFilePath"),
		/*purchaseDate*/getNullableISODateFromResultObj(resObj, "purchaseDate"),
		/*asin*/getNullableStringValue(resObj, "asin"),
		/*orderId*/getNullableStringValue(resObj, "orderId"),
		/*payerId*/getNullableStringValue(resObj, "payerId"),
		/*uploaded*/getBooleanValueWithDefault(resObj, "uploaded", false),
		/*purchased*/getBooleanValueWithDefault(resObj, "purchased", false),
		/*version*/getLongValueWithDefault(resObj, "version", 1L),
        /*fileContentVersion*/getLongValueWithDefault(resObj, "fileContentVersion", 0L),
		/*assetListKey*/getNullableStringValue(resObj, "assetListKey"),
		/*mimeType*/getNullableStringValue(resObj, "mimeType"));
		return objectInfo;
	}

    /**
     * Returns null when storageSystem is absent, null or not an object; otherwise every inner
     * field is optional, with encrypted defaulting to false.
     */
    public static StorageSystem getStorageSystemObject(final JSONObject resultObj) {
        StorageSystem returnval = null;
        String STORAGE_SYSTEM_OBJECT = "storageSystem";

        if (resultObj.has(STORAGE_SYSTEM_OBJECT) && !resultObj.isNull(STORAGE_SYSTEM_OBJECT))
        {
            try {
                final JSONObject jsobj = resultObj.getJSONObject(STORAGE_SYSTEM_OBJECT);
                if (jsobj == null)
                    return null;

                returnval = new StorageSystem
                        (getNullableStringValue(jsobj, "type"),
                                getNullableStringValue(jsobj, "storageKey"),
                                getBooleanValueWithDefault(jsobj, "encrypted", false),
                                getNullableStringValue(jsobj, "payerId"));
            } catch (JSONException e) {
                logger.error("JSONException", e);
            }
        }
        return returnval;
    }
	
	/**
	 * Copies every top-level key with its value read as a string; names is null for an object with
	 * no keys, which yields an empty map.
	 */
	public static final Map<String, String> populateMapFromJSONObject(JSONObject obj)
			throws JSONException {
		final Map<String, String> retVal = new HashMap<String, String>();
		final JSONArray names = obj.names();
		if (names != null) {
			for (int i = 0; i < names.length(); i++) {
				final String key = names.getString(i);
				retVal.put(key, obj.getString(key));
			}
		}
		return retVal;
	}

	/**
	 * Every part of httpRequest is required: endpoint, methodName, resourcePath, headers and
	 * parameters, and any missing one throws JSONException. Headers and parameters are flattened
	 * to string maps before being passed to HttpRequest.
	 */
	public static final HttpRequest populateHttpRequestObject(JSONObject resultObj)
			throws JSONException {
		final JSONObject httpRequestObject = resultObj.getJSONObject("httpRequest");

		//endpoint
		final String endPointString = httpRequestObject.getString("endpoint");
		// methodName
		final String methodName = httpRequestObject.getString("methodName");
		// resourcePath
		final String resourcePath = httpRequestObject.getString("resourcePath");
		// headers
		final JSONObject headersObj = httpRequestObject.getJSONObject("headers");
		final Map<String, String> headers = JSONToAdriveObjectUtil
				.populateMapFromJSONObject(headersObj);
		// parameters
		final JSONObject parametersObj = httpRequestObject
				.getJSONObject("parameters");
		final Map<String, String> parameters = JSONToAdriveObjectUtil
				.populateMapFromJSONObject(parametersObj);
		final HttpRequest httpRequest = new HttpRequest(resourcePath,
				parameters, headers, methodName, endPointString);
		return httpRequest;
	}

    /**
     * All fields here are required and read with getString, so a missing customerId, objectId,
     * path, storageKey or httpRequest part throws JSONException rather than yielding null.
     */
    public static final UploadUrlResponse populateUploadUrlResponse(
            JSONObject resultObj)
            throws JSONException {
        // customerId
        final String userId = resultObj.getString("customerId");
        // objectId
        final String objectId = resultObj.getString("objectId");
        // httpRequest object
        final HttpRequest httpRequest = JSONToAdriveObjectUtil
                .populateHttpRequestObject(resultObj);
        // path
        final String path = resultObj.getString("path"); 
        // storageKey
        String storageKey = resultObj.getString("storageKey");
        
        final UploadUrlResponse retVal = new UploadUrlResponse(
                storageKey, httpRequest, path, objectId, userId);
        return retVal;
    }
    
    /**
     * fileName and url may be absent and become null; metadata is always a map, possibly empty.
     */
    public static final Asset getAssetFromResultObj(JSONObject resultObj) throws JSONException {
    	Asset asset = new Asset(
    	/*fileName*/getNullableStringValue(resultObj, "fileName"),
    	/*metadata*/JSONToAdriveObjectUtil.getMetadataObject(resultObj),
    	/*url*/getNullableStringValue(resultObj, "url"));
    	
    	return asset;
    }

    /**
     * version, url and marketplaceId are all required, and a missing one throws JSONException.
     */
    public static final TermsOfUse getTermsOfUseFromObject(JSONObject resultObj) throws JSONException {
    	TermsOfUse terms = new TermsOfUse(
    	/*version*/resultObj.getString("version"),
    	/*url*/resultObj.getString("url"),
    	/*marketplaceId*/resultObj.getString("marketplaceId"));
    	
    	return terms;
    }
    
}
