/*
 * Sets up process-wide state when the application starts. It loads the native OpenCV library,
 * installs multidex support, publishes the application instance through a static accessor, gives
 * the shared image loader memory and disk caching, and then asks the item store to make sure the
 * root folder row exists.
 */
package com.raltenia.scanner;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.raltenia.scanner.data.ItemStore;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class ScannerApplication extends MultiDexApplication {

    private static ScannerApplication instance;

    static {
        // Runs once when the class is initialized, before any lifecycle callback.
        System.loadLibrary("opencv_java3");
    }

    public static ScannerApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before the item store is created below, because the DatabaseHelper
        // constructor takes its context from getInstance().
        instance = this;

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .build();

        ImageLoader.getInstance().init(config);

        // The store does this insert on its own background thread, so onCreate returns without
        // waiting for it.
        ItemStore.getInstance().createRootFolder();
    }
}
