/*
 * The library's hold on the application: the Context that every part reads, and the one HTTP
 * client that all requests share. The app calls init once from Application.onCreate.
 */
package com.raltatia.datacollection;

import android.content.Context;

import okhttp3.OkHttpClient;

public class AppContext {

    public static Context context;

    private static OkHttpClient httpClient;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }
        return httpClient;
    }
}
