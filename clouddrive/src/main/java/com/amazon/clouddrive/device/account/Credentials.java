package com.amazon.clouddrive.device.account;

/**
 * This interface contains the information needed to uniquely identify a Device for Amazon's Cloud
 * Drive service and authenticate it for cloud operations.
 *
 */
public interface Credentials {
    /**The email address used for this device's parent account.
     * @return the email address*/
    public String getEmailAddress();

    /**
     * The password used for this device's parent account.
     *
     * @return the password
     */
    public String getPassword();

    /**
     * The type for this device.
     *
     * @return the device type
     */
    public String getDeviceType();

    /**
     * The serial number for this device.
     *
     * @return the device serial number
     */
    public String getDeviceId();

    /**
     * The friendly display name for this device.
     *
     * @return the device name
     */
    public String getDeviceName();

    /**
     * The device's associate tag
     *
     * @return the associate tag
     */
    public String getAssociateTag();

    /**
     * The base device name used for generating the default device name.
     *
     * @return the device base name
     */
    public String getDeviceBaseName();
}
