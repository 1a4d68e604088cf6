/*
 * Tests the music panel against media sessions faked in Robolectric. session() builds a
 * MediaController on a fresh MediaSession, gives it metadata and a playback state, and registers
 * it with the MediaSessionManager shadow so that it is reported as active. Button presses are read
 * back from the transport controls' shadow, and icons are compared by the resource id they were
 * loaded from. Two shadows change behaviour per test: RefusedAccess makes getActiveSessions throw
 * SecurityException, and CountedPolls counts playback-state reads to measure the panel's update
 * loop. The last test covers the check of the enabled_notification_listeners secure setting.
 */
package com.garvemex;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.shadows.ShadowTransportControls;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class NowPlayingPanelTest {

    /** The host refusing notification access. */
    @Implements(MediaSessionManager.class)
    public static class RefusedAccess extends ShadowMediaSessionManager {
        @Implementation
        @Override
        protected List<MediaController> getActiveSessions(ComponentName listener) {
            // A SecurityException is what the platform raises when a caller is not allowed to list
            // sessions.
            throw new SecurityException("notification access refused");
        }
    }

    /** A session counting how often its playback state is read. */
    @Implements(MediaController.class)
    public static class CountedPolls extends ShadowMediaController {
        /**
         * Each playback-state read adds one; the test sets the counter to zero before each
         * measured interval.
         */
        static int polls;

        @Implementation
        @Override
        protected PlaybackState getPlaybackState() {
            polls++;
            // The stored state is still returned, so the panel shows the same thing with or
            // without counting.
            return super.getPlaybackState();
        }
    }

    static MediaController session(MediaMetadata metadata, int state, long position) {
        Context context = RuntimeEnvironment.getApplication();
        // Each call makes a new session, and its token ties the controller to it.
        MediaController controller = new MediaController(context,
                new MediaSession(context, "player").getSessionToken());
        shadowOf(controller).setMetadata(metadata);
        // Positions are in milliseconds, and speed 1 makes the reported position advance one
        // second per second of clock time.
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder().setState(state, position, 1f).build());
        // Adding the controller makes it part of the manager's active-session list.
        shadowOf((MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(controller);
        return controller;
    }

    static long lastAction(MediaController controller) {
        // Gives the PlaybackState ACTION_ constant of the last transport call made on this
        // controller.
        return Shadow.<ShadowTransportControls>extract(controller.getTransportControls()).getLastPerformedAction();
    }

    static String text(LauncherActivity a, int id) {
        return PhonePanelTest.text(a.findViewById(R.id.panelContainer), id);
    }

    static int icon(LauncherActivity a, int id) {
        // Icons are compared by the resource they were created from, not by their pixels.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static LauncherActivity openMusic() {
        LauncherActivity a = LauncherActivityTest.start();
        // Opens the panel directly, without going through the dock.
        a.showMusic();
        return a;
    }

    @Test
    public void dockMusicShowsPlayingSessionAndControlsIt() {
        // The art is checked with assertSame, so the panel must show this same Bitmap object.
        Bitmap art = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The duration of 245000 ms is 245 s, which displays as "4:05"; the position of 65000 ms
        // displays as "1:05".
        MediaController player = session(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Road Song")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "The Drivers")
                .putString(MediaMetadata.METADATA_KEY_ALBUM, "Highway")
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, 245000).build(),
                PlaybackState.STATE_PLAYING, 65000);
        // The session is registered before start; dock child 1 is the music entry, the second of
        // the three dock entries.
        LauncherActivity a = LauncherActivityTest.start();
        ((RecyclerView) a.findViewById(R.id.dock)).getChildAt(1).performClick();
        LauncherActivityTest.idle();

        assertEquals("Road Song", text(a, R.id.trackTitle));
        assertEquals("The Drivers", text(a, R.id.trackArtist));
        assertEquals("Highway", text(a, R.id.trackAlbum));
        assertSame(art, ((BitmapDrawable) ((ImageView) a.findViewById(R.id.albumArt)).getDrawable()).getBitmap());
        assertEquals("4:05", text(a, R.id.totalTime));
        assertEquals("1:05", text(a, R.id.currentTime));
        // While playing, the button shows the pause icon, and tapping it sends ACTION_PAUSE.
        assertEquals(R.drawable.ic_pause, icon(a, R.id.btnPlayPause));

        a.findViewById(R.id.btnPlayPause).performClick();
        assertEquals(PlaybackState.ACTION_PAUSE, lastAction(player));
        a.findViewById(R.id.btnPrev).performClick();
        assertEquals(PlaybackState.ACTION_SKIP_TO_PREVIOUS, lastAction(player));
        a.findViewById(R.id.btnNext).performClick();
        assertEquals(PlaybackState.ACTION_SKIP_TO_NEXT, lastAction(player));

        // The panel's own back button empties and hides the shared container.
        a.findViewById(R.id.btnMusicBack).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.panelContainer).getVisibility());
    }

    @Test
    public void missingFieldsFallBackAndSessionChangesUpdateThePanel() {
        // Empty metadata, paused at position 0, to exercise every fallback.
        MediaController player = session(new MediaMetadata.Builder().build(), PlaybackState.STATE_PAUSED, 0);
        LauncherActivity a = openMusic();
        assertEquals("Unknown", text(a, R.id.trackTitle));
        assertEquals("Unknown Artist", text(a, R.id.trackArtist));
        // With no album art, the music app icon is shown instead.
        assertEquals(R.drawable.ic_music_app, icon(a, R.id.albumArt));
        assertEquals(R.drawable.ic_play, icon(a, R.id.btnPlayPause));
        a.findViewById(R.id.btnPlayPause).performClick();
        // While paused, the same button sends ACTION_PLAY.
        assertEquals(PlaybackState.ACTION_PLAY, lastAction(player));

        MediaMetadata next = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Next Song").build();
        // The stored value is set before the callback fires, so any later read of the controller
        // agrees with the change the callback delivers.
        shadowOf(player).setMetadata(next);
        shadowOf(player).executeOnMetadataChanged(next);
        PlaybackState playing = new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 3000, 1f).build();
        shadowOf(player).setPlaybackState(playing);
        shadowOf(player).executeOnPlaybackStateChanged(playing);
        LauncherActivityTest.idle();
        assertEquals("Next Song", text(a, R.id.trackTitle));
        assertEquals(R.drawable.ic_pause, icon(a, R.id.btnPlayPause));
        // 3000 ms displays as "0:03": minutes without a leading zero, seconds always as two
        // digits.
        assertEquals("0:03", text(a, R.id.currentTime));
    }

    @Test
    @Config(shadows = CountedPolls.class)
    public void progressRunsOnWithOneUpdateLoopUntilTheLauncherCloses() {
        session(new MediaMetadata.Builder().build(), PlaybackState.STATE_PLAYING, 65000);
        // The controller is kept so that the activity can be destroyed later in the test.
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity a = launcher.get();
        // Showing, hiding and showing again reuses one panel; the measurement below shows that
        // this leaves a single update loop.
        a.showMusic();
        a.hideMusic();
        a.showMusic();
        LauncherActivityTest.idle();

        CountedPolls.polls = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Ten reads in ten seconds means one read per second; a second loop would double the
        // count.
        assertEquals(10, CountedPolls.polls);
        // The 65 s starting position plus the looper time that has passed since the state was set
        // gives 75 s, shown as "1:15".
        assertEquals("1:15", text(a, R.id.currentTime));

        // Destroy releases the music panel, so no reads follow in the next 3 s.
        launcher.destroy();
        CountedPolls.polls = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, CountedPolls.polls);
    }

    @Test
    public void noSessionShowsNotPlaying() {
        // With no controller registered, the title falls back to "Not Playing".
        assertEquals("Not Playing", text(openMusic(), R.id.trackTitle));
    }

    @Test
    @Config(shadows = RefusedAccess.class)
    public void refusedNotificationAccessShowsNotPlaying() {
        // A refused session list is shown the same way as having no session.
        assertEquals("Not Playing", text(openMusic(), R.id.trackTitle));
    }

    @Test
    public void isEnabledOnlyWhenThisPackageListens() {
        Context context = RuntimeEnvironment.getApplication();
        // The setting holds package/class names separated by ':'; it is false while only another
        // package is listed and true once this package's listener is added.
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners",
                "org.example.other/org.example.other.Listener");
        assertFalse(com.garvemex.Music.NotificationListener.isEnabled(context));
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners",
                "org.example.other/org.example.other.Listener:com.garvemex/com.garvemex.NotificationListener");
        assertTrue(com.garvemex.Music.NotificationListener.isEnabled(context));
    }
}
