/*
 * Displays a cached banner image inside its host activity and reports the outcome to the caller
 * through the activity result. The banner id and the cached file name arrive as intent extras.
 * Each successful display, failed load and click is logged as a view path containing the banner
 * id.
 */
package com.syvatro.mypermissions.v3.ui.fragments.dashboard;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsFragment;
import com.syvatro.mypermissions.managers.CacheManager;

public class FragmentV3_Banner extends MyPermissionsFragment {
    public static final String IntentKey__BannerID = "BannerID";
    public static final String IntentKey__BannerFileName = "BannerFileName";

    private String bannerId;
    private String bannerFileName;


    private ImageView bannerImage;

    private CacheManager cacheManager;

    public FragmentV3_Banner () {
        super(R.layout.v3_fragment_layout__banner);
    }

    @Override
    protected void onPostCreated(View view) {
        super.onPostCreated(view);

        // Set before anything can fail, so leaving the screen without tapping the banner reports a
        // canceled result.
        getActivity().setResult(Activity.RESULT_CANCELED);

        cacheManager = application.getManager(CacheManager.class);

        bannerFileName = getActivity().getIntent().getStringExtra(IntentKey__BannerFileName);
        bannerId = getActivity().getIntent().getStringExtra(IntentKey__BannerID);

        bannerImage = (ImageView) view.findViewById(R.id.BannerImageView);
        bannerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendView("/V3/Banner/Clicked/" + bannerId);
                // A tap is the only path that turns the result into OK, and it finishes the
                // activity right away.
                getActivity().setResult(Activity.RESULT_OK);
                finishActivity();
            }
        });

        // Any exception while loading or decoding is caught and logged as a failed load, which
        // leaves the view without an image instead of crashing the screen.
        try {
            byte[] data = cacheManager.loadCacheableItem(CacheManager.CacheFolder.Cache, bannerFileName);
            bannerImage.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
            sendView("/V3/Banner/Shown/" + bannerId);
        } catch (Exception ignored) {
            sendView("/Banner/FailedToLoad/" + bannerId);
        }
    }
}
