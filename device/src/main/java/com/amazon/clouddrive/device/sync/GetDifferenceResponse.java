package com.amazon.clouddrive.device.sync;

import java.util.List;

/**
 * A response class that encapsulates information
 * returned from the DriveSyncer's getDifference API call
 */
public class GetDifferenceResponse {
    /**
     * Kept as passed in, not copied.
     */
    private List<ADriveSyncableItem> items;
    /**
     * Null when the response has no "resume" value or it is JSON null.
     */
    private Long resumeToken;

    /**
     * A response class that encapsulates information
     * returned from the CDDriveSyncer's getDifference API call.
     * @param items the list of items to return
     * @param resumeToken the resumeToken 
     */
    public GetDifferenceResponse(List<ADriveSyncableItem> items, Long resumeToken) {
        this.items = items;
        this.resumeToken = resumeToken;
    }

    /**
     * Get the list of items
     * @return the items
     */
    public List<ADriveSyncableItem> getItems() {
        return items;
    }

    /**
     * Get the resumeToken
     * @return the resumeToken
     */
    public Long getResumeToken() {
        return resumeToken;
    }

}
