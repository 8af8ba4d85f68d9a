package llc.mis.progres.project;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import llc.mis.progres.ReparoApplication;
import llc.mis.progres.util.DpUtils;

public class GridSpacingItemDecorator extends RecyclerView.ItemDecoration {

    private int spanCount = 3;
    private int spacing = 40;

    public GridSpacingItemDecorator() {
        // The default of 40 is replaced by 7 dp converted to pixels.
        spacing = (int) DpUtils.dpToPx(ReparoApplication.getInstance(), 7);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view); // item position
        // For example, with spacing 21 and 3 columns, the left offsets are 0, 7 and 14 for columns
        // 0, 1 and 2.
        outRect.left = position % spanCount * spacing / spanCount; // increase spacing only between columns
        // The first row gets no top offset.
        if (position >= spanCount) {  // if position is beyond first row, set top offset too
        outRect.top = spacing;
        }
    }
}
