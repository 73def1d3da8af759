/*
 * Keeps the screen on for 20 seconds by acquiring a full wake lock and posting its release on a
 * Handler.
 */
package com.cyvotec.framework.c;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

public class WakeLockHelper
{
	public static void acquireWakeLock(Context context){
		try
		{
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "app wake");
			wl.acquire();

			// A new Handler binds to the calling thread's Looper, so the caller's thread needs
			// one.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					wl.release();
				}
			}, 20000);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
