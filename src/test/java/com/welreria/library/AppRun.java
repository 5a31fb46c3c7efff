package com.welreria.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.manager.BaseSessionManager;
import com.telvero.privatelib.api.manager.PlateNumbersManager;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.privatelib.api.saver.CommonDataSaver;
import com.telvero.privatelib.api.saver.UserAccountSaver;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.C;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.control.BaseCardCallFragment;
import com.welreria.library.control.HomeActivity;
import com.welreria.library.db.OpenDatabaseHelper;
import com.welreria.library.control.UserLoginFragment;
import com.welreria.library.control.UserLoginSelectCityFragment;
import com.welreria.library.control.UserLoginSelectCountryFragment;
import com.welreria.library.utils.CountriesLoader;
import com.welreria.library.view.SearchText;
import com.welreria.library.services.SynchronizerService;

import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import operatorstub.OperatorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's part of a test: the app started as a device starts it (its Application, then
 * HomeActivity from the launcher) against the operator's server stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {

    protected OperatorServer server;

    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    @Before
    public void startServer() throws Exception {
        // each test is a new install in a new process: the app's singletons start empty
        for (Class<?> c : new Class<?>[]{BaseSessionManager.class, UserModel.class, CityDataSaver.class, CommonDataSaver.class,
                UserAccountSaver.class, UserLoginInformationSaver.class, AppConfigurationManager.class, PlateNumbersManager.class}) {
            c.getField("instance").set(null, null);
        }
        CommonDataSaver.mUserAutoLogged = false; // a process signs in by itself at most once
        OpenDatabaseHelper.releaseHelper();
        server = OperatorServer.start(0);
        IntegraApp.setNewApiURL(server.url());
        C.API_ALL_SERVER_URL_LIST = Collections.singletonList(server.url());
        // the device creates the app's content providers at its start (Robolectric only on first use)
        Application app = RuntimeEnvironment.getApplication();
        for (ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            app.getContentResolver().acquireContentProviderClient(p.authority).close();
        }
        // the user allowed the app's exact alarms ("Alarms & reminders"): else each resume of the map asks for them
        // in a popup its own thread shows whenever it gets to it, in the middle of a later step
        org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // the app binds to its synchronizer right after starting it: the device hands it the binder
        service(SynchronizerService.class.getName());
    }

    /** The device's part for services: one instance a class, created on its first start or bind. */
    protected Service service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, service);
            Application app = RuntimeEnvironment.getApplication();
            // Robolectric keeps one binder for all binds: a service that can't be bound (onBind null) doesn't take its place
            android.os.IBinder binder = service.onBind(new Intent());
            if (binder != null) shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, className), binder);
        }
        return service;
    }

    /** Delivers the services the app started since the last call to their instances. */
    protected void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() == null) continue; // another app's service (e.g. Play services'): not on this device
            service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
        }
    }

    @After
    public void stopServer() throws InterruptedException {
        // the process ends with the test: the services' own threads finish what they hold (the server still answers)
        // and end, so that none of them opens this test's database helper again in the next test
        for (Service service : services.values()) service.onDestroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof android.os.HandlerThread && "ServiceStartArguments".equals(thread.getName())) {
                ((android.os.HandlerThread) thread).quitSafely();
                // their calls to the server wait for answers that the main loop hands on
                long end = System.currentTimeMillis() + 30000;
                while (thread.isAlive() && System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle();
                    thread.join(20);
                }
            }
        }
        server.stop();
    }

    /** The last started app's activity, to end it as the device does (pause, stop, destroy). */
    protected ActivityController<HomeActivity> controller;

    protected HomeActivity startApp() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = controller.get();
        idle();
        return activity;
    }

    /** The fragment the activity shows now. */
    protected Fragment shown(HomeActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    /** Waits until the activity shows a fragment of the given class, and returns it. */
    protected <T extends Fragment> T waitForScreen(HomeActivity activity, Class<T> screen) {
        try {
            waitFor(() -> screen.isInstance(shown(activity)) && shown(activity).getView() != null);
        } catch (AssertionError e) {
            throw new AssertionError("waiting for " + screen.getSimpleName() + ", the app shows " + shown(activity));
        }
        return screen.cast(shown(activity));
    }

    /** Signs in through the login screen as a user does, and returns the screen the app opens. */
    protected HomeActivity signIn(String user, String password) {
        HomeActivity activity = startApp();
        activity.goToLoginScreen(false);
        UserLoginFragment login = waitForScreen(activity, UserLoginFragment.class);
        View view = login.getView();
        ((TextView) view.findViewById(R.id.edit_user_name)).setText(user);
        ((TextView) view.findViewById(R.id.edit_password)).setText(password);
        view.findViewById(R.id.btn_login).performClick();
        // a new install asks for the country, then the city: the user picks the first country holding a city, and that city
        SearchText country = waitForScreen(activity, UserLoginSelectCountryFragment.class).getView().findViewById(R.id.search_country);
        List<CountriesLoader.Country> countries = CountriesLoader.getAvailableCountries(activity.getResources());
        int i = 0;
        while (UserLoginFragment.getAvailableInstallationsForCountry(String.valueOf(countries.get(i).getId()), activity).isEmpty()) i++;
        country.setSelection(i, countries.get(i).getCountry());
        SearchText city = waitForScreen(activity, UserLoginSelectCityFragment.class).getView().findViewById(R.id.search_city);
        waitFor(() -> ((AutoCompleteTextView) city.findViewById(R.id.autoCompleteTextView)).getAdapter() != null);
        city.setSelection(0, "");
        return activity;
    }

    /** Taps the side menu's entry that opens the given screen (a HomeBaseActivity.FRAGMENT_* name). */
    protected void openMenu(HomeActivity activity, String fragmentName) {
        android.widget.ListView menu = activity.findViewById(R.id.left_drawer);
        for (int n = 0; n < menu.getAdapter().getCount(); n++) {
            if (fragmentName.equals(((com.welreria.library.view.NavDrawerItem) menu.getAdapter().getItem(n)).getFragment())) {
                menu.performItemClick(menu.getAdapter().getView(n, null, menu), n, n);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu entry for " + fragmentName);
    }

    /**
     * The gateway page as the card or PayPal screen's WebView would show it: Robolectric's WebView loads
     * nothing, so the page is fetched here and its pay link handed to the screen's WebViewClient.
     */
    protected void payOnGatewayPage(HomeActivity activity) throws Exception {
        BaseCardCallFragment call = waitForScreen(activity, BaseCardCallFragment.class);
        WebView web = call.getView().findViewById(R.id.webview);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        String page;
        try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher link = Pattern.compile("id=\"pay\" href=\"([^\"]+)\"").matcher(page);
        org.junit.Assert.assertTrue(page, link.find());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1).replace("&amp;", "&"));
        idle();
    }

    /** The text the view with the given id shows. */
    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the app's message dialog (view/Toast) on screen, or null when none shows. */
    protected String shownMessage() {
        TextView text = (TextView) shownView(R.id.textview_dialog_message);
        return text == null ? null : text.getText().toString();
    }

    /** The view with the given id in the last of the app's windows that shows one, or null. */
    protected static View shownView(int id) {
        View shown = null;
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View view = WindowManagerGlobal.getInstance().getRootView(name).findViewById(id);
            if (view != null && view.isShown()) shown = view;
        }
        return shown;
    }

    /**
     * Runs the action, then presses the first button of the app's message popup (view/Toast) it
     * leads to, and returns the popup's message. A popup shown with waitButton runs a nested main
     * loop from its own task, which a device stays in until the button's press ends it by a throw
     * the app catches around the loop. The press is queued to run inside that loop.
     */
    protected String pressPopup(Runnable action) {
        android.os.Handler main = new android.os.Handler(Looper.getMainLooper());
        List<String> before = java.util.Arrays.asList(WindowManagerGlobal.getInstance().getViewRootNames());
        String[] message = {null};
        boolean[] pressed = {false};
        long end = System.currentTimeMillis() + 15000;
        Runnable press = new Runnable() {
            public void run() {
                View button = null;
                for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
                    View b = WindowManagerGlobal.getInstance().getRootView(name).findViewById(R.id.linear_layout_dialog_button_1);
                    if (b != null && b.isShown() && !before.contains(name)) button = b;
                }
                if (button == null) { // not shown yet: the popup's task comes from another thread
                    if (System.currentTimeMillis() > end) throw new AssertionError("no popup showed");
                    try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
                    main.post(this);
                    return;
                }
                message[0] = ((TextView) button.getRootView().findViewById(R.id.textview_dialog_message)).getText().toString();
                button.performClick();
                pressed[0] = true;
            }
        };
        // only a nested loop reports to the observer (Robolectric's idle() runs tasks itself)
        Looper.setObserver(new Looper.Observer() {
            public Object messageDispatchStarting() { return null; }
            public void messageDispatched(Object token, android.os.Message msg) { }
            public void dispatchingThrewException(Object token, android.os.Message msg, Exception e) {
                // Robolectric halts the main thread for good on a throw out of its nested loop, unless the
                // thread has no looper then: it is off the thread while the throw passes, back with the next task
                threadLooper(null);
                main.postAtFrontOfQueue(() -> threadLooper(Looper.getMainLooper()));
            }
        });
        try {
            action.run();
            main.post(press);
            waitFor(() -> pressed[0]);
        } finally {
            Looper.setObserver(null);
            if (Looper.myLooper() == null) threadLooper(Looper.getMainLooper());
        }
        return message[0];
    }

    @SuppressWarnings("unchecked")
    private static void threadLooper(Looper looper) {
        try {
            java.lang.reflect.Field field = Looper.class.getDeclaredField("sThreadLocal");
            field.setAccessible(true);
            ((ThreadLocal<Looper>) field.get(null)).set(looper);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Types the text into the field as a user does: fails when the field's input type or filters refuse part of it. */
    protected void type(TextView field, String text) {
        CharSequence typed = text;
        if (field.getKeyListener() instanceof android.text.InputFilter) { // the keys the input type offers
            CharSequence kept = ((android.text.InputFilter) field.getKeyListener()).filter(text, 0, text.length(), new android.text.SpannedString(""), 0, 0);
            if (kept != null) typed = kept;
        }
        field.setText(typed); // through the field's own filters
        org.junit.Assert.assertEquals("the field takes what is typed", text, field.getText().toString());
    }

    /** What the server holds of a user: the answer to a sign-in made through the app's own API client. */
    protected QueryLoginCityResponse serverLogin(String user, String password) {
        QueryLoginCityResponse[] answer = {null};
        new IntegraApiClient(IntegraApp.getContext()).queryLoginCityBackground(user, password, 1001, false,
                new IntegraBaseApiClient.ApiCallback<QueryLoginCityResponse>() {
                    @Override public void callback(QueryLoginCityResponse response) { answer[0] = response; }
                    @Override public void error() { throw new AssertionError("no answer"); }
                });
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    /** Runs the main looper until the condition holds (answers of the server arrive there). */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    protected void idle() {
        runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
