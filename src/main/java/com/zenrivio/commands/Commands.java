package com.zenrivio.commands;

/**
 * The command tokens of the anti-theft, backup and subscription commands (the wire token is the
 * lower-cased name).
 */
public enum Commands {
    AL, AUTHSIM, BACKUP, BS, CLU, DATAPOST, DC, FB, FD, GP, HB, L, LK, LWIPE, RESTORE, RESTORECOUNT,
    RESTOREDATASENT, SK, SQ, SUB, TUP, ULK, UPGRADE, UPGRADEACCOUNT, UU, WIPE
}
