/*
 * Builds a now-playing screen that mirrors the first active media session: title, artist, album,
 * art, a progress bar counted in seconds, and play, previous and next buttons. refresh() drops any
 * old callback and timer, looks up sessions through the notification listener component, and
 * starts a once-a-second main-thread loop. Controller callbacks push metadata and state changes
 * onto the UI thread, and the buttons send transport commands to the same controller. With no
 * session, or no access to sessions, the panel shows a not-playing placeholder.
 */
package com.garvemex;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

public class NowPlayingPanel {

    private final AppCompatActivity activity;
    private final View rootView;

    private TextView trackTitle;
    private TextView trackArtist;
    private TextView trackAlbum;
    private ImageView albumArt;
    private ImageView btnPlayPause;
    private ImageView btnPrev;
    private ImageView btnNext;
    private SeekBar progressBar;
    private TextView currentTime;
    private TextView totalTime;

    /**
     * Null until refresh finds a session. Each method that uses it checks for null first.
     */
    private MediaController activeController;
    private MediaController.Callback controllerCallback;
    /**
     * Bound to the main looper, so the progress loop's view updates run on the UI thread.
     */
    private Handler updateHandler;
    /**
     * False unless the host is the launcher activity and it reports dark mode.
     */
    private boolean isDark;

    public NowPlayingPanel(AppCompatActivity activity) {
        this.activity = activity;
        this.updateHandler = new Handler(Looper.getMainLooper());

        if (activity instanceof LauncherActivity) {
            this.isDark = ((LauncherActivity) activity).isDarkMode();
        }

        // Inflated with no parent and exposed only through getView().
        rootView = LayoutInflater.from(activity)
                .inflate(R.layout.panel_now_playing, null);

        trackTitle = rootView.findViewById(R.id.trackTitle);
        trackArtist = rootView.findViewById(R.id.trackArtist);
        trackAlbum = rootView.findViewById(R.id.trackAlbum);
        albumArt = rootView.findViewById(R.id.albumArt);
        btnPlayPause = rootView.findViewById(R.id.btnPlayPause);
        btnPrev = rootView.findViewById(R.id.btnPrev);
        btnNext = rootView.findViewById(R.id.btnNext);
        progressBar = rootView.findViewById(R.id.progressBar);
        currentTime = rootView.findViewById(R.id.currentTime);
        totalTime = rootView.findViewById(R.id.totalTime);

        ImageView btnBack = rootView.findViewById(R.id.btnMusicBack);
        btnBack.setOnClickListener(v -> {
            if (activity instanceof LauncherActivity)
                ((LauncherActivity) activity).hideMusic();
        });

        btnPlayPause.setOnClickListener(v -> togglePlayPause());
        btnPrev.setOnClickListener(v -> skipPrev());
        btnNext.setOnClickListener(v -> skipNext());

        // Applied after every view field is bound, since the dark styling recolors those views.
        if (isDark) applyDarkMode();
    }

    public View getView() {
        return rootView;
    }

    /**
     * Each call releases the previous controller callback and one-second update, then starts them
     * again for the current session.
     */
    public void refresh() {
        // Release comes first, so a second refresh does not leave the old callback registered or
        // run two update loops at once.
        release();
        findActiveMediaSession();
        startProgressUpdates();
    }

    private void findActiveMediaSession() {
        try {
            MediaSessionManager msm = (MediaSessionManager) activity.getSystemService(Context.MEDIA_SESSION_SERVICE);
            if (msm == null) {
                showNoMedia();
                return;
            }

            // getActiveSessions needs a notification listener component that has been granted
            // access. Without it the call throws SecurityException, which is caught below and
            // shows the placeholder.
            ComponentName cn = new ComponentName(activity, NotificationListener.class);
            List<MediaController> controllers = msm.getActiveSessions(cn);

            if (controllers != null && !controllers.isEmpty()) {
                // Only the first controller in the list is followed. The callback is registered
                // after the initial metadata and state are drawn.
                activeController = controllers.get(0);
                updateMetadata();
                updatePlaybackState();

                controllerCallback = new MediaController.Callback() {
                    @Override
                    public void onMetadataChanged(MediaMetadata metadata) {
                        // Each callback ignores the value it is passed and re-reads the controller
                        // on the UI thread before touching views.
                        activity.runOnUiThread(() -> updateMetadata());
                    }

                    @Override
                    public void onPlaybackStateChanged(PlaybackState state) {
                        activity.runOnUiThread(() -> updatePlaybackState());
                    }
                };
                activeController.registerCallback(controllerCallback);
            } else {
                showNoMedia();
            }
        } catch (SecurityException e) {
            showNoMedia();
        }
    }

    /**
     * A controller with no metadata falls back to the placeholder. A missing title or artist gets
     * a default label. Album art is read from the album-art key first, then the general art key,
     * then the music icon.
     */
    private void updateMetadata() {
        if (activeController == null) return;

        MediaMetadata metadata = activeController.getMetadata();
        if (metadata == null) {
            showNoMedia();
            return;
        }

        String title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
        String artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
        String album = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM);
        Bitmap art = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
        if (art == null)
            art = metadata.getBitmap(MediaMetadata.METADATA_KEY_ART);

        // Duration arrives in milliseconds and the bar counts whole seconds, so 215000 ms gives a
        // max of 215 and a total of 3:35. A zero or missing duration leaves the previous max and
        // total label in place.
        long duration = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);

        trackTitle.setText(title != null ? title : "Unknown");
        trackArtist.setText(artist != null ? artist : "Unknown Artist");
        trackAlbum.setText(album != null ? album : "");

        if (art != null) {
            albumArt.setImageBitmap(art);
        } else {
            albumArt.setImageResource(R.drawable.ic_music_app);
        }

        if (duration > 0) {
            progressBar.setMax((int) (duration / 1000));
            totalTime.setText(formatTime(duration / 1000));
        }
    }

    /**
     * Picks the play or pause icon from whether the state is playing. It snaps the bar to the
     * state's last stored position, and a negative position leaves the bar unchanged.
     */
    private void updatePlaybackState() {
        if (activeController == null) return;

        PlaybackState state = activeController.getPlaybackState();
        if (state == null) return;

        boolean playing = state.getState() == PlaybackState.STATE_PLAYING;
        btnPlayPause.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);

        long position = state.getPosition();
        if (position >= 0) {
            progressBar.setProgress((int) (position / 1000));
            currentTime.setText(formatTime(position / 1000));
        }
    }

    private void startProgressUpdates() {
        // Reschedules itself every 1000 ms until release, even with no controller, and moves
        // progress only while playing.
        updateHandler.post(new Runnable() {
            @Override
            public void run() {
                if (activeController != null) {
                    PlaybackState state = activeController.getPlaybackState();
                    if (state != null && state.getState() == PlaybackState.STATE_PLAYING) {
                        // The state holds the position at its last update; playing time since then
                        // is added.
                        long pos = state.getPosition() + (long) (state.getPlaybackSpeed()
                                * (SystemClock.elapsedRealtime() - state.getLastPositionUpdateTime()));
                        // For example, position 60000 ms, speed 1.0 and 2500 ms since the last
                        // update give 62500 ms. The bar then shows 62 and the label 1:02.
                        progressBar.setProgress((int) (pos / 1000));
                        currentTime.setText(formatTime(pos / 1000));
                    }
                }
                // Queued after the work is done, so each run leaves exactly one pending successor.
                updateHandler.postDelayed(this, 1000);
            }
        });
    }

    /**
     * Stops the update loop and the controller callback; refresh() starts them again.
     */
    public void release() {
        // Passing null clears every pending runnable and message on this handler, which ends the
        // progress loop.
        updateHandler.removeCallbacksAndMessages(null);
        // The controller reference itself is kept, so the buttons still send commands to the last
        // session after release.
        if (activeController != null) activeController.unregisterCallback(controllerCallback);
    }

    /**
     * Resets the labels, art and progress, but leaves the bar's max and the play/pause icon as
     * they were.
     */
    private void showNoMedia() {
        trackTitle.setText("Not Playing");
        trackArtist.setText("Open a music app to see playback here");
        trackAlbum.setText("");
        albumArt.setImageResource(R.drawable.ic_music_app);
        currentTime.setText("0:00");
        totalTime.setText("0:00");
        progressBar.setProgress(0);
    }

    /**
     * Any state other than playing sends play, including paused, stopped, or no state at all.
     */
    private void togglePlayPause() {
        if (activeController == null) return;
        PlaybackState state = activeController.getPlaybackState();
        if (state != null && state.getState() == PlaybackState.STATE_PLAYING) {
            activeController.getTransportControls().pause();
        } else {
            activeController.getTransportControls().play();
        }
    }

    private void skipPrev() {
        if (activeController != null) {
            activeController.getTransportControls().skipToPrevious();
        }
    }

    private void skipNext() {
        if (activeController != null) {
            activeController.getTransportControls().skipToNext();
        }
    }

    /**
     * Minutes are not split into hours, so 125 gives 2:05 and 3725 gives 62:05.
     */
    private String formatTime(long seconds) {
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    private void applyDarkMode() {
        rootView.setBackgroundColor(0xFF000000);

        // The layout root must be a ViewGroup whose first child is the top bar, or these casts
        // fail.
        ViewGroup topBar = (ViewGroup) ((ViewGroup) rootView).getChildAt(0);
        topBar.setBackgroundColor(0xFF1C1C1E);

        for (int i = 0; i < topBar.getChildCount(); i++) {
            View child = topBar.getChildAt(i);
            if (child instanceof TextView) {
                // Only a TextView whose text is exactly Now Playing is recolored; other top-bar
                // children keep their colors.
                if ("Now Playing".equals(((TextView) child).getText().toString())) {
                    ((TextView) child).setTextColor(0xFFFFFFFF);
                }
            }
        }

        trackTitle.setTextColor(0xFFFFFFFF);
        trackArtist.setTextColor(0xFF8E8E93);
        trackAlbum.setTextColor(0xFF8E8E93);
        currentTime.setTextColor(0xFF8E8E93);
        totalTime.setTextColor(0xFF8E8E93);
    }
}
