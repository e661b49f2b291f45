/*
 * Holds the audio settings for one recording: bitrate, channel config, audio source, encoding and
 * sample rate. Instances come from the nested Builder or from fromParameters. The Builder fills a
 * single RecordingData through its with methods and returns that same object from build.
 * fromParameters reads an AudioSettings and resolves the audio source from the source and
 * microphone tuning settings. After building, only channel config and sample rate have public
 * setters.
 */
package app.recorder

import app.files.RecordingUtils
import app.recorder.settings.AudioSettings
import app.recorder.settings.ChannelConfigSetting
import app.recorder.settings.EncodingSetting

open class RecordingData protected constructor() {
    private var bitrate = 0
    private var channelConfig = 0
    private var audioSource = 0
    private var encoding: EncodingSetting.Encoding? = null
    private var sampleRate = 0

    fun getChannelConfig(): Int {
        return channelConfig
    }

    /**
     * Private setter used by the Builder; it does the same as the public setChannelConfig.
     */
    private fun setChannelConfigInternal(channelConfig: Int) {
        this.channelConfig = channelConfig
    }

    fun setChannelConfig(channelConfig: Int) {
        this.channelConfig = channelConfig
    }

    fun getAudioSource(): Int {
        return audioSource
    }

    fun getEncoding(): EncodingSetting.Encoding? {
        return encoding
    }

    fun getSampleRate(): Int {
        return sampleRate
    }

    fun setSampleRate(sampleRate: Int) {
        this.sampleRate = sampleRate
    }

    fun getBitrate(): Int {
        return bitrate
    }

    class Builder {
        /**
         * Created in init and returned by build itself, so repeated build calls return the same
         * instance. Any with call after build changes the object already returned.
         */
        private val recordingData: RecordingData
        fun withChannelConfig(value: Int): Builder {
            recordingData.setChannelConfigInternal(value)
            return this
        }

        fun withSampleRate(value: Int): Builder {
            recordingData.sampleRate = value
            return this
        }

        fun withEncoding(value: EncodingSetting.Encoding?): Builder {
            recordingData.encoding = value
            return this
        }

        fun withAudioSource(audioSource: Int): Builder {
            recordingData.audioSource = audioSource
            return this
        }

        fun withBitrate(bitrate: Int): Builder {
            recordingData.bitrate = bitrate
            return this
        }

        init {
            recordingData = RecordingData()
        }

        fun build(): RecordingData {
            return recordingData
        }
    }

    companion object {
        @JvmStatic
        fun fromParameters(parameters: AudioSettings): RecordingData {
            val channelSetting: ChannelConfigSetting = parameters.channelSetting
            val microphoneTuning = parameters.micTuningSetting
            // The audio source is not copied from one setting but computed from the source setting
            // together with the microphone tuning.
            val audioSource: Int = RecordingUtils.resolveAudioSource(parameters.audioSourceSetting, microphoneTuning)
            val sampleRate: Int = parameters.sampleRateSetting.sampleRate
            val bitrate: Int = parameters.bitrateSetting.bitrate
            val builder = Builder()
            builder.withAudioSource(audioSource)
            builder.withChannelConfig(channelSetting.channelConfig)
            builder.withEncoding(parameters.encodingSetting.encoding)
            builder.withSampleRate(sampleRate)
            builder.withBitrate(bitrate)
            return builder.build()
        }
    }

    /**
     * Only audio source and channel config appear in the text; bitrate, encoding and sample rate
     * are left out.
     */
    override fun toString(): String {
        var result = ""
        result += ("RecordingData "
                + "#audioSourceConfig(" + audioSource + ") "
                + "#ChannelConfig(" + channelConfig + ")")
        return result
    }
}
