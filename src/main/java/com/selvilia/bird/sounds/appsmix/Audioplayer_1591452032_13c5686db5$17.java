/*
 * Callback that fills the owner's track-info fields for item from the TrackInfo it receives,
 * leaving artist, album and year blank when none came back. It then removes dialog 3 and shows
 * dialog 2.
 */
package com.selvilia.bird.sounds.appsmix;

final class Audioplayer_1591452032_13c5686db5$17
implements TrackInfoCallback
{
    final Audioplayer_1591452032_13c5686db5 owner;
    final AudioItem item;

    Audioplayer_1591452032_13c5686db5$17(final Audioplayer_1591452032_13c5686db5 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // Title and description always come from the item. Only artist, album and year depend on
        // the lookup, and the shoutcast field is cleared either way.
        if (trackInfo != null) {
              this.owner.trackInfoArtist = trackInfo.artist;
              this.owner.trackInfoAlbum = trackInfo.album;
              this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
