/*
 * Wraps a native scanning engine reached through JNI, with one library handle and one scan handle
 * per instance. The constructor opens the library from the given config and environment atoms,
 * then opens a scan on that library. Every public instance method passes both handles to a private
 * static native method while holding the instance lock, so calls on one engine run one at a time.
 * Scans report through ScanCB, database enumeration through DbEnumCB and updates through UpdateCB,
 * and a reportSWI callback gets a SwiCtx for native register and VM-memory calls. close releases
 * the scan before the library and zeroes both handles.
 */
package com.zenrivio.engine;

public class MCSEngineBase {
    public static final int     DATA_TYPE                 = 4;

    public static final int     JPRM_SETENV               = 1001;

    public static final int     MCS_ENG_MAXREGS               = 16;

    public static final int     MAX_DEC_NESTING               = 11;

    public static final int     MCS_DTYPE_UNKNOWN             = 0;
    public static final int     MCS_DTYPE_HTML                = 1;
    public static final int     MCS_DTYPE_URL                 = 2;
    public static final int     MCS_DTYPE_EMAIL               = 3;
    public static final int     MCS_DTYPE_PHONE               = 4;
    public static final int     MCS_DTYPE_JAVA                = 5;
    public static final int     MCS_DTYPE_JAVAS               = 6;
    public static final int     MCS_DTYPE_TEXT                = 7;
    public static final int     MCS_DTYPE_ELF_TEXT            = 8;
    public static final int     MCS_DTYPE_PE_TEXT             = 9;
    public static final int     MCS_DTYPE_E32_TEXT            = 10;
    public static final int     MCS_DTYPE_VBA                 = 11;
    public static final int     MCS_DTYPE_WM6MAC              = 12;
    public static final int     MCS_DTYPE_PPT                 = 13;
    public static final int     MCS_DTYPE_DOC                 = 14;
    public static final int     MCS_DTYPE_VBAMAC              = 15;
    public static final int     MCS_DTYPE_VBASRP              = 16;

    public static final int     MCS_PROFILE_NONE              = 0;
    public static final int     MCS_PROFILE_DETECTED          = 1;

    /**
     * Each purpose value is a single bit except MCS_PURPOSE_ALL, which sets all 32 bits and so
     * reads as -1 as a signed int.
     */
    public static final int     MCS_PURPOSE_SCAN              = 0x20;
    public static final int     MCS_PURPOSE_SILENT            = 0x01;
    public static final int     MCS_PURPOSE_CLEAN             = 0x02;
    public static final int     MCS_PURPOSE_ALL               = 0xFFFFFFFF;

    public static final int     MCS_SA_SCANONLY               = 1;
    public static final int     MCS_SA_SCANREPAIR             = 2;

    public static final int     MCS_UPDATE_ENTITY_SDB         = 0x01;
    public static final int     MCS_UPDATE_ENTITY_MCS         = 0x02;

    /**
     * Each value is a distinct single bit (1, 2, 4, 8), so several can be OR-ed together without
     * overlap, e.g. 0x09 holds both EXE and ARCHIVE.
     */
    public static final int     MCS_VDMF_ARCHIVE              = 0x01;
    public static final int     MCS_VDMF_COMPRESSED           = 0x02;
    public static final int     MCS_VDMF_MAYBE_COMPRESSED     = 0x04;
    public static final int     MCS_VDMF_EXE                  = 0x08;

    /**
     * Type codes run from 1 to 9, with SUSPICIOUS at 8 and CLEAN at 9 even though they are listed
     * in the other order.
     */
    public static final int     MCS_VTYPE_MALWARE             = 1;
    public static final int     MCS_VTYPE_SPAM                = 2;
    public static final int     MCS_VTYPE_PUP                 = 3;
    public static final int     MCS_VTYPE_PHISHING            = 4;
    public static final int     MCS_VTYPE_VIRUS               = 5;
    public static final int     MCS_VTYPE_TROJAN              = 6;
    public static final int     MCS_VTYPE_EXPLOIT             = 7;
    public static final int     MCS_VTYPE_CLEAN               = 9;
    public static final int     MCS_VTYPE_SUSPICIOUS          = 8;
    
    // MCS_Config keys

    public static final int     MCSUPDATERATEBIAS             = 21;
    public static final int     MCSUPDATEURL                  = 19;
    public static final int     MCSDEFAULTPATH                = 20;
    /**
     * SDBUPDATEURL and UPDATEURL share the value 18, so they name the same key; scanUpdate checks
     * options against UPDATEURL, which therefore also matches atoms built with SDBUPDATEURL.
     */
    public static final int     SDBUPDATEURL                  = 18;
    public static final int     UPDATEURL                     = 18;
    public static final int     UPDATEFILE                    = 9;
    public static final int     SCANPURPOSE                   = 35;

    public static final int     SCAN_ACTION                   = 3;
    public static final int     SCAN_VDMASK                   = 10;

    public static final int     UPDATERETRYCOUNT              = 23;

    // ## engine {

    public static final int     WATCHDOG_THRESHOLD            = 14;
    public static final int     UVE_CHECK_STEP                = 15;


    // ## }

    // ## http proxy {
    public static final int     HTTPPROXY_ADDR                = 24;
    public static final int     HTTPPROXY_PORT                = 25;
    public static final int     HTTPPROXY_AUTHTYPE            = 26;
    public static final int     HTTPPROXY_USERNAME            = 27;
    public static final int     HTTPPROXY_PASSWORD            = 28;
    
    public static final int     HTTPPROXY_AUTHTYPE_NONE       = 0;
    public static final int     HTTPPROXY_AUTHTYPE_BASIC      = 1;
    public static final int     HTTPPROXY_AUTHTYPE_DIGEST     = 2;
    // ## }

    // ## socks proxy {    
    public static final int     SOCKSPROXY_ADDR               = 29;
    public static final int     SOCKSPROXY_PORT               = 30;
    public static final int     SOCKSPROXY_AUTHTYPE           = 31;
    public static final int     SOCKSPROXY_USERNAME           = 32;
    public static final int     SOCKSPROXY_PASSWORD           = 33;
    public static final int     SOCKSPROXY_RESOLVE_HOST_BY_CLIENT = 34;

    public static final int     SOCKSPROXY_AUTHTYPE_NONE      = 0;
    public static final int     SOCKSPROXY_AUTHTYPE_GSSAPI    = 1;
    public static final int     SOCKSPROXY_AUTHTYPE_USERNAME_PASSWORD = 2;
    // ## }

    // ## digital hash {
    public static final int     HASH_MD5                      = 36;
    public static final int     HASH_SHA1                     = 37;
    public static final int     HASH_SHA256                   = 38;    
    // ## }

    // ## program pages limits
    public static final String  ENV_MCS_PGM_PAGES             = "MCS_PGM_PAGES";
    public static final String  ENV_MCS_PGM_PAGESIZE          = "MCS_PGM_PAGESIZE";
    public static final String  ENV_MCS_PGM_SWAPPAGES         = "MCS_PGM_SWAPPAGES";
    public static final String  ENV_MCS_PGM_SWAPDIR           = "MCS_PGM_SWAPDIR";

    public static final String  ENV_XM_HOME                   = "XM_HOME";
    public static final String  ENV_MCS_ABI                   = "MCSABI";
    public static final String  ENV_MCS_MAKER                 = "MCSMAKER";
    public static final String  ENV_MCS_MODEL                 = "MCSMODEL";
    public static final String  ENV_MCS_SUBMODEL              = "MCSSUBMODEL";
    public static final String  ENV_MCS_SOFTVER               = "MCSSOFTVER";
    public static final String  ENV_MCS_SERIALNBR             = "MCSSERIALNBR";
    public static final String  ENV_MCS_PHONENBR              = "MCSPHONENBR";
    public static final String  ENV_XM_NET_SENDTIMEO          = "XM_NET_SENDTIMEO";
    public static final String  ENV_XM_NET_RECVTIMEO          = "XM_NET_RECVTIMEO";
    public static final String  ENV_XM_NET_CONNTIMEO          = "XM_NET_CONNTIMEO";
    public static final String  ENV_XM_NET_CONN               = "XM_NET_CONN";
    public static final String  ENV_XM_NET_RELMODE            = "XM_NET_RELMODE";
    public static final String  ENV_XM_NET_FORCECONN          = "XM_NET_FORCECONN";

    /**
     * Native library handle from mcsOpenLibrary; set to 0 by close.
     */
    private long                libHandle;


    /**
     * Passed to enumDB, which hands it straight to the native enumeration; the int returned by
     * reportSignature goes back to that native call.
     */
    public interface            DbEnumCB {
        public int              reportSignature(VirusInfo d);
    }

    /**
     * Passed to the scanData and scanFile overloads; reportSWI receives a SwiCtx along with a
     * register index.
     */
    public interface            ScanCB {
        public void             reportCleanData(byte[] data);
        public int              reportDetected(Infection info);
        public int              reportScanning(String objName);
        public int              reportSWI(SwiCtx swiCtx, int regIdx);
    }

    /**
     * Passed to scanUpdate, which hands it unchanged to the native update call.
     */
    public interface            UpdateCB {
        public int              reportCancel();
        public int              reportStatus(int stage, int outOf2, int outOf1);
    }

	/**
	 * Native scan handle that the constructor opens on libHandle; set to 0 by close.
	 */
	private long scanHandle;
    /**
     * Bundles the library, scan and SWI handles so callback code can use the native register and
     * VM-memory calls. The constructor is package-private, so only code in com.zenrivio.engine can
     * create one. Its methods do not lock the engine.
     */
    public static class      SwiCtx
    {
        private long            hLib;
        private long            hScan;
        private long            hSWI;

        SwiCtx(long hLib, long hScan, long hSWI) {
            this.hLib = hLib;
            this.hScan = hScan;
            this.hSWI = hSWI;
        }

        public Number           registerGet(int regIdx) throws EngineException {
            return mcsSwiRegisterGet(hLib, hScan, hSWI, regIdx);
        }

        public void             registerSet(int regIdx, Number value) throws EngineException {
            mcsSwiRegisterSet(hLib, hScan, hSWI, regIdx, value);
        }

        /**
         * Reads len bytes at addr through the native call; vmWrite takes offset and len so a slice
         * of a larger array can be written.
         */
        public byte[]           vmRead(int addr, int len) throws EngineException {
            return mcsSwiVmRead(hLib, hScan, hSWI, addr, len);
        }

        public void             vmWrite(int addr, byte[] buf, int offset, int len) throws EngineException {
            mcsSwiVmWrite(hLib, hScan, hSWI, addr, buf, offset, len);
        }
    }

    /**
     * Adds 0x800 to a register index: longReg(3) gives 0x803 (2051), while floatReg(3) adds 0x1000
     * and gives 0x1003 (4099). Plain indices and offsets up to 0x7FF keep the three ranges apart.
     */
    public static int           longReg(int regIdx) {
        return (0x800 + regIdx);
    }

    public static int           floatReg(int regIdx) {
        return (0x1000 + regIdx);
    }

    protected MCSEngineBase(ConfigAtom[] options, ConfigEnvAtom[] env) throws EngineException {
        // jni lib must be loaded

        libHandle = mcsOpenLibrary(options, env);
        // The library has to open first, because mcsOpenScan needs its handle; an EngineException
        // from either call propagates and no engine is returned.
        scanHandle = mcsOpenScan(libHandle, options);
    }

    /**
     * The low 24 bits hold the code and the top 8 bits the module: for 0x0300000B, getErrorCode
     * gives 0x0B (11) and getErrorModule gives 3. The final & 0xFF keeps the module in 0 to 255
     * when the sign bit is set, since >> copies that bit.
     */
    public static int           getErrorCode(int error) { return error & 0x00FFFFFF; }

    public static int           getErrorModule(int error) { return (error >> 24) & 0x000000FF; }

    static {
        // Runs once, when the class is first loaded, so the library is in place before any native
        // method below is called; a thrown Exception is only printed to standard error.
        try {
            // The library name can be overridden with the system property com.zenrivio.mcs.jniname.
            // It defaults to "mcseng".
            System.loadLibrary(System.getProperty("com.zenrivio.mcs.jniname", "mcseng"));
        }
        catch (Exception le) {
            System.err.println(le.toString());
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    // native calls
    //-----------------------------------------------------------------------------------------------------------------
    private static native long  mcsOpenLibrary(ConfigAtom[] options, ConfigEnvAtom[] env) throws EngineException;
    /**
     * Every native entry point is static and takes its handles as arguments, so the Java object
     * keeps its native state only in libHandle and scanHandle.
     */
    private static native void  mcsCloseLibrary(long libHandle);

    private static native String mcsConfigGet(long libHandle, String name) throws EngineException;
    private static native void  mcsConfigSet(long libHandle, String name, String value) throws EngineException;

    private static native long  mcsOpenScan(long libHandle, ConfigAtom[] options) throws EngineException;
    private static native void  mcsCloseScan(long hScan);
    private static native ScanResult mcsScanData(long libHandle,
            long scanHandle,
            byte[] data, 
            ConfigAtom[] options,
            ScanCB scanCB,
            ScanOptions scanOptions) throws EngineException;
    private static native ScanResult mcsScanFile(long libHandle,
            long scanHandle,
            String path,
            ConfigAtom[] options,
            ScanCB scanCB,
            ScanOptions scanOptions) throws EngineException;
    private static native MCSVersion    mcsGetVersion(long libHandle, long scanHandle) throws EngineException;
    private static native int   mcsScanUpdate(long libHandle,
            long scanHandle,
            ConfigAtom[] options, 
            UpdateCB updateCB) throws EngineException;
    private static native void  mcsEnumDB(long libHandle, long scanHandle, DbEnumCB cb) throws EngineException;
    private static native Number mcsSwiRegisterGet(long libHandle, long scanHandle, long swiCtx, int idx) throws EngineException;
    private static native void  mcsSwiRegisterSet(long libHandle, long scanHandle, long swiCtx, int idx, Number value) throws EngineException;
    private static native byte[] mcsSwiVmRead(long libHandle, long scanHandle, long swiCtx, int addr, int len) throws EngineException;
    private static native void  mcsSwiVmWrite(long libHandle, long scanHandle, long swiCtx, int addr, byte[] buf, int offset, int len) throws EngineException;

    /**
     * Config is read and written by string name through the library handle alone; the scan handle
     * is not involved.
     */
    public String               configGet(String name) throws EngineException {
        synchronized(this) {
            return mcsConfigGet(libHandle, name);
        }
    }

    public void                 configSet(String name, String value) throws EngineException {
        synchronized(this) {
            mcsConfigSet(libHandle, name, value);
        }
    }
    
    /**
     * The scan is closed before the library it was opened on, and both fields are zeroed while the
     * lock is still held.
     */
    public void                 close() throws EngineException {
        synchronized(this) {
            mcsCloseScan(scanHandle);
            scanHandle = 0;
            mcsCloseLibrary(libHandle);
            libHandle = 0;
        }
    }
    
    @Override
    protected void              finalize() throws Throwable {
        // Releases the scan and then the library, in the same order as close; the finally block
        // makes sure super.finalize runs even if a native close throws.
        try {
            mcsCloseScan(scanHandle);
            mcsCloseLibrary(libHandle);
        }
        finally {
            super.finalize();
        }
    }

    public MCSVersion           getVersion() throws EngineException {
        synchronized(this) {
            return mcsGetVersion(libHandle, scanHandle);
        }
    }

    /**
     * Returns the full ScanResult, with scanOptions passed through to the native scan unchanged.
     */
    public ScanResult           scanData(byte[] data, ConfigAtom[] options, ScanCB scanCB, ScanOptions scanOptions) throws EngineException {
        synchronized(this) {
            return mcsScanData(libHandle, scanHandle, data, options, scanCB, scanOptions);
        }
    }

    /**
     * Shorthand that passes null ScanOptions and returns only the result's infections array.
     */
    public Infection[]          scanData(byte[] data, ConfigAtom[] options, ScanCB scanCb) throws EngineException {
        synchronized(this) {
            return mcsScanData(libHandle, scanHandle, data, options, scanCb, null).getInfections();
        }
    }

    /**
     * Same as the data overload, but the engine is given a path and the native call reads the file
     * itself.
     */
    public ScanResult           scanFile(String path, ConfigAtom[] options, ScanCB scanCB, ScanOptions scanOptions) throws EngineException {
        synchronized(this) {
            return mcsScanFile(libHandle, scanHandle, path, options, scanCB, scanOptions);
        }
    }

    /**
     * Passes null ScanOptions and returns only the infections array of the result.
     */
    public Infection[]          scanFile(String path, ConfigAtom[] options, ScanCB scanCB) throws EngineException {
        synchronized(this) {
            return mcsScanFile(libHandle, scanHandle, path, options, scanCB, null).getInfections();
        }
    }

    public int                  scanUpdate(ConfigAtom[] options, UpdateCB updateCB) throws EngineException {
        synchronized(this) {
            // A null options array, and any null entries in it, skip these checks, and the native
            // update is called directly.
            if (options != null) {
                String          updURL = null;
                String          updFile = null;

                for (int i = 0; i < options.length; i++) {
                    ConfigAtom  a = options[i];

                    if (a != null) {
                        if (a.getName() == UPDATEURL) {
                            updURL = (String)a.getValue();
                            if (updURL == null)
                                throw new EngineException(0x0300000B, "Illegal update URL");
                        }
                        else if (a.getName() == UPDATEFILE) {
                            // The value is cast to String, so an atom holding another type throws
                            // ClassCastException here; a null value for UPDATEFILE is accepted.
                            updFile = (String)a.getValue();
                        }
                    }
                }

                // Only one update source may be given: an UPDATEURL atom with a null value, or
                // atoms for both UPDATEURL and UPDATEFILE, raise 0x0300000B (module 3, code 11)
                // before any native call is made.
                if ((updURL != null) && (updFile != null))
                    throw new EngineException(0x0300000B, "Both update URL and file are specified");
            }

            return mcsScanUpdate(libHandle, scanHandle, options, updateCB);
        }
    }

    /**
     * Holds the engine lock for the whole enumeration, so each cb callback runs while other calls
     * on this engine wait.
     */
    public void                 enumDB(DbEnumCB cb) throws EngineException {
        synchronized(this) {
            mcsEnumDB(libHandle, scanHandle, cb);
        }
    }
}
