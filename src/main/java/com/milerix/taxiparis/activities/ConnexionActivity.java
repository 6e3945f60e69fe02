/*
 * Hosts a two-page ViewPager for phone login. The adapter builds the number page at position 0 and
 * the code page at any other position. slideTo moves between the pages with animation, and the
 * back key walks from the code page to the number page before asking to quit. viewPager is only
 * set in onCreate, so slideTo and onKeyDown rely on onCreate having run first.
 */
package com.milerix.taxiparis.activities;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.milerix.taxiparis.R;
import com.milerix.taxiparis.baseactivities.OriginalActivity;
import com.milerix.taxiparis.fragments.connexion.ConnexionCodeFragment;
import com.milerix.taxiparis.fragments.connexion.ConnexionTelephoneFragment;

/**
 * Login by phone number: page 0 sends the number, page 1 checks the code received by SMS.
 */
public class ConnexionActivity extends OriginalActivity {

    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connexion);
        viewPager = findViewById(R.id.viewpager_connexion);
        // FragmentPagerAdapter calls getItem only for a position whose fragment it has not already
        // added, so fragments it already holds are reused rather than rebuilt.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Any position other than 0 yields the code page; with getCount at 2, that is only
                // position 1.
                return position == 0 ? ConnexionTelephoneFragment.newInstance(0) : ConnexionCodeFragment.newInstance(1);
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
    }

    public void slideTo(int page) {
        viewPager.setCurrentItem(page, true);
    }

    /** Back on the code page returns to the number; on the number page it asks to quit. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        if (viewPager.getCurrentItem() > 0) {
            slideTo(0);
        } else {
            showDialogQuitter();
        }
        // Back is consumed in both branches, so super.onKeyDown never sees it.
        return true;
    }

    /**
     * Nothing to do here when another activity closes.
     */
    @Override
    protected void onOtherActivityClosed(int position) {
    }
}
