package com.zenrivio.vsmandroid;

import android.content.Context;
import android.widget.TextView;

import app.manager.impl.McsUpdateManagerImpl;

import com.ixsarix.utils.DateFormatUtils;
import com.zenrivio.main.VSMUpdateActivity;
import com.zenrivio.testing.Await;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.vsm.resources.R;
import com.zenrivio.vsm.sdk.McsUpdateMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servers.LocalHttpServer;

import static com.zenrivio.vsmandroid.UpdateProgressTest.serveNewerSignatures;
import static com.zenrivio.vsmandroid.UpdateProgressTest.updates;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Its own class (its own process): the scan managers' singletons are this test's, not an earlier test's. */
@RunWith(RobolectricTestRunner.class)
public class UpdateScreenTest {

    /**
     * The update screen (VSMUpdateActivity) tells the new version after an update that installed a newer file, else that
     * it is up to date; its update is the last update and check it shows, and one with nothing newer keeps the last update.
     */
    @Test
    public void theUpdateScreenTellsWhetherANewerFileWasInstalled() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        try (LocalHttpServer server = serveNewerSignatures(ctx)) {
            McsUpdateMgr updates = updates(ctx);
            ConfigStore config = ConfigStore.getInstance(ctx);
            VSMUpdateActivity screen = Robolectric.buildActivity(VSMUpdateActivity.class).setup().get();
            TextView result = (TextView) screen.findViewById(R.id.status);
            String newer = screen.getString(R.string.vsm_str_update_result_new_package);
            String none = screen.getString(R.string.vsm_str_update_result_no_new_package);
            long tapped = System.currentTimeMillis();
            screen.findViewById(R.id.progress_bar_layout).performClick();
            Await.until(() -> result.getText().toString().startsWith(newer));
            assertTrue(McsUpdateManagerImpl.getInstance(ctx).getDATVersion().startsWith("400."));
            assertEquals(newer + updates.getVersion(), result.getText().toString());
            String updatedAt = config.getValue("UPDATE", "LastUpdateDate");
            assertTrue(updatedAt != null && Long.parseLong(updatedAt) >= tapped);
            TextView lastUpdate = (TextView) screen.findViewById(R.id.id_update_last_update_date);
            Await.until(() -> lastUpdate.getText().toString().equals(DateFormatUtils.formatDate(ctx, Long.parseLong(updatedAt))));

            Await.until(() -> updates.getCurrentTask() == null);
            long checked = System.currentTimeMillis();
            screen.findViewById(R.id.progress_bar_layout).performClick();
            Await.until(() -> result.getText().toString().equals(none));
            assertEquals(updatedAt, config.getValue("UPDATE", "LastUpdateDate"));
            assertTrue(Long.parseLong(config.getValue("UPDATE", "LastCheckDate")) >= checked);
        }
    }
}
