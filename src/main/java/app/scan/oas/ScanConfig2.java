package app.scan.oas;

import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ScanPolicy;

import java.util.LinkedList;

import app.manager.ScanEngine;

/**
 * Extends ScanEngine.ScanRequest, whose constructor takes the policy, scanner and enumerator
 * lists, with a name and a background flag set once at construction.
 */
public class ScanConfig2 extends ScanEngine.ScanRequest {
    public final String name;
    public final boolean background;

    public ScanConfig2(String n, LinkedList<ScanPolicy> p, LinkedList<ObjectScanner> s, LinkedList<ContentEnumerator> e, boolean b) {
        super(p, s, e);
        name = n;
        background = b;
    }
}
