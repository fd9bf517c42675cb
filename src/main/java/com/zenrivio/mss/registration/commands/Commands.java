package com.zenrivio.mss.registration.commands;

/**
 * The tokens of the registration commands (the wire token is the lower-cased name).
 */
public enum Commands {
    RESETPASSWORD, IDATAPOST, XDATAPOST
}
