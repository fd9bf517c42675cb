/*
 * Shows a single help topic. After hiding the window title and loading the layout, it attaches one
 * shared click listener to the header's home and help icons. It then picks a title and an HTML
 * body from the integer extra in the launching intent.
 */
package com.renratro.android.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratro.android.common.ResourceIds;
import com.renratro.android.common.header.BaseActivityWithApplicationHeader;
import com.renratro.android.common.util.AppStrings;

public class HelpDetailsActivity extends BaseActivityWithApplicationHeader
{

    TextView titleView;
    TextView bodyView;
    ImageView homeImageView;
    ImageView helpImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, because Android rejects window features requested
        // after the content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutId());

        this.updateHeader(true, true, true);
        bindViews();
    }

    private int getLayoutId()
    {
        return ResourceIds.Layout.layout_mainhelp_details;
    }

    /**
     * One listener instance serves both header icons; it receives this activity when constructed.
     */
    private View.OnClickListener clickListener = new HelpDetailsClickListener(this);

    private void bindViews()
    {
        homeImageView = findViewById(ResourceIds.Id.application_header_home_imageview);
        helpImageView = findViewById(ResourceIds.Id.application_header_help_imageview);
        homeImageView.setOnClickListener(clickListener);
        helpImageView.setOnClickListener(clickListener);

        titleView = this.findViewById(ResourceIds.Id.help_details_title);
        bodyView = this.findViewById(ResourceIds.Id.help_details_body);

        Intent intent = getIntent();

        if (null != intent)
        {
            // The extra selects which help topic to show.
            int value = intent.getIntExtra("com.renratro.walmart.help.details.extra", 0);

            switch (value)
            {
                case 0:
                    showDetails(ResourceIds.Str.help_screen_app_overview, ResourceIds.Str.help_screen_app_overview_details);
                    break;
                case 1:
                    showDetails(ResourceIds.Str.help_screen_security, ResourceIds.Str.help_screen_security_details);
                    break;
                case 2:
                    showDetails(ResourceIds.Str.help_screen_sync, ResourceIds.Str.help_screen_sync_details);
                    break;
                case 3:
                    showDetails(ResourceIds.Str.help_screen_location, ResourceIds.Str.help_screen_location_details);
                    break;
                case 4:
                    showDetails(ResourceIds.Str.help_screen_app_assist, ResourceIds.Str.help_screen_app_assist_details);
                    break;
                case 5:
                    showDetails(ResourceIds.Str.help_screen_support, ResourceIds.Str.help_screen_mts_details);
                    break;
                case 6:
                    showDetails(ResourceIds.Str.help_screen_website, ResourceIds.Str.help_screen_website_details);
                    break;
                // Values outside 0 to 6 leave the title and body as the layout defines them.
                default:
                    break;
            }
        }
    }

    /**
     * Takes two string resource ids. The title is set directly, while the body is fetched through
     * AppStrings and parsed as HTML, so markup in the resource is shown as styled text.
     */
    private void showDetails(int headerId, int contentId)
    {
        titleView.setText(headerId);
        String helpDetails = AppStrings.getString(this, contentId);
        bodyView.setText(Html.fromHtml(helpDetails));
    }

}
