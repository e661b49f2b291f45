// Stand-in for androidx.recyclerview:recyclerview-selection (not served by the registry): maps
// adapter positions to selection keys and back. Called members only.
package androidx.recyclerview.selection;

import androidx.annotation.Nullable;

public abstract class ItemKeyProvider<K> {
    public static final int SCOPE_MAPPED = 0;
    public static final int SCOPE_CACHED = 1;

    /** The scope (mapped or cached) is not used by this stand-in. */
    protected ItemKeyProvider(int scope) {
    }

    @Nullable
    public abstract K getKey(int position);

    /** Position of the key in the adapter, or -1 (RecyclerView.NO_POSITION) when it is not there. */
    public abstract int getPosition(K key);
}
