/*
 * Time picker preference that renders its summary as HTML and indents its row on non-tablet
 * devices. The XML constructor converts integer dp resources to pixels, while the programmatic one
 * takes pixel values as given. onBindView adds the indents to the default horizontal padding,
 * which is captured from the first bound row into static fields shared by every instance.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.vsm.resources.R;
import com.ixsarix.utils.CommonPhoneUtils;

public class IndentTimePickerPreference extends TimePickerPreference {

    private int leftIndent;
    private int rightIndent;

    /**
     * Set to -1 until the first bind, which caches that row's padding. Later binds reuse the
     * cached value, so rebinding a view whose padding was already changed does not stack the
     * indents.
     */
    private static int defaultLeftPadding = -1;
    private static int defaultRightPadding = -1;

    public IndentTimePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources res = context.getResources();

        DisplayMetrics displayMetrics = res.getDisplayMetrics();
        int leftIndentdp = res
                .getInteger(R.integer.vsm_pref_first_level_left_indent);
        // applyDimension scales by screen density: 16 dp at density 2.0 gives 32 px, truncated to
        // int.
        leftIndent = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, leftIndentdp, displayMetrics);

        int rightIndentdp = res
                .getInteger(R.integer.vsm_pref_first_level_right_indent);
        rightIndent = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, rightIndentdp, displayMetrics);
    }

    public IndentTimePickerPreference(Context context, int indentationLeft,
            int indentationRight) {
        super(context);
        leftIndent = indentationLeft;
        rightIndent = indentationRight;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView summaryTextView = (TextView) view
                .findViewById(android.R.id.summary);
        if (summaryTextView != null) {
            // The summary is parsed again as HTML so that markup in summary strings shows as
            // styled text.
            CharSequence CharSequence = summaryTextView.getText();
            String htmlString = CharSequence.toString();
            summaryTextView.setText(Html.fromHtml(htmlString));
        }

        if (defaultLeftPadding == -1) {
            defaultLeftPadding = view.getPaddingLeft();
        }

        if (defaultRightPadding == -1) {
            defaultRightPadding = view.getPaddingRight();
        }

        boolean isTablet = CommonPhoneUtils.isTablet(getContext());

        // A value of -1 marks an indent as unset, but if either side is set the padding uses both
        // values as they are.
        if (!isTablet) {
            if (leftIndent != -1) {
                view.setPadding(defaultLeftPadding + leftIndent,
                        view.getPaddingTop(), defaultRightPadding + rightIndent,
                        view.getPaddingBottom());
            }

            if (rightIndent != -1) {
                view.setPadding(defaultLeftPadding + leftIndent,
                        view.getPaddingTop(), defaultRightPadding + rightIndent,
                        view.getPaddingBottom());
            }
        }
    }
}
