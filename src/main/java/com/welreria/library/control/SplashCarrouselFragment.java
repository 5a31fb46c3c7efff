/*
 * Shows the splash carousel and the entry point to login. On activity creation it asks the server
 * for slides at the current location and shows a progress view meanwhile. It then builds a pager
 * of slide fragments and advances it on a Handler timer. Slides from the server are stored per
 * user locale and reloaded from the database when a later fetch brings none; with nothing stored,
 * five built-in slides are used. loadingCarrousel and carouselIsRunning let startCarrousel start
 * the timer once, only after the slides are bound; onPause stops it and onResume restarts it from
 * the first page.
 */
package com.welreria.library.control;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.androidquery.AQuery;
import com.google.android.material.tabs.TabLayout;
import com.telvero.privatelib.api.GetSplashCarrouselResponse;
import com.telvero.privatelib.api.GetSplashCarrouselResponse.CarrouselImage;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.model.UserAccount;
import com.telvero.privatelib.api.saver.UserAccountSaver;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.LangUtils;
import com.telvero.utilslib.Log;
import com.welreria.library.R;
import com.welreria.library.db.OpenDatabaseHelper;
import com.welreria.library.db.SplashCarrousel;
import com.welreria.library.db.SplashCarrouselDAO;
import com.welreria.library.utils.FlavourUtils;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.LocationSmartManager;
import com.welreria.library.view.SlowPager;
import com.welreria.library.view.SplashCarrouselItemFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SplashCarrouselFragment extends BaseFragment {

    private static final String TAG = "SplashCarrouselFragment";
    private AQuery aq;
    private SlowPager mPager;
    private PagerAdapter mPagerAdapter;
    /**
     * Index the next timer tick will show; startCarrousel resets it to 0, and so does the tick
     * after the last page.
     */
    private int currentCarrouselPage;
    /**
     * True from the moment startCarrousel posts the first tick until stopCarrousel clears it; this
     * keeps two tick chains from running at once.
     */
    private boolean carouselIsRunning;
    private Handler handler;
    /**
     * True from the start of the fetch until getCarrouselResources binds the adapter; while it is
     * true, startCarrousel (for example from onResume) only resets the page.
     */
    private boolean loadingCarrousel;
    /**
     * Delay in milliseconds between ticks. It is replaced by the server's imagesDelay, or by the
     * stored configuration time with 10000 as the fallback for 0.
     */
    private long CARROUSEL_TIME = 5000;
    /**
     * Turned into the pager's scroll duration factor by integer division: 3000 / 1000 gives 3,
     * then 3.0.
     */
    private long CARROUSEL_SLIDE_TIME = 3000;
    /**
     * Slide fragments cached by page position, shared by the adapter's getItem and the page-scroll
     * listener.
     */
    private HashMap<Integer, SplashCarrouselItemFragment> carrouselItemFragments = new HashMap<>();
    /**
     * Passed through the adapter to every slide fragment it creates.
     */
    private boolean showBigVersion;

    public SplashCarrouselFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fr_splash_carrousel, null);
        FontManager.overrideFonts(view);
        aq = new AQuery(view);

        // A fresh map for each new view, so a recreated pager does not reuse fragments cached for
        // an earlier one.
        carrouselItemFragments = new HashMap<Integer, SplashCarrouselItemFragment>();
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.SplashCarrousel.getName());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getCarrousel();
        aq.id(R.id.btn_login).clicked(onClickListener);
        ((TextView) aq.id(R.id.btn_login).getTextView()).setPaintFlags(((TextView) aq.id(R.id.btn_login).getTextView()).getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG); //Draw a line

        // Created in onActivityCreated, before onResume, so startCarrousel, each tick and
        // stopCarrousel all use this handler.
        handler = new Handler();
        showBigVersion = true;
        setDefaultStatusBarColor();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the pending tick so the timer does not run while the fragment is paused.
        stopCarrousel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts from page 0; while the fetch is still loading, this only resets the page index.
        startCarrousel();

    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.btn_login) {

                gotoNextFragment();
            }
        }
    };

    private void gotoNextFragment() {
        FragmentActivity activity = getActivity();

        // The login screen comes from UserLoginBaseFragment's factory and is shown only if the
        // fragment is still attached.
        UserLoginFragment fragment = UserLoginBaseFragment.getFragment();

        if (activity != null)
            ((FragmentsSwitcher) activity).switchFragment(fragment);

    }


    private void getCarrousel() {

        // Set before the request so that startCarrousel cannot tick a pager that has no adapter
        // yet.
        loadingCarrousel = true;

        aq.id(R.id.carousel_pager).invisible();
        aq.id(R.id.progress_carrousel).visible();

        IntegraApiClient apiClient = new IntegraApiClient(getActivity());
        apiClient.getSplashCarrousel(LocationSmartManager.getInstance().getLocation(),new IntegraBaseApiClient.ApiCallback<GetSplashCarrouselResponse>() {
            @Override
            public void callback(GetSplashCarrouselResponse data) {
                // The response can arrive after the fragment was detached; in that case neither
                // the views nor the data are touched.
                if (isAdded()) {
                    // A result of 1 takes the server path. Any other result, and error(), fall
                    // back to stored or built-in slides.
                    if (data.result == 1) {

                        AppConfigurationManager config = AppConfigurationManager.getInstance();

                        //Actualizar configuracion de nuevos usuarios
                        if (IntegraApp.getDefaultNewUserCountryId() == -1)
                            IntegraApp.setNewUserValues(data.gpsCountryId);


                        // Legal-terms and conditions URLs and the terms version are saved whether
                        // or not the response carries images.
                        UserAccount userAccount = UserAccountSaver.getInstance().getUserAccount();
                        userAccount.legalTermsUrl = data.url1;
                        userAccount.conditionsOfUseUrl = data.url2;
                        userAccount.legalTermsVersion = data.legaltermsver;
                        UserAccountSaver.getInstance().saveUserAccount(userAccount);

                        // Only a response with images stores them, shows them and saves the delay.
                        // CARROUSEL_TIME is set first, so ticks after the immediate first one use
                        // the server delay.
                        if (data.image != null && data.image.images != null) {
                            config.getConfiguration().setSplashCarouselDelay(data.imagesDelay);
                            CARROUSEL_TIME = data.imagesDelay;
                            saveCarrouselInDB(data.image.images);
                            getCarrouselResources(data.image.images);
                            config.saveAppConfiguration(config.getConfiguration());
                        } else {
                            // A stored time of 0 becomes 10000 ms; for example, a fresh
                            // configuration waits 10 s per slide.
                            CARROUSEL_TIME = config.getConfiguration().getSplashCarouselTime();
                            if (CARROUSEL_TIME == 0)
                                CARROUSEL_TIME = 10000;
                            getCarrouselResources(null);
                        }
                    } else {
                        getCarrouselResources(null);
                    }

                    aq.id(R.id.carousel_pager).visible();
                    aq.id(R.id.progress_carrousel).gone();
                }
            }

            @Override
            public void error() {
                if (isAdded()) {
                    getCarrouselResources(null);
                    aq.id(R.id.carousel_pager).visible();
                    aq.id(R.id.progress_carrousel).gone();
                }
            }
        });

    }


    private void saveCarrouselInDB(List<CarrouselImage> images) {

        // Any exception while saving is caught and dropped; rows created before it stay in the
        // database.
        try {
            SplashCarrouselDAO dao = OpenDatabaseHelper.getHelper(getActivity()).getSplashCarrouselDAO();

            // The locale string is the language key for both saving and loading, so each language
            // keeps its own rows.
            Locale locale = LangUtils.getValidLocale(UserLoginInformationSaver.getInstance().getUserLocale());

            // Deletes only this language's rows before inserting the new ones, so the stored set
            // is replaced, not merged.
            dao.deleteSplashCarrouselByLanguage(locale.toString());

            for (CarrouselImage item : images) {

                SplashCarrousel splashCarrousel = new SplashCarrousel();
                splashCarrousel.language = locale.toString();
                splashCarrousel.title = item.title;
                splashCarrousel.text = item.text;
                splashCarrousel.url = item.androidUrl;
                splashCarrousel.bgColorDown = item.bgColorDown;
                splashCarrousel.bgColorUp = item.bgColorUp;

                dao.create(splashCarrousel);
            }
        } catch (Exception ex) {

        }
    }


    private List<CarrouselImage> loadCarrosuelFromDB() {

        Locale locale = LangUtils.getValidLocale(UserLoginInformationSaver.getInstance().getUserLocale());
        List<CarrouselImage> images = null;
        try {
            SplashCarrouselDAO dao = OpenDatabaseHelper.getHelper(getActivity()).getSplashCarrouselDAO();

            List<SplashCarrousel> carrousels = dao.getAllSplashCarrouselByLanguage(locale.toString());
            // Returns null, not an empty list, when nothing is stored; getCarrouselResources
            // treats null as a cue to use the built-in slides.
            if (carrousels != null && carrousels.size() > 0) {

                images = new ArrayList<>();
                for (SplashCarrousel item : carrousels) {

                    CarrouselImage img = new CarrouselImage();
                    img.text = item.text;
                    img.title = item.title;
                    img.androidUrl = item.url;
                    img.bgColorDown = item.bgColorDown;
                    img.bgColorUp = item.bgColorUp;
                    images.add(img);
                }
            }
        } catch (Exception ex) {

        }


        return images;
    }

    /**
     * Carga de los recursos del carrousel, se carga del assets o desde la base de datos
     */
    private void getCarrouselResources(List<CarrouselImage> carrouselImages) {

        List<CarrouselImage> images;
        // A null argument means "use stored slides or the built-ins"; a non-null list is shown as
        // given.
        if (carrouselImages == null) {

            images = loadCarrosuelFromDB();

            if (images == null) {

                images = new ArrayList<>();

                // The built-in set reads indexes 0 to 4 of the flavour URL list and pairs them
                // with the carrousel01 to carrousel05 strings.
                List<String> urls = FlavourUtils.getCarrouselUrls();

                CarrouselImage item1 = new CarrouselImage();
                item1.text = getResources().getString(R.string.carrousel01_text);
                item1.title = getResources().getString(R.string.carrousel01_title);
                item1.androidUrl = urls.get(0);
                images.add(item1);

                CarrouselImage item2 = new CarrouselImage();
                item2.text = getResources().getString(R.string.carrousel02_text);
                item2.title = getResources().getString(R.string.carrousel02_title);
                item2.androidUrl = urls.get(1);
                images.add(item2);

                CarrouselImage item3 = new CarrouselImage();
                item3.text = getResources().getString(R.string.carrousel03_text);
                item3.title = getResources().getString(R.string.carrousel03_title);
                item3.androidUrl = urls.get(2);
                images.add(item3);

                CarrouselImage item4 = new CarrouselImage();
                item4.text = getResources().getString(R.string.carrousel04_text);
                item4.title = getResources().getString(R.string.carrousel04_title);
                item4.androidUrl = urls.get(3);
                images.add(item4);

                CarrouselImage item5 = new CarrouselImage();
                item5.text = getResources().getString(R.string.carrousel05_text);
                item5.title = getResources().getString(R.string.carrousel05_title);
                item5.androidUrl = urls.get(4);
                images.add(item5);
            }

        } else {

            images = carrouselImages;
        }


        // Each call creates a new adapter and attaches another page-change listener to the pager.
        mPager = (SlowPager) aq.id(R.id.carousel_pager).getView();


        // The child fragment manager is tried first; if building the adapter with it throws, the
        // activity's manager is used while the fragment is still attached.
        try {
            mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager(), images, showBigVersion);
        } catch (Exception ex) {

            if (getActivity() != null)
                mPagerAdapter = new ScreenSlidePagerAdapter(getActivity().getSupportFragmentManager(), images, showBigVersion);
        }

        mPager.setAdapter(mPagerAdapter);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Fires on every scroll callback, so playAnimation runs repeatedly during a slide,
                // for the cached fragment at the leftmost visible position.
                if (carrouselItemFragments.containsKey(position))
                    carrouselItemFragments.get(position).playAnimation();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        TabLayout tabLayout = (TabLayout) aq.id(R.id.tab_layout).getView();
        // The tab dots follow the pager, and autoRefresh set to true keeps them in step with the
        // adapter's count.
        tabLayout.setupWithViewPager(mPager, true);

        loadingCarrousel = false;
        // The loading flag is cleared first so that startCarrousel can post the first tick.
        startCarrousel();
    }

    /**
     * Builds one slide fragment per CarrouselImage and keeps it in the outer class's
     * carrouselItemFragments cache.
     */
    public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        private List<CarrouselImage> images;
        private boolean bigVersion;


        public ScreenSlidePagerAdapter(FragmentManager fm, List<CarrouselImage> images, boolean bigVersion) {
            super(fm);

            this.images = images;
            this.bigVersion = bigVersion;
        }

        @Override
        public Fragment getItem(int position) {

            // A fragment is created only on the first request for a position; later requests
            // return the cached instance, the same one the scroll listener animates.
            if (!carrouselItemFragments.containsKey(position)) {

                CarrouselImage image = images.get(position);
                SplashCarrouselItemFragment fragment = SplashCarrouselItemFragment.newInstance(image.title, image.androidUrl, image.text, bigVersion);
                carrouselItemFragments.put(position, fragment);
            }

            return carrouselItemFragments.get(position);
        }


        @Override
        public int getCount() {
            // The page count is the size of the slide list passed in.
            return images.size();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            // A failure while restoring saved pager state is logged and ignored, so the pager
            // simply starts without it.
            try {
                super.restoreState(state, loader);
            } catch (Exception e) {
                Log.e("TAG", "Error Restore State of Fragment : " + e.getMessage());
            }
        }
    }

    private Runnable changeCarrousel = new Runnable() {
        @Override
        public void run() {

            // Page 0 uses factor 0, so the wrap from the last slide jumps back at once; other
            // pages scroll with factor 3.0.
            if (currentCarrouselPage == 0)
                mPager.setScrollDurationFactor(0);
            else
                mPager.setScrollDurationFactor((double) (CARROUSEL_SLIDE_TIME / 1000));

            try {

                // Any exception from setCurrentItem is caught; the index still advances and the
                // next tick is still posted.
                mPager.setCurrentItem(currentCarrouselPage);

            } catch (Exception ex) {

            }

            // With five slides, ticks show 0 to 4; the index then reaches 5, equals the count and
            // wraps to 0. Both branches post the next tick after CARROUSEL_TIME.
            currentCarrouselPage++;

            if (mPagerAdapter != null && currentCarrouselPage == mPagerAdapter.getCount()) {

                currentCarrouselPage = 0;
                handler.postDelayed(changeCarrousel, CARROUSEL_TIME);

            } else {

                handler.postDelayed(changeCarrousel, CARROUSEL_TIME);
            }
        }
    };

    private void startCarrousel() {

        //No debe estar corriendo el carrousel
        //No debe estar cargando el carrousel del server
        if (!carouselIsRunning) {
            // The page resets even when the start is deferred by loading.
            currentCarrouselPage = 0;
            if (!loadingCarrousel) {
                carouselIsRunning = true;
                // The first tick is posted with no delay and shows page 0 at once.
                handler.postDelayed(changeCarrousel, 0);
            }
        }
    }

    private void stopCarrousel() {

        // Clearing the flag lets the next startCarrousel run. removeCallbacks cancels the queued
        // tick, which ends the chain because each tick posts the next one itself.
        try {
            //Indicar que el carrousel no esta en ejecucion
            carouselIsRunning = false;

            //Quitar de cola los mensajes de ejecucion para el carrousel
            handler.removeCallbacks(changeCarrousel);
        } catch (Exception ex) {

        }


    }
}
