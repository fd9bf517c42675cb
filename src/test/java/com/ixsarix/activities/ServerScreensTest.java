package com.ixsarix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.command.CommandManager;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.commands.WSCommandFactory;
import com.ixsarix.stub.CommandServerStub;
import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.identity.testing.Online;
import com.zenrivio.testing.Await;
import com.ixsarix.dataStorage.DataStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Screens that talk to the command server: the feedback screens send the reasons ticked and the
 * text typed (the uninstall one then opens the system uninstall); the key entry checks a key's
 * length, sends it as TUP and shows the server's refusal, and no licence comes of it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final CommandServerStub server = new CommandServerStub();

    @Before
    public void setUp() throws Exception {
        AppFramework.getInstance(app).waitUntilInitialized();
        RegistrationStorage.getInstance(app).setEulaAccepted(true);
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
        CommandManager.registerFactory(new WSCommandFactory(app, null));
        Online.set(app);
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.SERVER_LOGIN_URL,
                "http://127.0.0.1:" + server.start(0) + "/");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private List<String> waitFor(int lines) throws InterruptedException {
        for (int i = 0; i < 2400 && server.getReceived().size() < lines; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return server.getReceived();
    }

    @Test
    public void feedbackWithTwoReasonsAndTextIsSentAndTheScreenCloses() throws Exception {
        Intent intent = QuaveVexIntents.USER_FEEDBACK.getIntentObj(app);
        UserFeedbackActivity screen = Robolectric.buildActivity(UserFeedbackActivity.class, intent).setup().get();

        screen.findViewById(R.id.ws_user_feedback_send_btn).performClick();
        assertFalse(screen.isFinishing());

        ((CheckBox) screen.findViewById(R.id.ws_user_feedback_reason1)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.ws_user_feedback_reason2)).setChecked(true);
        ((EditText) screen.findViewById(R.id.ws_user_feedback)).setText("Works");
        screen.findViewById(R.id.ws_user_feedback_send_btn).performClick();

        assertTrue(screen.isFinishing());
        String sent = waitFor(1).get(0);
        assertTrue(sent, sent.startsWith("fb "));
        assertTrue(sent, sent.contains("-o 3") && sent.contains("-t 0") && sent.contains("-m Works"));
    }

    @Test
    public void uninstallFeedbackIsSentThenTheSystemUninstallOpens() throws Exception {
        Intent intent = QuaveVexIntents.FEEDBACK_ON_UNINSTALL.getIntentObj(app);
        UnInstallFeedbackActivity screen = Robolectric.buildActivity(UnInstallFeedbackActivity.class, intent).setup().get();

        ((CheckBox) screen.findViewById(R.id.ws_user_feedback_reason8)).setChecked(true);
        screen.findViewById(R.id.ws_user_feedback_send_btn).performClick();

        Intent uninstall = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + app.getPackageName(), uninstall.getDataString());
        String sent = waitFor(1).get(0);
        assertTrue(sent, sent.startsWith("fb ") && sent.contains("-t 1") && sent.contains("-o 128"));
    }

    private String lastDialogMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aShortKeyIsNotSentAndARefusedKeyIsShownAsInvalid() throws Exception {
        SubscriptionKeyActivity screen = Robolectric.buildActivity(SubscriptionKeyActivity.class,
                QuaveVexIntents.SHOW_ENTER_SUBKEY_ACTIVITY.getIntentObj(app)).setup().get();
        EditText key = screen.findViewById(R.id.EditTextSubKey);

        key.setText("ABC-123");
        screen.findViewById(R.id.ButtonOk).performClick();
        assertEquals(app.getString(R.string.ws_sub_key_error_too_long), lastDialogMessage());
        assertTrue(server.getReceived().isEmpty());

        key.setText("ABCD-1234-EFGH\n");
        screen.findViewById(R.id.ButtonOk).performClick();
        for (int i = 0; i < 2400 && !app.getString(R.string.ws_sub_key_error_invalid).equals(lastDialogMessage()); i++) {
            Thread.sleep(25);
        }
        assertEquals(app.getString(R.string.ws_sub_key_error_invalid), lastDialogMessage());
        assertEquals("tup -sk ABCD~1234~EFGH", server.getReceived().get(0).trim());
        assertFalse(DataStorage.getInstance(app).isLicensed());
    }

    @Test
    public void aBuddyAddedBehindThePinIsToldBySmsStoredAndSentToTheServer() throws Exception {
        SettingsStore.getInstance(app).putString("pin_hash", com.zenrivio.encryptionv1.HashUtils.hash("123456"));
        DataStorage.getInstance(app).setActivated(true);
        org.robolectric.android.controller.ActivityController<EditBuddyListActivity> controller = Robolectric.buildActivity(
                EditBuddyListActivity.class, QuaveVexIntents.EDIT_BUDDY_LIST.getIntentObj(app)
                        .putExtra("com.ixsarix.edit_buddy_notify", true)).setup();
        EditBuddyListActivity screen = controller.get();
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN.toString(), ask.getAction());
        shadowOf(screen).receiveResult(ask, 999, null);

        screen.findViewById(R.id.title_addmanually).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog add = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.EditTextBuddyName)).setText("Ann");
        ((EditText) add.findViewById(R.id.ActivationEditTextNumber1)).setText("12");
        assertFalse(add.getButton(android.content.DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) add.findViewById(R.id.ActivationEditTextNumber1)).setText("2025550123");
        add.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.telephony.SmsManager sms = app.getSystemService(android.telephony.SmsManager.class);
        assertEquals("+12025550123", shadowOf(sms).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Ann    +12025550123", ((TextView) ((android.widget.ListView) screen.findViewById(R.id.ListView01))
                .getAdapter().getView(0, null, new android.widget.FrameLayout(app))).getText().toString());

        screen.findViewById(R.id.Button03).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ann:+12025550123", DataStorage.getInstance(app).getBuddyList());
        InformPromptDialog prompt = (InformPromptDialog) ShadowDialog.getLatestDialog();
        ((android.view.ViewGroup) ((android.view.ViewGroup) prompt.findViewById(android.R.id.content)).getChildAt(0))
                .getChildAt(3).performClick();
        assertTrue(screen.isFinishing());
        String sent = waitFor(1).get(0);
        assertTrue(sent, sent.startsWith("uu ") && sent.contains("-b Ann:+12025550123"));
    }

    /** The contacts' numbers: two contacts, whatever is asked. */
    /** A provider the tests only query. */
    public abstract static class QueryOnlyProvider extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    public static class TwoContacts extends QueryOnlyProvider {
        @Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection,
                String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            cursor.addRow(new Object[] {"Ann", "+1 (202) 555-0123"});
            cursor.addRow(new Object[] {"Bob", "+1 (202) 555-0199"});
            return cursor;
        }
    }

    @Test
    public void aContactPickedByNumberFromTheBuddyScreenIsAddedAsABuddy() throws Exception {
        SettingsStore.getInstance(app).putString("pin_hash", com.zenrivio.encryptionv1.HashUtils.hash("123456"));
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(TwoContacts.class, android.provider.ContactsContract.AUTHORITY);
        EditBuddyListActivity screen = Robolectric.buildActivity(EditBuddyListActivity.class,
                QuaveVexIntents.EDIT_BUDDY_LIST.getIntentObj(app)).setup().get();
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(ask, 999, null);

        screen.findViewById(R.id.title_fromcontacts).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(QuaveVexIntents.PICK_BUDDY_CONTACT_LIST.toString(), pick.getAction());
        PickContactActivity picker = Robolectric.buildActivity(PickContactActivity.class, new Intent(pick)).setup().get();
        android.widget.ListView list = picker.getListView();
        for (int i = 0; i < 2400 && list.getAdapter().getCount() < 2; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ((EditText) picker.findViewById(R.id.ContactNumber)).setText("0199");
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        picker.findViewById(R.id.ButtonSelect).performClick();
        assertTrue(picker.isFinishing());

        shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("Bob    +12025550199", ((TextView) ((android.widget.ListView) screen.findViewById(R.id.ListView01))
                .getAdapter().getView(0, null, new android.widget.FrameLayout(app))).getText().toString());
    }

    /** The call log: one call (id 7), whatever is asked. */
    public static class OneCall extends QueryOnlyProvider {
        @Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection,
                String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = "_id".equals(projection[i]) ? 7 : "number".equals(projection[i]) ? "+12025550123"
                        : "type".equals(projection[i]) ? 1 : "date".equals(projection[i]) ? 1700000000000L : 30;
            }
            cursor.addRow(row);
            return cursor;
        }
    }

    @Test
    public void backupMenuOpensFromTheBackupPaneAndItsCallLogRowPostsTheCalls() throws Exception {
        ConfigManager.getInstance(app).setLicenseInfo(3, System.currentTimeMillis() + 86400000L,
                System.currentTimeMillis(), false);
        shadowOf(app).grantPermissions(com.ixsarix.backup.BackupManager.getPermissions(app));
        org.robolectric.Robolectric.setupContentProvider(OneCall.class, "call_log");
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY, true);
        org.robolectric.android.controller.ActivityController<com.zenrivio.app.MainActivity> controller = Robolectric.buildActivity(
                com.zenrivio.app.MainActivity.class, new Intent(QuaveVexIntents.SHOW_MAIN_MENU.toString() + ".bk")).setup();
        controller.newIntent(new Intent(QuaveVexIntents.SHOW_MAIN_MENU.toString() + ".backup"));
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View menu = controller.get().findViewById(R.id.content_list);
        TextView calls = null;
        java.util.List<String> rows = new java.util.ArrayList<String>();
        for (int i = 0; i < ((android.view.ViewGroup) menu).getChildCount(); i++) {
            TextView label = ((android.view.ViewGroup) menu).getChildAt(i).findViewById(R.id.label);
            rows.add(label.getText().toString());
            if (app.getString(R.string.ws_menu_backup_call_logs).equals(label.getText().toString())) {
                calls = label;
            }
        }
        assertTrue(rows.toString(), rows.contains(app.getString(R.string.ws_menu_backup_sms))
                && rows.contains(app.getString(R.string.ws_menu_backup_contacts)));
        ((android.view.View) calls.getParent().getParent().getParent()).performClick();
        // The call's record goes in a datapost of its length (an empty one first: no chunk size is configured).
        Await.until(() -> String.join("", server.getData()).contains("<Number>+12025550123</Number>"));
        String sent = String.join("|", server.getReceived());
        assertTrue(sent, sent.matches(".*datapost .*-l [1-9][0-9]*.*"));
        assertTrue(server.getData().toString(), String.join("", server.getData()).contains("<Number>+12025550123</Number>"));
    }

    /** The text messages: a table of the provider's columns. */
    public static class Messages extends android.content.ContentProvider {
        private android.database.sqlite.SQLiteDatabase db;
        @Override public boolean onCreate() {
            db = android.database.sqlite.SQLiteDatabase.create(null);
            db.execSQL("create table sms (_id integer primary key, thread_id integer, address text, person integer,"
                    + " date integer, body text, type integer, read integer, protocol integer, reply_path_present integer)");
            return true;
        }
        @Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection,
                String[] args, String order) {
            if (!uri.getPathSegments().isEmpty()) {
                selection = "_id=?";
                args = new String[] {uri.getLastPathSegment()};
            }
            return db.query("sms", projection, selection, args, null, null, order);
        }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return android.content.ContentUris.withAppendedId(uri, db.insert("sms", null, values));
        }
        @Override public int delete(android.net.Uri uri, String s, String[] a) { return db.delete("sms", s, a); }
        @Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    private org.robolectric.android.controller.ActivityController<com.zenrivio.app.MainActivity> openMenu(String entry) {
        org.robolectric.android.controller.ActivityController<com.zenrivio.app.MainActivity> controller = Robolectric.buildActivity(
                com.zenrivio.app.MainActivity.class, new Intent(QuaveVexIntents.SHOW_MAIN_MENU.toString() + ".bk")).setup();
        controller.newIntent(new Intent(QuaveVexIntents.SHOW_MAIN_MENU.toString() + "." + entry));
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Backs up the one text message given, deletes it and puts it back by the restore menu: the message read back. */
    private android.database.Cursor backUpDeleteAndRestore(String body) throws Exception {
        ConfigManager.getInstance(app).setLicenseInfo(3, System.currentTimeMillis() + 86400000L,
                System.currentTimeMillis(), false);
        shadowOf(app).grantPermissions(com.ixsarix.backup.BackupManager.getPermissions(app));
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.READ_SMS);
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY, true);
        Messages messages = org.robolectric.Robolectric.setupContentProvider(Messages.class, "sms");
        android.content.ContentValues sms = new android.content.ContentValues();
        sms.put("address", "+12025550123");
        sms.put("body", body);
        sms.put("date", 1700000000000L);
        sms.put("type", 1);
        android.net.Uri message = app.getContentResolver().insert(android.net.Uri.parse("content://sms"), sms);

        android.view.ViewGroup backup = openMenu("backup").get().findViewById(R.id.content_list);
        for (int i = 0; i < backup.getChildCount(); i++) {
            TextView label = backup.getChildAt(i).findViewById(R.id.label);
            if (app.getString(R.string.ws_menu_backup_sms).equals(label.getText().toString())) {
                ((android.view.View) label.getParent().getParent().getParent()).performClick();
            }
        }
        Await.until(() -> String.join("", server.getData()).contains("</SMS>"));
        app.getContentResolver().delete(message, "_id=?", new String[] {message.getLastPathSegment()});

        android.view.ViewGroup restore = openMenu("restore").get().findViewById(R.id.content_list);
        TextView row = restore.getChildAt(0).findViewById(R.id.label);
        assertEquals(app.getString(R.string.ws_menu_restore_sms), row.getText().toString());
        restore.getChildAt(0).performClick();
        // The duplicate warning first; its OK starts the restore: counts, then the data.
        shadowOf(Looper.getMainLooper()).idle();
        ((com.zenrivio.app.AlertDialogCompat) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();
        android.database.Cursor back = null;
        for (long end = System.currentTimeMillis() + 60000; (back == null || back.getCount() == 0
                || !String.join("|", server.getReceived()).contains("restoredatasent")) && System.currentTimeMillis() < end; Thread.sleep(25)) {
            shadowOf(Looper.getMainLooper()).idle();
            back = messages.query(android.net.Uri.parse("content://sms"), new String[] {"_id", "address", "body", "date", "type"}, null, null, null);
        }
        assertTrue(String.join("|", server.getReceived()), back.moveToFirst());
        assertEquals(message.getLastPathSegment(), back.getString(0));
        return back;
    }

    @Test
    public void aTextMessageBackedUpThenDeletedIsPutBackByTheRestoreMenu() throws Exception {
        android.database.Cursor back = backUpDeleteAndRestore("Meet at 5 & bring <the> key\nlk 1234");
        assertEquals("+12025550123", back.getString(1));
        assertEquals("Meet at 5 & bring <the> key\nlk 1234", back.getString(2));
        assertEquals(1700000000000L, back.getLong(3));
        assertEquals(1, back.getInt(4));
        String sent = String.join("|", server.getReceived());
        assertTrue(sent, sent.matches(".*restorecount .*-m 1.*\\|restoredatasent -t .*"));
    }

    @Test
    public void aLongTextMessageWithAccentsIsPutBackWhole() throws Exception {
        String body = String.join("\n", java.util.Collections.nCopies(300, "\u00c7a co\u00fbte 5 \u20ac \u00e0 Z\u00fcrich"));
        assertEquals(body, backUpDeleteAndRestore(body).getString(2));
    }
    /** The media store: one photo, the file given. */
    public static class OnePhoto extends QueryOnlyProvider {
        static String path;
        @Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection,
                String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            if (uri.getPath().startsWith("/external/images/media")) {
                cursor.addRow(new Object[] {42, path, "beach.jpg", 1700000000L});
            }
            return cursor;
        }
    }

    @Test
    public void aPhotoListedByTheUploadMediaMenuIsPostedInChunksAndThenCountsAsBackedUp() throws Exception {
        ConfigManager.getInstance(app).setLicenseInfo(3, System.currentTimeMillis() + 86400000L,
                System.currentTimeMillis(), false);
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.FILE_CHUNK_SIZE_KB, "1");
        java.io.File photo = new java.io.File(app.getFilesDir(), "beach.jpg");
        byte[] bytes = new byte[1500];
        java.util.Arrays.fill(bytes, (byte) 'p');
        java.nio.file.Files.write(photo.toPath(), bytes);
        OnePhoto.path = photo.getPath();
        Robolectric.setupContentProvider(OnePhoto.class, "media");
        shadowOf(app).grantPermissions(com.ixsarix.backup.BackupManager.getPermissions(app));
        org.robolectric.android.controller.ActivityController<com.zenrivio.app.MainActivity> controller = openMenu("backup");
        android.view.ViewGroup menu = controller.get().findViewById(R.id.content_list);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (app.getString(R.string.ws_menu_backup_media).equals(
                    ((TextView) menu.getChildAt(i).findViewById(R.id.label)).getText().toString())) {
                menu.getChildAt(i).performClick();
            }
        }
        android.widget.ListView list = null;
        for (int i = 0; i < 2400 && (list == null || list.getAdapter().getCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
            list = controller.get().findViewById(android.R.id.list);
        }
        assertEquals(1, list.getAdapter().getCount());
        android.view.View upload = controller.get().findViewById(R.id.ButtonUploadAllNew);
        assertTrue(upload.isEnabled());
        upload.performClick();
        // The file's description first, then its 1,500 bytes in chunks of at most 1 KB at their offsets.
        String sent = String.join("|", waitFor(3));
        assertTrue(sent, sent.matches("datapost .*-t 0 .*\\|datapost .*-l 1500 -o 0\\|datapost .*-l 1500 -o 1024"));
        assertTrue(server.getData().get(0), server.getData().get(0).contains("<Name>beach.jpg</Name>"));
        assertEquals(1024 + 476, server.getData().get(1).length() + server.getData().get(2).length());
        com.ixsarix.backup.BackupManager2 media = com.ixsarix.backup.BackupManager2.getInstance(app, null, null);
        for (int i = 0; i < 2400 && media.isBackupRunning(); i++) {
            Thread.sleep(25);
        }
        assertTrue(media.isBackedUp(list.getAdapter().getView(0, null, list).getId()));
    }
    @Test
    public void withoutWifiAWifiOnlyBackupAsksFirstAndGoesOnOverMobileDataWhenTheUserSaysSo() throws Exception {
        ConfigManager.getInstance(app).setLicenseInfo(3, System.currentTimeMillis() + 86400000L,
                System.currentTimeMillis(), false);
        DataStorage.getInstance(app).setWifiEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY, true);
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities mobile = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(mobile).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(mobile).addTransportType(android.net.NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), mobile);
        shadowOf(app).grantPermissions(com.ixsarix.backup.BackupManager.getPermissions(app));
        Robolectric.setupContentProvider(OneCall.class, "call_log");
        org.robolectric.android.controller.ActivityController<com.zenrivio.app.MainActivity> controller = openMenu("backup");
        android.view.ViewGroup menu = controller.get().findViewById(R.id.content_list);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (app.getString(R.string.ws_menu_backup_call_logs).equals(
                    ((TextView) menu.getChildAt(i).findViewById(R.id.label)).getText().toString())) {
                menu.getChildAt(i).performClick();
            }
        }
        org.robolectric.shadows.ShadowActivity.IntentForResult ask = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(QuaveVexIntents.NO_WIFI_POPUP.getIntentObj(app).getAction(), ask.intent.getAction());
        NoWiFiPopUpActivity popup = Robolectric.buildActivity(NoWiFiPopUpActivity.class, new Intent(ask.intent)).setup().get();
        assertEquals(android.view.View.VISIBLE, popup.findViewById(R.id.ButtonUseData).getVisibility());
        popup.findViewById(R.id.ButtonUseData).performClick();
        assertTrue(popup.isFinishing());
        assertTrue(server.getReceived().isEmpty());
        shadowOf(controller.get()).receiveResult(ask.intent, shadowOf(popup).getResultCode(), null);
        Await.until(() -> String.join("|", server.getReceived()).matches(".*datapost .*-l [1-9][0-9]*.*"));
        String sent = String.join("|", server.getReceived());
        assertTrue(sent, sent.matches(".*datapost .*-l [1-9][0-9]*.*"));
    }
}
