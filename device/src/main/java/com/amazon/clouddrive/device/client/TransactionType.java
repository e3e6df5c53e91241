package com.amazon.clouddrive.device.client;

/**
 * Kind of the plan change behind a SubscriptionProblem. The value is the service's text, kept as it came.
 */
public class TransactionType {
    private final String value;

    private TransactionType(String value) {
        this.value = value;
    }

    /**
     * @param value the service's text
     * @return the TransactionType for value, or null when value is null
     */
    public static TransactionType fromString(String value) {
        return value == null ? null : new TransactionType(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
