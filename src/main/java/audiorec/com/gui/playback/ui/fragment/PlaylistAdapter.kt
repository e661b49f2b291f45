/*
 * Playlist adapter that reuses FileRecyclerAdapter's sorting and binding and adds a per-row
 * playback indicator. After every sort, it sends the visible recordings in their new order to
 * MusicLibrary on the main thread and broadcasts a local "refresh_playlist" intent. updateState
 * stores the session state and metadata, and each later bind passes them to the row so only the
 * current track shows as active.
 */
package audiorec.com.gui.playback.ui.fragment

import android.content.Intent
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.ViewGroup
import app.core.AppGlobals
import audiorec.com.gui.playback.service.MusicLibrary
import audiorec.com.gui.tools.filesRecycler.FileRecyclerAdapter
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.audioRec.pro2.R

class PlaylistAdapter(itemActionListener: PlaylistItemViewHolder.ItemActionListener) :
    FileRecyclerAdapter<PlaylistItemViewHolder>(itemActionListener) {
    private var playbackState: PlaybackStateCompat? = null
    private var metadata: MediaMetadataCompat? = null

    override fun onSorted() {
        // sort() calls this off the main thread; the library is read by the service on the main
        // thread, so it is refilled there.
        val sorted = visibleRecordings.copyOf()
        // The snapshot taken above keeps the posted work loading the order as it was at sort time,
        // even if the visible list changes before the post runs.
        Handler(Looper.getMainLooper()).post {
            MusicLibrary.load(sorted)

            val refreshPlaylistIntent = Intent("refresh_playlist")
            LocalBroadcastManager
                .getInstance(AppGlobals.appContext)
                .sendBroadcast(refreshPlaylistIntent)
        }
    }

    /**
     * State is reapplied on every bind, so a recycled row drops a playing indicator that belonged
     * to another recording.
     */
    override fun onBindViewHolder(holder: PlaylistItemViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        holder.updatePlaybackState(playbackState, metadata)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaylistItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.player_list_item, parent, false)
        // The safe cast leaves the holder without a listener when the click listener is not an
        // ItemActionListener; overflow taps are then ignored.
        return PlaylistItemViewHolder(view, getClickListener() as? PlaylistItemViewHolder.ItemActionListener)
    }

    fun updateState(playbackState: PlaybackStateCompat?, metadata: MediaMetadataCompat?) {
        this.playbackState = playbackState
        this.metadata = metadata

        // Every row is rebound, because a state change can switch the indicator off on one row and
        // on for another.
        notifyDataSetChanged()
    }


}
