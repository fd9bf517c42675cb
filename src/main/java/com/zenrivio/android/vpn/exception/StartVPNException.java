package com.zenrivio.android.vpn.exception;

public class StartVPNException extends SDKException {
    public StartVPNException(int code, String message) {
        super(code, message);
    }
}
