package app.player;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class SpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public SpacingDecoration(int i) {
        this.spacing = i;
    }

    @Override
    public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        // The item at adapter position 0 (or with no position, -1) gets no left offset. Every other
        // item is shifted right by spacing.
        boolean isFirst = recyclerView.getChildAdapterPosition(view) < 1;
        rect.set(isFirst ? 0 : this.spacing, 0, 0, 0);
    }
}
