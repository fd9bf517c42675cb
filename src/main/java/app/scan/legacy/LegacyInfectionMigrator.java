package app.scan.legacy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.zenrivio.debug.Tracer;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.ThreatManager;
import com.zenrivio.mcs.McsScanBase;

import java.io.File;

/**
 * Class to support one-time migration of infection information from old SDK.
 */
public final class LegacyInfectionMigrator {
    /**
     * Carries only a content type, id and display name. buildThreat reads only those, so the
     * accessors for data, type and URI throw.
     */
    private static class LegacyScanObj extends ScanObj {
        private final String objId;
        private final String displayName;

        public LegacyScanObj(String contentType, String objId, String displayName) {
            super(contentType);
            this.objId = objId;
            this.displayName = displayName;
        }

        @Override
        public byte[] getData() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public String getID() {
            return objId;
        }

        @Override
        public DataType getObjType() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getURI() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Creates a scan object to represent a package in legacy DB.
     *
     * @param context Application context.
     * @param pkgIdStr Serialized package id string.
     * @return Created ScanObj, <code>null</code> on failure.
     */
    private static ScanObj buildPackageScanObj(Context context, String pkgIdStr) {
        // A null id returns null, and buildThreatFromRecord then skips the record.
        if (pkgIdStr == null) {
            return null;
        }

        String objId = null;
        String displayName = null;

        try {
            // The object id may hold two components: <id>:<display-name>.
            int sepIdx = pkgIdStr.indexOf(":");
            // Only the first colon splits. For example, "com.a:App:X" gives id "com.a" and display
            // name "App:X". No package lookup is made in this case.
            if (sepIdx >= 0) {
                objId = pkgIdStr.substring(0, sepIdx);
                displayName = pkgIdStr.substring(sepIdx + 1);
                return new LegacyScanObj(ContentType.APP.getTypeString(), objId, displayName);
            }

            // The object id may only contain the package name.
            objId = pkgIdStr;
            // The label lookup is best effort. If the package is not installed or has no label,
            // the package name is used as the display name.
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo pkgInfo = pm.getPackageInfo(pkgIdStr, 0);

                if (pkgInfo != null) {
                    displayName = pkgInfo.applicationInfo.loadLabel(pm).toString();
                } else {
                    displayName = pkgIdStr;
                }
            } catch (Exception e) {
                displayName = pkgIdStr;
            }
            return new LegacyScanObj(ContentType.APP.getTypeString(), objId, displayName);

        } catch (Exception e) {
        }

        // Any other failure falls through to null, so the record is skipped and the migration
        // continues.
        return null;
    }

    /**
     * Migrates legacy infection database, if needed. The old database will be cleared after the
     * migration.
     *
     * @param context Application context.
     */
    public static void migrate(Context context) {
        // Every failure is swallowed, so this call never throws. The helpers receive the
        // application context, not the caller's context.
        try {
            migrateLegacyDatabase(context.getApplicationContext());
        } catch (Exception e) {
        }
    }

    /**
     * Creates a threat from a scan object and its detection.
     */
    private static Threat buildThreat(ScanObj scanObj, McsScanBase.Detection detection) {
        // Maps the legacy numeric type id to a Threat.Type. There is no case 9, so 9 falls to the
        // default like any other unlisted id.
        Threat.Type threatType;
        switch (detection.getType()) {
        case 1:
            threatType = Threat.Type.Malware;
            break;
        case 2:
            threatType = Threat.Type.Spam;
            break;
        case 3:
            threatType = Threat.Type.PUP;
            break;
        case 4:
            threatType = Threat.Type.Phishing;
            break;
        case 5:
            threatType = Threat.Type.Virus;
            break;
        case 6:
            threatType = Threat.Type.Trojan;
            break;
        case 7:
            threatType = Threat.Type.Exploit;
            break;
        case 8:
            threatType = Threat.Type.Suspicious;
            break;
        case 10:
            threatType = Threat.Type.Ransomware;
            break;
        case 11:
            threatType = Threat.Type.PUP_ADWARE;
            break;
        case 12:
            threatType = Threat.Type.PUP_SPYWARE;
            break;
        default:
            // Unknown types are reported as malware.
            threatType = Threat.Type.Malware;
            break;
        }
        // The threat is keyed by the scan object's content type and id, so package and file
        // records stay under their own content types.
        return Threat.create(
                scanObj.getContentType(), scanObj.getID(), threatType,
                detection.getName(), detection.getVariant(),
                detection.getElementName(), Integer.MIN_VALUE, scanObj.getDisplayName());
    }

    /**
     * Creates a scan object to represent a file in legacy DB.
     *
     * @param path File path.
     * @return Created ScanObj.
     */
    private static ScanObj buildFileScanObj(String path) {
        // The path serves as both the id and the display name.
        return new LegacyScanObj(ContentType.FILE.getTypeString(), path, path);
    }

    /**
     * Deserializes the detection info.
     */
    private static McsScanBase.Detection parseDetection(String str) {
        // Expected layout is name:variant:typeId:skipped:description, which needs at least four
        // colons. For example, "X:v1:5:z:text" gives name "X", variant "v1", type 5 and
        // description "text". With fewer colons the method returns null.
        if (str == null) {
            return null;
        }
        try {
            int sepIdx = str.indexOf(":");
            if (sepIdx < 0) {
                return null;
            }
            String name = str.substring(0, sepIdx);
            int varIdx = sepIdx + 1;
            sepIdx = str.indexOf(":", varIdx);
            if (sepIdx < 0) {
                return null;
            }

            String variant = null;
            // An empty variant, as in "X::5:z:text", stays null instead of becoming an empty
            // string.
            if (sepIdx > varIdx) {
                variant = str.substring(varIdx, sepIdx);
            }

            int typeIdStart = sepIdx + 1;
            sepIdx = str.indexOf(":", typeIdStart);
            if (sepIdx < 0) {
                return null;
            }

            // The type id is parsed only when the detection is built. A non-numeric value throws
            // there, and the catch returns null.
            String typeIdStr = str.substring(typeIdStart, sepIdx);

            // Skip the field that follows the type id.
            int skippedStart = sepIdx + 1;
            sepIdx = str.indexOf(":", skippedStart);
            if (sepIdx < 0) {
                return null;
            }

            // Everything after the fourth colon is kept, so the description may itself contain
            // colons.
            String desc = str.substring(sepIdx + 1);

            // Construct detection with old type id.
            return new McsScanBase.Detection(name, variant, 2, 0L, desc,
                    Integer.parseInt(typeIdStr), 32);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Creates a threat object from legacy infection record.
     *
     * @param context Application context.
     * @param cls Class name.
     * @param obj Serialized object.
     * @param malware Serialized detection.
     * @return Created threat object, <code>null</code> on failure.
     */
    private static Threat buildThreatFromRecord(Context context, String cls, String obj, String malware) {
        ScanObj scanObj = null;

        // Only the two legacy class names below are migrated. A record of any other class is
        // logged and skipped.
        if (cls.equals("com.zenrivio.vsmandroid.PackageScanObj")) {
            scanObj = buildPackageScanObj(context, obj);
        } else if (cls.equals("com.zenrivio.vsm.ext.extensions.partner.modules.scanner.FileBaseScanObj")) {
            scanObj = buildFileScanObj(obj);
        } else {
            if (Tracer.isLoggable("LegacyInfectionDbMigrator", Log.WARN)) {
                Tracer.w("LegacyInfectionDbMigrator", "Infection Class not supported: " + cls);
            }
        }

        if (scanObj == null) {
            return null;
        }

        McsScanBase.Detection det = parseDetection(malware);

        if (det == null) {
            return null;
        }

        return buildThreat(scanObj, det);
    }

    /**
     * Migrates the legacy infection database, reporting each stored threat, then drops the
     * table and deletes the old database.
     *
     * @param context A context to access system resources.
     */
    @SuppressLint("NewApi")
    private static void migrateLegacyDatabase(Context context) {
        // The database is deleted at the end of a migration, so a missing file also covers a run
        // that has already completed.
        File oldDbFile = context.getDatabasePath("INFECTIONDB");

        if (!oldDbFile.exists()) {
            Tracer.i("LegacyInfectionDbMigrator", "No legacy infection db found. No need to migrate.");
            return;
        }

        SQLiteDatabase oldDB;
        try {
            // If the open fails, the method returns and leaves the file in place, so a later call
            // can try again.
            oldDB = SQLiteDatabase.openDatabase(
                    oldDbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            return;
        }

        if (Tracer.isLoggable("LegacyInfectionDbMigrator", Log.DEBUG)) {
            Tracer.i("LegacyInfectionDbMigrator", "Legacy infection db found at " + oldDbFile.getAbsolutePath());
        }

        Cursor cursor = null;

        try {
            cursor = oldDB.rawQuery("SELECT class,obj,malware FROM infection", null);
            // On an empty table, moveToFirst leaves the cursor after the last row, so the loop
            // body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // A record that fails to convert yields null and is skipped, so one bad row does
                // not stop the rest.
                Threat threat = buildThreatFromRecord(context,
                        cursor.getString(cursor.getColumnIndex("class")),
                        cursor.getString(cursor.getColumnIndex("obj")),
                        cursor.getString(cursor.getColumnIndex("malware")));

                if (threat != null) {
                    ThreatManager.getInstance().reportThreat(threat);
                }
                cursor.moveToNext();
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // The read-only handle is closed before the file is reopened for writing to drop the
            // table.
            oldDB.close();
        }

        // Drop the migrated table and delete the old db.
        try {
            oldDB = SQLiteDatabase.openDatabase(
                    oldDbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
            // The table is dropped before the file is deleted. If the delete fails, the next run
            // fails at the query and reports nothing twice.
            try {
                oldDB.execSQL("DROP TABLE infection");
            } finally {
                oldDB.close();
            }
        } catch (SQLiteException e) {
        }

        try {
            // deleteDatabase exists only from API level 16. On older platforms the
            // NoSuchMethodError is caught and logged.
            SQLiteDatabase.deleteDatabase(oldDbFile);
        } catch (Exception e) {
            Tracer.e("LegacyInfectionDbMigrator", "Exception", e);
        } catch (NoSuchMethodError e) {
            Tracer.e("LegacyInfectionDbMigrator", "Exception", e);
        }
    }
}
