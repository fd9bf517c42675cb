package com.zenrivio.cloudscan.mc20;

/**
 * One reason given for a reputation.
 */
public class ReputationDesc {
    public String name;
    public String desc;
    public String group;
    public int rating;
}
