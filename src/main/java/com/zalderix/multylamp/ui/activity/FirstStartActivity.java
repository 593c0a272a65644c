/*
 * Runs the first-start introduction: five full-screen image pages in a ViewPager, each leading on
 * to SplashActivity. Every page except the last shows an underlined text link that skips ahead.
 * The last page hides that link and shows a button, whose background changes when
 * AppConfig.product is SingleLamp. Every touch first passes through a GestureDetector. On the last
 * page, a mostly horizontal swipe from right to left that is longer than a twentieth of the screen
 * width also goes to the splash screen. The page change listener keeps currentPage up to date for
 * that check.
 */
package com.zalderix.multylamp.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.core.ConfigEntity;

public class FirstStartActivity extends Activity implements View.OnClickListener {
    private View[] pages;
    /**
     * Holds one image per page. Its length must match the page count set in onCreate, because
     * pages are filled in by index.
     */
    private int[] pageImages = new int[]{R.drawable.index_start_0,R.drawable.index_1, R.drawable.index_2, R.drawable.index_3, R.drawable.index_4};
    private int flingThreshold;
    private GestureDetector gestureDetector;
    private int currentPage;

    /**
     * Finishes this activity after starting the splash screen, so pressing back does not return to
     * the introduction.
     */
    private void goToSplash() {
        Intent intent = new Intent(FirstStartActivity.this, SplashActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector only reports a consumed event when onFling has just moved on to the splash
        // screen. The event is then turned into a cancel before normal dispatch, so the ViewPager
        // and the pages stop treating it as a drag or a click.
        if (gestureDetector.onTouchEvent(ev)) {
            ev.setAction(MotionEvent.ACTION_CANCEL);
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onClick(View v) {
        goToSplash();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firststart);
        gestureDetector = new GestureDetector(this, new SwipeListener());

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Sets the minimum swipe distance to a twentieth of the screen width. For example, a
        // 1080-pixel-wide screen gives 54 pixels.
        flingThreshold = metrics.widthPixels/20;

        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        // Five pages, the same as the number of entries in pageImages.
        pages = new View[5];
        for (int i = 0; i < pages.length; i++) {
            View view = LayoutInflater.from(FirstStartActivity.this).inflate(R.layout.view_firststart, null);
            ImageView imageview = (ImageView) view.findViewById(R.id.imageView);
            imageview.setImageResource(pageImages[i]);
            TextView textView = (TextView) view.findViewById(R.id.textView);
            textView.setVisibility(View.VISIBLE);
            TextPaint paint = textView.getPaint();
            paint.setFlags(Paint.UNDERLINE_TEXT_FLAG);
            paint.setAntiAlias(true);
            textView.setOnClickListener(this);
            // The last page replaces the skip link with a button. Both the link and the button
            // call onClick, which goes to the splash screen.
            if (i == pages.length - 1) {
                textView.setVisibility(View.INVISIBLE);
                Button button = (Button) view.findViewById(R.id.button);
                if (AppConfig.product == ConfigEntity.Product_Entity.SingleLamp) {
                    button.setBackgroundResource(R.drawable.btn_meet_jellyfish_s);
                }
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(this);
            }
            pages[i] = view;
        }

        viewPager.setAdapter(new PagesAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Records the page that is showing, because SwipeListener only acts when this is
                // the last page.
                currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private class SwipeListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            // Here dx is e1.x minus e2.x, so a positive value means the finger moved left. For
            // example, starting at x=600 and ending at x=500 gives dx=100. That is at least the
            // 54-pixel threshold and more than a small vertical drift, so it leads to the splash
            // screen. A rightward swipe passes the outer check but not the inner one, and returns
            // false so the ViewPager can page back.
            if (currentPage == pages.length - 1) {
                // swipe horizontal more than a certain distance
                if (Math.abs(e1.getX() - e2.getX()) > Math.abs(e1.getY() - e2.getY()) &&
                        (e1.getX() - e2.getX() <= -flingThreshold || (e1.getX() - e2.getX() >= flingThreshold))) {
                    if (e1.getX() - e2.getX() >= flingThreshold) {
                        goToSplash();
                        result = true;
                    }
                }
            }

            return result;
        }
    }

    /**
     * Serves the views already built in onCreate, adding one to the container when it is shown and
     * removing it when it is dropped. Because each page's key object is the view itself,
     * isViewFromObject compares by identity.
     */
    class PagesAdapter extends PagerAdapter {
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pages[position]);
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pages[position]);
            return pages[position];
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
