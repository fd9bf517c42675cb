package com.zenrivio.verizon.preeula;

/**
 * The carrier backend's answer to the pre-EULA notification check.
 */
public class PreEulaResponse {
    public int code;
    public String desc;
}
