package com.amazon.clouddrive.device.account;

/**
 * This is the default credentials class for Amazon accounts.
 */
public class AccountCredentials implements Credentials {

    /** Amazon account email address */
    private final String emailAddress;

    /** Amazon account password */
    private final String password;

    /** Device type */
    private final String deviceType;

    /** Device id (serial number) */
    private final String deviceId;

    /** Friendly device name */
    private final String deviceName;

    private final String deviceBaseName;

    /**
     * Constructor
     * @param emailAddress Amazon account email address
     * @param password Amazon account password
     * @param deviceType Device Type
     * @param deviceId Device Id (serial number)
     * @param deviceName Friendly device name
     * @param deviceBaseName Base device name
     */
    public AccountCredentials(String emailAddress, String password, String deviceType, String deviceId,
            String deviceName, String deviceBaseName) {
        super();
        this.emailAddress = emailAddress;
        this.password = password;
        this.deviceType = deviceType;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.deviceBaseName = deviceBaseName;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public String getDeviceType() {
        return deviceType;
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Always null for this class, whatever account is used.
     */
    @Override
    public String getAssociateTag() {
        return null;
    }

    @Override
    public String getDeviceBaseName() {
        return deviceBaseName;
    }
}
