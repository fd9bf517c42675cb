package com.renratro.android.util.enums;

/**
 * The result of a sync run, or of one of its tasks; a server refusal keeps the server's error in
 * serverException.
 */
public enum SyncStatus
{
    Success, In_Progress, Task_Cancelled, Network_Failure, Network_Settings_Error, Server_Unavailable, Sync_Failed,
    Airplane_Mode, Log_In_Failed, Storage_Limit_Reached, Phone_Storage_Limit_Reached, SDCard_Not_Available,
    System_Unavailable, Application_Error, Low_Battery, File_Not_Found, Time_Consuming, Network_Roaming_Error;

    public Exception serverException;
    private String description;
    private int operationCode;

    public String getDescription()
    {
        return description;
    }

    /** 1: the application was reset on the server. */
    public int getOperationCode()
    {
        return operationCode;
    }

    public SyncStatus with(String description, int operationCode)
    {
        this.description = description;
        this.operationCode = operationCode;
        return this;
    }
}
