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
    }

    /** What Android does when the app's process starts: creates each content provider the manifest declares. */
    @SuppressWarnings("unchecked")
    private void installProviders() {
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
            for (ProviderInfo provider : info.providers) {
                Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name))
                        .create(provider);
            }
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
        idle(1000);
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

    /** The dialog showing now, or null. */
    public Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The visible texts of the screen, then those of a dialog showing over it. */
    public String screenText() {
        StringBuilder sb = new StringBuilder();
        texts(activity().getWindow().getDecorView(), sb);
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
        File dir = new File("target/screens");
        dir.mkdirs();
        try {
            View v = activity().getWindow().getDecorView();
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
                out.write(screenText().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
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
