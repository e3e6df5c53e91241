package com.amazon.clouddrive.device.client;

/**
 * Enumeration for the status of an object.
 *
 */
public enum ObjectStatus {
    /** Object is not yet available */
    PENDING("PENDING"),
    /** Object is available */
    AVAILABLE("AVAILABLE"),
    /** Object locked */
    LOCKED("LOCKED"),
    /** Object is recycled */
    RECYCLED("RECYCLED");

    private String value;
    ObjectStatus(String v){
        value = v;
    }
    public String toString(){ return value; }
    /**
     * Returns null both for a null input and for an unknown name. The match is on the constant
     * name and is case-sensitive, so "available" gives null.
     */
    public static ObjectStatus fromString(String stringVal){
        if(stringVal != null) {
            try {
                return Enum.valueOf(ObjectStatus.class, stringVal);
            } catch(IllegalArgumentException e) {
                return null;
            }
        } else {
            return null;
        }
    }
};
