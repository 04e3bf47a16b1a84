/*
 * Swipeable how-to screen: a ViewPager whose adapter builds one InstructionFragment per page from
 * the image and text resources at the same index of two parallel arrays, with a circle indicator
 * linked to the pager.
 */
package com.syrelio.snap;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.syrelio.snap.fragment.InstructionFragment;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * Show instructions to user on how to report a issue
 * 
 */
public class InstructionActivity extends SnapBaseActivity {

    /**
     * getCount returns this value, so it must not exceed either array's length (14 each); a larger
     * value would make getItem index past the end.
     */
    private static final int NO_OF_PAGES = 14;
    /**
     * Index i here pairs with index i of mInstructionTextIds to form page i.
     */
    private int[] mInstructionImageIds = new int[] { R.drawable.instruction_1, R.drawable.instruction_2,
            R.drawable.instruction_3, R.drawable.instruction_4, R.drawable.instruction_5, R.drawable.instruction_6,
            R.drawable.instruction_7, R.drawable.instruction_8, R.drawable.instruction_9, R.drawable.instruction_10,
            R.drawable.instruction_11, R.drawable.instruction_12, R.drawable.instruction_13, R.drawable.instruction_14 };

    private int[] mInstructionTextIds = new int[] { R.string.instruction_1, R.string.instruction_2, R.string.instruction_3,
            R.string.instruction_4, R.string.instruction_5, R.string.instruction_6, R.string.instruction_7,
            R.string.instruction_8, R.string.instruction_9, R.string.instruction_10, R.string.instruction_11,
            R.string.instruction_12, R.string.instruction_13, R.string.instruction_14   };

    @Override
    public void setActivityInfo() {
        activity_id = INSTRUCTION_ACTIVITY;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        CirclePageIndicator pageIndicator = (CirclePageIndicator) findViewById(R.id.page_indicator);

        InstructionPagerAdapter pagerAdapter = new InstructionPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // ViewPagerIndicator requires the pager to have its adapter before setViewPager, so the
        // adapter is set first.
        pageIndicator.setViewPager(pager);
    }

    class InstructionPagerAdapter extends FragmentPagerAdapter {
        public InstructionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when it holds no fragment for the position yet;
            // position runs from 0 to getCount() - 1.
            return InstructionFragment.newInstance(mInstructionImageIds[position], mInstructionTextIds[position]);
        }

        @Override
        public int getCount() {
            return NO_OF_PAGES;
        }
    }
}
