package audiorec.com.gui.main;

/**
 * Base for classes that need a fragment manager; the reference is fixed at construction.
 */
public abstract class FragmentManagerHolder {
    protected final androidx.fragment.app.DialogFragment fragmentManager;

    protected FragmentManagerHolder(androidx.fragment.app.DialogFragment fragmentManager) {
        this.fragmentManager = fragmentManager;
    }
}
