/*
 * Base activity for screens that stack BaseFragment screens in one container view and show alert
 * or confirm dialogs. Fragments are shown, found, removed and cleared by their viewTag through the
 * support FragmentManager. showFragment re-shows an existing fragment with that tag instead of
 * adding a second one. All dialogs are built with ThemedAlertBuilder; the companion helpers let
 * callers pick a theme colour. onCreate sets the locale, drops saved fragment state, finishes a
 * duplicate launcher instance and only then calls the setupContent hook that subclasses override
 * to build their screen.
 */
package com.cyvotec.gwoneui.components

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Window
import android.webkit.CookieManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.datastore.NADataStore
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.dialog.ThemedAlertBuilder
import com.cyvotec.gwoneui.helper.logDebug
import com.cyvotec.gwoneui.helper.writeLog
import com.cyvotec.gwoneui.main.NAMainViewManager

/**
 * 네비게이션 컨트롤러
 *
 */
abstract class NAViewController: AppCompatActivity() {

    /**
     * Created on first access; the no-argument Handler binds to the Looper of the thread that
     * first touches it.
     */
    val handler : Handler by lazy { Handler() }
    val supportManager : FragmentManager by lazy { supportFragmentManager }
    /**
     * Every fragment added by showFragment goes into this view id; subclasses may override it.
     */
    open val containerId = R.id.container

    companion object {

        /**
         * Exposed as a static method to Java callers; the default arguments apply only to Kotlin
         * calls.
         */
        @JvmStatic
        fun showDialog(baseActivity: NAViewController,
                       themeColor: Int,
                       title: String = "",
                       message: String,
                       okAction: Runnable? = null,
                       cancelable: Boolean = false) {
            // Failures while building or showing the dialog are printed and swallowed, so the
            // caller never sees them.
            try {
                val builder = ThemedAlertBuilder(baseActivity, themeColor)
                        .setTitle(title).setMessage(message)
                        .setPositiveButton(R.string.Ok, RunnableClickListener(okAction))
                        .setCancelable(cancelable)
                val dlg = builder.create()
                dlg.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Delegates to the activity's own showAlert, which uses the builder's default theme rather
         * than a theme colour.
         */
        @JvmStatic
        fun showMessage(baseActivity: NAViewController,
                        title: String = "",
                        message: String,
                        okAction: Runnable? = null,
                        cancelable: Boolean = false) {
            baseActivity.showAlert(title, message, okAction, cancelable)
        }
    }
    /**
     * 프래그먼트와 트렌지션을 지정하여 화면에 표시한다.
     * 같은 태그의 프래그먼트가 이미 존재하면 존재하는 프래그먼트를 띄운다.
     *
     * @param view 표시할 프래그먼트
     */
    open fun showFragment(view: BaseFragment) {
        // Once state is saved a commit would throw an IllegalStateException, so the request is
        // dropped silently.
        if (supportManager.isStateSaved) {
            return
        }
        val tag = view.viewTag
        val fragment = findFragment(tag)
        // A visible fragment with the same tag makes the call a no-op, so repeated taps do not
        // stack copies.
        if (fragment != null && fragment.isVisible) {
            return
        }
        // The lookup above runs on the calling thread, while the transaction itself is built and
        // committed on the UI thread.
        runOnUiThread {
            val transaction = supportManager.beginTransaction()
            // A hidden fragment with the tag is re-shown. The passed view is then not added and
            // its transition is not applied.
            if (fragment != null && !fragment.isVisible) {
                transaction.show(fragment)
            } else {
                when (view.transition) {
                    BaseFragment.TRANSITION_NONE -> {
                    }
                    BaseFragment.TRANSITION_FADE -> {
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    }
                    BaseFragment.TRANSITION_SLEFT -> {
                        // The four resources are the enter, exit, pop-enter and pop-exit
                        // animations, so a back-stack pop replays the push animations.
                        transaction.setCustomAnimations(
                                R.anim.push_left_in, R.anim.push_left_out,
                                R.anim.push_left_in, R.anim.push_left_out)
                    }
                    BaseFragment.TRANSITION_SUP -> {
                        transaction.setCustomAnimations(
                                R.anim.slide_in_up, R.anim.slide_in_down,
                                R.anim.slide_out_up, R.anim.slide_out_down)
                    }
                    BaseFragment.TRANSITION_OPEN -> {
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    }
                    else -> {
                    }
                }
                // Tagging with viewTag is what lets findFragment and removeFragment locate this
                // fragment later.
                transaction.add(containerId, view, view.viewTag)
                if (view.isToBackStack) {
                    // The back-stack entry is named by the same tag as the fragment.
                    transaction.addToBackStack(view.viewTag)
                }
            }
            // Commits only when a show or add operation was recorded.
            if (!transaction.isEmpty) {
                transaction.commit()
            }
        }
    }


    /**
     * 지정된 태그의 프래그먼트를 찾아 반환한다.
     */
    open fun findFragment(tag: String): BaseFragment? {
        // Linear scan of the fragments currently held by the manager. It returns the first
        // BaseFragment whose viewTag equals tag, ignoring other fragment types, or null.
        var targetFragment: BaseFragment?
        targetFragment = null
        val fragments = supportManager.fragments
        for (fragment in fragments) {
            if (fragment is BaseFragment) {
                if (fragment.viewTag == tag) {
                    targetFragment = fragment
                    break
                }
            }
        }
        return targetFragment
    }


    /**
     * 지정한 태그를 가진 프래그먼트를 화면에서 제거하고 반환한다.
     * @return 삭제한 프래그먼트
     */
    open fun removeFragment(tag: String): BaseFragment? {
        // When no fragment has the tag, no transaction is started and null is returned.
        val targetFragment = findFragment(tag) ?: return null

        val transaction = supportManager.beginTransaction()

        when (targetFragment.transition) {
            BaseFragment.TRANSITION_FADE -> {
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            }
            BaseFragment.TRANSITION_SLEFT -> {
                // Only the exit animation is set (enter is 0), since the fragment is leaving.
                transaction.setCustomAnimations(0, R.anim.push_left_out)
            }
            BaseFragment.TRANSITION_SUP -> {
                transaction.setCustomAnimations(0, R.anim.slide_out_down)
            }
            else -> {
            }
        }

        transaction.remove(targetFragment)
        // commit is asynchronous, so the returned fragment may still be attached when this method
        // returns.
        transaction.commit()
        return targetFragment
    }


    /**
     * 모든 프래그먼트 삭제
     */
    open fun clearFragments() {
        // Runs on the UI thread and removes each fragment in its own transaction.
        runOnUiThread {
            val fragments = supportManager.fragments

            for (f in fragments) {
                val transaction = supportManager.beginTransaction()
                transaction.remove(f)
                transaction.commit()
            }

            try {
                // The count is read once, and each popBackStack call only queues a pop, so the
                // loop issues one pop per entry that existed at the start.
                val bcount = supportManager.backStackEntryCount
                var i = 0
                while (i < bcount) {
                    supportManager.popBackStack()
                    i++
                }
            } catch (e: Exception) {
                // Errors while popping are logged, not rethrown.
                writeLog(31, e.toString())
            }
        }
    }


    /**
     * Yes/No 질문 다이얼로그를 보이는 함수
     */
    fun showConfirm(title: String, message: String, yesAction: Runnable?, noAction: Runnable?, cancelable: Boolean) {

        // Uses the builder's default theme. yesAction runs from the Ok button and noAction from
        // the Cancel button, and either may be null.
        try {
            val builder = ThemedAlertBuilder(this)
                    .setTitle(title).setMessage(message)
                    .setPositiveButton(R.string.Ok, ButtonClickListener(1, yesAction))
                    .setCancelable(cancelable)
            // The stored which code (0 here, 1 for Ok) is never read by ButtonClickListener; each
            // button simply runs its own runnable.
            builder.setNegativeButton(
                    R.string.Cancel,
                    ButtonClickListener(0, noAction))
            val dlg = builder.create()
            dlg.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * 알람 다이얼로지 함수
     */
    fun showAlert(title: String, message: String, okAction: Runnable?, cancelable: Boolean) {
        // Single Ok button; okAction may be null, in which case the click only closes the dialog.
        // Exceptions are printed and swallowed.
        try {
            val builder = ThemedAlertBuilder(this)
                    .setTitle(title).setMessage(message)
                    .setPositiveButton(R.string.Ok, OkRunnableListener(okAction))
                    .setCancelable(cancelable)
            val dlg = builder.create()
            dlg.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * Same as showAlert but with a null action and a dialog that cannot be cancelled by default.
     */
    fun showMessage(title: String, message: String, okAction: Runnable? = null, cancelable: Boolean = false) {
        showAlert(title, message, okAction, cancelable)
    }

    fun showDialog(title: String, message: String, okAction: Runnable?, cancelable: Boolean) {
        showAlert(title, message, okAction, cancelable)
    }

    /**
     * Themed variant that routes through the companion showDialog, with an empty default for
     * nothing but passing all values.
     */
    fun showDialog(themeColor: Int, title: String, message: String, okAction: Runnable?) {
        showDialog(this, themeColor, title, message, okAction)
    }

    /**
     * 앱이 생성될때 자동으로 호출되는 메서드이다. 화면 구성 전용처리가 되어있는 메서드가 아니다.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        writeLog(31, " \n\n>>>>>>>>>>>>>>>>>>>>")
        logDebug("NAViewController ------------------- onCreate() -------------------")

        // Evaluated only for its side effect, so the shared store exists before setLocale runs.
        NADataStore.shared
        NADataStore.setLocale(this)

        if (savedInstanceState != null) {
            // Removing the saved fragment state before super.onCreate keeps the FragmentManager
            // from restoring old fragments, so the activity starts with an empty container.
            savedInstanceState.remove("android:support:fragments")
        }

        super.onCreate(savedInstanceState)
        // requestWindowFeature has to run before any content is set, so it comes before
        // setupContent.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        CookieManager.getInstance().setAcceptCookie(true)

        // Exception for Apps with multiple Launcher icons.
        val intent = intent
        // A launcher MAIN intent arriving at an activity that is not the task root would create a
        // second copy of it. That copy finishes at once and skips setupContent.
        if (intent != null && !isTaskRoot) {
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                val action = intent.action
                if (action != null && action == Intent.ACTION_MAIN) {
                    writeLog(2, "런처 아이콘 클릭 시 이중 생성 방지")
                    finish()
                    return
                }
            }
        }

        // Reached only when the activity was not finished above, so subclasses build their screen
        // last.
        setupContent()
    }

    /**
     * 화면 구성 전용 처리가 되어있는 메서드이다. 커스텀 인터페이스로 되어있다.
     */
    open fun setupContent() {

    }

    override fun onDestroy() {
        super.onDestroy()
        logDebug("NAViewController onDestroy")
    }

    override fun onNewIntent(intent: Intent) {
        writeLog(31, " \n\n>>>>>>>>>>>>>>>>>>>>")
        writeLog(31, "NAViewController onNewIntent intent = $intent")
        super.onNewIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // In dev mode every resume dumps the current fragments and back stack to the log.
        if (NAProperties.isDevMode) {
            NAMainViewManager.printFragments()
            NAMainViewManager.printBackStack()
        }
    }


    /**
     * The constructor's which is kept but not consulted; any click runs the runnable if it is
     * non-null.
     */
    private class ButtonClickListener(val which: Int, private val runable: Runnable?): DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            if (runable != null) {
                runable.run()
            }
        }
    }

    private class OkRunnableListener(private val okAction: Runnable?) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            okAction?.run()
        }
    }
}
