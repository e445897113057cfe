package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

final class Audio478373_TagsListener implements TrackTagsListener
{

	final Audio478373 this$0;
	final AudioItem item;

	@Override
	public final void onTagsLoaded(TrackTags tags)
	{
		// The title always comes from the item. Artist, album and year are empty strings when no
		// tags were read. Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		Audio478373.access$5300(this$0);
		this$0.trackInfoTitle = item.title;
		if (tags != null)
		{
			this$0.trackInfoArtist = tags.artist;
			this$0.trackInfoAlbum = tags.album;
			this$0.trackInfoYear = tags.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio478373.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audio478373.access$5500(this$0);
		this$0.showDialog(2);
	}

	Audio478373_TagsListener(Audio478373 audio478373, AudioItem audioitem)
	{
		this$0 = audio478373;
		item = audioitem;
	}
}
