/*
 * Declares twelve operation constants; valueOf only matches their names exactly, including case.
 */
package com.amazon.adrive.client.worker;

public enum Method {

    getCloudStorage, hasAcceptedTermsOfUse, acceptTermsOfUse, getAllLinks, setSyncRoot, startSync, stopSync, getSyncState, deregisterSync,getSyncErrors,ping, shutdown
}
