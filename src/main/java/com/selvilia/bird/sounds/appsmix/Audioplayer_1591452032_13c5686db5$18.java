/*
 * Runnable that removes dialog 3, then shows dialog 2 for item with only its title and description
 * filled and the other track-info fields blank.
 */
package com.selvilia.bird.sounds.appsmix;

final class Audioplayer_1591452032_13c5686db5$18
implements Runnable
{
    final Audioplayer_1591452032_13c5686db5 owner;
    final AudioItem item;

    Audioplayer_1591452032_13c5686db5$18(final Audioplayer_1591452032_13c5686db5 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Any dialog 3 still open is removed first, so it is gone before dialog 2 appears.
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
