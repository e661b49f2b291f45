package audiorec.com.gui.main;

/**
 * Base for classes that need a dialog fragment; the reference is fixed at construction.
 */
public abstract class FragmentManagerHolder {
    protected final androidx.fragment.app.DialogFragment dialogFragment;

    protected FragmentManagerHolder(androidx.fragment.app.DialogFragment dialogFragment) {
        this.dialogFragment = dialogFragment;
    }
}
