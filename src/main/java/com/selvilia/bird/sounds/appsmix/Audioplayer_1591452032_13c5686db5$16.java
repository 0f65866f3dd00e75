/*
 * Callback that passes a playlist result for item on to the owner's track-info display, and keeps
 * the HTML of certain failed loads on the owner.
 */
package com.selvilia.bird.sounds.appsmix;

final class Audioplayer_1591452032_13c5686db5$16
implements MetadataLoader.PlaylistLoadListener
{
    final Audioplayer_1591452032_13c5686db5 owner;
    final AudioItem item;

    Audioplayer_1591452032_13c5686db5$16(final Audioplayer_1591452032_13c5686db5 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Delegates entirely to the owner, which receives both the item the request was made for and
     * its result.
     */
    @Override
    public final void onResult(final PlaylistResult result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(final String html, final int code) {
        // Only these two codes keep the returned HTML. Other errors are ignored.
        if (code == MetadataLoader.ERROR_HTTP || code == MetadataLoader.ERROR_NOT_A_STATUS_PAGE) {
            this.owner.lastBadHtml = html;
        }
    }
}
