package audiorec.com.gui.playback.ui.fragment

import android.content.Intent
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.ViewGroup
import app.core.AppGlobals
import audiorec.com.gui.playback.service.MusicLibrary
import audiorec.com.gui.tools.filesRecycler.FileRecyclerAdapter
import b.n.a.a_2
import com.audioRec.pro2.R

/**
 * Every row is bound with the playback state and metadata last passed to updateState. Both are
 * null until then.
 */
class PlaylistAdapter(itemActionListener: PlaylistItemViewHolder.ItemActionListener) :
    FileRecyclerAdapter<PlaylistItemViewHolder>(itemActionListener) {
    private var playbackState: PlaybackStateCompat? = null
    private var metadata: MediaMetadataCompat? = null

    /**
     * After sorting, the visible order is pushed to MusicLibrary and a "refresh_playlist" intent
     * is sent, so the playlist follows the on-screen order.
     */
    override fun onSorted() {
        MusicLibrary.instance.updatePlaylist(visibleRecordings)

        val refreshPlaylistIntent = Intent("refresh_playlist")
        a_2
            .a(AppGlobals.appContext)
            .a(refreshPlaylistIntent)
    }

    override fun bindViewHolder(holder: PlaylistItemViewHolder, position: Int) {
        super.bindViewHolder(holder, position)

        holder.updatePlaybackState(playbackState, metadata)

    }

    override fun createViewHolder(parent: ViewGroup, viewType: Int): PlaylistItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.player_list_item, parent, false)
        // The holder gets the listener only if it implements ItemActionListener; otherwise it gets
        // null.
        return PlaylistItemViewHolder(view, clickListener as? PlaylistItemViewHolder.ItemActionListener)
    }

    fun updateState(playbackState: PlaybackStateCompat?, metadata: MediaMetadataCompat?) {
        this.playbackState = playbackState
        this.metadata = metadata

        // Rebinds every row, since any row may gain or lose the playing indicator.
        notifyDataSetChanged()
    }


}
