package com.renratro.android.verizon.vmsp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.common.AppStateUtil;
import com.renratro.android.verizon.vmsp.view.TextLinkHelper;

/**
 * Error screen for the phone number. A link in the note, built from phone_number_error_url, is
 * wired to ErrorNoteClickListener.
 */
public class PhoneNumberErrorActivity extends Activity {

    private TextView errorNote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.error_phone_number_layout);
        setRequestedOrientation(ScreenUtil.getOrientation(getApplicationContext()));

        errorNote = findViewById(R.id.phone_number_error_note);
        // Link data comes from AppStateUtil for this activity.
        TextLinkHelper.addLink(errorNote, getString(R.string.phone_number_error_url), AppStateUtil.getLinkColor(this), new ErrorNoteClickListener(this));
    }


}
