package com.zenrivio.android.vpn.exception;

public class StopVPNException extends SDKException {
    public StopVPNException(int code, String message) {
        super(code, message);
    }
}
