package com.zenrivio.utils;

/**
 * What the user can do with an issue list's row: a risky app (trust, uninstall), a threat
 * (remove, ignore, keep) or a risky Wi-Fi network (disconnect, trust).
 */
public enum IssuesOperations {
    Trust,
    UnInstall,
    Remove,
    Ignore,
    Keep,
    Disconnect,
    ITrustWiFi
}
