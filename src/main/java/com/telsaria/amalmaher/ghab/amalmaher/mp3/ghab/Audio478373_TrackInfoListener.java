/*
 * Forwards the outcome of a track-info load for one AudioItem to the Audio478373 screen. A loaded
 * TrackInfo goes to showTrackInfo together with the item. An error only records the stream URL,
 * and only for some codes.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

final class Audio478373_TrackInfoListener implements TrackInfoLoadTask.Listener
{

	final Audio478373 activity;
	final AudioItem item;

	@Override
	public final void onTrackInfoLoaded(TrackInfo info)
	{
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onTrackInfoError(String streamUrl, int code)
	{
		// Only codes -1 and -3 keep the stream URL in lastBadHtml. Other codes are ignored.
		switch (code)
		{
		case -1: 
		case -3: 
			activity.lastBadHtml = streamUrl;
			break;
		}
	}

	Audio478373_TrackInfoListener(Audio478373 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
}
