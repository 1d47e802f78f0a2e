/*
 * Sets up Glide at startup: decode bitmaps as ARGB_8888, take the disk cache from the shared cache
 * manager, and load GlideUrl requests through an OkHttp client with timeouts from Vars.
 */
package com.calvovia.fireader;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.integration.okhttp.OkHttpUrlLoader;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;
import com.calvovia.fireader.classes.RuntimeVars;
import com.calvovia.fireader.classes.Vars;
import com.squareup.okhttp.OkHttpClient;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Глайд настройтщик
 */
public class FishkiGlideModule implements GlideModule {

    @Override
    public void applyOptions(final Context context, final GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
        // RuntimeVars.CACHE_MANAGER must already be set up when Glide first builds itself.
        builder.setDiskCache(RuntimeVars.CACHE_MANAGER.getFactory());
    }

    @Override
    public void registerComponents(final Context context, final Glide glide) {
        // настроить okhttp
        OkHttpClient client = new OkHttpClient();
        // Both timeouts are read as milliseconds.
        client.setConnectTimeout(Vars.HTTP_TIMEOUT_CONNECTION, TimeUnit.MILLISECONDS);
        client.setReadTimeout(Vars.HTTP_TIMEOUT_READ, TimeUnit.MILLISECONDS);
        // setup Glide to use the new OkHttpClient
        glide.register(GlideUrl.class,
                InputStream.class,
                new OkHttpUrlLoader.Factory(client));
    }
}
