package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import android.widget.Toast;

final class Audio478337_TrackInfoUnavailable
	implements Runnable
{

	final Audio478337 this$0;

	@Override
	public final void run()
	{
		// Removes dialog 3 and shows a long toast instead of any track info.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	Audio478337_TrackInfoUnavailable(Audio478337 audio478337)
	{
		this$0 = audio478337;
	}
}
