package com.amazon.clouddrive.device.client;

/**
 * Why an account has its status. The value is the service's text, kept as it came.
 */
public class AccountStatusReason {
    private final String value;

    private AccountStatusReason(String value) {
        this.value = value;
    }

    /**
     * @param value the service's text
     * @return the AccountStatusReason for value, or null when value is null
     */
    public static AccountStatusReason fromString(String value) {
        return value == null ? null : new AccountStatusReason(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
