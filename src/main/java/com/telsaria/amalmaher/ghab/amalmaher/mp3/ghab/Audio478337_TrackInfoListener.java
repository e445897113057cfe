package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

final class Audio478337_TrackInfoListener implements TrackInfoLoadTask.Listener
{
	final Audio478337 this$0;
	final AudioItem item;

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo)
	{
		Audio478337.access$3300(this$0, item, trackinfo);
	}

	@Override
	public final void onTrackInfoError(String s, int i)
	{
		// Only codes -1 and -3 keep the returned text in lastHtml. Other codes are ignored.
		switch (i)
		{
		case -1: 
		case -3: 
			this$0.lastHtml = s;
			break;
		}
	}

	Audio478337_TrackInfoListener(Audio478337 audio478337, AudioItem audioitem)
	{
		this$0 = audio478337;
		item = audioitem;
	}
}
