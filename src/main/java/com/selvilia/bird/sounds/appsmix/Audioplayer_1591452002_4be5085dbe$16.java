/*
 * Load listener for one AudioItem: it passes a result, together with that item, to the outer
 * object's showTrackInfo, and it keeps the message from certain load errors in the outer object's
 * loadErrorMessage.
 */
package com.selvilia.bird.sounds.appsmix;

final class Audioplayer_1591452002_4be5085dbe$16 implements MetadataLoader.PlaylistLoadListener { Audioplayer_1591452002_4be5085dbe$16(Audioplayer_1591452002_4be5085dbe outer, AudioItem audioItem) {
this.outer = outer;
this.audioItem = audioItem;
}

@Override public final void onResult(PlaylistResult playlistResult) {
Audioplayer_1591452002_4be5085dbe.showTrackInfo(this.outer, audioItem, playlistResult);
}

/**
 * Only these two response codes store the message in loadErrorMessage. Any other code is dropped.
 */
@Override public final void onError(String errorMessage, int responseCode) {
if ((responseCode == MetadataLoader.ERROR_HTTP)
|| (responseCode == MetadataLoader.ERROR_NOT_A_STATUS_PAGE)) {
this.outer.loadErrorMessage = errorMessage;
}
}

final Audioplayer_1591452002_4be5085dbe outer;
final AudioItem audioItem;
}
