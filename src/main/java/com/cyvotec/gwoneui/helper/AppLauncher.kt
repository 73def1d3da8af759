/*
 * Uses ActivityManager and market: intents to start another app, open an app's store page or
 * search the store, and check whether this app or a named activity is in front. launchApp falls
 * back to openMarketApp when the package has no launch intent. Both store methods start nothing
 * when no installed app can handle the market URI. The two checks scan system-provided lists and
 * return their negative answer when nothing matches; isTopActivity also returns false on any
 * exception.
 */
package com.cyvotec.gwoneui.helper

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

// app launch, market 이동, market검색, isAppInBackground, isTopActivity등의 기능을 수행하는 singleton
object AppLauncher {

    // GW APP 실행
    @JvmStatic
    fun launchApp(context: Context, packagename: String) {
        // intent 생성
        val intent = context.packageManager.getLaunchIntentForPackage(packagename)
        // app이 설치되어 있지 않으면, 구글마켓으로 이동

        if (intent != null) {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val processInfos = manager.runningAppProcesses
            var isCurrentApp = false
            // This only matches a running process whose name equals the package name exactly.
            for (tempProcess in processInfos) {
                if (tempProcess.processName == packagename) {
                    isCurrentApp = true
                    break
                }
            }

            // 이미실행중이면 해당 엑티비티로 이동
            if (isCurrentApp) {
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
            } else {
                // NEW_TASK lets the launch be started from any Context, not only an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } else {
            writeLog(31, "intent == null ")
            openMarketApp(context, packagename)
        }
    }

    // Market으로 이동
    @JvmStatic
    fun openMarketApp(context: Context, packageName: String) {
        val marketUri = Uri.parse("market://details?id=$packageName")
        val shop = Intent(Intent.ACTION_VIEW, marketUri)
        shop.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // resolveActivity returns null when nothing handles market: links, so the launch is
        // skipped instead of throwing ActivityNotFoundException.
        if (shop.resolveActivity(context.packageManager) != null) {
            context.startActivity(shop)
        }
    }

    // Market에서 검색
    @JvmStatic
    fun searchMarket(context: Context, word: String) {
        // Uri.encode escapes the word, so "mail app" is sent as mail%20app and cannot break the
        // query string.
        val marketUri = Uri.parse("market://search?q=" + Uri.encode(word))
        val shop = Intent(Intent.ACTION_VIEW, marketUri)
        shop.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        if (shop.resolveActivity(context.packageManager) != null) {
            context.startActivity(shop)
        }
    }

    // App이 foreground 상태이면 false, 아니면 true를 반환
    @JvmStatic
    fun isAppInBackground(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        val processInfos = activityManager.runningAppProcesses
        // pkgList holds every package loaded in that process, so a match on any of them counts.
        // Only IMPORTANCE_FOREGROUND returns false; any other importance keeps scanning and ends
        // in true.
        for (processInfo in processInfos) {
            for (activeProcess in processInfo.pkgList) {
                if (activeProcess == context.packageName && processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return false
                }
            }
        }

        return true
    }

    // top activity가 확인
    @JvmStatic
    fun isTopActivity(context: Context, name: String): Boolean {
        writeLog(31, "isTopActivity $name")

        try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

            // From API 23 the method reads the app's own tasks from appTasks. Older versions read
            // at most 10 running tasks through the deprecated getRunningTasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val tasks = am.appTasks
                for (task in tasks) {
                    val cn = task.taskInfo.topActivity
                    if (cn!!.packageName == context.packageName) {
                        // The test is whether name contains the top class name, not whether they
                        // are equal: name "com.a.MainActivity|com.a.Other" matches a top activity
                        // com.a.Other.
                        if (name.contains(cn.className)) {
                            return true
                        }
                    }
                }
            } else {
                @Suppress("DEPRECATION")
                val tasks = am.getRunningTasks(10)
                @Suppress("DEPRECATION")
                for (task in tasks) {
                    val cn = task.topActivity
                    if (cn!!.packageName == context.packageName) {
                        if (name.contains(cn.className)) {
                            return true
                        }
                    }
                }
            }

            return false

        } catch (e: Exception) {
            writeLog(31, e.toString())
            return false
        }

    }
}
