package com.syvatro.core.recycler;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts the same space around every item: horizontalSpace on the left and right, verticalSpace on
 * the top and bottom, so neighbouring items end up twice that far apart.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

	private int horizontalSpace;
	private int verticalSpace;

	public final void set(int horizontalSpace, int verticalSpace) {
		this.horizontalSpace = horizontalSpace;
		this.verticalSpace = verticalSpace;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.set(horizontalSpace, verticalSpace, horizontalSpace, verticalSpace);
	}
}
