package audiorec.com.gui.main;

/**
 * Base for classes that need a dialog fragment; the reference is fixed at construction.
 */
public abstract class DialogFragmentHolder {
    protected final androidx.fragment.app.DialogFragment dialogFragment;

    protected DialogFragmentHolder(androidx.fragment.app.DialogFragment dialogFragment) {
        this.dialogFragment = dialogFragment;
    }
}
