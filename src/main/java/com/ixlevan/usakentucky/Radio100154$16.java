/*
 * Receives the result of a track-info lookup for one audio item, closes dialog 3, clears the outer
 * activity's pending task and item, copies the item's title and description and the lookup's
 * artist, album and year into its fields, then opens dialog 2.
 */
package com.ixlevan.usakentucky;

final class Radio100154$16 implements TrackInfoCallback
{
  final Radio100154 outer;
  final AudioItem item;

  Radio100154$16(Radio100154 radio, AudioItem audioitem)
  {
    super();
    outer = radio;
    item = audioitem;
  }

  // Shows the track info dialog with the received track info, if any
  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    outer.removeDialog(3);
    outer.trackInfoTask = null;
    outer.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings.
    if (trackinfo != null)
    {
      outer.trackInfoArtist = trackinfo.artist;
      outer.trackInfoAlbum = trackinfo.album;
      outer.trackInfoYear = trackinfo.year;
    } else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.pendingTrackInfoItem = null;
    outer.showDialog(2);
  }
}
