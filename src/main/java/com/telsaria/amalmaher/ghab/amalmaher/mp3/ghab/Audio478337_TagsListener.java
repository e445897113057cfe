/*
 * Takes the tags loaded for one AudioItem and writes them into the Audio478337 screen's track-info
 * fields, then shows dialog 2 built from those fields.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

final class Audio478337_TagsListener implements TrackTagsListener
{
	final Audio478337 activity;
	final AudioItem item;

	@Override
	public final void onTagsLoaded(TrackTags tags)
	{
		// The title always comes from the item. Artist, album and year are empty strings when no
		// tags were read. Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.currentTask = null;
		activity.trackInfoTitle = item.title;
		if (tags != null)
		{
			activity.trackInfoArtist = tags.artist;
			activity.trackInfoAlbum = tags.album;
			activity.trackInfoYear = tags.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// trackInfoShoutcast is blanked in both branches, so no value left from an earlier display
		// is carried over.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		// This is set before showDialog(2), so it is already true when the dialog is created.
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(2);
	}

	Audio478337_TagsListener(Audio478337 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
}
