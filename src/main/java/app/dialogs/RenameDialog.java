/*
 * Inflates a rename layout and relabels its title and OK button for creating a new item. It then
 * builds an AlertDialog that holds only that view. OK closes the dialog and passes the typed text
 * to the target fragment's createFolder.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.audioRec.pro2.R;

import audiorec.com.gui.fileExplorer.FolderBrowserFragment;

/**
 * Asks for a folder name using the buttons in the layout, not AlertDialog buttons. The parent
 * target fragment must be a FolderBrowserFragment, or the cast on OK throws.
 */
public class RenameDialog extends MessageDialog {

    private LayoutInflater inflater;

    @Override
    public void onCreate(Bundle savedState) {

        super.onCreate(savedState);
        // Prepared in onCreate so that onCreateDialog, which runs later, can inflate the layout.
        inflater = LayoutInflater.from(requireContext());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view  = inflater.inflate(R.layout.dialog_rename, null, false);
        EditText nameEditText = view.findViewById(R.id.rename_editText);
        TextView titleTextView = view.findViewById(R.id.title_textView);
        titleTextView.setText(R.string.nnew);
        nameEditText.setHint("");
        TextView positiveButton = view.findViewById(R.id.positive_button);
        positiveButton.setText(android.R.string.ok);

        // The dialog is created before the click listeners are attached, because both listeners
        // dismiss this instance.
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();

        view.findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The text is passed as typed, with no check.
                dialog.dismiss();
                ((FolderBrowserFragment) getTargetFragment()).createFolder(nameEditText.getText().toString());
            }
        });

        view.findViewById(R.id.negative_button).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        return dialog;
    }

}
