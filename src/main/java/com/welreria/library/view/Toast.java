/*
 * Builds full-screen message dialogs in a PopupWindow and shows them over an activity, anchored to
 * the view found by the resource name "drawer_layout" or, failing that, to the decor root view.
 * The many public overloads only fill in defaults and forward to one builder, which inflates a
 * layout looked up by name, fills in the message, second message, title and up to two buttons,
 * then hands showing off to a background thread that waits for the anchor to be attached before
 * posting to the UI thread. Buttons either run caller listeners, navigate to a main-menu option
 * through getMenuOptionData and gotoFragment, or just dismiss. An optional remote icon is
 * downloaded to private storage on its own thread and decoded into the dialog. Separately, the
 * constructor builds a plain bottom widget toast, and a static popup list can be dismissed in bulk
 * with clearPopupWindows.
 */
package com.welreria.library.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.ClassUtils;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;
import com.welreria.library.R;
import com.welreria.library.control.BaseFragment;
import com.welreria.library.control.FragmentsSwitcher;
import com.welreria.library.control.HomeBaseActivity;
import com.welreria.library.control.UserParkSelectPlateFragment;
import com.welreria.library.control.UserRechargeFragment;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.LocationSmartManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Every dialog entry point is static; an instance only holds the widget toast that the constructor
 * inflates.
 */
public class Toast
{
    /**
     * Wraps the inflated toast view so its message view can be reached by id and given the regular
     * font.
     */
    private final AQuery aq;
    private android.widget.Toast toast;
    /**
     * Resolved at runtime by resource name in the app package; getIdentifier returns 0 when no
     * resource of that name exists.
     */
    private int resource_layout, resource_message;
    /**
     * Created on the first getInstance call and then shared.
     */
    private static Toast instance;
    /**
     * Popups that clearPopupWindows dismisses; stays null until addPopupWindow first runs.
     */
    private static ArrayList<PopupWindow> mPopupWindows;

    /**
     * Inflates the layout named "toast" with the application context and no parent, styles its
     * "toast_message" view, and puts the view into a short widget toast.
     */
    public Toast()
    {
        resource_layout      		= IntegraApp.getContext().getResources().getIdentifier("toast", "layout", IntegraApp.getContext().getPackageName());
        resource_message 			= IntegraApp.getContext().getResources().getIdentifier("toast_message", "id", IntegraApp.getContext().getPackageName());

        LayoutInflater inflater = (LayoutInflater) IntegraApp.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View v = inflater.inflate(resource_layout, null);

        aq = new AQuery(v);
        aq.id(resource_message).typeface(FontManager.POPPINS_REGULAR);
        toast = new android.widget.Toast(IntegraApp.getContext());
        toast.setView(v);
        // Sits at the bottom of the screen and stretches across its width, with no x or y offset.
        toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setDuration(android.widget.Toast.LENGTH_SHORT);
    }

    /**
     * The first call builds the instance; every later call returns that same object.
     */
    private static Toast getInstance()
    {
        if (instance == null)
            instance = new Toast();

        return instance;
    }

    /**
     * A null activity shows nothing. The anchor is the "drawer_layout" view when the activity's
     * window has one, otherwise the decor root view, so screens without a drawer still get a valid
     * anchor.
     */
    public static void showToast(Activity activity, int message)
    {
        int id = IntegraApp.getContext().getResources().getIdentifier("drawer_layout", "id", IntegraApp.getContext().getPackageName());
        if(activity != null)
        {
            View anchorView = activity.getWindow().getDecorView().findViewById(id);
            if(anchorView == null)
                anchorView = activity.getWindow().getDecorView().getRootView();
            // The resource id is turned into text later, through the application context's
            // resources.
            showToast(message, anchorView, activity);
        }
    }

    public static void showToast(Activity activity, String message)
    {
        int id = IntegraApp.getContext().getResources().getIdentifier("drawer_layout", "id", IntegraApp.getContext().getPackageName());
        if(activity != null)
        {
            View anchorView = activity.getWindow().getDecorView().findViewById(id);
            if(anchorView == null)
                anchorView = activity.getWindow().getDecorView().getRootView();
            showToast(message, anchorView, activity);
        }
    }

    /**
     * Same anchor lookup as the plain overloads, but the dialog keeps its UI-thread runnable
     * inside a nested loop until its button is pressed.
     */
    public static void showToastWithWait(Activity activity, SpannableStringBuilder message)
    {
        int id = IntegraApp.getContext().getResources().getIdentifier("drawer_layout", "id", IntegraApp.getContext().getPackageName());
        if(activity != null)
        {
            View anchorView = activity.getWindow().getDecorView().findViewById(id);
            if(anchorView == null)
                anchorView = activity.getWindow().getDecorView().getRootView();
            showToastWithWait(message, anchorView, activity);
        }
    }

    public static void showToastWithWait(Activity activity, String message)
    {
        // Wraps the plain text so both wait variants go through the spannable path, where links in
        // the text are clickable.
        SpannableStringBuilder spannable = new SpannableStringBuilder(message);
        showToastWithWait(activity, spannable);
    }

    /**
     * No title, no listeners and no button texts, so the builder falls back to a single "ok"
     * button that only dismisses.
     */
    public static void showToast(int resourceMessage, View anchorView, Activity activity)
    {
        showToast(IntegraApp.getContext().getResources().getString(resourceMessage), null, anchorView, activity, "", null, null, false);
    }

    public static void showToast(String message, View anchorView, Activity activity)
    {
        showToast(message, null, anchorView, activity, "", null, null, false);
    }

    /**
     * Forwards with deleteStyle false, so the first button keeps its normal background and text
     * colour.
     */
    public static void showToast(final String message, final String tittle, final Activity activity, List<View.OnClickListener> buttonEvents, List<String> buttonTexts)
    {
        showToast(message, tittle, activity, buttonEvents, buttonTexts, false);

    }

    /**
     * deleteStyle travels down the chain as showButtonDelete; the wait flag is fixed to false
     * here.
     */
    public static void showToast(final String message, final String tittle, final Activity activity, List<View.OnClickListener> buttonEvents, List<String> buttonTexts, boolean deleteStyle)

    {
        int id = IntegraApp.getContext().getResources().getIdentifier("drawer_layout", "id", IntegraApp.getContext().getPackageName());
        if(activity != null)
        {
            View anchorView = activity.getWindow().getDecorView().findViewById(id);
            if(anchorView == null)
                anchorView = activity.getWindow().getDecorView().getRootView();
            // The plain message goes in the first slot and the spannable slot is null, so the
            // builder shows the plain text.
            showToast(message, null, anchorView, activity, tittle, buttonEvents, buttonTexts, false, deleteStyle);
        }
    }

    public static void showToastWithWait(SpannableStringBuilder message, View anchorView, Activity activity)
    {
        showToastWithWait(message, anchorView, activity, false);
    }

    /**
     * Passes the text only as a spannable, with a null plain message and the wait flag set to
     * true.
     */
    public static void showToastWithWait(SpannableStringBuilder message, View anchorView, Activity activity, boolean deleteButton)
    {
        showToast(null, message, anchorView, activity, "", null, null, true, deleteButton);
    }

    public static void showToast(String message, SpannableStringBuilder spannableToast, final View anchorView, final Activity activity, String tittle, final List<View.OnClickListener> buttonEvents, final List<String> buttonTexts, final boolean waitUntilClickButton)
    {
        // Adds showButtonDelete as false and forwards.
        showToast(message, spannableToast, anchorView, activity, tittle, buttonEvents, buttonTexts, waitUntilClickButton , false);
    }

    public static void showToast(final String message, final SpannableStringBuilder spannableMessage, final View anchorView, final Activity activity, String title, final List<View.OnClickListener> buttonEvents, final List<String> buttonTexts, final boolean waitUntilClickButton, final boolean deleteStyle)
    {
        // Forwards with no second message, vertical false and no big image resource, reaching the
        // same builder as the vertical variants.
        showToast(message, null, spannableMessage, anchorView, activity, title, buttonEvents, buttonTexts, waitUntilClickButton, false, 0, deleteStyle);
    }

    public static void showToastVertical(String message, String message_2, Activity activity, String title, List<View.OnClickListener> buttonEvents, List<String> buttonTexts)
    {
        // waitButton defaults to false here.
        showToastVertical(message, message_2, activity, title, false, buttonEvents, buttonTexts);
    }

    public static void showToastVertical(String message, String message_2, Activity activity, String title, boolean waitButton, List<View.OnClickListener> buttonEvents, List<String> buttonTexts)
    {
        showToastVertical(message, message_2, activity, title, buttonEvents, buttonTexts, waitButton, false);
    }

    public static void showToastVertical(String message, String message_2, Activity activity, String title, List<View.OnClickListener> buttonEvents, List<String> buttonTexts, boolean waitButton)
    {
        showToastVertical(message, message_2, activity, title, buttonEvents, buttonTexts, waitButton, false);
    }

    /**
     * Resolves the anchor the same way as the other activity overloads, then forwards with no big
     * image (0).
     */
    public static void showToastVertical(String message, String message_2, Activity activity, String title, List<View.OnClickListener> buttonEvents, List<String> buttonTexts, boolean waitButton, boolean showButtonDelete)
    {
        int id = IntegraApp.getContext().getResources().getIdentifier("drawer_layout", "id", IntegraApp.getContext().getPackageName());
        if(activity != null)
        {
            View anchorView = activity.getWindow().getDecorView().findViewById(id);
            if(anchorView == null)
                anchorView = activity.getWindow().getDecorView().getRootView();
            showToastVertical(message, message_2, anchorView, activity, title, buttonEvents, buttonTexts, waitButton, 0, showButtonDelete);
        }
    }

    public static void showToastWithBigImage(String message, String message_2, Activity activity, String title, List<View.OnClickListener> buttonEvents, List<String> buttonTexts, boolean waitButton, int resourceDrawable)
    {
        showToastWithBigImage(message, message_2, activity, title, buttonEvents, buttonTexts, waitButton, resourceDrawable, false);
    }

    /**
     * The drawable id travels as resourceBigImage; any non-zero value replaces the round icon area
     * with that image.
     */
    public static void showToastWithBigImage(String message, String message_2, Activity activity, String title, List<View.OnClickListener> buttonEvents, List<String> buttonTexts, boolean waitButton, int resourceDrawable, boolean showButtonDelete)
    {
        int id = IntegraApp.getContext().getResources().getIdentifier("drawer_layout", "id", IntegraApp.getContext().getPackageName());
        if(activity != null)
        {
            View anchorView = activity.getWindow().getDecorView().findViewById(id);
            if(anchorView == null)
                anchorView = activity.getWindow().getDecorView().getRootView();
            showToastVertical(message, message_2, anchorView, activity, title, buttonEvents, buttonTexts, waitButton, resourceDrawable, showButtonDelete);
        }
    }

    public static void showToastVertical(String message, String message_2, View anchorView, Activity activity, String title, List<View.OnClickListener> buttonEvents, List<String> buttonTexts, boolean waitButton, int resourceBigImage)
    {
        showToastVertical(message, message_2, anchorView, activity, title, buttonEvents, buttonTexts, waitButton, resourceBigImage, false);
    }

    public static void showToastVertical(String message, String message_2, View anchorView, Activity activity, String title, List<View.OnClickListener> buttonEvents, List<String> buttonTexts, boolean waitButton, int resourceBigImage, boolean showButtonDelete)
    {
        // Sets vertical to true and passes no spannable message.
        showToast(message, message_2, null, anchorView, activity, title, buttonEvents, buttonTexts, waitButton, true, resourceBigImage, showButtonDelete);

    }


    public static void showToast(final String message, final String message_2, final SpannableStringBuilder spannableMessage, final View anchorView, final Activity activity, String title, final List<View.OnClickListener> buttonEvents, final List<String> buttonTexts, final boolean waitButton, final boolean vertical, final int resourceBigImage)
    {
        showToast(message, message_2, spannableMessage, anchorView, activity, title, buttonEvents, buttonTexts, waitButton, vertical, resourceBigImage, false);
    }

    public static void showToast(final String message, final String message_2, final SpannableStringBuilder spannableMessage, final View anchorView, final Activity activity, String title, final List<View.OnClickListener> buttonEvents, final List<String> buttonTexts, final boolean waitButton, final boolean vertical, final int resourceBigImage, final boolean showButtonDelete)
    {
        // Adds no icon URL and continueButtonFunction 0, so with no listeners a plain "ok" button
        // is shown.
        showToast(message, message_2, spannableMessage, anchorView, activity, title, buttonEvents, buttonTexts, waitButton, vertical, null, 0, resourceBigImage, showButtonDelete);
    }

    public static void showToast(String message, String message_2, Activity activity, String title, List<String> buttonTexts, boolean waitButton, String iconUrl, int continueButtonFunction)
    {
        showToast(message, message_2, activity, title, buttonTexts, waitButton, iconUrl, continueButtonFunction, false);
    }

    /**
     * Passes null listeners on purpose: with no listeners the builder uses continueButtonFunction
     * to decide what the first button does. Vertical is set and the icon URL is forwarded for
     * download.
     */
    public static void showToast(String message, String message_2, Activity activity, String title, List<String> buttonTexts, boolean waitButton, String iconUrl, int continueButtonFunction, boolean deleteButton)
    {
        int id = IntegraApp.getContext().getResources().getIdentifier("drawer_layout", "id", IntegraApp.getContext().getPackageName());
        if(activity != null)
        {
            View anchorView = activity.getWindow().getDecorView().findViewById(id);
            if(anchorView == null)
                anchorView = activity.getWindow().getDecorView().getRootView();
            showToast(message, message_2, null, anchorView, activity, title, null, buttonTexts, waitButton, true, iconUrl, continueButtonFunction, 0, deleteButton);
        }
    }

    public static void showToast(final String message, final String message_2, final SpannableStringBuilder spannableMessage, final View anchorView, final Activity activity, String title, final List<View.OnClickListener> buttonEvents, final List<String> buttonTexts, final boolean waitButton, final boolean vertical, final String iconUrl, final int continueButtonFunction, final int resourceBigImage)
    {
        showToast(message, message_2, spannableMessage, anchorView, activity, title, buttonEvents, buttonTexts, waitButton, vertical, iconUrl, continueButtonFunction, resourceBigImage, false);
    }

    /**
     * Builds the popup entirely on the calling thread, then starts a thread that shows it later.
     * Listener wiring happens in layers: caller listeners first, otherwise navigation or dismiss
     * listeners, and finally the wait mode overrides them. Button texts are applied after all
     * listener wiring, and the big image after the icon setup, so later steps win.
     */
    public static void showToast(final String message, final String message_2, final SpannableStringBuilder spannableMessage, final View anchorView, final Activity activity, String title, final List<View.OnClickListener> buttonEvents, final List<String> buttonTexts, final boolean waitButton, boolean vertical, final String iconUrl, final int continueButtonFunction, final int resourceBigImage, final boolean showButtonDelete)
    {
        // Returns before any inflation, so a null activity leaves no thread or popup behind.
        if(activity == null)
            return;

        final PopupWindow popup;

        final Resources resources=IntegraApp.getContext().getResources();
        // Breaks the nested Looper.loop() started while waiting for the button click
        final Handler handler = new Handler()
        {
            @Override
            public void handleMessage(Message mesg)
            {
                // Throwing is how the nested Looper.loop() below is left: the catch around that
                // call absorbs the exception, which works when this handler was created on the
                // main thread so that its message is dispatched by that nested loop.
                throw new RuntimeException();
            }
        };
        String packageName = IntegraApp.getContext().getPackageName();
        // The same "v_dialog_vertical" layout is used for every variant; the vertical flag only
        // changes how the second button label is drawn.
        int layoutResource = resources.getIdentifier("v_dialog_vertical", "layout", packageName);

        int textViewResource = resources.getIdentifier("textview_dialog_message", "id", packageName );
        int textView2Resource = resources.getIdentifier("textview_dialog_message_2", "id", packageName );
        int textViewTitleResource = resources.getIdentifier("textview_dialog_tittle", "id", packageName );

        int button1Resource = resources.getIdentifier("linear_layout_dialog_button_1", "id", packageName );
        int button2Resource = resources.getIdentifier("linear_layout_dialog_button_2", "id", packageName );

        int buttonText1Resource = resources.getIdentifier("textview_button_dialog_1", "id", packageName );
        int buttonText2Resource = resources.getIdentifier("textview_button_dialog_2", "id", packageName );
        int imageButton1Resource = resources.getIdentifier("dialog_image_inside", "id", packageName );
        int iconLayout = resources.getIdentifier("icon_layout", "id", packageName );
        int bigImageResource = resources.getIdentifier("big_image_top", "id", packageName );

        View popUpView;

        // Fills the whole popup behind the dialog content with the translucent toast colour.
        Drawable transparent = new ColorDrawable(IntegraApp.getContext().getResources().getColor(R.color.transparent_white_toast));

        popUpView = (View)(activity.getLayoutInflater().inflate(layoutResource, null));

        // Full-screen and neither focusable nor outside-touchable, so touches outside and the back
        // key do not close it; it closes through its buttons or a dismiss call from code.
        popup = new PopupWindow(popUpView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setOutsideTouchable(false);
        popup.setFocusable(false);
        popup.setBackgroundDrawable(transparent);

        final ImageView imageViewInside = (ImageView) popUpView.findViewById(imageButton1Resource);
        final LinearLayout imageViewBgInside = (LinearLayout) popUpView.findViewById(iconLayout);

        TextView tv = (TextView)popUpView.findViewById(textViewResource);
        // A spannable message takes precedence over the plain one, and only the spannable path
        // gets link clicking.
        if(spannableMessage != null)
        {
            tv.setText(spannableMessage);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv.setLinksClickable(true);
        }
        else
            tv.setText(message);

        Typeface font = FontManager.POPPINS_REGULAR;
        tv.setTypeface(font);

        TextView tv2 = (TextView) popUpView.findViewById(textView2Resource);
        // The second message view is hidden when message_2 is null or empty. When the layout has
        // this view, vertical is forced to true, and that later underlines the second button
        // label.
        if(tv2 != null)
        {
            if(TextUtils.isEmpty(message_2))
                tv2.setVisibility(View.GONE);
            else
            {
                tv2.setText(message_2);
                tv2.setVisibility(View.VISIBLE);
            }

            vertical = true;

        }

        tv2.setTypeface(font);

        TextView tvt = (TextView)popUpView.findViewById(textViewTitleResource);

        // The simple overloads pass "" as the title, which hides the title view entirely.
        if(TextUtils.isEmpty(title))
            tvt.setVisibility(View.GONE);
        else
        {
            tvt.setText(title);
            tvt.setVisibility(View.VISIBLE);
        }
        Typeface fontBold = FontManager.POPPINS_SEMI_BOLD;


        tvt.setTypeface(fontBold);

        LinearLayout button1 = (LinearLayout) popUpView.findViewById(button1Resource);
        // The delete style swaps the first button's background; its text colour is changed later,
        // together with the button texts.
        if(showButtonDelete)
            button1.setBackgroundResource(R.drawable.rounded_button_delete);
        LinearLayout button2 = (LinearLayout) popUpView.findViewById(button2Resource);

        // With at least one caller listener, the first listener belongs to button 1 and an
        // optional second one to button 2.
        if(buttonEvents != null && buttonEvents.size() != 0)
        {
            final View.OnClickListener delegate1 = buttonEvents.get(0);
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // With a single listener, delegate1 is not called here because the dismiss
                    // listener set below calls it, so one click runs it exactly once.
                    if (buttonEvents.size() > 1)
                        delegate1.onClick(null);

                    // The wait message is sent before dismissing so the nested loop that keeps the
                    // show runnable open can end.
                    if (waitButton)
                        handler.sendMessage(handler.obtainMessage());

                    popup.dismiss();
                }
            });

            // The listeners are called with a null view, so they must not rely on their argument.
            if(buttonEvents.size() > 1)
            {
                final View.OnClickListener delegate2 = buttonEvents.get(1);
                button2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        delegate2.onClick(null);
                        if (waitButton)
                            handler.sendMessage(handler.obtainMessage());
                        popup.dismiss();
                    }
                });
            }
            else {
                // With one listener, button 2 is hidden and delegate1 is tied to dismissal, so it
                // fires once for every dismiss of this popup, from the button or from code.
                button2.setVisibility(View.GONE);

                popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        delegate1.onClick(null);
                    }
                });
            }
        }
        else
        {
            // No listeners: continueButtonFunction 0 means a single dismiss button, while a
            // non-zero value turns button 1 into a menu shortcut and button 2 into a plain close.
            if(continueButtonFunction == 0)
                button2.setVisibility(View.GONE);
            else {
                button1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (waitButton)
                            handler.sendMessage(handler.obtainMessage());

                        // fromInteger maps the number to a menu option; a null result skips
                        // navigation but still dismisses.
                        Enums.MainMenuOptions eOption = Enums.MainMenuOptions.fromInteger(continueButtonFunction);
                        if (eOption != null)
                            gotoMenuOption(eOption, activity);

                        popup.dismiss();
                    }
                });

                button2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        popup.dismiss();
                    }
                });
            }

            // Wait mode overrides the listeners set just above. For example,
            // continueButtonFunction 3 with waitButton true leaves button 1 only sending the wait
            // message and dismissing, with button 2 hidden.
            if(waitButton) {
                button1.setVisibility(View.VISIBLE);
                button2.setVisibility(View.GONE);

                button1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Always true inside this branch; kept in the same form as the other
                        // listeners.
                        if (waitButton)
                            handler.sendMessage(handler.obtainMessage());

                        popup.dismiss();
                    }
                });
            }
            else if(continueButtonFunction == 0) {
                // Reached only without wait mode and without a continue function: a single button
                // labelled with the "ok" string.
                button1.setVisibility(View.VISIBLE);

                TextView tvButton1 = (TextView) popUpView.findViewById(buttonText1Resource);
                // This default label is replaced if buttonTexts is given, because the texts are
                // applied afterwards.
                tvButton1.setText(IntegraApp.getContext().getResources().getString(R.string.ok));

                tvButton1.setTypeface(font);

                button2.setVisibility(View.GONE);

                button1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (waitButton)
                            handler.sendMessage(handler.obtainMessage());

                        popup.dismiss();
                    }
                });

            }
        }

        // Texts are applied after the listeners, so they override the "ok" default. A second text
        // is ignored for visibility purposes: button 2 stays hidden if earlier wiring hid it.
        if(buttonTexts != null && buttonTexts.size() > 0) {
            TextView tvButton1 = (TextView) popUpView.findViewById(buttonText1Resource);
            tvButton1.setText(buttonTexts.get(0));
            tvButton1.setTypeface(font);
            if(showButtonDelete)
            {
                tvButton1.setTextColor(activity.getResources().getColor(R.color.remove));
            }

            if (buttonTexts.size() > 1) {
                TextView tvButton2 = (TextView) popUpView.findViewById(buttonText2Resource);

                // In vertical dialogs the second label is underlined across its full length, from
                // 0 to its length.
                if(vertical) {
                    SpannableString mySpannableString = new SpannableString(buttonTexts.get(1));
                    UnderlineSpan underlineSpan = new UnderlineSpan();
                    mySpannableString.setSpan(underlineSpan, 0, mySpannableString.length(), 0);
                    tvButton2.setText(mySpannableString);
                }
                else
                    tvButton2.setText(buttonTexts.get(1));

                // The second label uses the semi-bold font, while the first keeps the regular one.
                font = FontManager.POPPINS_SEMI_BOLD;
                tvButton2.setTypeface(font);
            }

        }

        // INVISIBLE keeps the icon's layout space until the image arrives. Each download thread
        // uses its own private file name.
        if(iconUrl != null) {
            imageViewInside.setVisibility(View.INVISIBLE);

            // The download and decode run off the UI thread; showImage posts the bitmap update
            // back to the UI thread.
            new Thread(new Runnable() {
                public void run() {

                    String iconFile = "dialogIcon_" + Thread.currentThread().getId() + ".png";
                    downloadFile(iconUrl, iconFile, activity);
                    showImage(iconFile, activity, imageViewInside, imageViewBgInside);
                }
            }).start();
        }

        // Applied after the icon setup, so a big image hides the icon container even when an icon
        // URL was also given.
        if(resourceBigImage != 0) {
            imageViewBgInside.setVisibility(View.GONE);
            ImageView bigImage = (ImageView) popUpView.findViewById(bigImageResource);
            bigImage.setBackgroundResource(resourceBigImage);
            bigImage.setVisibility(View.VISIBLE);
        }

        // Polls every 100 ms until the anchor has a window token or the activity is finishing,
        // because showAtLocation needs an
        // anchor attached to a window. The popup is therefore shown later on the main thread, and
        // this method returns before it appears.
        Thread t= new Thread(new Runnable() {
            public void run() {

                // Wait until the anchor view is attached to a window
                while (anchorView.getWindowToken() == null && !activity.isFinishing())
                {
                    try {
                        Thread.sleep(100);
                    }
                    catch(Exception e)
                    {

                    }
                }
                // Posts to the UI thread, because showAtLocation must run there.
                if(activity!=null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {

                        public void run() {
                            // Checked again because the activity may start finishing between the
                            // post and the run.
                            if (!activity.isFinishing()) {
                                // The popup already fills the screen, so only the anchor's window
                                // matters; bottom gravity with no offset.
                                popup.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
                                if(waitButton)
                                {
                                    try
                                    {
                                        // Keeps the UI thread dispatching events while this
                                        // runnable stays open. The wait ends only when a button's
                                        // handler message makes handleMessage throw, and the
                                        // exception is caught here. The caller of showToast is
                                        // never blocked, because that call returned long before.
                                        Looper.loop();
                                    }
                                    catch(RuntimeException e2)
                                    {

                                    }
                                }
                            }
                        }
                    });
                }
            }
        });


        t.start();

    }


    /**
     * Describes one main-menu entry: its icon drawable, its label string id, and a target name
     * that gotoFragment resolves.
     */
    public static final class MenuOptionData
    {
        public int imageResource;
        public String textResource;
        public int labelResource;
        /**
         * A class simple name containing "Fragment" or "Activity", the token "RateApp", or "" or
         * null when there is nothing to open.
         */
        public String fragment;
        public int backgroundResource;
    }

    /**
     * Maps a menu option to its icon, label and target, reading the app configuration once for the
     * merchant and ticket flags. Returns null for line separators, and a record with default zero
     * and null fields for any option that has no case below.
     */
    public static MenuOptionData getMenuOptionData(Enums.MainMenuOptions eOption, Activity activity)
    {
        MenuOptionData data = new MenuOptionData();

        //obtenemos la configuración
        AppConfigurationManager.AppConfiguration configuration= AppConfigurationManager.getInstance().getConfiguration();
        //Visualización del menú de negocios
        boolean shopKeeperEnabled = configuration.isShopKeeperEnabled();
        // When ticket operations are disabled, the ticket cases leave every field at its default.
        boolean payTicketOperEnabled=configuration.isTicketOperEnabled();

        switch (eOption)
        {

            case ParkWithLicensePlate:
                data.imageResource = R.drawable.ic_mainmenu_parking;
                data.labelResource = R.string.uld_menu_parking;
                data.fragment = "UserParkMapFragment";
                data.backgroundResource = 0;
                break;

            case ParkingOffStreet:
                data.imageResource = R.drawable.ic_mainmenu_parking_indoor;
                data.labelResource = R.string.uld_menu_offstreet;
                data.fragment = "UserParkOffstreetSelectionFragment";
                data.backgroundResource = 0;
                break;
            case TollCapufeVIAT:
                data.imageResource = R.drawable.ic_stand_payment;
                data.labelResource = R.string.menu_stand_pay;
                data.fragment = "StandPaymentFragment";
                data.backgroundResource = 0;
                break;

            case UnparkWithLicensePlate:
                data.imageResource = R.drawable.ic_mainmenu_unpark;
                data.labelResource = R.string.uld_menu_leave;
                data.fragment = "UserParkSelectPlateFragment";
                data.backgroundResource = 0;
                break;

            case RechargeWithCode:
                data.imageResource = R.drawable.ic_qr_barcode;
                data.labelResource = R.string.urech_menu_recharge_with_qr;
                // An empty target makes gotoFragment do nothing, because "" contains neither
                // "Fragment" nor "Activity" and is not "RateApp".
                data.fragment = "";
                data.backgroundResource = 0;
                break;

            case InviteAFriend:
                data.imageResource = R.drawable.ic_invite_friend_home;
                data.labelResource = R.string.menu_invite;
                data.fragment = "UserInviteFragment";
                data.backgroundResource = 0;
                break;

            case Settings:
                data.imageResource = R.drawable.ic_settings_home;
                data.labelResource = R.string.usettings_title;
                data.fragment = "UserSettingsFragment";
                data.backgroundResource = 0;
                break;

            case RechargeWithPaymentMethod:
                data.imageResource = R.drawable.ic_mainmenu_payment_methods;
                data.labelResource = R.string.urech_menu_recharge_with_amount;
                data.fragment = "UserRechargeFragment";
                data.backgroundResource = 0;
                break;

            case RechargeMenu:
                data.imageResource = R.drawable.ic_mainmenu_payment_methods;
                data.labelResource = R.string.usettings_payment_methods_title;
                data.fragment = "UserRechargeFragment";
                data.backgroundResource = 0;
                break;

            case BalanceTransfer:
                data.imageResource = R.drawable.ic_transfer_funds;
                data.labelResource = R.string.urech_menu_transfer_funds;
                data.fragment = "UserTransferMoneyFragment";
                data.backgroundResource = 0;
                break;

            case ChangeCard:
                data.imageResource = R.drawable.ic_change_card;
                data.labelResource = R.string.urech_menu_change_card;
                data.fragment = "CardReplacementExplanationFragment";
                data.backgroundResource = 0;
                break;


            case Merchants:
                // The merchant target depends on the current user: an existing shopkeeper goes to
                // the merchant menu, and a pending one goes to the receipt screen. Anyone else
                // goes to sign-up, whose first screen depends on the commission settings. With
                // merchants disabled or no user, the target is "".
                if (shopKeeperEnabled) {
                    data.imageResource = R.drawable.ic_shopkeeper_home;
                    data.labelResource = R.string.uld_menu_merchant;
                    //obtenemos la UserAccount
                    UserInfo userAccount = UserModel.single().getUserInfo();
                    if(userAccount != null) {
                        if (userAccount.userIsShopKeeper()) {
                            data.fragment = "MerchantMenuFragment";
                        } else if (userAccount.userIsWaitingToBeShopKeeper()) {
                            data.fragment = "NewMerchantReceiptFragment";
                        } else {
                            //Visualización del menú de negocios
                            AppConfigurationManager.AppConfiguration configAux = AppConfigurationManager.getInstance().getConfiguration();

                            // && binds tighter than ||, so this reads (parking enabled and parking
                            // commission non-zero) or (transfer enabled and transfer commission
                            // non-zero). For example, parking enabled with commission 0 but
                            // transfer enabled with commission 2 still selects
                            // NewMerchantFragment.
                            if (configAux.isShopKeeperParkingEnabled() && configAux.shopKeeperParkComissionPercentatge != 0 || (configAux.isShopKeeperBalanceTransferEnabled() && configAux.shopKeeperBalanceTransComissionPercentatge != 0)) {

                                data.fragment = "NewMerchantFragment";
                            } else {
                                data.fragment = "NewMerchantBillingAddressFragment";
                            }
                        }
                    }
                    else
                        data.fragment = "";
                }
                else
                    data.fragment = "";
                data.backgroundResource = 0;
                break;

            case Support:
                data.imageResource = R.drawable.ic_mainmenu_support;
                data.labelResource = R.string.menu_support;
                data.fragment = "HelpCenterActivity";
                data.backgroundResource = 0;
                break;

            case ScoreApp:
                data.imageResource = R.drawable.ic_rate_app;
                data.labelResource = R.string.rate_app;
                data.fragment = "RateApp";
                data.backgroundResource = 0;
                break;

            case OperationsHistoric:
                data.imageResource = R.drawable.ic_mainmenu_history;
                data.labelResource = R.string.uld_menu_history;
                data.fragment = "HistoryFragment";
                data.backgroundResource = 0;
                break;

            // Both ticket options share one entry.
            case TicketPaymentWithNumber:
            case TicketPaymentWithQR:
                if (payTicketOperEnabled) {
                    data.imageResource = R.drawable.ic_slide_menu_pay_ticket;
                    data.labelResource = R.string.slide_menu_pay_ticket;
                    data.fragment = "PayTicketMenuFragment";
                    data.backgroundResource = 0;
                }
                break;

            case HorizontalLine:
            case VerticalLine:
            {
                // Separators have no target; gotoMenuOption checks for this null before
                // navigating.
                return null;
            }
        }

        return data;
    }

    /**
     * Dispatches on the target name. Names containing "Fragment" are switched in through the
     * activity, names containing "Activity" are started as activities, and "RateApp" opens rating.
     * A null target or activity does nothing.
     */
    public static void gotoFragment(String fragment, Activity activity)
    {
        if((fragment == null) || (activity == null))
            return;

        // The substring test comes first, so any name containing "Fragment" takes this branch even
        // if it also contains "Activity".
        if(fragment.contains("Fragment"))
        {
            BaseFragment switchToFragment = null;

            if(fragment.equals("UserParkSelectPlateFragment"))
            {
                // Built directly so that it opens in unpark mode, instead of being created by
                // class name.
                switchToFragment = new UserParkSelectPlateFragment(UserParkSelectPlateFragment.eSelectPlateMode.Unpark);
            }
            else if(fragment.equals("UserInviteFragment"))
            {
                // Inviting opens the share flow; switchToFragment stays null, so no fragment
                // switch follows.
                HomeBaseActivity.shareApp(activity, false);
            }
            else
            {
                // Looked up by simple name in the default package first, then in
                // com.telvero.commonlib.control.
                switchToFragment = (BaseFragment) ClassUtils.getFragmentWithClassName(fragment);
                // Falls back to a second package when the class is not found by its simple name.
                if(switchToFragment == null)
                    switchToFragment = (BaseFragment) ClassUtils.getFragmentWithClassName(fragment, "com.telvero.commonlib.control");

            }



            if(switchToFragment != null)
            {
                // Parking screens need a usable position unless the configuration's
                // overrideGPSPosition is non-zero, in which case the check is skipped.
                if(fragment.equals("UserParkFragment") || fragment.equals("UserParkMapFragment") || fragment.equals("UserParkOffstreetSelectionFragment"))
                {
                    boolean gpsEnabled = AppConfigurationManager.getInstance().getConfiguration().overrideGPSPosition == 0 ? checkGPS() : true;

                    // The activity must implement FragmentsSwitcher; otherwise the cast throws
                    // ClassCastException. Parking screens go into the "parkingContainer" marker
                    // slot.
                    if(gpsEnabled)
                        ((FragmentsSwitcher) activity).switchFragmentWithMarker(switchToFragment, "parkingContainer");
                    else
                        Toast.showToast(activity, R.string.parking_gps_mandatory);
                }
                else
                    ((FragmentsSwitcher) activity).switchFragment(switchToFragment);
            }
        }
        else if(fragment.contains("Activity"))
        {
            // Activities are searched in com.telvero.commonlib.control first, then in
            // com.telvero.control. A name found in neither starts nothing.
            Class c = ClassUtils.getClass(fragment, "com.telvero.commonlib.control");
            // A name found in neither package starts nothing.
            if(c==null){
                c = ClassUtils.getClass(fragment, "com.telvero.control");
            }
            if(c != null)
                activity.startActivity(new Intent(activity, c));
        }
        else if(fragment.equals("RateApp"))
        {
            HomeBaseActivity.goToRateApp(activity);

        }
    }


    /**
     * Dismisses every recorded popup, ignoring any that fail to dismiss, then empties the list so
     * the same popups are not dismissed twice.
     */
    public static void clearPopupWindows()
    {
        if(mPopupWindows != null) {
            for (PopupWindow popupWindow : mPopupWindows) {
                try {
                    popupWindow.dismiss();
                } catch (Exception e) {

                }
            }
            mPopupWindows.clear();
        }
    }

    /**
     * Reports a usable position only when location settings are on, a current location exists, and
     * its accuracy radius is not above the configured limit.
     */
    private static boolean checkGPS()
    {
        boolean gpsEnabled = true;
        LocationSmartManager locationManager = LocationSmartManager.getInstance();
        gpsEnabled = locationManager.isLocationSettingsEnabled();

        if(gpsEnabled)
        {
            Location location = locationManager.getLocation();
            if(location != null)
            {
                // For example, a fix accurate to 35 m with a 20 m limit is rejected, while a 15 m
                // fix passes.
                AppConfigurationManager.AppConfiguration configuration = AppConfigurationManager.getInstance().getConfiguration();

                //Si la precisión es peor que la mínima configurada, el GPS no es válido
                if(location.getAccuracy()> configuration.overrideGPSPositionPrecisionMinMeter)
                    gpsEnabled = false;
            }
            else
                gpsEnabled = false;
        }

        return gpsEnabled;
    }

    /**
     * Copies the URL's content into a private file in the activity's files directory. Failures are
     * logged and not rethrown, so the caller always goes on to showImage.
     */
    private static void downloadFile (String fileUrl, String name, Activity activity)
    {
        InputStream is = null;
        FileOutputStream fos = null;
        try
        {
            URL url = new URL(fileUrl);
            is = url.openStream();
            DataInputStream dis = new DataInputStream(is);

            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[1024];
            int length;

            // MODE_PRIVATE replaces any existing file with the same name.
            fos = activity.openFileOutput(name, Context.MODE_PRIVATE);
            while ((length = dis.read(buffer))>0)
                fos.write(buffer, 0, length);

            fos.flush();
            fos.close();
        }
        catch (Exception e)
        {
            Log.e("TOAST", e.getMessage());
        }
        finally
        {
            // Both streams are closed here as well, so an exception partway through still releases
            // them; close errors are ignored.
            try { if (is != null) is.close(); } catch (Exception e) { }
            try { if (fos != null) fos.close(); } catch (Exception e) { }
        }
    }

    /**
     * Looks for the downloaded file by exact name; if the download left no file, the icon stays
     * invisible.
     */
    private static void showImage(final String filepath, final Activity activity, final ImageView imageView, final LinearLayout imageViewBg)
    {
        if (activity!=null) {
            File[] files = activity.getFilesDir().listFiles();
            if(files != null) {
                for (final File file : files) {
                    if (file.getName().equals(filepath)) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Decodes with full 8-bit-per-channel colour and alpha.
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                        final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                        // View changes are posted to the UI thread because this runs on the
                        // download thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(bitmap);
                                imageView.setVisibility(View.VISIBLE);
                                imageViewBg.setBackgroundResource(R.drawable.ic_toast_icon_bg_green);
                            }
                        });

                        // Deleting right after decoding is safe for display, because the bitmap is
                        // already in memory; each download leaves no file behind.
                        try {
                            file.delete();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Changing the card bypasses the menu table and goes straight to adding a new card; every
     * other option is resolved to a target and opened through gotoFragment.
     */
    private static void gotoMenuOption(Enums.MainMenuOptions eOption, Activity activity)
    {
        if(eOption.getValue() == Enums.MainMenuOptions.ChangeCard.getValue())
        {
            //Forzar la creación de una nueva tarjeta
            gotoAddCreditCard(activity);
        }
        else
        {
            MenuOptionData data = getMenuOptionData(eOption, activity);
            if(data != null)
                gotoFragment(data.fragment, activity);
        }
    }

    /**
     * Without a logged-in user there is no account to attach a card to, so nothing happens.
     */
    private static void gotoAddCreditCard(Activity activity) {
        //obtenemos la UserAccount
        UserInfo userAccount = UserModel.single().getUserInfo();

        //si es null es porque no hay usuario
        if (userAccount != null) {
            UserRechargeFragment.goToAddCreditCardNew(userAccount, userAccount.getUserData(), true, activity);
        }
    }

    /**
     * Creates the list on first use, so clearPopupWindows finds it non-null afterwards.
     */
    private static void addPopupWindow(PopupWindow popupWindow)
    {
        if(mPopupWindows == null)
            mPopupWindows = new ArrayList<>();

        mPopupWindows.add(popupWindow);
    }
}
