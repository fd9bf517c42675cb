/*
 * Builds a dialog from one vertical LinearLayout: the message text, a tappable details line, and
 * Yes and No buttons. Tapping the details line replaces its text with the notify message from
 * BuddyFlowUtils. The buttons are plain Buttons rather than dialog buttons, so a click does not
 * dismiss the dialog; the listeners the caller sets must do that.
 */
package com.ixsarix.activities;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivio.ixsarix.resources.R;
import com.ixsarix.utils.BuddyFlowUtils;

/**
 * Asks whether the buddies are told by text message: a title, the question, a link that shows
 * the message itself, and Yes / No.
 */
public class InformPromptDialog extends Dialog {
	private final Button positive;
	private final Button negative;

	/**
	 * Title, message and details are string resource ids, passed to setTitle(int) and
	 * setText(int).
	 */
	public InformPromptDialog(final Context context, int title, int message, int details) {
		super(context);
		setTitle(title);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(context);
		text.setText(message);
		layout.addView(text);
		final TextView detailsView = new TextView(context);
		detailsView.setText(details);
		detailsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The message is looked up when the line is tapped, not when the dialog is built.
				detailsView.setText(BuddyFlowUtils.getNotifyMessage(context));
			}
		});
		layout.addView(detailsView);
		positive = new Button(context);
		positive.setText(R.string.ws_yes);
		layout.addView(positive);
		negative = new Button(context);
		negative.setText(R.string.ws_no);
		layout.addView(negative);
		setContentView(layout);
	}

	public void setPositiveListener(View.OnClickListener listener) {
		positive.setOnClickListener(listener);
	}

	public void setNegativeListener(View.OnClickListener listener) {
		negative.setOnClickListener(listener);
	}
}
