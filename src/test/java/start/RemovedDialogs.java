package start;

import android.app.Activity;
import android.app.Dialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * For the program's start: an activity's removeDialog dismisses the dialog, as Android's does
 * (Robolectric's only forgets it, so a removed wait dialog stayed on screen).
 */
@Implements(Activity.class)
public class RemovedDialogs extends ShadowActivity {
    @Implementation
    protected void removeDialog(int id) {
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            dialog.dismiss();
        }
        super.removeDialog(id);
    }
}
