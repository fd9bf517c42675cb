package com.renratro.android.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renratro.android.common.ResourceIds;

/**
 * Menu button with an icon, a title and an optional description
 */
public class MainMenuButton extends RelativeLayout {
    public MainMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    public MainMenuButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        applyAttributes(attrs);
    }

    /**
     * This is final because it runs from the constructors. An override of
     * getMainMenuButtonLayoutID also runs during construction, so it must not rely on subclass
     * fields, which are not yet set.
     */
    protected final void applyAttributes(AttributeSet attrs) {
        Context ctx = getContext();

        LayoutInflater mInflater = LayoutInflater.from(ctx);

        View button = mInflater.inflate(getMainMenuButtonLayoutID(), null);
        addView(button);

        // attrs is null when the button is created in code. In that case only the layout is
        // inflated.
        if (attrs != null) {
            TypedArray typedArray = ctx.obtainStyledAttributes(attrs, ResourceIds.Styleable.MainMenuButton);

            // getIndexCount/getIndex cover only attributes actually set. Unset ones keep whatever
            // the inflated layout defines.
            int n = typedArray.getIndexCount();
            for (int i = 0; i < n; i++) {
                int attr = typedArray.getIndex(i);

                if (attr == ResourceIds.Styleable.MainMenuButton_buttonIcon) {
                    int engIcon = typedArray.getResourceId(attr, 0);
                    // Resource id 0 means no icon was given, so the layout's image stays.
                    if (engIcon != 0) {
                        ImageView iv = getIconImageView();
                        iv.setImageResource(engIcon);
                    }
                } else if (attr == ResourceIds.Styleable.MainMenuButton_buttonTitle) {
                    String title = typedArray.getString(attr);
                    TextView tv = (TextView) findViewById(ResourceIds.Id.main_menu_button_title_textview);
                    tv.setText(title);
                } else if (attr == ResourceIds.Styleable.MainMenuButton_buttonDescription) {
                    String description = typedArray.getString(attr);
                    TextView tv = getDescriptionView();
                    tv.setText(description);
                    // Only the XML attribute makes the description visible. setButtonDescription
                    // and setDescriptionText change text only, not visibility.
                    tv.setVisibility(View.VISIBLE);
                }
            }
            // The TypedArray must not be used after recycle.
            typedArray.recycle();
        }
    }

    protected int getMainMenuButtonLayoutID() {
        return ResourceIds.Layout.main_menu_button;
    }

    public void setButtonDescription(String description) {
        TextView tv = getDescriptionView();
        tv.setText(description);
    }

    public void setButtonDescription(SpannableStringBuilder description) {
        TextView tv = getDescriptionView();
        tv.setText(description);
    }

    private TextView getDescriptionView() {
        return (TextView) findViewById(ResourceIds.Id.main_menu_button_description_textview);
    }

    public void setDescriptionText(String text) {
        TextView tv = getDescriptionView();
        tv.setText(text);
    }

    public ImageView getIconImageView() {
        return (ImageView) findViewById(ResourceIds.Id.main_menu_button_icon_imageview);
    }
}
