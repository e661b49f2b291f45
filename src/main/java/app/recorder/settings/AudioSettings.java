/*
 * Groups the seven audio settings and applies each bulk operation to all of them: load from
 * primary keys, snapshot to and restore from backup keys, persist, and re-read. The constructor
 * calls initSettings. That method creates each setting, whose own constructor loads its primary
 * value, or on later calls reloads the primary values of settings already present. Restores
 * through loadAllBackups go through setValueSilently, so they send no ACTION_SETTINGS_CHANGED
 * broadcast.
 */
package app.recorder.settings;

import app.core.AppGlobals;

public class AudioSettings {
    private AudioSourceSetting audioSourceSetting;
    private BitrateSetting bitrateSetting;
    private ChannelConfigSetting channelSetting;
    private EncodingSetting encodingSetting;
    /**
     * Built with empty keys and parses any text to "2", so its primary and backup reads and writes
     * use those empty keys.
     */
    private FixedSetting audioFormatSetting;
    private MicTuningSetting micTuningSetting;
    private SampleRateSetting sampleRateSetting;

    /**
     * Copies each current text value to its backup key; loadAllBackups reads those same keys back.
     */
    public void saveAllBackups() {
        // Each field is checked for null before use.
        if (this.encodingSetting != null) {
            this.encodingSetting.saveBackup();
        }
        if (this.audioSourceSetting != null) {
            this.audioSourceSetting.saveBackup();
        }
        if (this.audioFormatSetting != null) {
            this.audioFormatSetting.saveBackup();
        }
        if (this.sampleRateSetting != null) {
            this.sampleRateSetting.saveBackup();
        }
        if (this.channelSetting != null) {
            this.channelSetting.saveBackup();
        }
        if (this.micTuningSetting != null) {
            this.micTuningSetting.saveBackup();
        }
        if (this.bitrateSetting != null) {
            this.bitrateSetting.saveBackup();
        }
    }

    /**
     * The getters return the live setting objects, so changes made through them are seen by the
     * bulk methods.
     */
    public FixedSetting getAudioFormatSetting() {
        return this.audioFormatSetting;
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
     * Each setting reads its backup text, passing its default as the fallback, then parses it and
     * stores the parsed result.
     */
    public void loadAllBackups() {
        if (this.encodingSetting != null) {
            this.encodingSetting.loadBackup();
        }
        if (this.audioSourceSetting != null) {
            this.audioSourceSetting.loadBackup();
        }
        if (this.audioFormatSetting != null) {
            this.audioFormatSetting.loadBackup();
        }
        if (this.sampleRateSetting != null) {
            this.sampleRateSetting.loadBackup();
        }
        if (this.channelSetting != null) {
            this.channelSetting.loadBackup();
        }
        if (this.micTuningSetting != null) {
            this.micTuningSetting.loadBackup();
        }
        if (this.bitrateSetting != null) {
            this.bitrateSetting.loadBackup();
        }
    }

    /**
     * Every setting is non-null once construction finishes, because initSettings creates any that
     * are missing.
     */
    public AudioSettings() {
        initSettings();
    }

    /**
     * A repeat call does not replace existing objects, so references taken from the getters stay
     * valid. Here bitrate is handled before channel and mic tuning, unlike in the other bulk
     * methods.
     */
    public void initSettings() {
        if (this.encodingSetting == null) {
            this.encodingSetting = new EncodingSetting(AppGlobals.appContext);
        } else {
            this.encodingSetting.loadPrimary();
        }
        if (this.audioSourceSetting == null) {
            this.audioSourceSetting = new AudioSourceSetting(AppGlobals.appContext);
        } else {
            this.audioSourceSetting.loadPrimary();
        }
        if (this.audioFormatSetting == null) {
            this.audioFormatSetting = new FixedSetting(AppGlobals.appContext);
        } else {
            this.audioFormatSetting.loadPrimary();
        }
        if (this.sampleRateSetting == null) {
            this.sampleRateSetting = new SampleRateSetting(AppGlobals.appContext);
        } else {
            this.sampleRateSetting.loadPrimary();
        }
        if (this.bitrateSetting == null) {
            this.bitrateSetting = new BitrateSetting(AppGlobals.appContext);
        } else {
            this.bitrateSetting.loadPrimary();
        }
        if (this.channelSetting == null) {
            this.channelSetting = new ChannelConfigSetting(AppGlobals.appContext);
        } else {
            this.channelSetting.loadPrimary();
        }
        if (this.micTuningSetting == null) {
            this.micTuningSetting = new MicTuningSetting(AppGlobals.appContext);
        } else {
            this.micTuningSetting.loadPrimary();
        }
    }

    /**
     * Writes each setting's current text under its primary key, the same key that initSettings and
     * reloadAll read from.
     */
    public void savePrimaryAll() {
        if (this.encodingSetting != null) {
            this.encodingSetting.savePrimary();
        }
        if (this.audioSourceSetting != null) {
            this.audioSourceSetting.savePrimary();
        }
        if (this.audioFormatSetting != null) {
            this.audioFormatSetting.savePrimary();
        }
        if (this.sampleRateSetting != null) {
            this.sampleRateSetting.savePrimary();
        }
        if (this.channelSetting != null) {
            this.channelSetting.savePrimary();
        }
        if (this.micTuningSetting != null) {
            this.micTuningSetting.savePrimary();
        }
        if (this.bitrateSetting != null) {
            this.bitrateSetting.savePrimary();
        }
    }

    /**
     * Re-reads the primary keys and parses them, but keeps the raw stored text rather than the
     * parsed form. For example, AudioSourceSetting keeps "007" while its int becomes 7.
     */
    public void reloadAll() {
        if (this.encodingSetting != null) {
            this.encodingSetting.reloadPrimary();
        }
        if (this.audioSourceSetting != null) {
            this.audioSourceSetting.reloadPrimary();
        }
        if (this.audioFormatSetting != null) {
            this.audioFormatSetting.reloadPrimary();
        }
        if (this.sampleRateSetting != null) {
            this.sampleRateSetting.reloadPrimary();
        }
        if (this.channelSetting != null) {
            this.channelSetting.reloadPrimary();
        }
        if (this.micTuningSetting != null) {
            this.micTuningSetting.reloadPrimary();
        }
        if (this.bitrateSetting != null) {
            this.bitrateSetting.reloadPrimary();
        }
    }
}
