package com.cyvotec.gwoneui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.TimePickerDialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.PersistableBundle;
import android.widget.CheckBox;

import com.cyvotec.gwoneui.datastore.NAProperties;
import com.cyvotec.gwoneui.push.BackgroundService;
import com.cyvotec.gwoneui.push.DoNotDisturbScheduler;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Do-not-disturb: its settings screen, the job 100 schedule, the silent-mode notification and the rules. */
public class DoNotDisturbTest extends AppTest {
    private static final long HOUR = 3600_000L;
    private static final String VIEW = "NADoNotDisturbSettingView";
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void resetZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * The device's clock shows hh:mm: the time zone is set so that local time is hh:mm now (Calendar and
     * SimpleDateFormat read the default zone).
     */
    static void clockAt(int hh, int mm) {
        long day = 24 * HOUR;
        long offset = Math.floorMod((hh * 60L + mm) * 60_000L - System.currentTimeMillis() % day, day);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "Clock"));
    }

    static JobInfo job(Context app) {
        return ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(100);
    }

    /** Minutes until job 100 may run. */
    static long jobMinutes(Context app) {
        return Math.round(job(app).getMinLatencyMillis() / 60_000.0);
    }

    @Test
    public void silentModeFollowsTheSettingsScreen() {
        clockAt(12, 0);
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // Set in an earlier session: do-not-disturb on, silent on holidays. Today is a holiday at the server.
        NAProperties.getShared().setDoNotDisturbMode(true);
        NAProperties.getShared().setHolidaySetting(true);
        h = AppHarness.startAtLogin();
        h.server.addHoliday("C100", today, "Foundation Day");
        h.login("kim", "kim1234!");
        // After login the app asks the server about today: a holiday is silent until midnight.
        assertTrue(h.idleUntil(() -> PushTest.notification(h.app, 5000) != null, 10_000));
        assertEquals(BackgroundService.class.getName(), job(h.app).getService().getClassName());
        assertEquals(12 * 60, jobMinutes(h.app), 1);
        Notification silent = PushTest.notification(h.app, 5000).getNotification();
        assertTrue((silent.flags & Notification.FLAG_NO_CLEAR) != 0);

        // Tapping the silent-mode notification opens the do-not-disturb settings.
        h.controller.newIntent(shadowOf(silent.contentIntent).getSavedIntent());
        assertTrue(h.idleUntil(() -> h.fragment(VIEW) != null, 2000));
        PushTest.row(h, VIEW, R.id.do_not_disturb_mode_holiday).performClick();
        h.idle(200);
        // 00:00 - 06:00 by default: at noon the job waits for midnight and no silent mode shows.
        assertFalse(NAProperties.getShared().getHolidaySetting());
        assertEquals(12 * 60, jobMinutes(h.app), 1);
        assertNull(PushTest.notification(h.app, 5000));

        // The start time is set to 11:00: the window 11:00 - 06:00 holds noon, so silent mode shows until 06:00.
        h.activity().findViewById(R.id.tv_config_push_start_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) h.dialog();
        picker.updateTime(11, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.idle(200);
        assertEquals("1100", NAProperties.getShared().getStartDate());
        assertEquals(18 * 60, jobMinutes(h.app), 1);
        assertNotNull(PushTest.notification(h.app, 5000));

        // Sunday's and Monday's boxes.
        ((CheckBox) h.activity().findViewById(R.id.ck_config_push_day0)).performClick();
        ((CheckBox) h.activity().findViewById(R.id.ck_config_push_day1)).performClick();
        assertEquals(3, NAProperties.getShared().getWeekDaySettingData());

        // The system runs job 100 when it is due: BackgroundService schedules the next run.
        ((JobScheduler) h.app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(100);
        JobParameters params = new JobParameters(null, null, 100, new PersistableBundle(), null, null, 0, false, false, false, null, null, null);
        Robolectric.setupService(BackgroundService.class).onStartJob(params);
        assertNotNull(job(h.app));

        // Switching the mode off ends the schedule and the silent-mode notification.
        PushTest.row(h, VIEW, R.id.do_not_disturb_mode_on_off).performClick();
        h.idle(200);
        assertNull(job(h.app));
        assertNull(PushTest.notification(h.app, 5000));
    }

    @Test
    public void windowsAcrossMidnightWeekdaysAndHolidays() {
        NAProperties p = NAProperties.getShared();
        p.setDoNotDisturbMode(true);
        p.setStartDate("2200");
        p.setEndDate("0700");
        clockAt(23, 30);
        assertTrue(DoNotDisturbScheduler.isDoNotDisturbNow());
        clockAt(6, 59);
        assertTrue(DoNotDisturbScheduler.isDoNotDisturbNow());
        clockAt(7, 0);
        assertFalse(DoNotDisturbScheduler.isDoNotDisturbNow());
        clockAt(21, 59);
        assertFalse(DoNotDisturbScheduler.isDoNotDisturbNow());
        p.setStartDate("0900");
        p.setEndDate("1800");
        clockAt(12, 0);
        assertTrue(DoNotDisturbScheduler.isDoNotDisturbNow());
        clockAt(18, 0);
        assertFalse(DoNotDisturbScheduler.isDoNotDisturbNow());
        clockAt(8, 59);
        assertFalse(DoNotDisturbScheduler.isDoNotDisturbNow());

        // Outside the window, a chosen weekday (bit 1 = Sunday ... 64 = Saturday) is silent all day.
        clockAt(20, 0);
        int weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        p.setWeekDaySettingData(1 << (weekday % 7));
        assertFalse(DoNotDisturbScheduler.isDoNotDisturbNow());
        p.setWeekDaySettingData(1 << (weekday - 1));
        assertTrue(DoNotDisturbScheduler.isDoNotDisturbNow());
        p.setWeekDaySettingData(0);

        // A holiday counts when the setting is on and the server's answer ("0") is today's.
        p.setHolidayDate(DoNotDisturbScheduler.getTodayDate());
        p.setHolidayResultData("0");
        assertFalse(DoNotDisturbScheduler.isDoNotDisturbNow());
        p.setHolidaySetting(true);
        assertTrue(DoNotDisturbScheduler.isDoNotDisturbNow());
        p.setHolidayResultData("01");
        assertFalse(DoNotDisturbScheduler.isDoNotDisturbNow());
        p.setHolidayResultData("0");
        clockAt(20, 0);
        p.setHolidayDate(new SimpleDateFormat("yyMMdd").format(new Date(System.currentTimeMillis() - 24 * HOUR)));
        assertFalse(DoNotDisturbScheduler.isDoNotDisturbNow());

        p.setHolidayDate(DoNotDisturbScheduler.getTodayDate());
        p.setDoNotDisturbMode(false);
        assertFalse(DoNotDisturbScheduler.isDoNotDisturbNow());
    }

    @Test
    public void scheduleFollowsTheWindowAcrossMidnight() {
        h = AppHarness.create();
        Context app = h.app;
        NAProperties p = NAProperties.getShared();
        p.setDoNotDisturbMode(true);
        p.setStartDate("2200");
        p.setEndDate("0700");
        clockAt(23, 30);
        DoNotDisturbScheduler.rescheduleAll(app);
        assertEquals(7 * 60 + 30, jobMinutes(app));
        assertNotNull(PushTest.notification(app, 5000));
        clockAt(12, 0);
        DoNotDisturbScheduler.rescheduleAll(app);
        assertEquals(10 * 60, jobMinutes(app));
        assertNull(PushTest.notification(app, 5000));
        // Push switched off on the push settings screen: nothing is scheduled.
        p.setPushEnable(false);
        DoNotDisturbScheduler.rescheduleAll(app);
        assertNull(job(app));
    }

    @Test
    public void pushDuringDoNotDisturbIsSilent() {
        h = AppHarness.create();
        Context app = h.app;
        NAProperties p = NAProperties.getShared();
        p.setDoNotDisturbMode(true);
        clockAt(2, 0);
        p.setHolidayDate(DoNotDisturbScheduler.getTodayDate());
        PushTest.toBackground(app);
        PushTest.receive("m7", PushTest.push("EML", "Late mail", "/moblmain/moeml/emlView?id=7", null));
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = PushTest.notification(app, "m7".hashCode()).getNotification();
        assertEquals("com.cyvotec.gwoneui.channel.silent", n.getChannelId());
        assertEquals("[Do not disturb] Late mail", n.extras.getString(Notification.EXTRA_TITLE));
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }
}
