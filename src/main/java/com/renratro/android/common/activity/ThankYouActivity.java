/*
 * Shows the thank_you layout and, on close, starts the nextActivity Intent it was given, if any,
 * before finishing. When the launching Intent sets the store-link extra, a TextView with a
 * LinkClickListener is inserted into the layout.
 */
package com.renratro.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratro.android.common.R;

public class ThankYouActivity extends Activity {

    protected Intent nextIntent;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.thank_you);

        Intent intent = getIntent();

        if (intent != null) {

            // A missing extra defaults to false, so no link view is added.
            boolean showGooglePlayLink = intent.getBooleanExtra("com.renratro.android.extra.show.google.play.link.on.thank.you.page", false);

            if (showGooglePlayLink) {

                LinearLayout thankYouLayout = findViewById(R.id.thank_you_layout);
                addLinkView(thankYouLayout);
            }

            // Stays null when absent, in which case clickClose only finishes.
            nextIntent = intent.getParcelableExtra("nextActivity");
        }
    }

    /**
     * @param view The item being clicked
     */
    public final void clickClose(View view) {
        if (null != nextIntent) {
            startActivity(nextIntent);
        }
        finish();
    }

    /**
     * Inserts at index 2, so the layout must already hold at least two children.
     */
    private void addLinkView(ViewGroup thankYouLayout) {
        TextView linkGoogleTextView = new TextView(this);
        ViewGroup.LayoutParams linkGoogleLayoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linkGoogleTextView.setLayoutParams(linkGoogleLayoutParams);
        // The listener is given this activity.
        linkGoogleTextView.setOnClickListener(new LinkClickListener(this));
        thankYouLayout.addView(linkGoogleTextView, 2);
    }
}
