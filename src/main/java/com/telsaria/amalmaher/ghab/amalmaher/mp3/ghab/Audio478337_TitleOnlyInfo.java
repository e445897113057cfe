/*
 * Fills the Audio478337 screen's track-info fields from the item's title and description only,
 * leaves every tag field empty, and shows dialog 2.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

final class Audio478337_TitleOnlyInfo implements Runnable
{

	final Audio478337 activity;
	final AudioItem item;

	@Override
	public final void run()
	{
		// Same result as a tag load with no tags, except that pendingItem is cleared before the
		// fields are set rather than after.
		activity.removeDialog(3);
		activity.currentTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		// This is set before showDialog(2), so the dialog sees it as true when it is built.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	Audio478337_TitleOnlyInfo(Audio478337 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
}
