/*
 * Receives every progress change that PlayerSeekBar forwards, including animator-driven ones.
 */
package audiorec.com.gui.playback.ui

import android.widget.SeekBar

interface SeekProgressListener {

    fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean)
}
