// Stand-in for androidx.recyclerview:recyclerview-selection (not served by the registry): keeps the
// selected keys in a saved-state Bundle. Called members only (Parcelable keys).
package androidx.recyclerview.selection;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class StorageStrategy<K> {

    abstract void save(String id, Collection<K> keys, Bundle bundle);

    abstract List<K> restore(String id, Bundle bundle);

    public static <K extends Parcelable> StorageStrategy<K> createParcelableStorage(final Class<K> type) {
        return new StorageStrategy<K>() {
            @Override
            void save(String id, Collection<K> keys, Bundle bundle) {
                bundle.putParcelableArrayList(key(id), new ArrayList<Parcelable>(keys));
            }

            @Override
            List<K> restore(String id, Bundle bundle) {
                bundle.setClassLoader(type.getClassLoader());
                ArrayList<Parcelable> stored = bundle.getParcelableArrayList(key(id));
                List<K> keys = new ArrayList<>();
                if (stored != null) {
                    for (Parcelable p : stored) {
                        keys.add(type.cast(p));
                    }
                }
                return keys;
            }
        };
    }

    static String key(String id) {
        return "androidx.recyclerview.selection:" + id;
    }
}
