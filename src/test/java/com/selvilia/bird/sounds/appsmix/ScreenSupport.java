package com.selvilia.bird.sounds.appsmix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs a screen as a user does: the app's services hosted (AppHost), its remote playlists, streams
 * and status pages served from 127.0.0.1 (LocalServer), the screen opened from the dashboard.
 */
final class ScreenSupport implements AutoCloseable {
    static final String FEED = "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Garden Birds Podcast</title><itunes:author>Garden Club</itunes:author>"
            + "<item><title>Song thrush</title><description>Thrush at dawn</description><pubDate>Mon, 02 Jun 2025 06:00:00 GMT</pubDate>"
            + "<enclosure url=\"" + LocalServer.BASE + "/thrush.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Goldfinch</title><enclosure url=\"" + LocalServer.BASE + "/goldfinch.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";
    /** A station's status page: listeners, on the air, peak, max, unique, bitrate, song. */
    static final String STATUS_PAGE = "<html><body>12,1,40,100,9,128,Nightingale live</body></html>";

    final LocalServer server;
    final AppHost host;

    ScreenSupport(String... feedPaths) throws Exception {
        Isolation.reset();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new LocalServer();
        for (String path : feedPaths) {
            server.files.put(path, FEED.getBytes(StandardCharsets.UTF_8));
        }
        server.files.put("/7.html", STATUS_PAGE.getBytes(StandardCharsets.UTF_8));
        for (String episode : new String[] {"/thrush.mp3", "/goldfinch.mp3", "/nuthatch.mp3"}) {
            server.files.put(episode, new byte[3000]);
        }
        host = new AppHost();
    }

    /** Opens the screen from its dashboard tile, with extras on the intent as the app adds them. */
    <A extends Activity> ActivityController<A> openFromDashboard(Class<A> screen, Intent extras) {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().visible().get();
        RecyclerView grid = dashboard.findViewById(R.id.dashboard_grid);
        int tile = Arrays.asList(dashboard.getResources().getStringArray(R.array.activity_000_classes)).indexOf(screen.getName());
        assertTrue(screen + " is on the dashboard", tile >= 0);
        grid.measure(0, 0);
        grid.layout(0, 0, 480, 4000);
        grid.findViewHolderForAdapterPosition(tile).itemView.performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        if (extras != null) {
            intent.putExtras(extras);
        }
        ActivityController<A> controller = Robolectric.buildActivity(screen, intent).setup().visible();
        settle();
        return controller;
    }

    /** Lets the services, broadcasts and the main thread finish what they were asked. */
    void settle() {
        host.runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row titles the screen's list shows. */
    static List<String> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 8000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    static void tapRow(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 8000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Picks an item of a track's context menu: its group is the action, its id the track. */
    static void contextItem(Activity screen, int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Override
    public void close() {
        server.close();
    }
}
