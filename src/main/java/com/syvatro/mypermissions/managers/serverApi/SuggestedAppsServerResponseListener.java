/*
 * Defines a listener for a reply of suggested apps, each with a name, an image string and a link.
 * The bean defaults to an empty array, and each app turns its image string into a Bitmap through
 * ImageTools on first request.
 */
package com.syvatro.mypermissions.managers.serverApi;

import android.graphics.Bitmap;

import com.syvatro.core.utils.ImageTools;
import com.syvatro.mypermissions.managers.httpManager.BaseServerResponseListener;

public abstract class SuggestedAppsServerResponseListener extends BaseServerResponseListener<SuggestedAppsServerResponseListener.SuggestedAppsBean>{

	public SuggestedAppsServerResponseListener() {
		super(SuggestedAppsBean.class);
	}

	public static class SuggestedAppsBean {

		private SuggestedApp[] apps;

		public SuggestedAppsBean() {
			apps = new SuggestedApp[0];
		}

		public SuggestedApp[] getSuggestedApps() {
			return apps;
		}

	}

	public static class SuggestedApp {
		public String name;
		public String image;
		public String link;

		private Bitmap bitmap; 

		public Bitmap getBitmap() {

			// decoded lazily from the image string and cached
			if (bitmap == null) {
				bitmap = ImageTools.extractImageFromString(image);
			}

			return bitmap;
		}

	}

}
