/*
 * Holds the six registration values another app hands over, which can't change once set. Each of
 * them may be null, since nothing here checks them.
 */
package com.zenrivio.oobe;

/**
 * What another app hands over for a background registration.
 */
public class RegistrationInfo {

    private final String email;
    private final String password;
    private final String msisdn;
    private final String pin;
    private final String activationCode;
    private final String serialKey;

    /**
     * All six parameters are Strings, so swapping two of them, say msisdn and pin, still compiles
     * but fills the wrong request fields in registerAccount.
     */
    public RegistrationInfo(String email, String password, String msisdn, String pin,
                            String activationCode, String serialKey) {
        this.email = email;
        this.password = password;
        this.msisdn = msisdn;
        this.pin = pin;
        this.activationCode = activationCode;
        this.serialKey = serialKey;
    }

    public String getEmail() { return email; }
    public String getPassword() { return password; }
    public String getMsisdn() { return msisdn; }
    public String getPin() { return pin; }
    public String getActivationCode() { return activationCode; }
    public String getSerialKey() { return serialKey; }
}
