/*
 * Hosts the gain picker inside a preference screen, with every constructor building a GainDialog
 * from the preference's context. Both the dialog's content view and its button clicks are
 * delegated to that GainDialog, so saving happens there.
 */
package audiorec.com.gui.gain;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

public class CustomGainDialogPreference extends DialogPreference {

	/**
	 * Created in every constructor, so it is non-null by the time the framework asks for the view
	 * or reports a click.
	 */
	private GainDialog gainDialog;

	private void initDialog(){
		gainDialog = new GainDialog(getContext());
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Every button is forwarded; the GainDialog listener acts only on the positive one.
		gainDialog.getClickListener().onClick(dialog, which);
	}

	@Override
	protected View onCreateDialogView() {
		return gainDialog.createView();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CustomGainDialogPreference(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		initDialog();
	}

	public CustomGainDialogPreference(final Context context, final AttributeSet attrs, final int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initDialog();
	}

	public CustomGainDialogPreference(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		initDialog();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CustomGainDialogPreference(final Context context)
	{
		super(context);
		initDialog();
	}

}
