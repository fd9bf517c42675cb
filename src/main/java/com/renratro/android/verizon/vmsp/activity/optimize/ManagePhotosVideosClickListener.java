package com.renratro.android.verizon.vmsp.activity.optimize;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

/**
 * The storage screen's "manage photos and videos" button: opens the device's pictures.
 */
class ManagePhotosVideosClickListener implements View.OnClickListener
{
	private final StorageActivity activity;

	ManagePhotosVideosClickListener( StorageActivity activity )
	{
		this.activity = activity;
	}

	@Override
	public void onClick( View view )
	{
		activity.startActivity( new Intent( Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI ) );
	}
}
