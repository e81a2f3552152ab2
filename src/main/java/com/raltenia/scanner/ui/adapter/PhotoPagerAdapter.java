/*
 * ViewPager adapter that shows one zoomable photo per file path. instantiateItem inflates a page,
 * loads the image from the path as a file URI, adds it to the container and returns the view
 * itself as the page key. isViewFromObject matches that key by identity and destroyItem removes
 * it. setPaths copies the list, and because getItemPosition returns POSITION_NONE the pager
 * rebuilds each page.
 */
package com.raltenia.scanner.ui.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.raltenia.scanner.R;
import com.raltenia.scanner.files.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.ArrayList;
import java.util.List;

public class PhotoPagerAdapter extends PagerAdapter {

    private Context context;
    private List<String> paths;
    private LayoutInflater inflater;
    private ImageLoader loader;

    public PhotoPagerAdapter(Context context) {
        this.paths = new ArrayList<>();
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.loader = ImageLoader.getInstance();
    }

    public void setPaths(List<String> paths) {
        this.paths.clear();
        if (paths != null) {
            this.paths.addAll(paths);
        }
        notifyDataSetChanged();
    }

    @Override public void destroyItem(ViewGroup container, int position, Object object) {
        // The key is the inflated page root, which this cast expects to be a LinearLayout.
        container.removeView((LinearLayout) object);
    }

    @Override public int getCount() {
        return paths.size();
    }

    @Override public Object instantiateItem(ViewGroup container, int position) {
        View view = inflater.inflate(R.layout.photo_item, container, false);
        PhotoView imageView = view.findViewById(R.id.photoView);
        // Lets the user zoom in up to twenty times the base scale.
        imageView.setMaximumScale(20f);
        String path = paths.get(position);
        loader.displayImage(imageView, ImageDownloader.Scheme.FILE.wrap(path), false);
        // The view must be in the container before it is returned, as the pager expects of
        // instantiateItem.
        container.addView(view);
        return view;
    }

    /**
     * Every page is made again after setPaths, so no page keeps an old photo.
     */
    @Override public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
