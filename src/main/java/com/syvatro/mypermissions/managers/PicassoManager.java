package com.syvatro.mypermissions.managers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.widget.ImageView;

import com.syvatro.core.R;
import com.syvatro.core.managers.ThreadsManager;
import com.syvatro.core.ui.BaseManager;
import com.syvatro.core.utils.ImageTools;
import com.syvatro.mypermissions.utils.Logger;
import com.syvatro.mypermissions.v4.managers.V4_AndroidAppsManager;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Icon;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;
import com.squareup.picasso.Transformation;
import com.squareup.picasso.UrlConnectionDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

public class PicassoManager extends BaseManager {

    private static final String ANDROID_URL_PREFIX = "android://";
    private Picasso picasso;
    private Handler backgroundHandler;

    @Override
    protected void init() {
        final Picasso.Builder builder = new Picasso.Builder(getApplication());

        // Turns on redirect following for each connection Picasso opens.
        UrlConnectionDownloader urlConnectionDownloader = new UrlConnectionDownloader(getApplication()) {
            @Override
            protected HttpURLConnection openConnection(Uri uri) throws IOException {
                HttpURLConnection connection = super.openConnection(uri);
                connection.setInstanceFollowRedirects(true);
                return connection;
            }
        };

        //Handler that never handles a request.
        RequestHandler requestHandler = new RequestHandler() {

            @Override
            public boolean canHandleRequest(Request data) {
                return false;
            }

            @Override
            public Result load(Request request, int i) throws IOException {
                return null;
            }


        };
        builder.addRequestHandler(requestHandler);

        // Lets Picasso load "app-icon:<package>" URIs from the PackageManager.
        RequestHandler appIconRequestHandler = new AppIconRequestHandler(getApplication());
        builder.addRequestHandler(appIconRequestHandler);

        builder.downloader(urlConnectionDownloader);
        builder.listener(new Picasso.Listener() {
            @Override
            public void onImageLoadFailed(Picasso picasso, Uri uri, Exception e) {
                Logger.d("failed to load image from :%s + ex:%s", uri.toString(), e);
            }
        });
        // loadImage uses this field instance. The global singleton gets a second instance built
        // from the same builder, and Picasso throws IllegalStateException if a singleton was
        // already set.
        picasso = builder.build();
        Picasso.setSingletonInstance(builder.build());

        backgroundHandler = getManager(ThreadsManager.class).getDefaultHandler("PicassoManager-" + this.getClass().getSimpleName());
    }

    /**
     * Draws the source through a clamped shader into a rectangle inset by margin on every side.
     * For example, a 100×100 source with margin 4 and radius 8 gives rect (4,4)–(96,96) with 8 px
     * corners, and pixels outside it stay transparent. The source is recycled because a new bitmap
     * is always returned.
     */
    public static class RoundedTransformation implements Transformation {

        private final int radius;
        private final int margin;

        // radius is the corner radius
        // margin is the inset from each edge
        public RoundedTransformation(final int radius, final int margin) {
            this.radius = radius;
            this.margin = margin;
        }

        @Override
        public Bitmap transform(final Bitmap source) {
            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

            final Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(output);
            canvas.drawRoundRect(new RectF(margin, margin, source.getWidth() - margin, source.getHeight() - margin), radius, radius, paint);

            if (source != output) {
                source.recycle();
            }

            return output;
        }

        @Override
        public String key() {
            return "rounded";
        }
    }


    public static class AppIconRequestHandler extends RequestHandler {

        public static final String SCHEME_APP_ICON = "app-icon";
        private PackageManager packageManager;

        public AppIconRequestHandler(Context context) {
            packageManager = context.getPackageManager();
        }

        /**
         * For example, "com.example.app" gives "app-icon:com.example.app"; load reads the package
         * back from the scheme-specific part.
         */
        public static Uri getUri(String packageName) {
            return Uri.fromParts(SCHEME_APP_ICON, packageName, null);
        }

        @Override
        public boolean canHandleRequest(Request data) {
            return SCHEME_APP_ICON.equals(data.uri.getScheme());
        }

        @Override
        public Result load(Request request, int networkPolicy) throws IOException {
            String packageName = request.uri.getSchemeSpecificPart();
            Drawable drawable;
            try {
                drawable = packageManager.getApplicationIcon(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
            // Converts the app icon to a bitmap whatever its drawable type.
            Bitmap bitmap = ImageTools.drawableToBitmap(drawable);
            return new Result(bitmap, Picasso.LoadedFrom.DISK);
        }
    }

    /**
     * The resource must be an AnimationDrawable or the cast throws. setVisible(true, true)
     * restarts the animation from its first frame.
     */
    private AnimationDrawable getPlaceHolder(int src) {
        AnimationDrawable animationDrawable = (AnimationDrawable) getResources().getDrawable(src);
        animationDrawable.setVisible(true, true);

        return animationDrawable;
    }

    public void loadImage(final String url, final ImageView imageView) {

        //Skip loading android icons with picasso
        final Bitmap bitmap = fetchImage(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }

        // Shows the animated loading placeholder until Picasso finishes.
        picasso.load(url).placeholder(getPlaceHolder(R.drawable.v4_loading))
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {

                    }


                    @Override
                    public void onError() {
                    }
                });


    }

    public void loadImage(final DB_Icon dbIcon, final ImageView imageView) {
        loadImage(dbIcon, imageView, -1);
    }

    public void loadImage(final DB_Icon dbIcon, final ImageView imageView, final int fallbackResource) {
        Bitmap icon = dbIcon.getIcon();
        if (icon != null) {
            imageView.setImageBitmap(icon);
            return;
        }
        //Skip loading android icons with picasso
        final Bitmap bitmap = fetchImage(dbIcon);
        if (bitmap != null) {//icon resolved from the installed app

            // Cancelling any pending Picasso request for this view stops a late network result
            // from replacing the icon set here.
            picasso.cancelRequest(imageView);//Cancel present request

            dbIcon.setIcon(bitmap);//keep on the icon
            imageView.setImageBitmap(bitmap);//apply icon
            return;
        }

        //fetch image from url
        loadImage(dbIcon.getIconUrl(), imageView);

        if (fallbackResource != -1) {
            imageView.setImageResource(fallbackResource);
        }

        // On success the bitmap is read back from the view and kept on dbIcon, so the next call
        // stops at the first check.
        picasso.load(dbIcon.getIconUrl()).into(imageView, new Callback() {
            @Override
            public void onSuccess() {


                BitmapDrawable bitmapSource = (BitmapDrawable) imageView.getDrawable();
                Bitmap bitmap = bitmapSource.getBitmap();
                dbIcon.setIcon(bitmap);
            }

            @Override
            public void onError() {
                // -1 means no fallback resource was given.
                if (fallbackResource == -1) return;
                imageView.setImageResource(fallbackResource);
            }
        });
    }

    private Bitmap fetchImage(DB_Icon dbIcon) {
        return fetchImage(dbIcon.getIconUrl());
    }

    private Bitmap fetchImage(String url) {
        if (url != null && url.startsWith(ANDROID_URL_PREFIX)) {
            Bitmap icon = ImageTools.drawableToBitmap(getManager(V4_AndroidAppsManager.class).getIcon(url.replace(ANDROID_URL_PREFIX, "")));
            if (icon != null)
                return icon;
            else
                return BitmapFactory.decodeResource(getResources(), R.drawable.v4_ic_general__app);
        }

        return null;
    }


}
