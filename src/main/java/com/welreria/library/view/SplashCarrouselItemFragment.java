/*
 * Fragment showing one carousel page: a title, a description and an optional Lottie animation
 * loaded from a URL. newInstance stores the four values in the argument bundle, onCreate reads
 * them back, and onCreateView builds and styles the layout from them. playAnimation restarts the
 * animation and depends on onCreateView having run, since it reads the view through the AQuery
 * created there.
 */
package com.welreria.library.view;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieListener;
import com.androidquery.AQuery;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;

public class SplashCarrouselItemFragment extends Fragment {

    private static final String ARG_PARAM_TITLE = "title";
    private static final String ARG_PARAM_URL = "url";
    private static final String ARG_PARAM_DESCRIPTION = "description";
    private static final String ARG_PARAM_BIG_VERSION = "bigversion";

    private static final String TAG="SplashCarrouselItemFragment";

    private String imageUrl;
    private String title;
    private String description;
    private boolean bigVersion;

    private AQuery aq;

    /**
     * The values travel in the arguments bundle rather than in constructor fields, so they survive
     * the framework recreating the fragment through the empty constructor.
     */
    public static SplashCarrouselItemFragment newInstance(String title, String url, String description, boolean bigVersion) {
        SplashCarrouselItemFragment fragment = new SplashCarrouselItemFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM_TITLE, title);
        args.putString(ARG_PARAM_URL,url );
        args.putString(ARG_PARAM_DESCRIPTION,description );
        args.putBoolean(ARG_PARAM_BIG_VERSION,bigVersion );

        fragment.setArguments(args);
        return fragment;
    }

    public SplashCarrouselItemFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments the fields keep their defaults, null strings and bigVersion false, so
        // the icon is still shrunk.
        if (args != null) {
            title = args.getString(ARG_PARAM_TITLE);
            imageUrl = args.getString(ARG_PARAM_URL);
            description = args.getString(ARG_PARAM_DESCRIPTION);
            bigVersion = args.getBoolean(ARG_PARAM_BIG_VERSION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup groupView = (ViewGroup) inflater.inflate(
                R.layout.v_splash_carrousel_item, container, false);

        // Fonts are overridden across the whole tree first, so the typefaces set at the end win
        // for the title and description.
        FontManager.overrideFonts(groupView);

        aq = new AQuery(groupView);
        // The progress bar is hidden in both branches; only a URL containing "json" leads to
        // loading an animation, and any other URL loads nothing.
        if(imageUrl != null) {
            aq.id(R.id.progressBarCarrousel).gone();

            // Lottie animations are loaded from the url
            if (imageUrl.contains("json")) {
                LottieAnimationView animationView = (LottieAnimationView) aq.id(R.id.animation_view).getView();
                // This listener replaces the view's default failure handling, so load errors are
                // swallowed here.
                animationView.setFailureListener(new LottieListener<Throwable>() {
                    @Override
                    public void onResult(Throwable result) {
                        // Loading failures are ignored
                    }
                });
                animationView.setAnimationFromUrl(imageUrl);
            }

        }else {
            aq.id(R.id.progressBarCarrousel).gone();
        }
        aq.id(R.id.titleCarrousel).text(title);
        aq.id(R.id.descriptionCarrousel).text(description);

        // The small version fixes the icon at 80 dp square, and the float result is truncated: 80
        // dp is 210 px at density 2.625 and 240 px at 3.0.
        if(!bigVersion){
            ImageView imageView = aq.id(R.id.iconCarrousel).getImageView();
            int valueInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
            imageView.getLayoutParams().height = valueInPixels;
            imageView.getLayoutParams().width = valueInPixels;



        }

        TextView titleCarr = aq.id(R.id.titleCarrousel).getTextView();
        titleCarr.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
        titleCarr.setTypeface(FontManager.POPPINS_SEMI_BOLD);
        TextView descriptionCarr = aq.id(R.id.descriptionCarrousel).getTextView();
        descriptionCarr.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        descriptionCarr.setTypeface(FontManager.POPPINS_REGULAR);

        return groupView;
    }


    /**
     * Rewinds to frame 0 before playing, so each call starts from the beginning. If onCreateView
     * has not run, aq is null, and that exception is swallowed like the destroyed-view case.
     */
    public void playAnimation(){
        try {
        LottieAnimationView animationView = (LottieAnimationView) aq.id(R.id.animation_view).getView();
        animationView.setFrame(0);
        animationView.playAnimation();
        } catch(Exception e){/* on view has been destroyed */ }
    }

}
