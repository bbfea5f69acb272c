/*
 * Renders one dashboard category row with an icon, a label and an animated app count that is red
 * when the count is above zero and green at zero. The renderer registers itself as its
 * CategoryData's data listener, so data changes and item-state changes re-render the row. setItem
 * detaches and closes the previous item before binding the new one.
 */
package com.syvatro.mypermissions.v4.ui.dashboard;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.managers.storage.IDataModelListener;
import com.syvatro.core.recycler.GenericRecylerAdapter;
import com.syvatro.mypermissions.v4.customViews.RunningNumbers;

public class RendererV4_Category extends GenericRecylerAdapter.ItemRenderer<CategoryData> implements IDataModelListener {
    public ImageView categoryIcon;
    public TextView categoryLabel;
    private TextView appsCount;
    public View separator;
    private boolean init;
    private RunningNumbers runningNumbers;
    /**
     * True by default; the dashboard clears it only for the last row.
     */
    boolean showSeparator = true;

    protected RendererV4_Category() {
        super(R.layout.v4_renderer__dashboard_category);
    }

    public void hideSeparator(){
        showSeparator = false;
    }

    @Override
    protected void extractViews(View rootView) {
        categoryIcon = (ImageView) rootView.findViewById(R.id.CategoryIcon);
        categoryLabel = (TextView) rootView.findViewById(R.id.CategoryLabel);
        appsCount = (TextView)rootView.findViewById(R.id.AppsCount);
        separator = rootView.findViewById(R.id.Separator);
        runningNumbers = new RunningNumbers(getUI_Handler()) {
            @SuppressLint("SetTextI18n")
            @Override
            protected void render(int counter) {
                if(counter < 1000){
                    appsCount.setText(""+counter);
                    return;
                }

                // thousands are shown as "1K" or "1.5K"
                float smallNumber = counter / 1000.0f;

                double shouldRemoveDecimalPoint = (Math.floor(10*smallNumber)) % 10;

                String format = "%.1fK";
                if(shouldRemoveDecimalPoint == 0)
                    format = "%.0fK";


                appsCount.setText(String.format(format, smallNumber));
            }
        };

        init = true;
    }

    @Override
    public void setItem(CategoryData item) {
        // Detaching the old item and closing its cursor before binding the new one keeps a
        // replaced CategoryData from calling back into this renderer.
        CategoryData oldItem = getItem();
        if(oldItem != null){
            oldItem.setDataModelListener(null);
            oldItem.getCursorDataModel().close();
        }
        super.setItem(item);
        item.setDataModelListener(this);
    }

    @Override
    protected void render(CategoryData item) {
        // Until extractViews has run, the view fields are null and rendering does nothing.
        if(!init)
            return;

        categoryIcon.setImageResource(item.getCategoryType().iconId);
        categoryLabel.setText(item.getCategoryType().categoryLabel);

        separator.setVisibility(showSeparator ? View.VISIBLE : View.GONE);

        int color;
        if(item.getAppsCount() > 0){
            color = getColor(R.color.V4_Red_Basic);
        }else{
            color = getColor(R.color.V4_Green);
        }
        categoryIcon.setColorFilter(color);
        appsCount.setTextColor(color);
        runningNumbers.setTargetCount(item.getAppsCount());
        runningNumbers.run();
    }

    @Override
    public void onDataChanged() {
        render();
    }

    @Override
    public void onItemStateChanged(int item) {
        render();
    }


}
