/*
 * Base class for fragments that live inside an NAViewController activity and stack child fragments
 * inside themselves. Each instance reads its tag, display status, transition and back-stack flag
 * from its arguments once, on first use. addFragment adds children into containerId and records
 * them in addedFragments, which findFragmentByTag searches. A child's onDestroy removes it from
 * that list again. popBackStack passes the back action down through the last child of each level,
 * so the deepest one is popped.
 */
package com.cyvotec.gwoneui.components

import android.app.Activity
import android.content.res.Resources
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.datastore.DispStatus
import com.cyvotec.gwoneui.datastore.NADataStore
import com.cyvotec.gwoneui.datastore.NATransition
import com.cyvotec.gwoneui.helper.logDebug

/** BaseFragment under its older name. */
typealias NAView = BaseFragment

abstract class BaseFragment : Fragment() {

    companion object {
        val TRANSITION_NONE = NATransition.none
        val TRANSITION_FADE = NATransition.fadeIn
        val TRANSITION_SLEFT = NATransition.leftToRight
        val TRANSITION_SUP = NATransition.bottomToTop
        val TRANSITION_OPEN = NATransition.flipFromLeft
    }

    open val containerId: Int = R.id.container

    /**
     * Cast from the host context, so this fails if the fragment is not attached to an
     * NAViewController.
     */
    val viewController: NAViewController by lazy {
        (getContext() as NAViewController)
    }

    val childManager: FragmentManager by lazy {
        childFragmentManager
    }

    val cf: FragmentManager get() = childManager

    val viewTag: String by lazy {
        arguments?.getString("viewTag") ?: "NAView"
    }

    val status: DispStatus by lazy {
        // valueOf throws for a string that matches no DispStatus constant; a missing argument
        // gives none.
        DispStatus.valueOf(arguments?.getString("status") ?: "none")
    }

    val transition: NATransition by lazy {
        NATransition.valueOf(arguments?.getString("transition") ?: "none")
    }

    val isToBackStack: Boolean by lazy {
        // Defaults to true when there are no arguments or the key is absent.
        arguments?.getBoolean("toBackStack",true) ?: true
    }

    /**
     * Filled only by addFragment; a child removes itself in its own onDestroy.
     */
    val addedFragments = ArrayList<BaseFragment>()

    open fun onInitialize() {

    }

    fun hideKeyboard() {
        val imm = this.viewController.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    open fun handleBackPressed() {
        logDebug("$viewTag onBackPressed()")
        popBackStack()
    }

    /** The back action under the older NAView name: pops this view. */
    open fun backPressed() {
        popBackStack()
    }

    fun popBackStack() {
        logDebug("$viewTag popBackStack()")
        // With children present this fragment is never popped; the last child's handleBackPressed
        // calls its own popBackStack, which recurses down. If that child is not a BaseFragment,
        // nothing happens.
        if(childManager.fragments.size > 0) {
            // 마지막 자식 프래그먼트에 뒤로가기 전달
            val lastChild = childManager.fragments.last()
            val childView = lastChild as? BaseFragment
            childView?.handleBackPressed()
        }
        else {
            parentFragmentManager.popBackStack()
        }
    }

    open fun addFragment(fragment: BaseFragment) {

        val cf = childManager

        // Committing after state is saved would throw, so the request is dropped.
        if(cf.isStateSaved)
            return

        val f = cf.findFragmentByTag(fragment.viewTag)
        if(f?.isVisible == true) {
            return
        }

        viewController.runOnUiThread {
            val s: FragmentTransaction = cf.beginTransaction()
            // A hidden fragment with the same tag is shown again without animation, and it is not
            // added to addedFragments a second time.
            if (f != null && !f.isVisible) {
                s.show(f)
            } else {
                // For example, bottomToTop uses the slide animations, and the fragment is added
                // under its viewTag. With no toBackStack argument it is also pushed onto the back
                // stack under that same name.
                when (fragment.transition) {
                    NATransition.dissolve, NATransition.leftToRight -> s.setCustomAnimations(
                        R.anim.push_left_in,
                        R.anim.push_left_out,
                        R.anim.push_left_in,
                        R.anim.push_left_out
                    )
                    NATransition.flipFromLeft -> s.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    NATransition.fadeIn -> s.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    NATransition.coverVertical, NATransition.bottomToTop -> s.setCustomAnimations(
                        R.anim.slide_in_up,
                        R.anim.slide_in_down,
                        R.anim.slide_out_up,
                        R.anim.slide_out_down
                    )
                    else -> Unit
                }

                s.add(containerId, fragment, fragment.viewTag)

                if (fragment.isToBackStack)
                    s.addToBackStack(fragment.viewTag)

                addedFragments.add(fragment)
            }

            s.commit()
        }
    }

    /**
     * Unlike addFragment, this hands the fragment to the controller instead of this fragment's
     * child manager.
     */
    open fun pushView(fragment: BaseFragment) {
        this.viewController.showFragment(fragment)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        logDebug("$viewTag onActivityCreated")

        NADataStore.shared
        NADataStore.setLocale(this.viewController)

        super.onActivityCreated(savedInstanceState)

        // Runs after the locale setup and super, so subclass setup sees both.
        onInitialize()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        logDebug("$viewTag onDestroy")

        // Clears any listener set by blockTouch.
        view?.setOnTouchListener(null)
        (parentFragment as? BaseFragment)?.addedFragments?.remove(this)

        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        logDebug("$viewTag onResume    isVisible = $isVisible")
    }

    /**
     * Returning true consumes each event delivered to the view itself, so its own touch and click
     * handling never runs.
     */
    internal object TouchBlocker : View.OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            return true
        }
    }

    fun blockTouch() {
        logDebug("blockTouch $view")
        // The block stays in place until onDestroy clears it.
        view?.setOnTouchListener(TouchBlocker)
    }

    open fun findFragmentByTag(tag: String): BaseFragment? {
        // Searches only fragments added through addFragment, not the child FragmentManager;
        // returns the first match or null.
        return addedFragments.firstOrNull { x -> x.viewTag == tag}
    }

    // 상위 뷰컨트롤러 자원참조
    val parentResources: Resources
        get() {
            return viewController.resources
        }

    // 상위 뷰컨트롤러 문자열 자원참조 (실패 시 빈 문자열)
    @Suppress("unused")
    fun getParentString(@StringRes id: Int): String {

        val obj = try {
            // Any failure, such as an unknown id, yields an empty string.
            viewController.getString(id)
        } catch (e: Exception) {
            ""
        }

        return obj
    }
}
