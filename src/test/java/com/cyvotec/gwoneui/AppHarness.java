package com.cyvotec.gwoneui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyvotec.gwoneui.api.sync.SyncPreferences;
import com.cyvotec.gwoneui.components.BaseFragment;
import com.cyvotec.gwoneui.datastore.ConstDefine;
import com.cyvotec.gwoneui.datastore.NALanguage;
import com.cyvotec.gwoneui.datastore.NAProperties;
import com.cyvotec.gwoneui.main.NAMainViewController;
import com.cyvotec.gwoneui.naondavsync.service.CalendarSyncAdapterService;
import com.cyvotec.gwoneui.naondavsync.service.ContactSyncAdapterService;
import com.cyvotec.gwoneui.push.PushNotifier;
import com.cyvotec.gwoneui.webkit.JsBridge;
import com.cyvotec.gwoneui.webkit.NAWebKitView;
import com.cyvotec.naonpasslib.fido.NAAppPassManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.GroupwareServer;

/**
 * Runs the app the way Android does, under Robolectric: the Application (made by Robolectric from the
 * manifest), then the launcher activity named in the manifest, against a fresh groupware server
 * stand-in (stubs/server) on this machine. Tests and the start command drive it like a user.
 */
public final class AppHarness {
    public final GroupwareServer server;
    public final Application app;
    public ActivityController<? extends Activity> controller;

    private AppHarness(GroupwareServer server) {
        this.server = server;
        this.app = RuntimeEnvironment.getApplication();
        installProviders();
        freshSingletons();
    }

    /** A new process has none of the app's singletons yet: those of an earlier test (their context, handler) go. */
    private static void freshSingletons() {
        ReflectionHelpers.setStaticField(NAAppPassManager.class, "instance", null);
        ReflectionHelpers.setStaticField(PushNotifier.class, "notificationBuilder", null);
        ReflectionHelpers.setStaticField(ContactSyncAdapterService.class, "adapter", null);
        ReflectionHelpers.setStaticField(CalendarSyncAdapterService.class, "adapter", null);
        ReflectionHelpers.setStaticField(SyncPreferences.class, "instance", null);
    }

    /** What Android does when the app's process starts: creates each content provider the manifest declares. */
    @SuppressWarnings("unchecked")
    private void installProviders() {
        try {
            // FileProvider keeps its roots in a static cache: a new process (test) has another storage folder
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
            for (ProviderInfo provider : info.providers) {
                Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name))
                        .create(provider);
            }
            // the device's own contacts and calendar providers, which Robolectric lacks (stand-ins in stubs/host/stubs/android)
            Robolectric.buildContentProvider(stubs.android.ContactsProviderStandIn.class).create("com.android.contacts");
            Robolectric.buildContentProvider(stubs.android.CalendarProviderStandIn.class).create("com.android.calendar");
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A fresh stand-in server and a freshly installed app that has not started yet. */
    public static AppHarness create() {
        try {
            return new AppHarness(GroupwareServer.start(0, Path.of("stubs/server/data")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A fresh server, and the app started with its permissions granted and the server saved in the
     * login settings (as a user does once): it stops at the login form.
     */
    public static AppHarness startAtLogin() {
        AppHarness h = create();
        h.grantPermissions();
        // the stand-in's address as the login settings save it: host:port over plain http
        NAProperties.getShared().setGwDomain(h.server.domain());
        NAProperties.getShared().setSslSupport(false);
        NAProperties.getShared().setCurrLanguage(new NALanguage("en", "English"));
        h.launch();
        if (!h.idleUntil(() -> h.visible(R.id.LLLoginFormMain), 10_000)) {
            throw new AssertionError("no login form; screen:\n" + h.screenText());
        }
        return h;
    }

    /** As {@link #startAtLogin()}, then logs in as the user and waits for the main tabs. */
    public static AppHarness startLoggedIn(String id, String password) {
        AppHarness h = startAtLogin();
        h.login(id, password);
        if (!h.idleUntil(() -> h.fragment("NAMainTabView") != null, 15_000)) {
            throw new AssertionError("no main tabs after login; screen:\n" + h.screenText());
        }
        return h;
    }

    /** What the system's permission dialog does when the user allows everything the manifest asks for. */
    public void grantPermissions() {
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            shadowOf(app).grantPermissions(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private org.robolectric.shadows.ShadowActivity.PermissionsRequest answered;

    /**
     * The system's permission dialog answering the app's runtime request as Android delivers it: the user
     * allows (or denies) all it asks for. False when no request waits for an answer.
     */
    public boolean answerPermissions(boolean allow) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest req = shadowOf(activity()).getLastRequestedPermission();
        if (req == null || req == answered) {
            return false;
        }
        answered = req;
        if (allow) {
            shadowOf(app).grantPermissions(req.requestedPermissions);
        }
        int[] results = new int[req.requestedPermissions.length];
        java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", req.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity()).internalCallDispatchActivityResult("@android:requestPermissions:", req.requestCode, Activity.RESULT_OK, data);
        return true;
    }

    /** Starts the launcher activity of the manifest, as the home screen does. */
    public NAMainViewController launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(NAMainViewController.class, intent).setup();
        idle(500);
        return activity();
    }

    public NAMainViewController activity() {
        return (NAMainViewController) controller.get();
    }

    /** Types into the login form and taps the login button; the company list comes first, as for a user. */
    public void login(String id, String password) {
        NAMainViewController a = activity();
        EditText idField = loginField(R.id.login_id);
        EditText pwField = loginField(R.id.login_pw);
        idField.requestFocus();
        idField.setText(id);
        pwField.requestFocus();
        // The focus change fetched the company list (and what follows it): wait until its progress ends,
        // else its late end would clear the typed password.
        idle(300);
        idleUntil(() -> a.progressBar.getVisibility() != View.VISIBLE, 5000);
        pwField.setText(password);
        a.findViewById(R.id.login_btn).performClick();
        idle(500);
    }

    /** The text field of the login form's ID row (R.id.login_id) or password row (R.id.login_pw). */
    public EditText loginField(int row) {
        return activity().findViewById(row).findViewById(R.id.clearable_edit);
    }

    /** Runs the main looper (advancing its clock) and lets background threads work, until the condition holds. */
    public boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** Lets MS of the app's time pass on the main looper, background threads working alongside. */
    public void idle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public boolean visible(int id) {
        View v = activity().findViewById(id);
        return v != null && v.isShown();
    }

    /** The screen on top of the activity's fragment stack with this view tag, or null. */
    public BaseFragment fragment(String viewTag) {
        for (Fragment f : activity().getSupportFragmentManager().getFragments()) {
            if (f instanceof BaseFragment && viewTag.equals(((BaseFragment) f).getViewTag())) {
                return (BaseFragment) f;
            }
        }
        return null;
    }

    /** The web page (NAWebKitView) with this view tag, at any depth of the fragment tree, or null. */
    public NAWebKitView page(String viewTag) {
        return page(activity().getSupportFragmentManager(), viewTag);
    }

    private static NAWebKitView page(androidx.fragment.app.FragmentManager fm, String viewTag) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof NAWebKitView && viewTag.equals(((BaseFragment) f).getViewTag())) {
                return (NAWebKitView) f;
            }
            NAWebKitView v = f.getHost() != null ? page(f.getChildFragmentManager(), viewTag) : null;
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** The in-app browser's tab N (NANewWebKitView N), once it shows, or null. */
    public NAWebKitView tab(int n) {
        idleUntil(() -> page("NANewWebKitView " + n) != null, 3000);
        return page("NANewWebKitView " + n);
    }

    /** What the app handed a page's WebView (URL, script, data). */
    public static ShadowWebView web(NAWebKitView page) {
        return shadowOf(page.webView);
    }

    /** window.JSInterface of a page, as its scripts call it. */
    public static JsBridge js(NAWebKitView page) {
        return (JsBridge) web(page).getJavascriptInterface("JSInterface");
    }

    /** The address of PATH on the groupware's mobile domain (ConstDefine), where its pages are. */
    public static String url(String path) {
        return ConstDefine.INSTANCE.getMobileDomain() + path;
    }

    /** What the groupware's menu page does to open a settings screen (GwLink excuteSettingPage); the screen once it shows. */
    public BaseFragment openSetting(String target, String viewTag) {
        js(page("NATabHomeWebView")).excute("GwLink", "excuteSettingPage", "[\"{'targetName':'" + target + "'}\"]", "");
        if (!idleUntil(() -> fragment(viewTag) != null && fragment(viewTag).getView() != null, 5000)) {
            throw new AssertionError("no " + viewTag + "; the screen shows:\n" + screenText());
        }
        return fragment(viewTag);
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE, _NEGATIVE…) of the alert dialog showing now. */
    public void tap(int which) {
        ((android.app.AlertDialog) dialog()).getButton(which).performClick();
        idle(100);
    }

    /** The message of the alert dialog that shows (waited for), which the user then confirms. */
    public String answer() {
        if (!idleUntil(() -> dialog() != null, 5000)) {
            throw new AssertionError("no dialog; the screen shows:\n" + screenText());
        }
        String message = String.valueOf(shadowOf((android.app.AlertDialog) dialog()).getMessage());
        tap(DialogInterface.BUTTON_POSITIVE);
        return message;
    }

    /** The dialog showing now, or null. */
    public Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The visible texts of the screen, then those of a dialog showing over it. */
    public String screenText() {
        return screenText(activity().getWindow().getDecorView());
    }

    /** The visible texts under ROOT, then those of a dialog showing over it. */
    public String screenText(View root) {
        StringBuilder sb = new StringBuilder();
        texts(root, sb);
        Dialog d = dialog();
        if (d != null && d.getWindow() != null) {
            sb.append("[dialog]\n");
            texts(d.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                texts(g.getChildAt(i), sb);
            }
        }
    }

    /** Writes DIR/NAME.png (drawn only under @GraphicsMode(NATIVE)) of V with a dialog over it, and NAME.txt, its texts. */
    public void shot(File dir, String name, View v) {
        dir.mkdirs();
        try {
            Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            v.draw(c);
            Dialog d = dialog();
            if (d != null && d.getWindow() != null) {
                View dv = d.getWindow().getDecorView();
                c.translate((v.getWidth() - dv.getWidth()) / 2f, (v.getHeight() - dv.getHeight()) / 2f);
                dv.draw(c);
            }
            try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".txt"))) {
                out.write(screenText(v).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the activity and starts the launcher again, as a user reopening the app does. */
    public NAMainViewController restart() {
        controller.pause().stop().destroy();
        return launch();
    }

    /** Does the restart the app asked for (SessionManager.logout): the old activity ends, the started one runs. */
    public NAMainViewController followRestart() {
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null || !NAMainViewController.class.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("the app asked for no restart: " + next);
        }
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(NAMainViewController.class, next).setup();
        idle(500);
        return activity();
    }

    /** Ends the activity and the server. */
    public void stop() {
        try {
            if (controller != null) {
                controller.pause().stop().destroy();
            }
        } catch (RuntimeException ignored) {
            // an activity that finished itself is already gone
        }
        server.stop();
    }
}
