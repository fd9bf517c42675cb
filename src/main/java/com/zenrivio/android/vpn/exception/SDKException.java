/*
 * Holds an SDK error code with a readable message, which is either supplied by the caller or
 * looked up from a fixed table of known codes. It is a plain data holder rather than a Throwable,
 * so it is passed around as a value and is not thrown. Both constructors resolve the message once,
 * and no method changes either field afterwards.
 */
package com.zenrivio.android.vpn.exception;

public class SDKException {
    private int errorCode;
    private String errorMessage;

    /**
     * Returns SDKException with predefined error message and error code.
     *
     * @param code SDK error code.
     */
    public SDKException(int code) {
        this.errorCode = code;
        this.errorMessage = getErrorMessage(code);
    }

    /**
     * Returns SDKException with custom error message and error code.
     *
     * @param code SDK error code.
     * @param exceptionMessage Message related to the error.
     */
    public SDKException(int code, String exceptionMessage) {
        // A null or empty custom message falls back to the table, so the stored message is never
        // null: (401, "") yields "User Not Authorized".
        if (exceptionMessage == null || exceptionMessage.isEmpty()) {
            this.errorCode = code;
            this.errorMessage = getErrorMessage(code);
        } else {
            this.errorCode = code;
            this.errorMessage = exceptionMessage;
        }
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        // Built from the getters, so it shows the resolved message, whether custom or from the
        // table.
        return "SDKException{" +
                "errorCode=" + getErrorCode() +
                ", errorMessage=" + getErrorMessage() +
                '}';
    }

    private String getErrorMessage(int errorCode) {
        // Several codes share a message: 191 and 1056 both give "Traffic limit exceed", and 401,
        // 1057 and 1058 all give "User Not Authorized". The message alone therefore cannot recover
        // the code.
        switch (errorCode) {
            case -100:
                return "HydraException Unknown error";
            case -9:
                return "Key Exchange Failed";
            case -8:
                return "Start Transport Error";
            case -7:
                return "VPN Permission denied by User";
            case -6:
                return "Start on Offline";
            case -5:
                return "VPN Permission revoked";
            case -4:
                return "No VPN Permission";
            case -3:
                return "VPN called forceStop";
            case -2:
                return "VPN connect timeout";
            case -1:
                return "Wrong state to call StartVPN";
            case 400:
                return "Malformed request body";
            case 401:
                return "User Not Authorized";
            case 403:
                return "IP address has been blacklisted";
            case 404:
                return "The requested endpoint could not be found";
            case 429:
                return "A result of frequent, DOS-like requests from an un-whitelisted IP address";
            case 500:
                return "Something's wrong with the SDK backend";
            case 10010:
                return "Unknown Host Exception";
            case 10011:
                return "Socket TimeOut Exception";
            case 10012:
                return "SSL SSLPeerUnverified Exception";
            case 1001:
                return "Already logged in";
            case 1002:
                return "Already logged out";
            case 1003:
                return "Already connected to VPN";
            case 1004:
                return "Already disconnected to VPN";
            case 1005:
                return "Null or Empty arguments";
            case 1006:
                return "Not logged in";
            case 1007:
                return "Invalid country code";
            case 1008:
                return "Unsupported encoding";
            case 1009:
                return "Json exception";
            case 181:
                return "Connection lost";
            case 191:
                return "Traffic limit exceed";
            case 1051:
                return "Parse Exception";
            case 1052:
                return "Sessions Exceed";
            case 1053:
                return "Devices Exceed";
            case 1054:
                return "Invalid";
            case 1055:
                return "Oauth Error";
            case 1056:
                return "Traffic limit exceed";
            // No return here, so 1057 falls through and shares 1058's message.
            case 1057:
            case 1058:
                return "User Not Authorized";
            case 1059:
                return "Server unavailable";
            case 1060:
                return "Internal Server Error";
            case 1061:
                return "Network exception";
            case 1062:
                return "VPN Permission error. Reboot device";
            case 1063:
                return "Captive portal detected";
            case 1064:
                return "The user account is disabled";
            case 1065:
                return "The User has reached their data limit";
            case 1066:
                return "The User token is expired, We're Refreshing it, Please Try again";
            case -201:
                return "SDK: Uninitialized";
            // Any unlisted code, 0 included, gets this generic message.
            default:
                return "McAFee SDK: Unknown error";
        }
    }

}
