/*
 * Gives service clients a common base that unwraps a named operation's result from a JSON response
 * and reads optional boolean and date fields from it. Subclasses supply the two abstract calls
 * that fetch the response, and getResultFromResponse then picks the payload out of it. The field
 * helpers let absent, null or malformed fields fall back to a default or null, logging parse
 * errors instead of throwing.
 */
package com.amazon.clouddrive.device.client.http;

import com.amazon.clouddrive.device.exception.CloudDriveException;
import com.amazon.clouddrive.device.util.DateUtil;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HttpClientBase {
    private static final Logger logger = LoggerFactory.getLogger(HttpClientBase.class);
    
    /**This defines the name of the key identifying the operation 
     */
    public static final String ENDPOINTARG_OPERATION = "Operation";

    /**This defines the name of the key identifying the customerId of a customer
     */    
    public static final String ENDPOINTARG_CUSTOMERID = "customerId";    

    
	protected abstract JSONObject getServiceResponseAndEndpoint(Map<String, String> props)throws CloudDriveException;
	
	public abstract JSONObject getServiceResponse(Map<String, String> props)throws CloudDriveException;
	
	/**
	 * Expects the result nested two levels down: for methodName "GetInfo" it reads
	 * resObj["GetInfoResponse"]["GetInfoResult"], and a missing level becomes a
	 * CloudDriveException wrapping the JSONException.
	 */
	protected JSONObject getResultFromResponse(JSONObject resObj, String methodName) throws CloudDriveException {
        try {
            JSONObject bodyObj = resObj.getJSONObject(methodName + "Response");
            
            return bodyObj.getJSONObject(methodName + "Result");
        } catch (JSONException e) {
            throw new CloudDriveException(e);
        }
    }
	
	protected boolean getBooleanValueWithDefault(JSONObject resultObj,
            String fieldName, boolean defVal){
        
		boolean retVal = defVal;
        // Absent and JSON null fields keep defVal, and a value that is present but not a boolean
        // is logged and also yields defVal.
        if (resultObj.has(fieldName) && !resultObj.isNull(fieldName) ){
			try {
				retVal = resultObj.getBoolean(fieldName);
			} catch (JSONException e) {
				logger.error(
						"JSONException", e);
			}
		}
        return retVal;
	}
	
	protected Date getNullableDateFromResultObj(JSONObject resultObj, String fieldName){
        java.util.Date returnVal =  null;
		if (resultObj.has(fieldName) && !resultObj.isNull(fieldName)){
			try {
				// The field holds seconds since the epoch and may be fractional. For example, 1.5
				// becomes 1500 ms; anything finer is rounded to the nearest millisecond.
				long mlsec = Math.round(resultObj.getDouble(fieldName)*1000);
				returnVal = new java.util.Date (mlsec);
			} catch (JSONException e) {
				logger.error(
						"JSONException", e);
			}
		}
		return returnVal;
	}
	
	/**
	 * Returns null when the field is absent, null or not parseable as an ISO date string; parse
	 * failures of any kind are logged, not thrown.
	 */
	protected Date getNullableISODateFromResultObj(JSONObject resultObj, String fieldName) {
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
}
