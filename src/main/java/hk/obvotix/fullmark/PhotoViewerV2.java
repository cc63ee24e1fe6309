/*
 * Full-screen photo viewer with swipeable, zoomable PhotoViews and an optional caption per page.
 * Its setup runs in onChangeLocale. That method reads the photo URLs, captions and start index
 * from the intent, then builds the pager with a shared ImageDownloader. A page-change listener
 * keeps the title showing "n / total". An empty photo array hides the pager and shows the no-photo
 * layout instead.
 */
package hk.obvotix.fullmark;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import uk.co.senab.photoview.PhotoView;

public class PhotoViewerV2 extends ABActivity {

    private ViewPager mViewPager;

    private String[] photo;
    private String[] caption;
    private int currentPosition;
    private String title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * One downloader instance serves every page the adapter creates.
     */
    private final ImageDownloader imageDownloader = new ImageDownloader();

    @Override
    public void onChangeLocale() {

        // The layout, extras and adapter are all built here rather than in onCreate, so each call
        // of this hook rebuilds the whole screen.
        super.onChangeLocale();
        setContentView(R.layout.photoviewerv2);
        TopBar.add(this, "PhotoViewerV2", getResources().getString(R.string.Property_Photos));

        imageDownloader.setMode(ImageDownloader.Mode.CORRECT);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            photo = extras.getStringArray("photo");
            caption = extras.getStringArray("caption");
            // When the "thisposition" key is missing, getInt yields 0, so the first photo opens.
            currentPosition = extras.getInt("thisposition");
        }

        title = Language.MyLocalizedString(this, R.string.Photos);
        setTitle(title);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        // The margin between pages is given in pixels.
        mViewPager.setPageMargin(10);
        mViewPager.setAdapter(new SamplePagerAdapter());
        mViewPager.setCurrentItem(currentPosition);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int nPage) {
                setTitlePageNo(); // onPageSelected: page 0-based
            }

            @Override
            public void onPageScrollStateChanged(int state) { }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
        });

        // With no photos, the pager is hidden and no page number is put in the title.
        if(photo.length == 0) {
            mViewPager.setVisibility(View.GONE);
            findViewById(R.id.layoutNoPhoto).setVisibility(View.VISIBLE);
        } else {
            setTitlePageNo();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void setTitlePageNo() {
        int nPageNo = mViewPager.getCurrentItem();
        int nTotalNo = photo.length;

        // The pager index is 0-based. For example, item 2 of 5 photos gives "3 / 5" after the
        // title.
        nPageNo += 1;
        String title_pageno = String.valueOf(nPageNo) + " / " +
                String.valueOf(nTotalNo);

        setTitle(title + " - " + title_pageno);
    }

    class SamplePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return photo.length;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // The page is inflated without a parent and attached to the container only at the end
            // of this method.
            ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(container.getContext())
                    .inflate(R.layout.photovieweritem, null);
            PhotoView photoView = new PhotoView(container.getContext());
            View loadingView = viewGroup.findViewById(R.id.layoutLoading);
            // The loading overlay is stored as the PhotoView's tag, so the view handed to the
            // downloader carries a link to it.
            photoView.setTag(loadingView);
            imageDownloader.download(photo[position], photoView);
            viewGroup.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            TextView captionView = (TextView)viewGroup.findViewById(R.id.textCaption);

            // A caption is shown only when the array exists and covers this position; otherwise
            // the caption view is emptied and hidden.
            if (caption != null && position < caption.length) {
                captionView.setText(caption[position]);
                captionView.setVisibility(View.VISIBLE);
                captionView.bringToFront();
            } else {
                captionView.setText("");
                captionView.setVisibility(View.GONE);
            }

            // The PhotoView was added after inflation and so sits on top; the caption and loading
            // views are raised above it.
            loadingView.bringToFront();
            container.addView(viewGroup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            return viewGroup;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page's ViewGroup itself, so plain identity matches views
            // to pages.
            return view == o;
        }
    }
}
