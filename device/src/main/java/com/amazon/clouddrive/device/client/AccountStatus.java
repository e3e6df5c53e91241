package com.amazon.clouddrive.device.client;

/**
 * Status of an account. The value is the service's text, kept as it came.
 */
public class AccountStatus {
    private final String value;

    private AccountStatus(String value) {
        this.value = value;
    }

    /**
     * @param value the service's text
     * @return the AccountStatus for value, or null when value is null
     */
    public static AccountStatus fromString(String value) {
        return value == null ? null : new AccountStatus(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
