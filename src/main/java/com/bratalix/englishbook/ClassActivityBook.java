/*
 * Shows the book categories as swipeable tabs. A ViewPager backed by MyAdapter holds one
 * ClassFragmentBook per entry of types, each given its OnlineType, and then one ClassFragmentEBook
 * page titled lastTitle. A PagerSlidingTabStrip shows the page titles.
 */
package com.bratalix.englishbook;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.calrirex.listen.R;

/**
 * The book categories as tabs: one ClassFragmentBook page per category type, then the
 * ClassFragmentEBook page.
 */
public class ClassActivityBook extends FragmentActivity implements View.OnClickListener {
    private ViewPager pager;
    private PagerSlidingTabStrip tabs;
    /**
     * Array order is tab order, so a new entry here adds one more list tab before the last tab
     * with no other change.
     */
    private OnlineType[] types = {
            new OnlineType("\u7ae5\u8bdd", "bookclass1.php"),
            new OnlineType("\u5bd3\u8a00", "bookclass2.php"),
            new OnlineType("\u5c0f\u8bf4", "bookclass3.php")};
    private String lastTitle = "\u540d\u8457";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_book);
        ((TextView) findViewById(R.id.title)).setText("\u56fe\u4e66\u5206\u7c7b");
        ImageView left = (ImageView) findViewById(R.id.left);
        left.setOnClickListener(this);

        pager = (ViewPager) findViewById(R.id.pager);
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        // The adapter must be set before tabs.setViewPager, because the strip builds its tabs from
        // the pager's adapter.
        pager.setAdapter(new MyAdapter(getSupportFragmentManager()));
        tabs.setViewPager(pager);
    }

    @Override
    public void onClick(View v) {
        // Only the left image registers this listener, so any click that arrives here closes the
        // screen.
        finish();
    }

    /** Positions 0 to types.length - 1 are the typed lists; the last position is ClassFragmentEBook. */
    public class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // With three types, positions 0 to 2 take their type titles and position 3 takes
            // lastTitle.
            return position < types.length ? types[position].getTitle() : lastTitle;
        }

        @Override
        public int getCount() {
            return types.length + 1;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when no fragment for the position exists
            // yet, so each OnlineType is attached once, when its page is created.
            if (position < types.length) {
                ClassFragmentBook fragment = new ClassFragmentBook();
                fragment.setOnlineType(types[position]);
                return fragment;
            }
            return new ClassFragmentEBook();
        }
    }
}
