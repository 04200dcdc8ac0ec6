/*
 * Stand-in for ExoPlayer's okhttp extension (OkHttpDataSourceFactory), which no registry serves in
 * the version the app uses. It hands each request on to ExoPlayer's own HTTP data source
 * (DefaultHttpDataSource) with the given user agent; the OkHttp call factory is kept but not used.
 */
package com.google.android.exoplayer2.ext.okhttp;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import okhttp3.Call;

public final class OkHttpDataSourceFactory implements DataSource.Factory {

    private final Call.Factory callFactory;
    private final DefaultHttpDataSource.Factory delegate;

    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent) {
        this.callFactory = callFactory;
        this.delegate = new DefaultHttpDataSource.Factory().setUserAgent(userAgent);
    }

    @Override
    public DataSource createDataSource() {
        return delegate.createDataSource();
    }
}
