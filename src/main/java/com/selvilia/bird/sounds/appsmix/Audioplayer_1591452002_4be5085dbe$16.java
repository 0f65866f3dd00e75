package com.selvilia.bird.sounds.appsmix;

final class Audioplayer_1591452002_4be5085dbe$16 implements MetadataLoader.PlaylistLoadListener { Audioplayer_1591452002_4be5085dbe$16(Audioplayer_1591452002_4be5085dbe this$0, AudioItem val$audioItem) {
this.outer = this$0;
this.audioItem = val$audioItem;
}

@Override public final void onResult(PlaylistResult playlistResult) {
Audioplayer_1591452002_4be5085dbe.access$3300(this.outer, audioItem, playlistResult);
}

/**
 * Only response codes -3 and -1 store the message in loadErrorMessage. Any other code is dropped.
 */
@Override public final void onError(String errorMessage, int responseCode) {
if ((responseCode == -3)
|| (responseCode == -1)) {
this.outer.loadErrorMessage = errorMessage;
}
}

final Audioplayer_1591452002_4be5085dbe outer;
final AudioItem audioItem;
}
