/*
 * Binds one ServiceType to a picker row: it sets the service's icon and builds a sentence with the
 * service name in bold Lato. The row fades in with a delay based on its position.
 * FragmentV4_ServicePicker's adapter creates one renderer per row from this class.
 */
package com.syvatro.mypermissions.v4.ui.servicePicker;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.managers.FontsManager;
import com.syvatro.core.recycler.GenericRecylerAdapter;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.v4.customViews.CustomTypefaceSpan;

public class RendererV4_ServicePicker extends GenericRecylerAdapter.ItemRenderer<ServiceType>
{
    public TextView  serviceName;
    public ImageView            serviceIcon;
    private Animation animation;

    protected RendererV4_ServicePicker()
    {
        super(R.layout.v4_sp_renderer__service_picker);
    }

    @Override
    protected void extractViews(View view)
    {
        serviceName   = (TextView)view.findViewById(R.id.Label_ServiceName);
        serviceIcon   = (ImageView)view.findViewById(R.id.Icon_Service);
    }

    @Override
    protected void applyAnimation(View view)
    {
        // Loaded and configured once per renderer, so the start offset reflects myPosition at that
        // time. For example, position 4 gives (4%3 + 4/3)*50 = (1+1)*50 = 100 ms.
        if (animation == null)
        {
            animation = AnimationUtils.loadAnimation(getApplication(), R.anim.v4_fade_in);
            animation.setDuration(200);
            // staggered by grid column and row (span of 3)
            animation.setStartOffset(   (myPosition%3+ myPosition/3)*50);
        }

        view.startAnimation(animation);
    }

    @Override
    protected void render(ServiceType item)
    {
        serviceIcon.setImageResource(item.getServiceIcon());

        String serviceName = item.getDisplayName();
        // The keys google, dropbox and yahoo use the Account string; every other key uses the
        // Profile string.
        int    textId      = R.string.V4_Protect_My_Profile;

        if ( item.getKey().equals("google") ||
             item.getKey().equals("dropbox") ||
             item.getKey().equals("yahoo") ){

            textId = R.string.V4_Protect_My_Account;
        }

        // The display name is inserted into the chosen string resource.
        String fullMyAccountString = getString(textId, serviceName);

        String formatted = String.format(fullMyAccountString);

        // The bold span covers the first occurrence of the display name. For example, a
        // 7-character name found at index 11 makes indexes 11 to 18 bold, with regular text on
        // either side.
        int startSpan    = formatted.indexOf(serviceName);
        int endSpan      = startSpan + serviceName.length();

        Typeface regularTypeface    = getManager(FontsManager.class).getFont(FontsManager.LatoFonts.LatoReg);
        Typeface boldTypeFace       = getManager(FontsManager.class).getFont(FontsManager.LatoFonts.LatoBol);

        SpannableStringBuilder spa = new SpannableStringBuilder(formatted);


        spa.setSpan(new CustomTypefaceSpan("", regularTypeface), 0, startSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spa.setSpan(new CustomTypefaceSpan("", boldTypeFace),           startSpan, endSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spa.setSpan(new CustomTypefaceSpan("", regularTypeface), endSpan, formatted.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The local serviceName string shadows the field, so the TextView is reached through this.
        this.serviceName.setText(spa);
    }
}
