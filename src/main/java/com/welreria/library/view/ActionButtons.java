/*
 * Builds a row of icon-and-label buttons from ActionButton descriptions, where each button either
 * runs a Runnable or opens a popup panel listing sub-buttons. The constructor inflates the row
 * into this layout, and onFinishInflate builds the popup panel and attaches it to the Activity
 * window's root view rather than to this layout. setActionButtons, called directly or through the
 * three receipt helpers, redraws the popup list and the main row, and creates a new PanelManager
 * that shows and hides the panel. Drawing reads the panel built in onFinishInflate, so buttons can
 * only be set after inflation has finished.
 */
package com.welreria.library.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welreria.library.R;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.PanelManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActionButtons extends RelativeLayout {

    /**
     * Main row holding the top-level buttons, found in the layout that init inflates.
     */
    private LinearLayout mActionButtonsContainer;
    /**
     * Lives inside the popup panel and holds the sub-buttons drawn by drawButtons.
     */
    private LinearLayout mActionButtonsSubMenuContainer;
    /**
     * The popup region passed to PanelManager as its one listed view.
     */
    private LinearLayout mActionButtonsPopUpContainer;
    /**
     * Popup panel hosted by mRootView instead of this layout; null until onFinishInflate builds
     * it.
     */
    private View mPanel;
    /**
     * Window root that the panel is added to and removed from.
     */
    private ViewGroup mRootView;
    /**
     * Copy of the list last passed to setActionButtons.
     */
    private List<ActionButton> mActionButtons;
    /**
     * Replaced on every draw, so it only knows about the current button set.
     */
    private PanelManager mPanelManager;


    public ActionButtons(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActionButtons(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(

                attrs, R.styleable.ActionButtons, defStyle, 0);

        // The finally block recycles the TypedArray even if inflation in init throws.
        try {
            init(context);
        } finally {
            a.recycle();
        }
    }

    /**
     * The main row gets Help and a More button, and More opens a popup with Share, Save capture
     * and History, in that order. Each Runnable runs when its button is clicked.
     */
    public void createParkingReceiptActionButtons(Runnable shareAction,
                                                  Runnable saveCaptureAction,
                                                  Runnable historyAction,
                                                  Runnable helpAction) {

        List<ActionButton> buttons = new ArrayList<>(), submenu = new ArrayList<>();

        Context context = getContext();

        submenu.add(new ActionButton(R.drawable.ic_action_share, context.getString(R.string.invite_friend_share_button_label),
                shareAction));

        submenu.add(new ActionButton(R.drawable.ic_action_download, context.getString(R.string.save_capture),
                saveCaptureAction));

        submenu.add(new ActionButton(R.drawable.ic_action_history, context.getString(R.string.ho_title),
                historyAction));

        buttons.add(new ActionButton(R.drawable.ic_action_help, context.getString(R.string.support_activity_title), helpAction));
        buttons.add(new ActionButton(R.drawable.ic_action_more_actions, context.getString(R.string.uld_menu_more), submenu));

        setActionButtons(buttons);
    }

    /**
     * Same as the parking layout without History, so the popup holds only Share and Save capture.
     */
    public void createTransferReceiptActionButtons(Runnable shareAction,
                                                   Runnable saveCaptureAction,
                                                   Runnable helpAction) {

        List<ActionButton> buttons = new ArrayList<>(), submenu = new ArrayList<>();

        Context context = getContext();

        submenu.add(new ActionButton(R.drawable.ic_action_share, context.getString(R.string.invite_friend_share_button_label),
                shareAction));

        submenu.add(new ActionButton(R.drawable.ic_action_download, context.getString(R.string.save_capture),
                saveCaptureAction));

        buttons.add(new ActionButton(R.drawable.ic_action_help, context.getString(R.string.support_activity_title), helpAction));
        buttons.add(new ActionButton(R.drawable.ic_action_more_actions, context.getString(R.string.uld_menu_more), submenu));

        setActionButtons(buttons);
    }

    /**
     * Same buttons as the transfer receipt; savePDFAction is bound to the download icon with the
     * save_capture label.
     */
    public void createRechargeReceiptActionButtons(Runnable shareAction, Runnable savePDFAction, Runnable helpAction) {
        List<ActionButton> buttons = new ArrayList<>(), submenu = new ArrayList<>();

        Context context = getContext();

        submenu.add(new ActionButton(R.drawable.ic_action_share, context.getString(R.string.invite_friend_share_button_label),
                shareAction));

        submenu.add(new ActionButton(R.drawable.ic_action_download, context.getString(R.string.save_capture),
                savePDFAction));

        buttons.add(new ActionButton(R.drawable.ic_action_help, context.getString(R.string.support_activity_title), helpAction));
        buttons.add(new ActionButton(R.drawable.ic_action_more_actions, context.getString(R.string.uld_menu_more), submenu));

        setActionButtons(buttons);
    }

    public void setActionButtons(List<ActionButton> actionButtons) {
        // Copying the list means later edits to the caller's list do not change what was drawn.
        // Each call replaces the whole set and redraws both containers.
        mActionButtons = new ArrayList<>();
        mActionButtons.addAll(actionButtons);

        drawButtons();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The panel hangs off the window root, not this view, so it has to be removed here or it
        // would stay in the window after the row is gone.
        hidePanel();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        mActionButtonsContainer = (LinearLayout) findViewById(R.id.action_buttons_container);

        // The guard keeps a repeated call from inflating and adding a second panel to the root.
        if(mPanel == null) {
            // The context must be an Activity; any other context makes this cast throw
            // ClassCastException.
            Activity activity = (Activity) getContext();
            mRootView = (ViewGroup) activity.getWindow().getDecorView().getRootView();

            LayoutInflater inflater =  (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // Passing the root with attachToRoot false gives the panel layout params from the root
            // without adding it; loadPanel adds it.
            mPanel = inflater.inflate(R.layout.v_action_buttons_panel, mRootView, false);

            mActionButtonsSubMenuContainer = (LinearLayout) mPanel.findViewById(R.id.buttons_popup_layout);
            mActionButtonsPopUpContainer = (LinearLayout) mPanel.findViewById(R.id.buttons_popup_container_layout);

            // The panel starts invisible and becomes visible only through showPopUpSubMenu.
            mPanel.setVisibility(View.INVISIBLE);
            loadPanel();
        }
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Attaching to this makes the inflated row a child of this layout, where onFinishInflate
        // later finds the row container.
        inflater.inflate(R.layout.action_buttons, this);
    }

    private void drawButtons() {
        // Only the first button with a submenu fills the popup; the break means a second submenu
        // button would open the same popup with the first one's items. Example: [Help, More(Share,
        // Save)] puts Share and Save in the popup.
        for (ActionButton actionButton : mActionButtons) {
            if (actionButton.buttons != null) {
                drawButtons(mActionButtonsSubMenuContainer, actionButton.buttons, R.layout.action_button_simple_big);
                break;
            }
        }

        View panelTrigger = mPanel.findViewById(R.id.buttons_popup);

        // This must be built before the main row is drawn, because drawing a submenu button calls
        // mPanelManager.addShowActivator. The panel's buttons_popup view is passed as the trigger,
        // and the show and hide callbacks attach and detach the panel.
        mPanelManager = new PanelManager(panelTrigger, null,
                Arrays.asList(mActionButtonsPopUpContainer), this::showPopUpSubMenu, this::hidePopUpSubMenu);

        drawButtons(mActionButtonsContainer, mActionButtons, R.layout.action_button_simple);

        // Fonts are overridden after both containers are filled so the newly inflated buttons get
        // them.
        FontManager.overrideFonts(mActionButtonsContainer);
        FontManager.overrideFonts(mActionButtonsSubMenuContainer);
    }

    private void drawButtons(LinearLayout layoutContainer, List<ActionButton> actionButtons, int resource) {
        // Clearing first makes a redraw replace the old buttons instead of appending to them.
        layoutContainer.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        for (ActionButton actionButton : actionButtons) {
            // Inflating with the container but not attached gives LinearLayout params; the view is
            // added at the end of the loop.
            View button = inflater.inflate(resource, layoutContainer, false);

            // A button with a Runnable runs it on click. A button without one, such as a submenu
            // button, is registered with mPanelManager as a show activator instead.
            if (actionButton.action != null) {
                button.setOnClickListener((v) -> actionButton.action.run());
            } else {
                mPanelManager.addShowActivator(button);
            }

            ((ImageView) button.findViewById(R.id.imageview_button)).setImageResource(actionButton.icon);
            ((TextView) button.findViewById(R.id.textview_button)).setText(actionButton.text);

            layoutContainer.addView(button);
        }

    }

    private void showSubMenu(ActionButton actionButton) {
        // Refills the popup list from the given button's children, using the same big layout as
        // drawButtons.
        drawButtons(mActionButtonsSubMenuContainer, actionButton.buttons, R.layout.action_button_simple_big);
    }

    private void loadPanel() {
        // Adding a view that already has a parent throws IllegalStateException, which is why
        // showPopUpSubMenu checks getParent first.
        mRootView.addView(mPanel);
    }

    private void hidePanel() {
        // ViewGroup.removeView leaves the root unchanged when the panel is not its child, so this
        // holds when the panel is already detached.
        mRootView.removeView(mPanel);
    }

    /**
     * hidePopUpSubMenu detaches the panel, so showing adds it back to the root first if needed.
     */
    private void showPopUpSubMenu(){
        if (mPanel.getParent() == null) {
            loadPanel();
        }
        mPanel.setVisibility(View.VISIBLE);
    }

    private void hidePopUpSubMenu() {
        // The panel is detached after every hide, which is why showing must reattach it.
        mPanel.setVisibility(View.INVISIBLE);
        hidePanel();
    }

    /**
     * One button: an icon resource, a label, and either a Runnable or a list of child buttons. The
     * list constructor always sets action to null, and drawButtons treats that as opening the
     * popup.
     */
    public static final class ActionButton {
        protected int icon;
        protected String text;
        protected Runnable action;
        protected List<ActionButton> buttons;

        public ActionButton(int icon, String text, Runnable action) {
            this.icon = icon;
            this.text = text;
            this.action = action;
            this.buttons = null;
        }

        public ActionButton(int icon, String text, List<ActionButton> buttons) {
            this.icon = icon;
            this.text = text;
            this.action = null;
            // Copies the list so later changes to the caller's list do not alter the submenu.
            this.buttons = new ArrayList<>();
            this.buttons.addAll(buttons);
        }
    }
}
