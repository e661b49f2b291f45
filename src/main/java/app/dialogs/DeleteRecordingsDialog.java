/*
 * Confirms deletion of a list of recordings and, on OK, passes them all to
 * RecordingFileManager.deleteFiles. The list is held in a field set by newInstance rather than in
 * the arguments. onSaveInstanceState therefore writes it to the saved state, and onCreateDialog
 * reads it back when the dialog is recreated. The message is HTML built from a confirmation string
 * plus one colored line for each file name.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.audioRec.pro2.R;

import audiorec.com.audioreccommons.files.data.RecordingFile;

import app.files.AppUtils;
import app.notifications.RecordingFileManager;

import java.util.ArrayList;

public class DeleteRecordingsDialog extends MessageDialog {

    private ArrayList<RecordingFile> selectedRecordings;

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Uses the same key that onCreateDialog reads back, so a recreated dialog still has its
        // list.
        outState.putParcelableArrayList("recordings_to_delete", selectedRecordings);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // On first creation the bundle is null, and the list from newInstance stays in place.
        if (savedInstanceState != null) {
            selectedRecordings  = savedInstanceState.getParcelableArrayList("recordings_to_delete");
        }

        DeleteClickListener listener = new DeleteClickListener();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton(getString(R.string.ok), listener)
                .setNegativeButton(getString(android.R.string.cancel), listener);

        TextView view = new TextView(requireContext());
        // 25 dp at the sides and 15 dp on top, converted to pixels for setPadding.
        int horizontalPadding = (int) AppUtils.dpToPx(25, requireContext());
        int topPadding = (int) AppUtils.dpToPx(15, requireContext());
        view.setPadding(horizontalPadding, topPadding, horizontalPadding, 0);
        builder.setTitle(getString(R.string.delete_recordings));
        String baseDisplayMessage = getString(R.string.delete_recording_confirmation) + "<br/>";
        StringBuilder sb = new StringBuilder(baseDisplayMessage);

        for (RecordingFile recording : selectedRecordings) {

            // Null entries are skipped in the message but still passed on to deleteFiles through
            // toArray.
            if (recording == null) {
                continue;
            }

            sb.append("<font color=#2196F3>");
            sb.append(recording.getFileName());
            sb.append("</font><br/>");
        }

        view.setText(Html.fromHtml(sb.toString()));
        builder.setView(view);

        return builder.create();
    }

    public static DeleteRecordingsDialog newInstance(ArrayList<RecordingFile> selectedRecordings) {

        DeleteRecordingsDialog fragment = new DeleteRecordingsDialog();
        fragment.selectedRecordings = selectedRecordings;

        return fragment;
    }

    private class DeleteClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            // Cancel only reaches the dismiss below.
            if (which == DialogInterface.BUTTON_POSITIVE) { // ok

                RecordingFile[] recordings = selectedRecordings.toArray(new RecordingFile[selectedRecordings.size()]);
                RecordingFileManager.getInstance().deleteFiles(getActivity(), recordings);
            }

            dialog.dismiss();
        }
    }
}
