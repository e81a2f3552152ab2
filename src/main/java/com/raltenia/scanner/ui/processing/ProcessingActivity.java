/*
 * Runs the scan in two steps, crop then effect, in a pager that does not swipe, with one fragment
 * per Step value. onCreate reads the image path and an optional ScanItem from the intent, then,
 * once the pager is ready, shows the crop page and starts loading the image. onCropped moves to
 * the effect page and hands it the document and the crop. Back returns one page, or on the crop
 * page clears the crop and closes the activity.
 */
package com.raltenia.scanner.ui.processing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.raltenia.scanner.R;
import com.raltenia.scanner.data.ScanItem;
import com.raltenia.scanner.ui.BaseActivity;
import com.raltenia.scanner.ui.custom.NonSwipeViewPager;

public class ProcessingActivity extends BaseActivity {
    private Fragment currentFragment() {
        // FragmentPagerAdapter tags the fragments it adds as android:switcher:<pager
        // id>:<position>, so this finds the page on screen. It returns null if that page has not
        // been added yet, and the callers' instanceof checks then skip it.
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + viewPager.getCurrentItem());
    }

    public void onCropped(Bitmap cropped) {
        // The page is switched first, because currentFragment looks the fragment up by the current
        // position.
        viewPager.setCurrentItem(Step.EFFECT.ordinal());
        Fragment fragment = currentFragment();
        if (fragment instanceof EffectFragment) {
            ((EffectFragment) fragment).setDocument(document, cropped);
        }

    }

    /**
     * A value's ordinal is its page position, so declaring the values in another order changes the
     * page order.
     */
    enum Step {
        CROP,
        EFFECT
    }

    @Override
    public void onBackPressed() {
        int step = this.viewPager.getCurrentItem();
        Fragment fragment = currentFragment();
        // On the crop page the crop frame is cleared before finishing; from the effect page, back
        // returns to crop and keeps the effect state.
        if (step == 0) {
            if (fragment instanceof CropFragment) {
                ((CropFragment) fragment).resetCrop();
            }
            finish();
        } else {
            viewPager.setCurrentItem(step - 1);
        }
    }

    private class StepPagerAdapter extends FragmentPagerAdapter {

        public StepPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return Step.values().length;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // Positions map to steps by ordinal, and getCount makes the pager ask for one fragment
            // per step.
            switch (Step.values()[position]) {
                case CROP:
                    fragment = new CropFragment();
                    break;
                case EFFECT:
                    fragment = new EffectFragment();
                    break;
            }
            return fragment;
        }
    }

    private ScanItem document;
    private NonSwipeViewPager viewPager;
    private String imagePath;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_processing);

        final Intent intent = getIntent();
        imagePath = intent.getStringExtra("extra_image_internal_path");
        // The document is optional. Null means a new scan, and EffectFragment then creates a new
        // parent item on save.
        document = (ScanItem) intent.getSerializableExtra("extra_item");

        viewPager = findViewById(R.id.viewPager);
        StepPagerAdapter adapter = new StepPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // Deferred until the pager has attached its first page. A recreated activity may restore
        // the EFFECT page, whose crop is lost, so the pager goes back to the CropFragment first.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(Step.CROP.ordinal(), false);
                ((CropFragment) currentFragment()).loadImage(imagePath);
            }
        });

    }
}
