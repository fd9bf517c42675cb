package com.zenrivio.android.vpn.exception;

public class GetPlanStatusException extends SDKException {
    public GetPlanStatusException(int code, String message) {
        super(code, message);
    }
}
