// Stand-in for androidx.recyclerview:recyclerview-selection (not served by the registry): the set of
// selected keys, in the order they were selected. Called members only.
package androidx.recyclerview.selection;

import androidx.annotation.NonNull;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class Selection<K> implements Iterable<K> {
    final Set<K> keys = new LinkedHashSet<>();

    public boolean contains(K key) {
        return keys.contains(key);
    }

    public int size() {
        return keys.size();
    }

    public boolean isEmpty() {
        return keys.isEmpty();
    }

    @NonNull
    @Override
    public Iterator<K> iterator() {
        return keys.iterator();
    }
}
