package app.player.session;

import android.content.ComponentName;
import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.MediaBrowserServiceCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Client side of a {@link MediaBrowserServiceCompat}: connects to the service, subscribes to its
 * root, builds a {@link MediaControllerCompat} for the session and hands the session's callbacks
 * on to every registered {@link MediaControllerCompat.Callback}. Subclasses hear of the connection
 * and of the loaded children.
 */
public class MediaBrowserHelper {
    private final Context context;
    private final Class<? extends MediaBrowserServiceCompat> serviceClass;
    private final List<MediaControllerCompat.Callback> callbacks = new ArrayList<>();

    private MediaBrowserCompat mediaBrowser;
    @Nullable
    private MediaControllerCompat mediaController;

    private final MediaBrowserCompat.ConnectionCallback connectionCallback =
            new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {
                    mediaController = new MediaControllerCompat(context, mediaBrowser.getSessionToken());
                    mediaController.registerCallback(controllerCallback);
                    // Brings late registrants up to date with the session as it is now.
                    controllerCallback.onMetadataChanged(mediaController.getMetadata());
                    controllerCallback.onPlaybackStateChanged(mediaController.getPlaybackState());
                    MediaBrowserHelper.this.onConnected(mediaController);
                    mediaBrowser.subscribe(mediaBrowser.getRoot(), subscriptionCallback);
                }
            };

    private final MediaBrowserCompat.SubscriptionCallback subscriptionCallback =
            new MediaBrowserCompat.SubscriptionCallback() {
                @Override
                public void onChildrenLoaded(@NonNull String parentId,
                                             @NonNull List<MediaBrowserCompat.MediaItem> children) {
                    MediaBrowserHelper.this.onChildrenLoaded(parentId, children);
                }
            };

    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            for (MediaControllerCompat.Callback callback : new ArrayList<>(callbacks)) {
                callback.onMetadataChanged(metadata);
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            for (MediaControllerCompat.Callback callback : new ArrayList<>(callbacks)) {
                callback.onPlaybackStateChanged(state);
            }
        }

        @Override
        public void onSessionDestroyed() {
            onPlaybackStateChanged(null);
            for (MediaControllerCompat.Callback callback : new ArrayList<>(callbacks)) {
                callback.onSessionDestroyed();
            }
        }
    };

    public MediaBrowserHelper(Context context, Class<? extends MediaBrowserServiceCompat> serviceClass) {
        this.context = context;
        this.serviceClass = serviceClass;
    }

    /** Connects to the service; the session callbacks start once it answers. */
    public void connect() {
        if (mediaBrowser == null) {
            mediaBrowser = new MediaBrowserCompat(context, new ComponentName(context, serviceClass),
                    connectionCallback, null);
            mediaBrowser.connect();
        }
    }

    public void disconnect() {
        if (mediaController != null) {
            mediaController.unregisterCallback(controllerCallback);
            mediaController = null;
        }
        if (mediaBrowser != null && mediaBrowser.isConnected()) {
            mediaBrowser.unsubscribe(mediaBrowser.getRoot());
        }
        if (mediaBrowser != null) {
            // A browser still connecting is disconnected too, so it never reports to this helper.
            mediaBrowser.disconnect();
        }
        mediaBrowser = null;
    }

    /** Null while not connected. */
    @Nullable
    public MediaControllerCompat getMediaController() {
        return mediaController;
    }

    /** Null while not connected. */
    @Nullable
    public MediaControllerCompat.TransportControls getTransportControls() {
        return mediaController == null ? null : mediaController.getTransportControls();
    }

    /** The callback also hears the current state at once when the session is already connected. */
    public void registerCallback(MediaControllerCompat.Callback callback) {
        if (callback == null || callbacks.contains(callback)) return;
        callbacks.add(callback);
        if (mediaController != null) {
            callback.onMetadataChanged(mediaController.getMetadata());
            callback.onPlaybackStateChanged(mediaController.getPlaybackState());
        }
    }

    public void unregisterCallback(MediaControllerCompat.Callback callback) {
        callbacks.remove(callback);
    }

    protected void onConnected(@NonNull MediaControllerCompat mediaController) {
    }

    protected void onChildrenLoaded(@NonNull String parentId,
                                    @NonNull List<MediaBrowserCompat.MediaItem> children) {
    }
}
