/*
 * Holds the recording channel configuration as an int and tells whether it equals
 * AudioFormat.CHANNEL_IN_STEREO.
 */
package app.recorder.settings;

import android.content.Context;
import android.media.AudioFormat;
import android.util.Log;

import app.resources.StringResources;
import app.files.AppUtils;
import app.recorder.ErrorReport;

public class ChannelConfigSetting extends Setting {
    /**
     * Stays 0 until a value parses; 0 is not CHANNEL_IN_STEREO, so an unset value reads as mono.
     */
    private int channelConfig;

    public ChannelConfigSetting(Context context) {
        super(context, context.getString(StringResources.channel_config_key), context.getString(StringResources.channel_config_backup_key), context.getString(StringResources.channelDefaultValue));
    }

    @Override
    String parseValue(String text) {
        try {
            // On failure, channelConfig keeps its previous value and an error is reported.
            this.channelConfig = Integer.parseInt(text);
        } catch (Exception e) {
            Log.e(ChannelConfigSetting.class.getName(), e.getMessage(), e);
            AppUtils.report(new ErrorReport("error", "critical", "channelConfigProblem"));
        }
        // The input comes back unchanged, so after a failed parse the stored text can differ from
        // the int.
        return text;
    }

    public int getChannelConfig() {
        return this.channelConfig;
    }

    public boolean isStereo() {
        // Only the exact value CHANNEL_IN_STEREO counts as stereo.
        return this.channelConfig == AudioFormat.CHANNEL_IN_STEREO;
    }

    @Override
    public String toString() {
        // Any other value, including one that never parsed, displays as the literal "mono", while
        // stereo uses a string resource.
        if (isStereo()) {
            return this.context.getString(StringResources.stereo);
        }
        return "mono";
    }
}
