package com.zenrivio.cloudscan.mc20;

/** What the user did with an app (action 1 keep, 2 delete) and under which policy (1..8). */
public class ActionReport {
    public String pkgName;
    public int action;
    public int policy;
}
