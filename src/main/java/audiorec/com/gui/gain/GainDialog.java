/*
 * Shows a seek bar for the recording gain in decibels and saves the chosen value to PrefsStore
 * when the positive button is pressed. It is built either directly from a context, for the
 * preference screen, or from a GainDialogFragment, whose path goes through onCreateDialog.
 * createView sets the bar from the stored gain setting, the seek listener writes each dragged
 * value into the text view, and the save listener reads that text back, validates it and stores it
 * as a float.
 */
package audiorec.com.gui.gain;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import audiorec.com.gui.main.FragmentManagerHolder;

import app.core.AudioLimits;
import app.core.PrefsStore;
import app.files.AppUtils;
import app.files.RecordingUtils;

import com.audioRec.pro2.R;

public class GainDialog extends FragmentManagerHolder {

	private Context context;
	private TextView currentDbText;
	private SeekBar gainSeekBar;
    private GainSaveListener saveListener;

	private void showError(){
		Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
	}

    private void createListener(){
        saveListener = new GainSaveListener();
    }
	
	/**
	 * The bar and the text start from the stored setting string as it is; only dragging reformats
	 * the text.
	 */
	View createView(){
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.gain_dialog_layout, null);
		gainSeekBar = view.findViewById(R.id.seekBar1);
		currentDbText = view.findViewById(R.id.current_db_textView);
		String currentGainString = RecordingUtils.getGainSetting(context);
		Float currentGain = AppUtils.parseFloat(currentGainString, AppUtils.getCurrentLocale(context));
        currentDbText.setText(currentGainString);
		int gainProgress = gainToProgress(currentGain);
		// the range is symmetric around 0 dB, split into steps of gainSmoothing
		gainSeekBar.setMax((int) (Math.abs(AudioLimits.minGainDb) * 2.0 / AudioLimits.gainSmoothing));
		gainSeekBar.setProgress(gainProgress);
		gainSeekBar.setOnSeekBarChangeListener(new GainSeekBarListener());
		return view;
	}
	
	protected Dialog onCreateDialog(Bundle savedInstanceState){
		// A fragment-built GainDialog may have no context if its activity was null at
		// construction, so it is fetched again here.
		if (context == null){
			context = dialogFragment.getActivity();
		}
		// Both buttons share saveListener, which ignores the negative one, so cancel only closes
		// the dialog.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
		.setTitle(context.getString(R.string.gain))
		.setPositiveButton(context.getString(R.string.ok), saveListener)
		.setNegativeButton(context.getString(android.R.string.cancel), saveListener)
		.setCancelable(false)
		.setView(createView());
		
		// create alert dialog
		return alertDialogBuilder.create();
	}


    GainDialog(Context context){
        // No fragment to hold; CustomGainDialogPreference uses this path and shows the view
        // through its own dialog.
        super(null);
        this.context = context;
        createListener();
    }

	GainDialog(GainDialogFragment dialogFragment){
		super(dialogFragment);
		this.context = dialogFragment.getActivity();
        createListener();
	}


	DialogInterface.OnClickListener getClickListener(){
		return saveListener;
	}
    
    private class GainSaveListener implements DialogInterface.OnClickListener{

		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// The text view, not the bar, is the source of the saved value, so whatever text
				// is shown is what gets validated and stored.
				String gainText = currentDbText.getText().toString();
                if (RecordingUtils.isGainValid(gainText, context)){
                    Float number = AppUtils.parseFloat(gainText, AppUtils.getCurrentLocale(context));
                    PrefsStore.getInstance().putFloat(context.getString(R.string.gain_key), number);
				} else {
					// Invalid text leaves the stored gain unchanged and only shows a toast.
					showError();
				}
			}
		}
    }
    
    private class GainSeekBarListener implements SeekBar.OnSeekBarChangeListener{

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags rewrite the text, so setting the initial progress in createView
			// leaves the stored string shown.
			if (fromUser){
				Float gain = progressToGain(progress);
				currentDbText.setText(AppUtils.formatFloat(gain, 1, AppUtils.getCurrentLocale(context)));
			}
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
    }

	private float progressToGain(int progress){
		// The inverse of gainToProgress: for example, with minGainDb -20 and gainSmoothing 0.5 the
		// bar has 80 steps and progress 40 gives 0 dB.
		return (float) (AudioLimits.minGainDb + progress * AudioLimits.gainSmoothing);
	}

	private int gainToProgress(double gain){
		// The int cast truncates toward zero, so with minGainDb -20 and gainSmoothing 0.5 a stored
		// -19.3 gives 1.4 and lands on step 1.
		return (int)((gain - AudioLimits.minGainDb) / AudioLimits.gainSmoothing);
	}
}
