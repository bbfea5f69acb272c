/*
 * Builds a ContentResolver for the given context in which every provider acquire and release hook
 * throws AbstractMethodError. The object can be created and passed wherever a ContentResolver is
 * required, but any call that reaches one of these hooks fails at once with that error.
 */
package com.syvatro.mypermissions.core;

import android.content.ContentResolver;
import android.content.Context;
import android.content.IContentProvider;

public class MyPermissionContentResolver extends ContentResolver {
    public MyPermissionContentResolver(Context context) {
        super(context);
    }

    @Override
    protected IContentProvider acquireProvider(Context context, String name) {
        throw new AbstractMethodError();
    }

    @Override
    protected IContentProvider acquireUnstableProvider(Context context, String name) {
        throw new AbstractMethodError();
    }

    @Override
    public boolean releaseProvider(IContentProvider provider) {
        throw new AbstractMethodError();
    }

    @Override
    public boolean releaseUnstableProvider(IContentProvider provider) {
        throw new AbstractMethodError();
    }

    @Override
    public void unstableProviderDied(IContentProvider provider) {
        throw new AbstractMethodError();
    }
}
