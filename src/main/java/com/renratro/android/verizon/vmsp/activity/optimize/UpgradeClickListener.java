package com.renratro.android.verizon.vmsp.activity.optimize;

import android.content.Intent;
import android.view.View;

import com.renratro.android.verizon.vmsp.activity.UpgradeTMPActivity;

/**
 * The tech coach's upgrade button: opens the premium upgrade, whose end (RESULT_FINISH) closes the
 * tech coach too.
 */
class UpgradeClickListener implements View.OnClickListener
{
	private final TechCoachActivity activity;

	UpgradeClickListener( TechCoachActivity activity )
	{
		this.activity = activity;
	}

	@Override
	public void onClick( View view )
	{
		activity.startActivityForResult( new Intent( activity, UpgradeTMPActivity.class ), 0 );
	}
}
