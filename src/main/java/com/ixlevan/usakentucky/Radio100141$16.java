package com.ixlevan.usakentucky;

final class Radio100141$16
  implements TrackInfoCallback
{
  final Radio100141 radio;
  final AudioItem item;

  Radio100141$16(Radio100141 paramRadio, AudioItem paramAudioItem)
  {
    this.radio = paramRadio;

    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.radio.removeDialog(3);
    this.radio.pendingTrackInfoTask = null;
    this.radio.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.radio.trackInfoArtist = paramTrackInfo.artist;
      this.radio.trackInfoAlbum = paramTrackInfo.album;
      this.radio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.pendingTrackInfoItem = null;
    this.radio.showDialog(2);
  }
}
