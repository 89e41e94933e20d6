package com.welralor.auth;

/**
 * Where AuthClient keeps the session and the device ID. A Java interface, so Kotlin callers use
 * its get/set pairs as the properties deviceId and tokens.
 */
public interface TokenStorage {
    String getDeviceId();

    void setDeviceId(String value);

    /**
     * Null means no session is stored; setting null clears it.
     */
    StoredTokens getTokens();

    void setTokens(StoredTokens value);
}
