package scan.config;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrivio.dsf.scan.core.ScanPolicy;
import com.zenrivio.sdk.vsm.ScanConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Scan options.
 */
public class ScanOptions implements ScanConfig {
    /**
     * Fixed by the constructor; no setter changes it.
     */
    private boolean cloudScanSupported;
    private ScanPolicy cloudScanPolicy;
    private ScanPolicy scanPolicy;
    private boolean scanApp = false;
    private boolean downloadOnly = false;
    private List<String> pkgNames = new ArrayList<>();
    private MessageRequest smsRequest;
    private MessageRequest mmsRequest;
    private int fileIndex = 3;
    private boolean cloudOnly;
    private ArrayList<String> dirNames = new ArrayList<>();
    /**
     * Local scanning defaults to on, and cloud scanning is switched on only when the constructor
     * was told it is supported.
     */
    private boolean localScan = true;
    private boolean cloudScan = false;
    private boolean useCloudCache = true;

    /**
     * Creates an {@code ScanOptions} instance.
     *
     * @param context        the application context
     * @param cloudSupported {@code true} if cloud scanning is supported; {@code false} otherwise
     */
    public ScanOptions(Context context, boolean cloudSupported) {
        this.cloudScanSupported = cloudSupported;
        // When the cloud is not supported, cloudScan stays false; nothing else here turns it on.
        if (isCloudSupported()) {
            cloudScan = true;
        }
    }

    /**
     * Sets whether to scan applications.
     *
     * @param scanApp Whether to scan applications
     * @return Scan options object
     */
    public ScanOptions setScanApp(boolean scanApp) {
        this.scanApp = scanApp;
        return this;
    }

    /**
     * Sets whether only to scan downloads.
     *
     * @param downloadOnly Whether only to scan downloads
     * @return Scan options object
     */
    public ScanOptions setDownloadOnly(boolean downloadOnly) {
        this.downloadOnly = downloadOnly;
        return this;
    }

    /**
     * place holder as this option is not supported now.
     */
    public ScanOptions setPlaceholderFlag(boolean enabled) {
        return this;
    }

    /**
     * @param includeMessage Whether to scan messages
     * @return Scan options object
     */
    public ScanOptions setMessageScan(boolean includeMessage) {
        setSmsRequested(includeMessage);
        setMmsRequested(includeMessage);
        return this;
    }

    /**
     * Gets the package names.
     *
     * @return Package names
     */
    public List<String> getPkgNames() {
        return pkgNames;
    }

    /**
     * Sets whether to request for SMS messages.
     *
     * @param smsRequest Whether to request for SMS messages
     * @return Scan options object
     */
    public ScanOptions setSmsRequested(boolean smsRequest) {
        // An existing request is kept rather than replaced, so message IDs or boxes already set on
        // it survive a repeated true. False drops it entirely.
        if (smsRequest) {
            if (this.smsRequest == null) {
                this.smsRequest = new MessageRequest(MessageRequest.MessageType.SMS);
            }
        } else {
            this.smsRequest = null;
        }
        return this;
    }

    /**
     * Gets all the directory names.
     *
     * @return Directory names
     */
    public ArrayList<String> getDirNames() {
        return new ArrayList<>(dirNames);
    }

    /**
     * Gets the file index value.
     *
     * @return The file index
     */
    public int getFileIndex() {
        return fileIndex;
    }

    /**
     * Gets the SMS request.
     *
     * @return The SMS request
     */
    public MessageRequest getSmsRequest() {
        return smsRequest;
    }

    /**
     * Checks whether the cloud object scanning is supported.
     *
     * @return {@code true} if the cloud object scanning is supported; {@code false} otherwise
     */
    public boolean isCloudSupported() {
        return cloudScanSupported;
    }

    /**
     * Checks whether there is a MMS request.
     *
     * @return {@code true} if there is a MMS request; {@code false} otherwise
     */
    public boolean hasMmsRequest() {
        return getMmsRequest() != null;
    }

    /**
     * Checks whether application scanning is requested or not.
     *
     * @return {@code true} if application scanning is requested; {@code false} otherwise
     */
    public boolean isScanApp() {
        return scanApp;
    }

    /**
     * Checks whether only downloads are to be scanned.
     *
     * @return {@code true} if only downloads are to be scanned; {@code false} otherwise
     */
    public boolean isDownloadOnly() {
        return downloadOnly;
    }

    /**
     * Checks whether there are any message requests.
     *
     * @return {@code true} if there are any message requests; {@code false} otherwise
     */
    public boolean hasMessageRequest() {
        return hasSmsRequest() || hasMmsRequest();
    }

    /**
     * Checks whether there is an SMS request or not.
     *
     * @return {@code true} if there is an SMS request; {@code false} otherwise
     */
    public boolean hasSmsRequest() {
        return getSmsRequest() != null;
    }

    /**
     * Checks whether only cloud scanning is required or not.
     *
     * @return {@code true} if only cloud scanning is required; {@code false} otherwise
     */
    public boolean isCloudOnly() {
        return cloudOnly;
    }

    /**
     * Checks whether the cloud scanning is requested or not.
     *
     * @return {@code true} if the cloud scanning is requested; {@code false} otherwise
     */
    public boolean isCloudScan() {
        return cloudScan;
    }

    /**
     * Checks whether the local scanning is requested or not.
     *
     * @return {@code true} if the local scanning is requested; {@code false} otherwise
     */
    public boolean isLocalScan() {
        return localScan;
    }

    @Override
    public String toString() {
        // Logs only the number of directories, not their names.
        return "[Scan -> App:" + scanApp
                + ", Pkg Name:" + pkgNames
                + ", SmsMsg:" + smsRequest
                + ", MmsMsg:" + mmsRequest
                + ", FileIndex:" + fileIndex
                + ", Dir size:" + dirNames.size()
                + ", CloudScan:" + cloudScan
                + ", LocalScan:" + localScan
                + ", DownloadOnly:" + downloadOnly
                + ", UseCloudCache:" + useCloudCache
                + ", CloudScanSupported:" + cloudScanSupported
                + "]";
    }

    @Override
    public boolean useCloudCache() {
        return useCloudCache;
    }

    /**
     * Duplicates and nulls are appended as given.
     */
    public void addPkgName(String pkgName) {
        pkgNames.add(pkgName);
    }

    public ScanOptions addDirName(String dirName) {
        dirNames.add(dirName);
        return this;
    }

    /**
     * Sets whether to request for MMS messages.
     *
     * @param mmsRequest Whether to request for MMS messages
     * @return Reference of this object
     */
    public ScanOptions setMmsRequested(boolean mmsRequest) {
        // Same rule as setSmsRequested: an existing request is reused on true and discarded on
        // false.
        if (mmsRequest) {
            if (this.mmsRequest == null) {
                this.mmsRequest = new MessageRequest(MessageRequest.MessageType.MMS);
            }
        } else {
            this.mmsRequest = null;
        }
        return this;
    }

    /**
     * Sets whether to use cloud cache.
     *
     * @param useCloudCache Whether to use cloud cache
     * @return Reference of this object
     */
    public ScanOptions setUseCloudCache(boolean useCloudCache) {
        this.useCloudCache = useCloudCache;
        return this;
    }

    /**
     * Sets the file index value.
     *
     * @param fileIndex The file index
     * @return Reference of this object
     */
    public ScanOptions setFileIndexValue(int fileIndex) {
        this.fileIndex = fileIndex;
        return this;
    }

    /**
     * @return The policy for the cloud scanning
     */
    public ScanPolicy getCloudScanPolicy() {
        return cloudScanPolicy;
    }

    /**
     * Gets the MMS request.
     *
     * @return The MMS request
     */
    public MessageRequest getMmsRequest() {
        return mmsRequest;
    }

    /**
     * @return The scanning policies
     */
    public ScanPolicy getScanPolicy() {
        return scanPolicy;
    }

    /**
     * @return The number of the directory names
     */
    public int getDirCount() {
        return dirNames.size();
    }

    /**
     * Holds the scan request for messages.
     */
    public static class MessageRequest {

        /**
         * Defines the message types.
         */
        public enum MessageType {
            /**
             * The constructors here only ever create SMS or MMS requests.
             */
            NONE, ALL, SMS, MMS
        }

        private final MessageType type;
        private List<String> msgIds;
        private List<Integer> msgBoxes;

        /**
         * Creates a {@code MessageRequest}
         *
         * @param type The message type
         */
        public MessageRequest(MessageType type) {
            this.type = type;
            // Null lists are kept as given; no empty list is put in their place.
            this.msgIds = null;
            this.msgBoxes = null;
        }

        /**
         * Sets the message boxes to scan for.
         *
         * @param msgBoxes List of message box ids
         */
        public void setMsgBoxes(List<Integer> msgBoxes) {
            // Stores the caller's list without copying it.
            this.msgBoxes = msgBoxes;
        }

        /**
         * Sets the message IDs to scan for.
         *
         * @param msgIds List of message IDs
         */
        public void setMsgIds(List<String> msgIds) {
            this.msgIds = msgIds;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            // instanceof also rejects null. Null lists compare equal only to null lists, through
            // Objects.equals.
            if (!(obj instanceof MessageRequest)) {
                return false;
            }
            MessageRequest request = (MessageRequest) obj;
            return type == request.type
                    && Objects.equals(msgIds, request.msgIds)
                    && Objects.equals(msgBoxes, request.msgBoxes);
        }

        @Override
        @NonNull
        public String toString() {
            return "[MsgReq: " + type.toString() + "], " + "msgId:"
                    + msgIds + ",MsgBox:" + msgBoxes;
        }

        /**
         * Gets the message box list that need to be scanned.
         *
         * @return  List of message box ids
         */
        public List<Integer> getMsgBoxes() {
            return msgBoxes;
        }

        /**
         * Gets the list of message IDs to scan for.
         *
         * @return  List of message IDs
         */
        public List<String> getMsgIds() {
            return msgIds;
        }

    }
}
