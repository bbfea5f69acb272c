/*
 * Holds an icon row: its source URL, an optional Base64-encoded image, an update time and a lazily
 * decoded Bitmap. getIcon decodes the Base64 text only when no Bitmap is held. It keeps the result
 * behind a WeakReference, so the garbage collector may reclaim the Bitmap and a later call decodes
 * it again. Protocol-relative URLs starting with "//" get an https: scheme both in the URL
 * constructor and in getIconUrl.
 */
package com.syvatro.mypermissions.v4.managers.dbstorage;

import android.graphics.Bitmap;

import com.syvatro.core.utils.ImageTools;

import java.lang.ref.WeakReference;

public class DB_Icon extends DB_Object
{
    private String iconUrl;
    private String iconBase64;
    final String getIconBase64()
    {
        return iconBase64;
    }
    final void setIconUrl(String iconUrl)
    {
        this.iconUrl = iconUrl;
    }


    final void setIconBase64(String iconBase64)
    {
        this.iconBase64 = iconBase64;
    }


    final void setUpdatedAt(long updatedAt)
    {
        this.updatedAt = updatedAt;
    }

    private long updatedAt;
    private WeakReference<Bitmap> icon = new WeakReference<>(null);

    public DB_Icon()
    {
    }
    public DB_Icon(String iconUrl)
    {
        if (iconUrl.startsWith("//"))
        {
            iconUrl = "https:" + iconUrl;
        }

        this.iconUrl = iconUrl;
    }

    @Override
    public String toString()
    {
        // Prints "NOT Cached" when no Base64 image is held.
        return "DBIcon(" + (iconBase64 == null ? "NOT" : "") + " Cached): " + iconUrl;
    }

    public long getUpdatedAt()
    {
        return updatedAt;
    }

    public Bitmap getIcon()
    {
        Bitmap bitmap = icon.get();

        if (bitmap == null)
        {
            bitmap = ImageTools.extractImageFromString(iconBase64);

            icon = new WeakReference<>(bitmap);
        }

        return bitmap;
    }

    public final void setIcon(Bitmap icon)
    {
        this.icon = new WeakReference<>(icon);
    }
    public String getIconUrl()
    {
        if (iconUrl != null && iconUrl.startsWith("//"))
        {
            return "https:"+iconUrl;
        }
        return iconUrl;
    }


    public boolean isValid()
    {
        // Either source is enough on its own.
        return iconUrl != null || iconBase64 != null;
    }

    @Override
    public void merge(DB_Object object)
    {
         // Only the URL is taken from the other object, and the cast requires that object to be a
         // DB_Icon.
         iconUrl = ((DB_Icon)object).getIconUrl();
    }
}
