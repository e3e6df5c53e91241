package com.amazon.clouddrive.device.client;

/**
 * Describes the status of an ObjectInfo
 */
public enum ObjectStatus {
    /** Uploads are complete but content hash has yet to be verified */
    PENDING("PENDING"),
    
    /** Regular, user available node */
    AVAILABLE("AVAILABLE"),
    
    /** Node is locked and cannot be modified or deleted via public APIs */
    LOCKED("LOCKED"),
    
    /** Node is recycled and cannot be modified or deleted, but must be restored */
    RECYCLED("RECYCLED"),
    
    /** Node no longer exists and cannot be seen in any API results or modified or deleted. */
    DELETED("DELETED");

    /**
     * String value for this status
     */
    private String value;

    /**
     * Create new status based on the string value.
     * 
     * @param strVal string value of the status
     */
    private ObjectStatus(String strVal) {
        // Every constant passes its own name, so toString output matches name() and fromString
        // round-trips it.
        this.value = strVal;
    }

    /**
     * Returns the value string, which matches the constant name for every current constant.
     */
    @Override
    public String toString() {
        return value;
    }

    /**
     * Read status from string representation
     * 
     * @param strVal string value of the status
     * @return ObjectStatus, or null if not found
     */
    public static ObjectStatus fromString(String strVal) {
        // A null input returns null. Without this check, Enum.valueOf would throw
        // NullPointerException.
        if (strVal != null) {
            try {
                // Matching uses the constant name and is case-sensitive, so "available" returns
                // null. The value field is not consulted here.
                return Enum.valueOf(ObjectStatus.class, strVal);
            } catch (IllegalArgumentException e) {
                // gracefully return null if not found
            }
        }
        // Reached for null input and for any string that matches no constant.
        return null;
    }
}
