// Stand-in for androidx.recyclerview:recyclerview-selection (not served by the registry). Tracks the
// selected keys of a RecyclerView: a long press on an item selects it; while something is selected,
// a tap on an item toggles it (and does not reach the item's own click). Observers hear of each key
// that changes, and the changed rows are rebound. Called members only.
package androidx.recyclerview.selection;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SelectionTracker<K> {

    private final String selectionId;
    private final RecyclerView recyclerView;
    private final ItemKeyProvider<K> keyProvider;
    private final ItemDetailsLookup<K> detailsLookup;
    private final StorageStrategy<K> storage;
    private final Selection<K> selection = new Selection<>();
    private final List<SelectionObserver<K>> observers = new ArrayList<>();

    SelectionTracker(String selectionId, RecyclerView recyclerView, ItemKeyProvider<K> keyProvider,
                     ItemDetailsLookup<K> detailsLookup, StorageStrategy<K> storage) {
        this.selectionId = selectionId;
        this.recyclerView = recyclerView;
        this.keyProvider = keyProvider;
        this.detailsLookup = detailsLookup;
        this.storage = storage;
        recyclerView.addOnItemTouchListener(new TouchHandler());
    }

    public void addObserver(SelectionObserver<K> observer) {
        observers.add(observer);
    }

    public boolean hasSelection() {
        return !selection.isEmpty();
    }

    @NonNull
    public Selection<K> getSelection() {
        return selection;
    }

    public boolean isSelected(@Nullable K key) {
        return key != null && selection.contains(key);
    }

    /** Returns true when the key was not selected before. */
    public boolean select(@NonNull K key) {
        if (!selection.keys.add(key)) return false;
        changed(key, true);
        return true;
    }

    public boolean deselect(@NonNull K key) {
        if (!selection.keys.remove(key)) return false;
        changed(key, false);
        return true;
    }

    /** Returns true when something was selected. */
    public boolean clearSelection() {
        if (selection.isEmpty()) return false;
        for (K key : new ArrayList<>(selection.keys)) {
            deselect(key);
        }
        return true;
    }

    public void onSaveInstanceState(@NonNull Bundle state) {
        storage.save(selectionId, selection.keys, state);
    }

    public void onRestoreInstanceState(@Nullable Bundle state) {
        if (state == null) return;
        for (K key : storage.restore(selectionId, state)) {
            select(key);
        }
    }

    private void changed(K key, boolean selected) {
        int position = keyProvider.getPosition(key);
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter != null && position >= 0 && position < adapter.getItemCount()) {
            adapter.notifyItemChanged(position);
        }
        for (SelectionObserver<K> observer : new ArrayList<>(observers)) {
            observer.onItemStateChanged(key, selected);
        }
    }

    private class TouchHandler extends GestureDetector.SimpleOnGestureListener
            implements RecyclerView.OnItemTouchListener {
        private final GestureDetector detector = new GestureDetector(recyclerView.getContext(), this);
        private boolean consumeUp;

        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) consumeUp = false;
            detector.onTouchEvent(e);
            // A tap that toggled the selection is taken from the item (it gets a cancel instead).
            return consumeUp && e.getActionMasked() == MotionEvent.ACTION_UP;
        }

        @Override
        public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }

        @Override
        public void onLongPress(MotionEvent e) {
            K key = keyAt(e);
            if (key == null) return;
            select(key);
            // The lift that ends the long press is taken from the item too, so it is no tap.
            consumeUp = true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (!hasSelection()) return false;
            K key = keyAt(e);
            if (key == null) return false;
            if (!deselect(key)) select(key);
            consumeUp = true;
            return true;
        }

        @Nullable
        private K keyAt(MotionEvent e) {
            ItemDetailsLookup.ItemDetails<K> details = detailsLookup.getItemDetails(e);
            return details == null ? null : details.getSelectionKey();
        }
    }

    /** Hears of each key whose selected state changes. */
    public abstract static class SelectionObserver<K> {
        public void onItemStateChanged(@NonNull K key, boolean selected) {
        }
    }

    public static final class Builder<K> {
        private final String selectionId;
        private final RecyclerView recyclerView;
        private final ItemKeyProvider<K> keyProvider;
        private final ItemDetailsLookup<K> detailsLookup;
        private final StorageStrategy<K> storage;

        public Builder(@NonNull String selectionId, @NonNull RecyclerView recyclerView,
                       @NonNull ItemKeyProvider<K> keyProvider, @NonNull ItemDetailsLookup<K> detailsLookup,
                       @NonNull StorageStrategy<K> storage) {
            this.selectionId = selectionId;
            this.recyclerView = recyclerView;
            this.keyProvider = keyProvider;
            this.detailsLookup = detailsLookup;
            this.storage = storage;
        }

        @NonNull
        public SelectionTracker<K> build() {
            return new SelectionTracker<>(selectionId, recyclerView, keyProvider, detailsLookup, storage);
        }
    }
}
