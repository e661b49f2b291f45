package app.recorder.settings;

import app.core.AppGlobals;

/**
 * Groups every audio setting so they can be loaded, saved, reloaded and backed up together.
 */
public class AudioSettings {
    private AudioSourceSetting audioSourceSetting;
    private BitrateSetting bitrateSetting;
    private ChannelConfigSetting channelSetting;
    private EncodingSetting encodingSetting;
    private FixedSetting fixedSetting;
    private MicTuningSetting micTuningSetting;
    private SampleRateSetting sampleRateSetting;

    /**
     * Copies each current value to its backup key.
     */
    public void saveAllBackups() {
        // Each field is read into a local once and checked for null before use.
        EncodingSetting encodingSetting2 = this.encodingSetting;
        if (encodingSetting2 != null) {
            encodingSetting2.saveBackup();
        }
        AudioSourceSetting audioSourceSetting2 = this.audioSourceSetting;
        if (audioSourceSetting2 != null) {
            audioSourceSetting2.saveBackup();
        }
        FixedSetting fixedSetting2 = this.fixedSetting;
        if (fixedSetting2 != null) {
            fixedSetting2.saveBackup();
        }
        SampleRateSetting sampleRateSetting2 = this.sampleRateSetting;
        if (sampleRateSetting2 != null) {
            sampleRateSetting2.saveBackup();
        }
        ChannelConfigSetting channelConfigSetting = this.channelSetting;
        if (channelConfigSetting != null) {
            channelConfigSetting.saveBackup();
        }
        MicTuningSetting micTuningSetting2 = this.micTuningSetting;
        if (micTuningSetting2 != null) {
            micTuningSetting2.saveBackup();
        }
        BitrateSetting bitrateSetting2 = this.bitrateSetting;
        if (bitrateSetting2 != null) {
            bitrateSetting2.saveBackup();
        }
    }

    public FixedSetting getFixedSetting() {
        return this.fixedSetting;
    }

    public AudioSourceSetting getAudioSourceSetting() {
        return this.audioSourceSetting;
    }

    public BitrateSetting getBitrateSetting() {
        return this.bitrateSetting;
    }

    public ChannelConfigSetting getChannelSetting() {
        return this.channelSetting;
    }

    public EncodingSetting getEncodingSetting() {
        return this.encodingSetting;
    }

    public MicTuningSetting getMicTuningSetting() {
        return this.micTuningSetting;
    }

    public SampleRateSetting getSampleRateSetting() {
        return this.sampleRateSetting;
    }

    /**
     * Restores every setting from its backup key, falling back to the default, without sending a
     * change broadcast.
     */
    public void loadAllBackups() {
        EncodingSetting encodingSetting2 = this.encodingSetting;
        if (encodingSetting2 != null) {
            encodingSetting2.loadBackup();
        }
        AudioSourceSetting audioSourceSetting2 = this.audioSourceSetting;
        if (audioSourceSetting2 != null) {
            audioSourceSetting2.loadBackup();
        }
        FixedSetting fixedSetting2 = this.fixedSetting;
        if (fixedSetting2 != null) {
            fixedSetting2.loadBackup();
        }
        SampleRateSetting sampleRateSetting2 = this.sampleRateSetting;
        if (sampleRateSetting2 != null) {
            sampleRateSetting2.loadBackup();
        }
        ChannelConfigSetting channelConfigSetting = this.channelSetting;
        if (channelConfigSetting != null) {
            channelConfigSetting.loadBackup();
        }
        MicTuningSetting micTuningSetting2 = this.micTuningSetting;
        if (micTuningSetting2 != null) {
            micTuningSetting2.loadBackup();
        }
        BitrateSetting bitrateSetting2 = this.bitrateSetting;
        if (bitrateSetting2 != null) {
            bitrateSetting2.loadBackup();
        }
    }

    /**
     * Every field is set here, so the getters return non-null after construction.
     */
    public AudioSettings() {
        initSettings();
    }

    /**
     * The first call builds each setting, and its constructor loads the primary value; later calls
     * reload the primary values into the existing objects.
     */
    public void initSettings() {
        EncodingSetting encodingSetting2 = this.encodingSetting;
        if (encodingSetting2 == null) {
            // Each constructor reads its keys from AppGlobals.appContext, which must already be
            // set.
            this.encodingSetting = new EncodingSetting(AppGlobals.appContext);
        } else {
            encodingSetting2.loadPrimary();
        }
        AudioSourceSetting audioSourceSetting2 = this.audioSourceSetting;
        if (audioSourceSetting2 == null) {
            this.audioSourceSetting = new AudioSourceSetting(AppGlobals.appContext);
        } else {
            audioSourceSetting2.loadPrimary();
        }
        FixedSetting fixedSetting2 = this.fixedSetting;
        if (fixedSetting2 == null) {
            this.fixedSetting = new FixedSetting(AppGlobals.appContext);
        } else {
            fixedSetting2.loadPrimary();
        }
        SampleRateSetting sampleRateSetting2 = this.sampleRateSetting;
        if (sampleRateSetting2 == null) {
            this.sampleRateSetting = new SampleRateSetting(AppGlobals.appContext);
        } else {
            sampleRateSetting2.loadPrimary();
        }
        BitrateSetting bitrateSetting2 = this.bitrateSetting;
        if (bitrateSetting2 == null) {
            this.bitrateSetting = new BitrateSetting(AppGlobals.appContext);
        } else {
            bitrateSetting2.loadPrimary();
        }
        ChannelConfigSetting channelConfigSetting = this.channelSetting;
        if (channelConfigSetting == null) {
            this.channelSetting = new ChannelConfigSetting(AppGlobals.appContext);
        } else {
            channelConfigSetting.loadPrimary();
        }
        MicTuningSetting micTuningSetting2 = this.micTuningSetting;
        if (micTuningSetting2 == null) {
            this.micTuningSetting = new MicTuningSetting(AppGlobals.appContext);
        } else {
            micTuningSetting2.loadPrimary();
        }
    }

    /**
     * Writes each current value to its primary key.
     */
    public void savePrimaryAll() {
        EncodingSetting encodingSetting2 = this.encodingSetting;
        if (encodingSetting2 != null) {
            encodingSetting2.savePrimary();
        }
        AudioSourceSetting audioSourceSetting2 = this.audioSourceSetting;
        if (audioSourceSetting2 != null) {
            audioSourceSetting2.savePrimary();
        }
        FixedSetting fixedSetting2 = this.fixedSetting;
        if (fixedSetting2 != null) {
            fixedSetting2.savePrimary();
        }
        SampleRateSetting sampleRateSetting2 = this.sampleRateSetting;
        if (sampleRateSetting2 != null) {
            sampleRateSetting2.savePrimary();
        }
        ChannelConfigSetting channelConfigSetting = this.channelSetting;
        if (channelConfigSetting != null) {
            channelConfigSetting.savePrimary();
        }
        MicTuningSetting micTuningSetting2 = this.micTuningSetting;
        if (micTuningSetting2 != null) {
            micTuningSetting2.savePrimary();
        }
        BitrateSetting bitrateSetting2 = this.bitrateSetting;
        if (bitrateSetting2 != null) {
            bitrateSetting2.savePrimary();
        }
    }

    /**
     * Rereads primary keys but stores the raw strings; loadPrimary stores the parsed form instead.
     */
    public void reloadAll() {
        EncodingSetting encodingSetting2 = this.encodingSetting;
        if (encodingSetting2 != null) {
            encodingSetting2.reloadPrimary();
        }
        AudioSourceSetting audioSourceSetting2 = this.audioSourceSetting;
        if (audioSourceSetting2 != null) {
            audioSourceSetting2.reloadPrimary();
        }
        FixedSetting fixedSetting2 = this.fixedSetting;
        if (fixedSetting2 != null) {
            fixedSetting2.reloadPrimary();
        }
        SampleRateSetting sampleRateSetting2 = this.sampleRateSetting;
        if (sampleRateSetting2 != null) {
            sampleRateSetting2.reloadPrimary();
        }
        ChannelConfigSetting channelConfigSetting = this.channelSetting;
        if (channelConfigSetting != null) {
            channelConfigSetting.reloadPrimary();
        }
        MicTuningSetting micTuningSetting2 = this.micTuningSetting;
        if (micTuningSetting2 != null) {
            micTuningSetting2.reloadPrimary();
        }
        BitrateSetting bitrateSetting2 = this.bitrateSetting;
        if (bitrateSetting2 != null) {
            bitrateSetting2.reloadPrimary();
        }
    }
}
