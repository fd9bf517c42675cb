package com.ixsarix.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zenrivio.ixsarix.resources.R;
import com.ixsarix.utils.AlarmPlayer;

/**
 * Sounds the alarm on a phone that cannot show the lock screen, until the user stops it.
 */
public class AlarmActivity extends Activity {
	private AlarmPlayer player;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button stop = new Button(this);
		stop.setText(R.string.ws_alarm_stop);
		stop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setContentView(stop);
		player = new AlarmPlayer(this);
		player.play(R.raw.alarm, true, true);
	}

	@Override
	protected void onDestroy() {
		player.stop(true, true);
		super.onDestroy();
	}
}
