// Stand-in for androidx.recyclerview:recyclerview-selection (not served by the registry): finds the
// item under a touch. Called members only.
package androidx.recyclerview.selection;

import android.view.MotionEvent;

import androidx.annotation.Nullable;

public abstract class ItemDetailsLookup<K> {

    @Nullable
    public abstract ItemDetails<K> getItemDetails(MotionEvent e);

    /** Position and key of one item. */
    public abstract static class ItemDetails<K> {
        public abstract int getPosition();

        @Nullable
        public abstract K getSelectionKey();
    }
}
