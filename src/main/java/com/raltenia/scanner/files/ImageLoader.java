/*
 * Displays images through the Universal Image Loader singleton, which it wraps in a lazily created
 * singleton of its own. displayImage hands the path and view to that library and, once loading
 * succeeds, can play a zoom animation on the view.
 */
package com.raltenia.scanner.files;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.raltenia.scanner.R;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ImageLoader {

    private com.nostra13.universalimageloader.core.ImageLoader loader;
    private static ImageLoader instance;

    protected ImageLoader() {
        loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    }

    public static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public void displayImage(final ImageView imageView, String path, final boolean animate) {
        loader.displayImage(path, imageView, new SimpleImageLoadingListener() {

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
                // The animation starts only after the bitmap has loaded, and only when the caller
                // asked for it. Failed or cancelled loads never reach this callback.
                if (animate) {
                    Animation anim = AnimationUtils.loadAnimation(imageView.getContext(), R.anim.zoom_out_from_top_left);
                    imageView.startAnimation(anim);
                }
            }

        });
    }
}
