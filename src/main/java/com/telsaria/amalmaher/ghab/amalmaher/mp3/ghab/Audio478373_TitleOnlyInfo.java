package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

final class Audio478373_TitleOnlyInfo implements Runnable
{

	final Audio478373 this$0;
	final AudioItem item;

	@Override
	public final void run()
	{
		// Same result as a tag load with no tags, except that access$5500 runs before the fields
		// are set rather than after.
		this$0.removeDialog(3);
		Audio478373.access$5300(this$0);
		Audio478373.access$5500(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio478373.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Audio478373_TitleOnlyInfo(Audio478373 audio478373, AudioItem audioitem)
	{
		this$0 = audio478373;
		item = audioitem;
	}
}
