package app.recorder.settings;

import android.content.Context;
import android.util.Log;

import app.resources.StringResources;
import app.files.AppUtils;
import app.recorder.ErrorReport;

/**
 * Holds the channel config as an integer.
 */
public class ChannelConfigSetting extends Setting {
    private int channelConfig;

    public ChannelConfigSetting(Context context) {
        super(context, context.getString(StringResources.channel_config_key), context.getString(StringResources.channel_config_backup_key), context.getString(StringResources.channelDefaultValue));
    }

    @Override
    String parseValue(String str) {
        try {
            // On failure, channelConfig keeps its previous value and a reset is requested.
            this.channelConfig = Integer.parseInt(str);
        } catch (Exception e) {
            Log.e(ChannelConfigSetting.class.getName(), e.getMessage(), e);
            AppUtils.reset(new ErrorReport("error", "critical", "channelConfigProblem"));
        }
        return str;
    }

    public int getChannelConfig() {
        return this.channelConfig;
    }

    public boolean isStereo() {
        // Only the exact value 12 counts as stereo.
        return this.channelConfig == 12;
    }

    @Override
    public String toString() {
        if (isStereo()) {
            return this.context.getString(StringResources.stereo);
        }
        return "mono";
    }
}
