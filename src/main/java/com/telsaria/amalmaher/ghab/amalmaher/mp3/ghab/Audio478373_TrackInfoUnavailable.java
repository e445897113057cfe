package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import android.widget.Toast;

final class Audio478373_TrackInfoUnavailable
	implements Runnable
{

	final Audio478373 this$0;

	@Override
	public final void run()
	{
		// Removes dialog 3 and shows a long toast instead of any track info.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	Audio478373_TrackInfoUnavailable(Audio478373 audio478373)
	{
		this$0 = audio478373;
	}
}
