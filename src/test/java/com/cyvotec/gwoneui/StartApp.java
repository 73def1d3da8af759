package com.cyvotec.gwoneui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * The start command (not a test of the suite): {@code mvn -q test -Dtest=StartApp}. It starts the groupware
 * server stand-in, then the app as Android does on a first run (the Application, then the manifest's launcher
 * activity), acts as the user and the system's permission dialog, and writes what the screen shows at each step
 * (NAME.png and NAME.txt, its visible texts) under target/start/, with an index in target/start/steps.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final File dir = new File(System.getProperty("buildDir", "target"), "start");
    private final StringBuilder steps = new StringBuilder();
    private AppHarness h;

    @Test
    public void start() throws Exception {
        h = AppHarness.create();
        try {
            steps.append("groupware server stand-in: http://").append(h.server.domain()).append('\n');
            h.launch();
            // The splash is the login screen's intro; on a first run the consent screen comes up over it.
            step("1-splash", h.fragment("NALoginView").getView());
            await("the consent screen", () -> h.fragment("NAPermissionInfoView") != null);
            step("2-consent", null);

            h.activity().findViewById(R.id.btnPermissionDetailSetting).performClick();
            await("the system's permission request", () -> h.answerPermissions(true));
            steps.append("(the system's permission dialog: allowed)\n");
            await("the login settings", () -> h.visible(R.id.login_setting_address_include));
            step("3-login-settings", null);

            EditText address = h.activity().findViewById(R.id.login_setting_address_include).findViewById(R.id.clearable_edit);
            address.setText(h.server.domain());
            // The language list of the server comes back: the language shows and saving is allowed.
            TextView language = h.activity().findViewById(R.id.login_setting_languege_include).findViewById(R.id.item_setting_value);
            await("the server's languages", () -> language.getText().length() > 0);
            h.activity().findViewById(R.id.btn_top_right_text).performClick();
            await("the save confirmation", () -> h.dialog() != null);
            step("4-save-confirm", null);

            h.tap(DialogInterface.BUTTON_POSITIVE);
            h.followRestart();
            await("the login form", () -> h.visible(R.id.LLLoginFormMain));
            step("5-login-form", null);
        } finally {
            h.stop();
            dir.mkdirs();
            Files.write(new File(dir, "steps.txt").toPath(), steps.toString().getBytes(StandardCharsets.UTF_8));
            System.out.print(steps);
        }
    }

    private void step(String name, View view) {
        View shown = view == null ? h.activity().getWindow().getDecorView() : view;
        h.shot(dir, name, shown);
        steps.append("== ").append(new File(dir, name + ".png").getAbsolutePath()).append('\n').append(h.screenText(shown));
    }

    private void await(String what, BooleanSupplier condition) {
        if (!h.idleUntil(condition, 10_000)) {
            throw new AssertionError("no " + what + "; the screen shows:\n" + h.screenText());
        }
    }
}
