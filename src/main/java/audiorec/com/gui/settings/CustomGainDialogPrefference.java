/*
 * Lets the user pick a gain in dB with a seek bar inside a preference dialog and stores it in
 * PrefsStore under this preference's key. When the dialog view is built, the stored string is
 * parsed and turned into a seek bar position. Dragging updates the label, and only the positive
 * button turns the position back into a one-decimal string and saves it.
 */
package audiorec.com.gui.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import app.core.AudioLimits;
import app.core.PrefsStore;

import com.audioRec.pro2.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

/**
 * Gain picker shown as a preference dialog. The stored value is a one-decimal string, and the seek
 * bar moves in AudioLimits.gainSmoothing increments starting at AudioLimits.minGainDb.
 */
public class CustomGainDialogPrefference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	private Context context;
	private View dialogView;
	private SeekBar seekBar;
	private TextView valueView;
	
	public CustomGainDialogPrefference(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	public CustomGainDialogPrefference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	@Override
	protected View onCreateDialogView() {
		initDialog();
		return dialogView;
	}
	
	
	private void initDialog() {
		dialogView = LayoutInflater.from(context).inflate(R.layout.gain_dialog_layout, null);
		seekBar = (SeekBar) dialogView.findViewById(R.id.seekBar1);
		valueView = (TextView) dialogView.findViewById(R.id.current_db_textView);
		
		// The step count covers twice the magnitude of minGainDb, so the top position maps to
		// minGainDb plus that span. With minGainDb -10 and gainSmoothing 0.5 this gives 40 steps,
		// from -10.0 at 0 to 10.0 at 40, and the int cast drops any fractional step.
		int max = (int) ((Math.abs(AudioLimits.minGainDb) * 2.0 / AudioLimits.gainSmoothing));
		seekBar.setMax(max);
		
		String value = PrefsStore.getInstance().getString(getKey(), "0.0");
		valueView.setText(value);
		NumberFormat format = NumberFormat.getInstance(context.getResources().getConfiguration().locale);
		// If parsing fails, this 0.0 stays and the bar is placed at the position for 0 dB.
		Number number = 0.0;   
	    try {
	        number = format.parse(value);
	    } catch (ParseException e) {
	        Log.e(getClass().getName(), e.getMessage(), e);
	    }
		
		int progress = valueToProgress(number.doubleValue());
		seekBar.setProgress(progress);
		seekBar.setOnSeekBarChangeListener(this);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			String value = formatProgress(seekBar.getProgress());
			PrefsStore.getInstance().putString(getKey(), value);
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			break;
		}
		super.onClick(dialog, which);
	}
	
	private String formatProgress(int progress) {
		double value = AudioLimits.minGainDb + (progress * AudioLimits.gainSmoothing);
		DecimalFormat format = new DecimalFormat("0.0");
		return format.format(value);
	}
	
	private int valueToProgress(double value) {
		// This is the inverse of formatProgress, truncated toward zero by the cast. With minGainDb
		// -10 and gainSmoothing 0.5, a stored 1.0 gives (1.0 + 10) / 0.5 = 22, and
		// formatProgress(22) gives back 1.0.
		int progress = (int) ((value - AudioLimits.minGainDb) / AudioLimits.gainSmoothing);
		return progress;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		// Only the user's drags rewrite the label, which starts out holding the raw stored string
		// rather than a formatted one.
		if (fromUser)
			valueView.setText(formatProgress(progress));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onActivityDestroy() {
		super.onActivityDestroy();
	}
	
	

}
