/*
 * Runs a timed scan animation screen. It hides the app toolbar, spins a globe, scrolls an endless
 * background and shows a user photo. Once the apps strip has its first layout it calls the
 * overridable scan hook, whose listener leads to handleOnAppsScanned. That method fills a sideways
 * scrolling strip of app icons when the list is not empty, swaps the scanning-apps view for an
 * endlessly scrolling list of scan steps, starts a fake progress bar and schedules onScanFinished.
 * The endless scrolling works because each adapter reports Integer.MAX_VALUE items.
 */
package com.syvatro.mypermissions.v4.ui.scanDevice;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.ui.BaseFragment;
import com.syvatro.core.utils.Tools;
import com.syvatro.mypermissions.managers.PicassoManager;
import com.syvatro.mypermissions.v4.customViews.FontableTextView;
import com.syvatro.mypermissions.v4.customViews.V4_ScanProgressBar;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply the real work through scan and onScanFinished. The base versions do nothing,
 * so without an override the listener never fires and nothing after the apps step runs.
 */
public class FragmentV4_ScanAnim extends BaseFragment {

    /**
     * Milliseconds per full turn of the globe. The animator repeats this without end.
     */
    private static final int GLOBE_ROTATE_DURATION = 6000;
    /**
     * Milliseconds from apps reported to onScanFinished. It is also the span over which the fake
     * progress goes from 0 to 1.
     */
    private static final int ANIM_SCAN_DURATION = 10000;
    /**
     * Pixels scrolled per animation frame. On screens under 800 px tall this becomes 10/3 = 3 by
     * integer division.
     */
    private static final int APPS_SCROLL_SPEED = 10;
    /**
     * Pixels per frame for the background, halved to 5 on screens under 800 px tall.
     */
    private static final int BG_SCROLL_SPEED = 10;
    /**
     * Pixels per frame for the steps list, 5/2 = 2 on short screens.
     */
    private static final int SCAN_STEPS_SCROLL_SPEED = 5;

    /**
     * Wall-clock milliseconds when fake progress began. Zero means not started, and the first
     * updateFakeProgress call sets it.
     */
    private long scanStart;
    private View scanningApps;
    private V4_ScanProgressBar progressBar;
    private ImageView userImage;
    private RecyclerView scanSteps;
    /**
     * Kept so onDestroyView can cancel the infinite rotation.
     */
    private ObjectAnimator globeAnimator;

    public static FragmentV4_ScanAnim newInstance() {
        return new FragmentV4_ScanAnim();
    }

    public FragmentV4_ScanAnim() {
        super(R.layout.v4_fragment__scan_anim,"/v4/PM/ScanNow");
    }

    @Override
    public void onDestroyView() {
        // Stopping the infinite animator before super tears down the views keeps it from driving a
        // detached view.
        if (globeAnimator != null) {
            globeAnimator.cancel();
            globeAnimator = null;
        }
        // Removing the shared Runnable ends the self-rescheduling 10 ms progress loop.
        getUI_Handler().removeCallbacks(fakeProgressUpdate);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Restores the toolbar that onViewCreated hid.
        baseActivity.findViewById(R.id.app_toolbar).setVisibility(View.VISIBLE);
    }

    /**
     * Called once the apps strip has been laid out. Entries reported through the listener are
     * either http URLs or other strings that AppsAdapter prefixes with "app-icon:".
     */
    protected void scan(OnAppsScannedListener listener){
        //override
    }

    /**
     * Called ANIM_SCAN_DURATION ms after handleOnAppsScanned runs.
     */
    protected void onScanFinished() {
        //override
    }

    @Override
    protected void onViewCreated(View self) {
        super.onViewCreated(self);
        getActivity().findViewById(R.id.app_toolbar).setVisibility(View.GONE);


        /* layout */
        final int globeWidth = (int) (Tools.getScreenSize(getContext()).x * 0.9);
        // The globe is square at 90% of screen width, with a negative top margin that pushes part
        // of it above its container. For example, a 1080 px width gives 972 px, and (int)(-972 *
        // 0.55) = -534 px.
        final View globe = self.findViewById(R.id.globe);
        globe.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed first because the setLayoutParams below causes another
                // layout pass, which would otherwise call this again.
                globe.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) globe.getLayoutParams();
                params.width = globeWidth;
                params.height = globeWidth;
                params.setMargins(0, (int) (-globeWidth * 0.55), 0, 0);
                globe.setLayoutParams(params);
            }
        });

        /* ANIMATIONS */
        // rotate globe
        globeAnimator = ObjectAnimator.ofFloat(globe, "rotation", 360);
        // ofFloat with a single value animates from the current rotation to 360. The linear
        // interpolator keeps the speed steady across each repeat, so there is no pause at the
        // seam.
        globeAnimator.setDuration(GLOBE_ROTATE_DURATION);
        globeAnimator.setInterpolator(new LinearInterpolator());
        globeAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        globeAnimator.start();


        // bg scroll
        final RecyclerView bg = (RecyclerView) self.findViewById(R.id.bg);
        bg.setHasFixedSize(true);
        bg.setLayoutManager(new LinearLayoutManager(getActivity()));
        bg.setAdapter(new BgAdapter());
        // For example, a 720 px tall screen scrolls 5 px per frame, and taller screens scroll 10.
        final int bgScrollSpeed = (Tools.getScreenSize(getApplicationContext()).y<800) ? (BG_SCROLL_SPEED/2) : BG_SCROLL_SPEED;
        // A speedX of 0 gives pure vertical scrolling. BgAdapter's endless rows mean the list
        // never runs out.
        bg.startAnimation(new ScrollAnimation(bg, 0, bgScrollSpeed ));


        //user image
        userImage = (ImageView) self.findViewById(R.id.user_image);
        // A null URL loads the placeholder until a subclass supplies a real photo.
        setUserPhoto(null);


        // scanning apps
        scanningApps = self.findViewById(R.id.scanning_apps);

        final RecyclerView apps = (RecyclerView) self.findViewById(R.id.apps);
        // The scan starts only after the first layout. The strip's height is first set to 15% of
        // screen height, so a 1920 px screen gives 288 px, and handleOnAppsScanned later sizes
        // icons from it.
        apps.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                apps.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) apps.getLayoutParams();
                params.height = (int)(Tools.getScreenSize(getApplicationContext()).y * 0.15f);
                apps.setLayoutParams(params);
                scan(new OnAppsScannedListener() {
                    @Override
                    public void onAppsScanned(List<String> apps) {
                        handleOnAppsScanned(apps);
                    }
                });
            }
        });

        //scan progress
        progressBar = (V4_ScanProgressBar) self.findViewById(R.id.progress);

        //scan steps
        scanSteps = (RecyclerView) self.findViewById(R.id.scan_steps);
        scanSteps.setHasFixedSize(true);
        scanSteps.setLayoutManager(new LinearLayoutManager(getActivity()));
        scanSteps.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Adds 30 dp above and below every step, so neighbouring steps are 60 dp apart.
                outRect.top = Tools.dpToPx(getResources(), 30);
                outRect.bottom = outRect.top;
            }
        });
        scanSteps.setAdapter(new StepsAdapter(getContext()));
        // Starts near the end of the endless list because the steps later scroll upward.
        // StepsAdapter hides positions from MAX_VALUE-2 up, so the list begins blank.
        scanSteps.scrollToPosition(Integer.MAX_VALUE - 1);
        // Stays hidden until apps are reported. The scanning-apps view shows meanwhile.
        scanSteps.setVisibility(View.INVISIBLE);

        //screen block (while animations)
        self.findViewById(R.id.touch_blocker).setOnClickListener(null);

        //fit to small screens
        if (Tools.getScreenSize(getApplicationContext()).y < 800) fitUIForSmallScreen(self);
    }

    /**
     * A null or empty url loads the placeholder resource, and anything else loads the url with the
     * placeholder shown while it loads. Both get 13 dp rounded corners.
     */
    protected void setUserPhoto(String url){
        int cornerRadius = Tools.dpToPx(getResources(),13);
        RequestCreator picasso = TextUtils.isEmpty(url)
                ? Picasso.with(getApplicationContext()).load(R.drawable.user_placeholder)
                : Picasso.with(getApplicationContext()).load(url);

        picasso.placeholder(R.drawable.user_placeholder)
                .transform(new PicassoManager.RoundedTransformation(cornerRadius,0))
                .into(userImage);
    }

    /**
     * Used only for screens under 800 px tall, and deferred to the frame's first layout. The user
     * frame becomes a square at 25% of screen height, so 720 px gives 180 px, with its margins
     * cleared. The progress bar's top margin and the scanning view's bottom margin are tightened.
     */
    private void fitUIForSmallScreen(View self) {
        final int screenHeight = Tools.getScreenSize(getApplicationContext()).y;

        final View userImageFrame = self.findViewById(R.id.user_image_frame);
        userImageFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                userImageFrame.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) userImageFrame.getLayoutParams();
                params.height = (int) (screenHeight * 0.25);
                params.width = params.height;
                params.setMargins(0,0,0,0);
                userImageFrame.setLayoutParams(params);

                params = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
                params.setMargins(0,Tools.dpToPx(getResources(),5),0,0);
                progressBar.setLayoutParams(params);

                params = (RelativeLayout.LayoutParams) scanningApps.getLayoutParams();
                params.setMargins(0,0,0,Tools.dpToPx(getResources(),10));
                scanningApps.setLayoutParams(params);
            }
        });
    }

    /**
     * interpolatedTime is ignored. Each frame scrolls the view by a fixed number of pixels, so
     * speed depends on frame rate. The 2000 ms duration repeats without end, so scrolling never
     * stops by itself.
     */
    private class ScrollAnimation extends Animation {
        private ViewGroup view;
        private int speedX, speedY;

        public ScrollAnimation(ViewGroup view, int speedX, int speedY){
            this.view = view;
            this.speedX = speedX;
            this.speedY = speedY;

            setDuration(2000);
            setRepeatCount(ScrollAnimation.INFINITE);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            view.scrollBy(speedX, speedY);
        }
    }

    /**
     * Endless background tiles. Binding does nothing because every row shows the same drawable,
     * set when the view is created. The -1 and -2 values are MATCH_PARENT width and WRAP_CONTENT
     * height.
     */
    private static class BgAdapter extends RecyclerView.Adapter<BgAdapter.ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ImageView view = new ImageView(parent.getContext());
            view.setImageResource(R.drawable.bg_data_animation);
            view.setLayoutParams(new ViewGroup.LayoutParams(-1,-2));
            view.setScaleType(ImageView.ScaleType.FIT_XY);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            //nop
        }

        @Override
        public int getItemCount() {
            return Integer.MAX_VALUE;
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            public ViewHolder(ImageView v) {
                super(v);
            }
        }
    }

    /**
     * Square icon cells of cellHeight px. Positions wrap around the list, so three apps show icons
     * 0, 1, 2, 0, 1 and so on.
     */
    private static class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.ViewHolder> {

        private List<String> apps;
        private int cellHeight;
        private Context context;

        public AppsAdapter(Context context, List<String> apps, int cellHeight) {
            this.context = context;
            this.apps = apps;
            this.cellHeight = cellHeight;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ImageView view = new ImageView(parent.getContext());
            view.setLayoutParams(new ViewGroup.LayoutParams(cellHeight, cellHeight));
            view.setScaleType(ImageView.ScaleType.FIT_XY);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // The modulo needs a non-empty list. handleOnAppsScanned only creates this adapter
            // when apps is not empty.
            final int index = position % apps.size();
            String app = apps.get(index);
            // The check is case-insensitive. Entries without an "http" start get the "app-icon:"
            // prefix before Picasso loads them.
            if (!app.toLowerCase().startsWith("http"))
                app = "app-icon:" + app;

            final int cornerRadius = Tools.dpToPx(context.getResources(), 13);

            Picasso.with(context.getApplicationContext())
                    .load(app)
                    .into(holder.image);
        }

        @Override
        public int getItemCount() {
            return Integer.MAX_VALUE;
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView image;

            public ViewHolder(ImageView v) {
                super(v);
                image = v;
            }
        }
    }

    /**
     * Cycles through five fixed steps. Position 7 gives 7 % 5 = 2, the camera step.
     */
    private static class StepsAdapter extends RecyclerView.Adapter<StepsAdapter.ViewHolder> {

        private List<Step> steps = new ArrayList<>();

        public StepsAdapter(Context context) {

            steps.add(new Step(context.getString(R.string.V4_Scan_YourLocation),R.drawable.animation_location_ic));
            steps.add(new Step(context.getString(R.string.V4_Scan_YourEmails),R.drawable.animation_email_ic));
            steps.add(new Step(context.getString(R.string.V4_Scan_YourCamera),R.drawable.animation_camera_ic));
            steps.add(new Step(context.getString(R.string.V4_Scan_YourContacts),R.drawable.animation_contact_ic));
            steps.add(new Step(context.getString(R.string.V4_Scan_YourPhotos),R.drawable.animation_image_ic));
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            FontableTextView view = new FontableTextView(parent.getContext());
            view.setLayoutParams(new ViewGroup.LayoutParams(-1,-2));
            view.setGravity(Gravity.CENTER);
            // Text is 12 sp on screens under 800 px tall and 25 sp otherwise.
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP,(Tools.getScreenSize(parent.getContext()).y<800) ? 12 : 25);
            view.setTextColor(0xFFFFFFFF);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final int index = position % steps.size();
            Step step = steps.get(index);
            holder.text.setText(step.text);
            holder.text.setCompoundDrawablesWithIntrinsicBounds(0,step.image,0,0);
            // The last two positions are blank so the list starts empty. Visibility is set on
            // every bind because recycled views keep their old state.
            holder.text.setVisibility((position>=Integer.MAX_VALUE-2) ? View.INVISIBLE : View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            return Integer.MAX_VALUE;
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            public TextView text;
            public ViewHolder(TextView v) {
                super(v);
                text = v;
            }
        }

        /**
         * text is the label, and image is a drawable resource id drawn above the text.
         */
        private class Step {
            String text;
            int image;

            public Step(String text, int image) {
                this.text = text;
                this.image = image;
            }
        }
    }

    //region SCAN
    private void handleOnAppsScanned(List<String> apps) {
        // The callback may arrive after the view is destroyed or the fragment is detached, and in
        // that case it is dropped.
        if (getView() == null) return;
        if (null == getActivity()) return;


        // With an empty list the icon strip stays empty, but the steps, the delayed finish and the
        // progress still start.
        if (!apps.isEmpty()) {

            RecyclerView appsRecView = (RecyclerView) getView().findViewById(R.id.apps);

            FragmentActivity activity = getActivity();
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            appsRecView.setLayoutManager(layoutManager);
            appsRecView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.left = Tools.dpToPx(getResources(), 10);
                    outRect.right = outRect.left;
                    outRect.top = Tools.dpToPx(getResources(), 10);
                    outRect.bottom = outRect.top;
                }
            });
            appsRecView.setHasFixedSize(true);
            // Icon cells are 85% of the strip's current height, so a 288 px strip gives 244 px
            // cells.
            appsRecView.setAdapter(new AppsAdapter(getApplicationContext(), apps, (int) (appsRecView.getHeight() * 0.85)));

            final int appsScrollSpeed = (Tools.getScreenSize(getApplicationContext()).y<800) ? (APPS_SCROLL_SPEED/3) : APPS_SCROLL_SPEED;
            // A positive X speed scrolls the strip toward later positions without end.
            appsRecView.startAnimation(new ScrollAnimation(appsRecView, appsScrollSpeed, 0));
        }

        // The scanning-apps view is swapped out for the steps list.
        scanningApps.setVisibility(View.GONE);
        scanSteps.setVisibility(View.VISIBLE);

        final int stepSpeed = (Tools.getScreenSize(getApplicationContext()).y<800) ? (SCAN_STEPS_SCROLL_SPEED/2) : SCAN_STEPS_SCROLL_SPEED;
        // A negative Y speed scrolls upward, toward lower positions and away from the hidden tail
        // at the end.
        scanSteps.startAnimation(new ScrollAnimation(scanSteps, 0 , -stepSpeed));

        // After ANIM_SCAN_DURATION (10000 ms) the subclass hook runs.
        getUI_Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onScanFinished();
            }
        },ANIM_SCAN_DURATION);

        // The first call sets scanStart and begins the 10 ms loop.
        updateFakeProgress();
    }

    /**
     * Passed to scan. Its single method carries the app list back to the fragment.
     */
    public interface OnAppsScannedListener{
        void onAppsScanned(List<String> apps);
    }

    /**
     * Progress is elapsed time over ANIM_SCAN_DURATION, capped at 1. For example, 2500 ms elapsed
     * gives 0.25, and anything past 10000 ms stays 1.
     */
    private void updateFakeProgress() {
        if (0==scanStart) scanStart = System.currentTimeMillis();

        float f = (System.currentTimeMillis() - scanStart) / (float) ANIM_SCAN_DURATION;
        if (f>1) f = 1;

        progressBar.setProgress(f);
        // Reschedules itself every 10 ms, also after the bar is full, until the view is destroyed.
        getUI_Handler().postDelayed(fakeProgressUpdate,10);
    }

    /**
     * A single shared instance, so that removeCallbacks in onDestroyView can find pending posts of
     * it.
     */
    private final Runnable fakeProgressUpdate = new Runnable() {
        @Override
        public void run() {
            updateFakeProgress();
        }
    };
    //endregion
}
