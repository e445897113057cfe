package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

final class Audio478373_TrackInfoListener implements TrackInfoLoadTask.Listener
{

	final Audio478373 this$0;
	final AudioItem item;

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo)
	{
		Audio478373.access$3300(this$0, item, trackinfo);
	}

	@Override
	public final void onTrackInfoError(String s, int i)
	{
		// Only codes -1 and -3 keep the returned text in lastBadHtml. Other codes are ignored.
		switch (i)
		{
		case -1: 
		case -3: 
			this$0.lastBadHtml = s;
			break;
		}
	}

	Audio478373_TrackInfoListener(Audio478373 audio478373, AudioItem audioitem)
	{
		this$0 = audio478373;
		item = audioitem;
	}
}
