package audiorec.com.gui.playback.service

import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.MediaSessionCompat.QueueItem
import audiorec.com.audioreccommons.files.data.RecordingFile
import java.util.concurrent.TimeUnit

/**
 * The media library with LinkedHashMap keeps the same ordering as its [browseItems],
 * and the ordering in [MediaSessionCompat]'s queue
 *
 * Note that it is very important that metadata behind each of the media id's on each of the maps is same, across the [MusicLibrary]
 */
object MusicLibrary {

    /**
     * Both maps are keyed by file path; a duplicate path overwrites the earlier entry while both
     * files are still appended to the lists.
     */
    private val metadataById = LinkedHashMap<String, MediaMetadataCompat>()
    private val indexById = LinkedHashMap<String, Int>()

    /**
     * The playable media items, with the same index as the media items in [queueItems] and [metadataById] LinkedHashmap
     */
    val browseItems: MutableList<MediaItem> = ArrayList()

    val queueItems: MutableList<QueueItem> = ArrayList()

    fun getMetadata(mediaId: String?): MediaMetadataCompat? { return metadataById[mediaId] }

    /**
     * Returns -1 for an unknown id; callers treat any negative index as no track.
     */
    fun getIndex(mediaId: String): Int { return indexById[mediaId] ?: -1 }

    private fun buildMetadata(mediaId: String, title: String, duration: Long): MediaMetadataCompat {
        return MediaMetadataCompat.Builder().run {
            putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
            putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
            // Converting milliseconds to milliseconds leaves the value unchanged, so the duration
            // is stored as given.
            duration.let { putLong(MediaMetadataCompat.METADATA_KEY_DURATION, TimeUnit.MILLISECONDS.convert(it, TimeUnit.MILLISECONDS)) }

            build()
        }
    }

    fun load(files: Array<RecordingFile>) {
        // Clearing first makes the indices restart at 0 and keeps all four collections the same
        // length.
        clear()
        for (file in files) {
            val metadata = buildMetadata(file.path, file.nameWithoutExtension, file.duration)
            metadataById[file.path] = metadata
            // Taken before the add, so it equals the item's position: the third file gets index 2.
            indexById[file.path] = queueItems.size

            browseItems.add(
                MediaItem(metadata.description, MediaItem.FLAG_PLAYABLE)
            )

            queueItems.add(
                    QueueItem(metadata.description, metadata.description.hashCode().toLong())
            )
        }
    }

    fun clear(){
        metadataById.clear()
        indexById.clear()
        browseItems.clear()
        queueItems.clear()
    }
}
