/*
 * Ends a track-info request for the Audio478373 screen that produced nothing. The activity serves
 * both to remove the dialog and as the toast's Context.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import android.widget.Toast;

final class Audio478373_TrackInfoUnavailable
	implements Runnable
{

	final Audio478373 activity;

	@Override
	public final void run()
	{
		// Removes dialog 3 and shows a long toast instead of any track info.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio478373_TrackInfoUnavailable(Audio478373 activity)
	{
		this.activity = activity;
	}
}
