/*
 * Running-number animator that writes each step's count as text into a given TextView. When the
 * target is reached, it also clears any animation on that view.
 */
package com.syvatro.mypermissions.ui.views;

import android.os.Handler;
import android.widget.TextView;

import com.syvatro.mypermissions.v4.customViews.RunningNumbers;

public class RandomRunningNumbers extends RunningNumbers
{

    private TextView countTextView;

    public RandomRunningNumbers(final TextView countTextView,
            final Handler uiHandler)
    {
        super(uiHandler);
        this.countTextView = countTextView;
    }

    @Override
    protected void render(int count)
    {
        // Concatenating with an empty string turns the int into its decimal text, e.g. 42 becomes
        // "42".
        this.countTextView.setText("" + count);
    }

    @Override
    protected void onCompleted()
    {
        super.onCompleted();
        this.countTextView.clearAnimation();
    }
}
