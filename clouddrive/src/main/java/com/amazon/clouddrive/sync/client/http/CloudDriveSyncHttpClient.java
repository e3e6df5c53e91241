package com.amazon.clouddrive.sync.client.http;

import com.amazon.clouddrive.device.client.DeviceId;
import com.amazon.clouddrive.device.exception.CloudDriveException;
import com.amazon.clouddrive.device.net.HttpServiceInterface;
import com.amazon.clouddrive.device.sync.http.CloudDriveHttpSyncClientBase;

import java.util.Map;

import org.json.JSONObject;

/**
 * Cloud drive sync http client that forwards requests to a {@link HttpServiceInterface}
 * using the sync service.
 */
public class CloudDriveSyncHttpClient extends CloudDriveHttpSyncClientBase {
    /**
     * Every call below is delegated to this object, so it must be non-null before any request is
     * made.
     */
    HttpServiceInterface serviceInterface;

    /**
     * Instantiates a new Cloud drive http client with a {@link HttpServiceInterface}.
     * 
     * @param serviceInterface - Service object that is used to handle requests.
     */
    public CloudDriveSyncHttpClient(HttpServiceInterface serviceInterface) {
        this.serviceInterface = serviceInterface;
    }

    @Override
    public JSONObject getServiceResponse(Map<String, String> bodyArgs) throws CloudDriveException {
        // Every request from this client is tagged with Service.SYNC. No other service is ever
        // targeted.
        return serviceInterface.getServiceResponse(bodyArgs, HttpServiceInterface.Service.SYNC);
    }

    @Override
    protected DeviceId getDeviceId() {
        // The device id comes from the service interface on each call and is not cached here.
        return serviceInterface.getDeviceId();
    }

    @Override
    protected JSONObject getServiceResponseAndEndpoint(Map<String, String> bodyArgs) throws CloudDriveException {
        return serviceInterface.getServiceResponseAndEndpoint(bodyArgs, HttpServiceInterface.Service.SYNC);
    }

}
