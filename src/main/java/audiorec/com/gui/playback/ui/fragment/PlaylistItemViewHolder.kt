/*
 * Row holder for the playlist that fills a recording's date, time, duration, size, name and
 * extension into views found by ResourceIds, and reports overflow taps with the bound recording.
 * updatePlaybackState marks the row whose recording path matches the session's media id. On
 * Lollipop and later it swaps a vu meter for the music-note icon. On older versions it sets a
 * PlaybackStateImageView to playing, paused or stopped. Both methods rely on the row layout
 * holding these views; the forced unwraps throw when one is missing.
 */
package audiorec.com.gui.playback.ui.fragment

import android.annotation.SuppressLint
import android.os.Build
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils
import android.text.format.DateFormat.getMediumDateFormat
import android.text.format.DateFormat.getTimeFormat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.resource.ids.ResourceIds
import app.player.PlaybackState
import audiorec.com.audioreccommons.files.data.RecordingFile
import audiorec.com.gui.tools.PlaybackStateImageView
import audiorec.com.gui.tools.playbackVuMeter.PlaybackVuMeter
import audiorec.com.gui.tools.filesRecycler.FileRecyclerAdapter
import audiorec.com.gui.tools.filesRecycler.RecordingViewHolder

/**
 * RecyclerView.ViewHolder, that displays recording item
 */
class PlaylistItemViewHolder(containerView: View, listener: ItemActionListener?)
    : RecordingViewHolder(containerView, listener) {

    /**
     * Recording item actions callback
     */
    interface ItemActionListener: FileRecyclerAdapter.ItemClickListener {
        fun onOverflowClick(recordingFile: RecordingFile)
    }

    @SuppressLint("SetTextI18n")
    override fun bind(position: Int, recording: RecordingFile, selected: Boolean) {
        super.bind(position, recording, selected)

        // Both formats follow the device's locale and its 12- or 24-hour setting.
        val dateFormat = getMediumDateFormat(containerView.context)
        val timeFormat = getTimeFormat(containerView.context)

        val dateTextView = itemView.findViewById<TextView>(ResourceIds.dateTextView)!!
        dateTextView.text = dateFormat.format(recording.creationDate)
        val timeTextView = itemView.findViewById<TextView>(ResourceIds.timeTextView)!!
        timeTextView.text = timeFormat.format(recording.creationDate)
        val durationTextView = itemView.findViewById<TextView>(ResourceIds.durationTextView)!!
        durationTextView.text = recording.getDurationText()
        val sizeTextView = itemView.findViewById<TextView>(ResourceIds.sizeTextView)!!
        sizeTextView.text = recording.size
        val fileNameTextView = itemView.findViewById<TextView>(ResourceIds.fileNameTextView)!!
        fileNameTextView.text = recording.nameWithoutExtension
        val extensionTextView = itemView.findViewById<TextView>(ResourceIds.extensionTextView)!!
        extensionTextView.text = recording.extension

        val overflowBtn = itemView.findViewById<ImageView>(ResourceIds.overflowButton)!!
        // A new listener is set on each bind and captures this recording, so a recycled row
        // reports the file it currently shows.
        overflowBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val callback = clickListener as? ItemActionListener
                callback?.onOverflowClick(recording)
            }
        })
    }

    fun updatePlaybackState(playbackState: PlaybackStateCompat?, metadataCompat: MediaMetadataCompat?) {
        val bundle = playbackState?.extras
        // The track_completed extra defaults to false when the state or its extras are absent.
        val trackCompleted: Boolean= bundle?.getBoolean("track_completed", false) ?: false

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            val mediaId = metadataCompat?.description?.mediaId

            // A paused track still counts as active, so its row keeps the meter. A completed track
            // or any other state shows the plain icon. For example, a matching path with
            // STATE_PAUSED and no completion flag gives true.
            val isPlaying = TextUtils.equals(mediaId, recording.path)
                            && ((playbackState?.state == PlaybackStateCompat.STATE_PLAYING)
                                    || (playbackState?.state == PlaybackStateCompat.STATE_PAUSED))
                            && !trackCompleted

            if (isPlaying) {

                var playbackVuMeter = itemView.findViewById<PlaybackVuMeter>(ResourceIds.playbackVuMeter)
                playbackVuMeter?.visibility = View.VISIBLE
                val iconMusicNote = itemView.findViewById<View>(ResourceIds.iconMusicNote)!!
                iconMusicNote.visibility = View.GONE

                playbackVuMeter = itemView.findViewById<PlaybackVuMeter>(ResourceIds.playbackVuMeter)
                // The meter gets the full state so it can animate for playing and hold for paused.
                playbackVuMeter?.setPlaybackState(playbackState)

            } else {
                // Make sure that the media icon is correctly visible when
                // the playlist is redisplayed

                val playbackVuMeter = itemView.findViewById<PlaybackVuMeter>(ResourceIds.playbackVuMeter)
                playbackVuMeter?.visibility = View.GONE
                val iconMusicNote = itemView.findViewById<View>(ResourceIds.iconMusicNote)!!
                iconMusicNote.visibility = View.VISIBLE

            }
        } else {
            // This branch ignores track_completed and needs the icon view to be a
            // PlaybackStateImageView; otherwise the cast throws.
            val mediaId = metadataCompat?.description?.mediaId

            if (TextUtils.equals(mediaId, recording.path)) {
                var playbackStateImageView = itemView.findViewById<View>(ResourceIds.iconMusicNote) as PlaybackStateImageView
                var iconState: PlaybackState
                // A null state, or any state other than paused and playing, maps to STOPPED.
                when (playbackState?.state) {
                    PlaybackStateCompat.STATE_PAUSED -> iconState = PlaybackState.PAUSED
                    PlaybackStateCompat.STATE_PLAYING -> iconState = PlaybackState.PLAYING
                    else -> iconState = PlaybackState.STOPPED
                }
                playbackStateImageView.state = iconState
            } else {
                // Non-matching rows are reset, so a recycled row that last showed the current
                // track loses its icon state.
                var playbackStateImageView = itemView.findViewById<View>(ResourceIds.iconMusicNote) as PlaybackStateImageView
                playbackStateImageView.state = PlaybackState.STOPPED
            }
        }
    }


}
