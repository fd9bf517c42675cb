package com.zenrivio.cloudscan.mc20;

import java.util.List;

/** An ad library found in an app: its name and what it does with the user's data. */
public class AdLibrary {
    public String name;
    public List<String> descriptions;
}
