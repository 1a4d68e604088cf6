/*
 * Bridges Android media sessions to React Native JavaScript. Once notification access is granted,
 * connect asks the system for the active sessions and keeps listening for changes, and
 * selectController picks one controller to follow. That controller's callback, plus an initial
 * push in setupController, emits song and playback-state events, and onNoMediaPlayer is emitted
 * when no session qualifies. The media-key methods do not go through the chosen controller: they
 * dispatch key events through AudioManager to wherever the system routes them. mMediaController is
 * the state shared by the listener, the callback and invalidate.
 */
package com.garvemex.Music;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.view.KeyEvent;

import androidx.annotation.Nullable;

import com.garvemex.Utils;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.Map;

public class MusicModule extends ReactContextBaseJavaModule {

    ReactApplicationContext context;
    private MediaController mMediaController;
    private MediaSessionManager mMediaSessionManager;
    AudioManager audioManager;

    /**
     * Fires on later session changes once connect has registered it; a null or empty list is
     * reported to JS as no media.
     */
    MediaSessionManager.OnActiveSessionsChangedListener activeSessionsChangedListener = new MediaSessionManager.OnActiveSessionsChangedListener() {
        @Override
        public void onActiveSessionsChanged(@Nullable List<MediaController> controllers) {
            if (controllers != null && !controllers.isEmpty()) {
                selectController(controllers);
            } else {
                sendNoMedia();
            }
        }
    };

    /**
     * Registered only on the current controller. A playback-state change re-reads metadata from
     * mMediaController and sends the song before the state, so JS receives both events for each
     * state change.
     */
    MediaController.Callback mediaControllerCallback = new MediaController.Callback() {
        @Override
        public void onPlaybackStateChanged(@Nullable PlaybackState state) {
            super.onPlaybackStateChanged(state);
            MediaMetadata metadata = mMediaController.getMetadata();
            sendSongUpdate(metadata);
            sendPlaybackStateUpdate(state);
        }

        @Override
        public void onMetadataChanged(@Nullable MediaMetadata metadata) {
            super.onMetadataChanged(metadata);
            sendSongUpdate(metadata);
        }
    };

    public MusicModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
        this.audioManager = (AudioManager) reactContext.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public String getName() {
        return "MusicModule";
    }

    public void setupController() {
        // The current state and song are sent first because the callback only reports later
        // changes.
        sendPlaybackStateUpdate(mMediaController.getPlaybackState());
        sendSongUpdate(mMediaController.getMetadata());
        mMediaController.registerCallback(mediaControllerCallback);
    }

    public void selectController(List<MediaController> controllers) {
        // The callback leaves the previous controller, so only the selected one reaches JS.
        if (mMediaController != null) mMediaController.unregisterCallback(mediaControllerCallback);
        // A single session is followed whatever its state, even paused or stopped. With several
        // sessions, the first one in list order that reports STATE_PLAYING is chosen.
        if (controllers.size() == 1) {
            mMediaController = controllers.get(0);
            setupController();
            return;
        }

        MediaController selectedController = null;
        for (MediaController controller : controllers) {
            PlaybackState state = controller.getPlaybackState();
            if (state != null && state.getState() == PlaybackState.STATE_PLAYING) {
                selectedController = controller;
                break;
            }
        }

        if (selectedController != null) {
            mMediaController = selectedController;
            setupController();
        } else {
            sendNoMedia();
        }
    }

    /**
     * A missing playback state counts as not playing.
     */
    public boolean isPlaying(MediaController mediaController) {
        PlaybackState playbackState = mediaController.getPlaybackState();
        if(playbackState == null) {
            return false;
        }
        return playbackState.getState() == PlaybackState.STATE_PLAYING;
    }

    @ReactMethod
    public void connect() {
        // Without notification-listener access the platform refuses getActiveSessions, so the call
        // stops quietly and JS receives no event.
        if (!NotificationListener.isEnabled(context)) {
            return;
        }

        ComponentName componentName = new ComponentName(context, NotificationListener.class);
        // The manager is fetched and the listener added only on the first connect that passes the
        // access check; later calls just re-query the sessions.
        if (mMediaSessionManager == null) {
            mMediaSessionManager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
            mMediaSessionManager.addOnActiveSessionsChangedListener(activeSessionsChangedListener, componentName);
        }

        List<MediaController> controllers = mMediaSessionManager.getActiveSessions(componentName);
        if (controllers.isEmpty()) {
            sendNoMedia();
        } else {
            selectController(controllers);
        }
    }

    @ReactMethod
    public void next() {
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
    }

    @ReactMethod
    public void prev() {
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    }

    /**
     * Dispatches a key down and a key up event for the given media key code.
     *
     * @param keyCode The media key code to dispatch
     */
    public void pressMediaKey(int keyCode) {
        // Sending down and then up makes one complete press. If AudioManager was unavailable at
        // construction, nothing is sent.
        if (audioManager != null) {
            KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
            audioManager.dispatchMediaKeyEvent(downEvent);

            KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
            audioManager.dispatchMediaKeyEvent(upEvent);
        }
    }

    @ReactMethod
    public void play() {
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
    }

    @ReactMethod
    public void pause() {
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
    }

    @Override
    public void invalidate() {
        // The module is going away, so the system stops calling it.
        if (mMediaSessionManager != null) mMediaSessionManager.removeOnActiveSessionsChangedListener(activeSessionsChangedListener);
        if (mMediaController != null) mMediaController.unregisterCallback(mediaControllerCallback);
        super.invalidate();
    }

    public void sendNoMedia() {
        context
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onNoMediaPlayer", null);
    }

    public void sendPlaybackStateUpdate(PlaybackState state) {
        // No event is sent for a null state. Otherwise the value sent is the raw PlaybackState
        // constant, for example 3 for STATE_PLAYING or 2 for STATE_PAUSED.
        if (state == null) {
            return;
        }

        context
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onPlaybackStateChange", state.getState());
    }

    public void sendSongUpdate(MediaMetadata metadata) {
        if (metadata == null) {
            return;
        }

        String title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
        String artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
        // A missing duration reads as 0. The millisecond long is narrowed to int for the bridge
        // map, so 215000 stays 215000.
        int duration = (int) metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);

        Bitmap bitmap = metadata.getBitmap(MediaMetadata.METADATA_KEY_ART);
        String songImage;

        // Embedded art is preferred and passed through Utils.bitmapToBase64. Otherwise the album
        // art URI string is sent, which is null when neither is present.
        if (bitmap != null) {
            songImage = Utils.bitmapToBase64(bitmap);
        } else {
            songImage = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI);
        }

        // A missing title or artist is put as a null value rather than left out.
        WritableMap body = Arguments.createMap();
        body.putString("title", title);
        body.putString("artist", artist);
        body.putInt("duration", duration);
        body.putString("songImage", songImage);

        context
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onSongUpdate", body);
    }

    /**
     * Maps each emitted event name to a registration name identical to itself.
     */
    @Nullable
    public Map getExportedCustomBubblingEventTypeConstants() {
        return MapBuilder.builder()
                .put("onPlaybackStateChange", MapBuilder.of("registrationName", "onPlaybackStateChange"))
                .put("onSongUpdate", MapBuilder.of("registrationName", "onSongUpdate"))
                .put("onNoMediaPlayer", MapBuilder.of("registrationName", "onNoMediaPlayer"))
                .build();
    }
}
