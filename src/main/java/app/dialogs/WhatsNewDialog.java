/*
 * Shows a "what's new" layout with its own buttons instead of AlertDialog buttons. Accepting
 * switches the encoding setting to MP3, saves it and confirms with a toast, while declining only
 * shows a toast. Unlike the other dialogs here it extends DialogFragment directly, so no title,
 * message or OK comes from MessageDialog.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.audioRec.pro2.R;

import app.files.AppUtils;
import app.recorder.ErrorReport;
import app.recorder.settings.AudioSettings;
import app.recorder.settings.AudioSettingsHolder;

/**
 * Offers MP3 encoding. Both buttons make an AppUtils.report call with an ErrorReport naming the
 * choice.
 */
public class WhatsNewDialog extends DialogFragment {

    private LayoutInflater inflater;

    @Override
    public void onCreate(Bundle savedState) {

        super.onCreate(savedState);
        inflater = LayoutInflater.from(requireContext());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        View view  = inflater.inflate(R.layout.dialog_whats_new, null, false);
        builder.setView(view);
        view.findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                AudioSettings audioSettings = AudioSettingsHolder.getInstance().getSettings();
                // The value is set on the settings object from AudioSettingsHolder and then saved
                // with savePrimary.
                audioSettings.getEncodingSetting().setValue("MP3", true);
                audioSettings.getEncodingSetting().savePrimary();
                Toast.makeText(requireContext(), R.string.mp3_selected_message, Toast.LENGTH_LONG).show();
                dismiss();
                // This button reports after the dismiss, while the negative button reports first
                // and dismisses last.
                AppUtils.report(new ErrorReport("feature", "mp3_select"));
            }
        });

        view.findViewById(R.id.negative_button).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Toast.makeText(requireContext(), R.string.mp3_turn_on_later, Toast.LENGTH_LONG).show();
                AppUtils.report(new ErrorReport("feature", "mp3_dismiss"));
                dismiss();
            }
        });

        return builder.create();
    }
}
