/*
 * Full-screen viewer that pages through a list of image paths sent in the launching intent, titled
 * with the parent item's name and opened at a given page. A circle indicator tracks the pager and
 * is hidden when there are fewer than two images. The intent must carry all three extras; the
 * position defaults to 0.
 */
package com.raltenia.scanner.ui.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.raltenia.scanner.R;
import com.raltenia.scanner.data.ScanItem;
import com.raltenia.scanner.ui.BaseActivity;
import com.raltenia.scanner.ui.adapter.PhotoPagerAdapter;

import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class ViewPhotoActivity extends BaseActivity {

    private ViewPager viewPager;
    private PhotoPagerAdapter adapter;
    private CircleIndicator indicator;
    private int targetPosition;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_photo);
        viewPager = findViewById(R.id.viewPager);
        indicator = findViewById(R.id.indicator);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        adapter = new PhotoPagerAdapter(this);
        viewPager.setAdapter(adapter);
        indicator.setViewPager(viewPager);
        // Registering the indicator's observer keeps its dot count in step when setPaths changes
        // the adapter's data.
        adapter.registerDataSetObserver(indicator.getDataSetObserver());
        ScanItem item = (ScanItem)getIntent().getSerializableExtra("extra_parent_item");
        getSupportActionBar().setTitle(item.name);
        targetPosition = getIntent().getIntExtra("extra_target_position", 0);
        List<String> imagePaths = getIntent().getStringArrayListExtra("extra_image_uri_list");
        adapter.setPaths(imagePaths);
        if(imagePaths.size() < 2){
            indicator.setVisibility(View.GONE);
        } else {
            indicator.setVisibility(View.VISIBLE);
        }

        // Posting the jump runs it after onCreate finishes, once the adapter already holds the
        // paths.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(targetPosition);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        // The toolbar's Up arrow behaves like Back; any other item goes to the default handling.
        if(id == android.R.id.home){
            onBackPressed();
            handled = true;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }
}
