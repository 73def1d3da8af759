package com.cyvotec.gwoneui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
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

import com.cyvotec.gwoneui.components.BaseFragment;
import com.cyvotec.gwoneui.datastore.NAProperties;
import com.cyvotec.gwoneui.main.NAMainViewController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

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
        freshAppPass();
    }

    /** A new process has no app pass manager yet: the library's singleton of an earlier test (its context, handler) goes. */
    private static void freshAppPass() {
        try {
            java.lang.reflect.Field instance = com.cyvotec.naonpasslib.fido.NAAppPassManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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
            // the device's own contacts and calendar providers, which Robolectric lacks (stand-ins in stubs/java/stubs/android)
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
        h.saveServer();
        h.launch();
        h.idleUntil(() -> h.visible(R.id.LLLoginFormMain), 10_000);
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

    /** The stand-in's address as the login settings save it: host:port over plain http. */
    public void saveServer() {
        NAProperties.getShared().setGwDomain(server.domain());
        NAProperties.getShared().setSslSupport(false);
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
        EditText idField = a.findViewById(R.id.login_id).findViewById(R.id.clearable_edit);
        EditText pwField = a.findViewById(R.id.login_pw).findViewById(R.id.clearable_edit);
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

    public void idle(long ms) {
        idleUntil(() -> false, ms);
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
    public com.cyvotec.gwoneui.webkit.NAWebKitView page(String viewTag) {
        return page(activity().getSupportFragmentManager(), viewTag);
    }

    private static com.cyvotec.gwoneui.webkit.NAWebKitView page(androidx.fragment.app.FragmentManager fm, String viewTag) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof com.cyvotec.gwoneui.webkit.NAWebKitView && viewTag.equals(((BaseFragment) f).getViewTag())) {
                return (com.cyvotec.gwoneui.webkit.NAWebKitView) f;
            }
            com.cyvotec.gwoneui.webkit.NAWebKitView v = f.getHost() != null ? page(f.getChildFragmentManager(), viewTag) : null;
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE, _NEGATIVE…) of the alert dialog showing now. */
    public void tap(int which) {
        ((android.app.AlertDialog) dialog()).getButton(which).performClick();
        idle(100);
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

    /** Writes target/screens/NAME.png (drawn only under @GraphicsMode(NATIVE)) and NAME.txt. */
    public void shot(String name) {
        shot(new File("target/screens"), name);
    }

    /** As {@link #shot(String)}, into DIR. */
    public void shot(File dir, String name) {
        shot(dir, name, activity().getWindow().getDecorView());
    }

    /** As {@link #shot(File, String)}, drawing V (such as a screen under the top one) in place of the window. */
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
