/*
 * Terms-and-conditions dialog built on the single-button base. After the base has filled in the
 * title and description, onCreate relabels the button as OK and appends a tappable terms link to
 * the description, handled by TermsLinkListener. The button itself runs TermsOkClickListener.
 */
package com.renratro.android.verizon.vmsp.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;
import com.renratro.android.verizon.vmsp.view.TextLinkHelper;

public class TMPTermsConditionDialog extends BaseDialogWithSingleAction {
	/**
	 * Set in onCreate by casting the AppSettings instance, so that instance must be this prefs
	 * subclass or the cast throws.
	 */
	VerizonAppPrefs prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base setup runs first, so dialog_desc already holds the description text when
		// addLink is called on it.
		super.onCreate(savedInstanceState);
		prefs = (VerizonAppPrefs) AppSettings
				.getInstance(getApplicationContext());
		((Button) findViewById(R.id.button_ok)).setText(R.string.OK);
		TextLinkHelper.addLink((TextView) findViewById(R.id.dialog_desc),
				getString(R.string.TMPtermsConditionlink),
				getLinkColor(this), new TermsLinkListener(this));
	}

	@Override
	public View.OnClickListener getActionListener() {
		return clickListener2;
	}

	@Override
	public int getTitleResId() {
		return R.string.about_application_name;
	}

	@Override
	public int getDescResId() {
		return R.string.TMPtermsCondition;
	}

	/**
	 * Created at construction, so it exists before the base onCreate calls getActionListener.
	 */
	private final View.OnClickListener clickListener2 = new TermsOkClickListener(this);
	
	/**
	 * The terms link is drawn in the black colour resource.
	 */
	public static int getLinkColor(Context context) {
		return context.getResources().getColor(R.color.black);
	}
}
