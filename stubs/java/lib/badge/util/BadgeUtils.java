/*
 * Stand-in for the maker's launcher-badge library (lib.badge.util), which can't be had.
 * Written from its caller (PushNotifier): sets the count shown on the app's launcher icon
 * (0 clears it) through the BADGE_COUNT_UPDATE broadcast that launchers supporting badges
 * listen for. On a launcher that doesn't, nothing is shown.
 */
package lib.badge.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class BadgeUtils {

    public static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    public static void setBadge(Context context, int count) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName component = launch != null ? launch.getComponent() : null;
        if (component == null) {
            return;
        }
        Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        intent.putExtra("badge_count", Math.max(count, 0));
        intent.putExtra("badge_count_package_name", component.getPackageName());
        intent.putExtra("badge_count_class_name", component.getClassName());
        context.sendBroadcast(intent);
    }
}
