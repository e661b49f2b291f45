/*
 * Maps its preference text to one of four Encoding values and keeps the text itself unchanged.
 */
package app.recorder.settings;

import android.content.Context;

import app.resources.StringResources;

public class EncodingSetting extends Setting {
    private Encoding encoding;

    public static enum Encoding {
        PCM,
        MP3,
        AAC,
        AMR
    }

    public EncodingSetting(Context context) {
        super(context, context.getString(StringResources.encoding_key), context.getString(StringResources.quality_backup_key), context.getString(StringResources.encodingDefaultValue));
    }

    @Override
    String parseValue(String text) {
        // PCM, AMR and AAC must match case exactly, while "mp3" in any case selects MP3. Any other
        // text leaves encoding as it was, which is null if nothing has matched yet.
        if ("PCM".equals(text)) {
            encoding = Encoding.PCM;
        } else if ("AMR".equals(text)) {
            encoding = Encoding.AMR;
        } else if ("AAC".equals(text)) {
            encoding = Encoding.AAC;
        } else if ("MP3".equalsIgnoreCase(text)) {
            encoding = Encoding.MP3;
        }
        return text;
    }

    public Encoding getEncoding() {
        return encoding;
    }
}
