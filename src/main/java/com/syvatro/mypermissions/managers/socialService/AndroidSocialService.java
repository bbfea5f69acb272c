/*
 * Presents the device's own installed apps as one more social service. It loads its bitmaps from
 * bundled drawables and reports itself as signed in, so code written against SocialService can
 * handle native apps the same way as any other service.
 */
package com.syvatro.mypermissions.managers.socialService;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.syvatro.mypermissions.R;

public class AndroidSocialService extends SocialService {

	public static final String AndroidServiceKey = "android";
	
	private Context context;
	
	/**
	 * AppsIdsKey is public and is also what getOldAppIdsKey returns; AppsCountKey stays private
	 * and reaches callers only through getAppsCountKey.
	 */
	public static final String AppsIdsKey = "Native-appids";
	private static final String AppsCountKey = "Native-AppsCountKey";
	
	
	public AndroidSocialService(Context context)
	{
		this.context = context;
	}

	@Override
	public void createIcons() {
		
		// Every decode uses the Context given to the constructor, so that Context must be non-null
		// before createIcons runs.
		this.serviceIconBitmap = BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.android_native_icon);
		
		this.serviceBigIconBitmap = BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.android_native_big_icon);
	
		this.addServiceIconEnabledBitmap = BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.android_native_enabled);
		
		this.addServiceIconDisabledBitmap = BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.android_native_disabled);

		// The not-logged-in icon reuses the small service icon instead of loading a fifth
		// drawable.
		this.notLoggedInIcon = this.serviceIconBitmap;
		
	}
	

	/**
	 * Both sign-in checks return true unconditionally, so no login step applies to this service.
	 */
	@Override
	public boolean hasSigned() {
		
		return true;
	}

	@Override
	public boolean isSignedIn() {
		
		return true;
	}

	@Override
	public String getBackgroundColor() {
		// Colour string in #AARRGGBB form, fully opaque.
		return "#FF454545";
	}

	@Override
	public String getDisplayName() {
		return context.getString(R.string.Text__AndroidNativeApps);
	}

	@Override
	public String getKey() {
		return AndroidServiceKey;
	}
	
	@Override
	public String getAppsCountKey() {
		return AppsCountKey;
	}
	
	@Override
	public String getOldAppIdsKey() {
		return AppsIdsKey;
	}

}
