package com.renratro.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renratro.android.common.ResourceIds;

import java.util.Locale;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * ApplicationHeaderView showed at the header of activity
 */
public class ApplicationHeaderView extends LinearLayout {
    private final Logger log = LoggerFactory.getLogger(ApplicationHeaderView.class);

    /**
     * This is the constructor used when the view is inflated from XML.
     */
    public ApplicationHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateHeader(attrs);
    }

    /**
     * The header is inflated with a null root, so layout params on its root element are ignored.
     * addView gives it default LinearLayout params instead.
     */
    protected void inflateHeader(AttributeSet attrs) {
        Context ctx = getContext();

        LayoutInflater mInflater = LayoutInflater.from(ctx);

        View header = mInflater.inflate(ResourceIds.Layout.application_header, null);

        addView(header);
    }

    /**
     * These setters look up child views by id on each call. They fail with NullPointerException if
     * the inflated header lacks that id.
     */
    public void setHomeIconVisibility(boolean visible) {
        ImageView iconimageview = getHomeIconView();
        iconimageview.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * A null brand or "none" (any case) leaves the current logo as it is. Locale.US keeps the
     * lowercasing independent of device locale, so "Foo" becomes header_logo_foo.
     */
    public void setHeaderLogo(String brand) {
        if (brand != null && !brand.toLowerCase(Locale.US).equals("none")) {
            try {
                String resourceName = "header_logo_" + brand.toLowerCase(Locale.US);

                Context context = getContext();
                // getIdentifier returns 0 when no drawable has that name.
                int resourceId = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());

                ImageView headerLogoImageView = getLogoView();

                headerLogoImageView.setImageResource(resourceId);
            } catch (Exception e) {
                log.error("Error setting brand logo of " + brand + " as title image", e);
            }
        }
    }

    /**
     * Set divider view between icon and header
     */
    public void setDividerVisibility(boolean visible) {
        View dividerview = getDividerView();
        dividerview.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Set visibility of the help icon
     */
    public void setHelpIconVisibility(boolean visible) {
        ImageView helpImageView = getHelpIconView();
        helpImageView.setVisibility(visible ? VISIBLE : GONE);
    }

    private ImageView getHelpIconView() {
        return (ImageView) findViewById(ResourceIds.Id.application_header_help_imageview);
    }

    private ImageView getHomeIconView() {
        return (ImageView) findViewById(ResourceIds.Id.application_header_home_imageview);
    }

    private View getDividerView() {
        return findViewById(ResourceIds.Id.application_header_divider);
    }

    private ImageView getLogoView() {
        return (ImageView) findViewById(ResourceIds.Id.application_header_imageview);
    }
}
