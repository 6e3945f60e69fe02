/*
 * Shows a full-screen tutorial of swipeable slides with a row of indicator dots, and records in
 * preferences that the tutorial has been seen when the close image is tapped. onCreate finds the
 * views, builds the slides, then attaches the click listener. initSlideShow creates one
 * ItemTutoFragment and one dot in the same loop, so the dot at index i always matches pager page
 * i. majPoint keeps a single dot selected as pages change. The back key is consumed, so the close
 * image is the exit this code offers.
 */
package com.milerix.taxiparis.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.milerix.taxiparis.ApplicationProject;
import com.milerix.taxiparis.R;
import com.milerix.taxiparis.baseactivities.OriginalActivity;
import com.milerix.taxiparis.fragments.tuto.ItemTutoFragment;
import com.milerix.taxiparis.utils.C;
import com.milerix.taxiparis.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class TutorielActivity extends OriginalActivity {
    public static String TAG = "com.milerix.taxiparis.activities.TutorielActivity";

    /**
     * Drives both how many fragments are built and how many dots are added; each slide index
     * 0..NB_SLIDE-1 is passed to ItemTutoFragment.newInstance.
     */
    private static final int NB_SLIDE = 3;

    // Conteneur des slides
    private ViewPager pager;
    private SlideShowAdapter slideShowAdapter;

    // Layout qui contient le nb de point de la slide (en fonction du nb de slide)
    private LinearLayout layoutPoint;
    // Image dans le layout
    private ArrayList<View> arrayPoint;
    // Ressource du point (le même pour tous)
    private int drawablePoint = R.drawable.selector_puce_slideshow;

    // Liste des fragments
    private List<Fragment> listeSlide = new ArrayList<Fragment>();

    private ImageView imageClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // requestWindowFeature has to run before any content is set, otherwise Android throws, so
        // it comes before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutoriel);

        Utils.kpi("view_tutorial");

        // Init var View
        initView();

        // Eléments de textes spécifiques
        initAPText();

        // Contenu spécifique de l'écran
        initContent();

        // Listener
        gestionListener();

    }

    /**
     * Listener
     */
    private View.OnClickListener myClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Only imageClose is given this listener; the preference is written before finish() so
            // the completed tutorial is recorded even though the activity ends right after.
            if (v.equals(imageClose)) {
                ApplicationProject.getInstance().getPrefManager()
                        .writeBoolean(C.PREFS_KEY_TUTO,
                                true);
                finish();
            }
        }
    };

    /**
     * Override onPause
     */
    @Override
    protected void onPause() {
        // Runs on every pause, including the one that follows finish(), so the screen leaves by
        // sliding out to the bottom while the next one holds still.
        overridePendingTransition(R.anim.hold, R.anim.slide_out_bot);

        super.onPause();
    }

    /**
     * Element de l'activité
     */
    private void initView() {
        // Recup des ressources de la vue

        pager = findViewById(R.id.viewpager_tuto_slideshow);
        layoutPoint = findViewById(R.id.layout_tuto_slideshow_points);
        // Forced visible here; initSlideShow later fills it with one dot per slide.
        layoutPoint.setVisibility(View.VISIBLE);
        imageClose = findViewById(R.id.image_tuto_close);
    }

    /**
     * Mise en place du contenu
     */
    private void initContent() {

        // Slideshow
        initSlideShow();

        if (getIntent() != null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {

                extras.getBoolean(C.EXTRA_type);

            }
        }

        // The close image is shown whatever extras the intent carries.
        imageClose.setVisibility(View.VISIBLE);

    }

    /**
     * Gestion des listener
     */
    private void gestionListener() {
        imageClose.setOnClickListener(myClickListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Initialisation de la slideshow
     */
    private void initSlideShow() {

        arrayPoint = new ArrayList<View>();

        // All dots share this one params object: a size_10 square with size_6 left and right
        // margins, so the dots sit evenly spaced in a row.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.size_10),
                getResources().getDimensionPixelSize(R.dimen.size_10));
        params.setMargins(getResources().getDimensionPixelSize(R.dimen.size_6), 0, getResources().getDimensionPixelSize(R.dimen.size_6), 0);

        // Init de tous les fragments.
        listeSlide = new ArrayList<Fragment>();

        // On crée l'ensemble des fragments et on les affiches dans l'adapter
        for (int i = 0; i < NB_SLIDE; i++) {
            // The fragments are created up front and kept in listeSlide; the adapter hands out
            // these same instances rather than building new ones.
            listeSlide.add(ItemTutoFragment.newInstance(i));

            // Pour chaque fragment on ajout un point dans le layout
            ImageView imageView = new ImageView(this);

            imageView.setLayoutParams(params);
            imageView.setBackgroundResource(drawablePoint);
            // Every dot starts selected; the majPoint(0) call below clears all but the first.
            imageView.setSelected(true);
            layoutPoint.addView(imageView);

            arrayPoint.add(imageView);
        }

        majPoint(0);

        // Adapter
        slideShowAdapter = new SlideShowAdapter(getSupportFragmentManager(),
                listeSlide);
        pager.setAdapter(slideShowAdapter);
        // Only onPageSelected does anything, mirroring the newly shown page onto the dots; scroll
        // progress is ignored.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                majPoint(position);
            }
        });

        majPoint(0);
    }

    /**
     * Clears every dot, then selects the one at position; the selector drawable shows the selected
     * state. With 3 dots, majPoint(1) leaves dots 0 and 2 unselected and dot 1 selected. A
     * position at or past the dot count leaves every dot unselected instead of throwing.
     */
    private void majPoint(int position) {
        for (int i = 0; i < arrayPoint.size(); i++) {
            arrayPoint.get(i).setSelected(false);
        }
        if (position < arrayPoint.size()) {
            arrayPoint.get(position).setSelected(true);
        }

    }

    // def de l'Adapter
    class SlideShowAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragments;

        /**
         * Keeps the activity's list itself, not a copy; getItem returns the pre-built fragment at
         * that index and getCount is the list size, 3 here.
         */
        public SlideShowAdapter(FragmentManager fm, List<Fragment> list) {
            super(fm);
            this.fragments = list;

        }

        // Acces a un fragment
        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        // nb fragments
        @Override
        public int getCount() {
            return this.fragments.size();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key so the tutorial cannot be dismissed that way; every
        // other key gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Le bouton retour est bloqué sur le tutoriel
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    private void initAPText() {
    }

    @Override
    protected void onOtherActivityClosed(int position) {

    }
}
