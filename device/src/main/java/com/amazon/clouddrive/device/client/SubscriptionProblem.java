package com.amazon.clouddrive.device.client;

/**
 * A problem with the storage plan of an account, as the service reports it.
 */
public class SubscriptionProblem {
    private final String targetPlanId;
    private final TransactionType transactionType;
    private final String previousPlanDetail;
    private final String problemCode;

    public SubscriptionProblem(String targetPlanId, TransactionType transactionType, String previousPlanDetail,
            String problemCode) {
        this.targetPlanId = targetPlanId;
        this.transactionType = transactionType;
        this.previousPlanDetail = previousPlanDetail;
        this.problemCode = problemCode;
    }
}
