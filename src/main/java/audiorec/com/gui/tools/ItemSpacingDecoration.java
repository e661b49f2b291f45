/*
 * Gives every RecyclerView item a top offset of spacing pixels. For example, a spacing of 8 puts 8
 * pixels above each item, the first one included.
 */
package audiorec.com.gui.tools;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public ItemSpacingDecoration(int spacing, int flags) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                  RecyclerView.State state) {
        outRect.top = spacing;
    }

}
