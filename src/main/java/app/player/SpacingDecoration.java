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
        // Items for which h0 returns below 1 get no left offset. Every other item is shifted right
        // by spacing.
        boolean isFirst = recyclerView.h0(view) < 1;
        rect.set(isFirst ? 0 : this.spacing, 0, 0, 0);
    }
}
