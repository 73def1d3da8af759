/*
 * Drives the pattern-lock screen for both registering a new pattern and verifying a drawn one.
 * onCreateView inflates the layout and styles the PatternLockView. update() then resets the screen
 * and, based on viewModel.type, attaches either the registration listener (type 0) or the
 * authentication listener (any other value). Registration needs the same pattern drawn twice and
 * stores its FidoCertificate hash on FIDO_AUTHENTICATOR.PATTERN, while authentication compares the
 * hash of one drawing with viewModel.confirmData. Both listeners share count, patternData and the
 * waiting flag, and after AUTH_CHECKCOUNT failures showErrorAlert reports PATTERN_AUTH_COUNT.
 */
package com.cyvotec.naonpasslib.fido.fragment

import android.content.Context
import android.os.Bundle
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import com.cyvotec.naonpasslib.R
import com.cyvotec.naonpasslib.databinding.ContentRegPatternBinding
import com.cyvotec.naonpasslib.fido.FidoCertificate
import com.cyvotec.naonpasslib.fido.common.NAFidoLog
import com.cyvotec.naonpasslib.fido.datastore.FIDO_AUTHENTICATOR
import com.cyvotec.naonpasslib.fido.datastore.FidoError
import com.cyvotec.naonpasslib.fido.pattern.PatternLockView
import com.cyvotec.naonpasslib.fido.pattern.PatternLockViewListener
import com.cyvotec.naonpasslib.fido.pattern.util.PatternLockUtils
import com.cyvotec.naonpasslib.fido.pattern.util.ResourceUtils

class PatternFragment: FidoFragment("PatternFragment") {
    /**
     * Assigned in onCreateView. Any method touching it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: ContentRegPatternBinding
    lateinit var mPatternLockView: PatternLockView
    lateinit var mPatternMessage: TextView
    private lateinit var mPatternTitle: TextView

    /**
     * Failed comparisons so far, shared by both listeners. It is incremented on each mismatch and
     * not reset by update(), so failures add up across calls.
     */
    var count = 0
    /**
     * Valid drawings in the current registration round. It goes back to 0 after a mismatch, so the
     * user restarts with a new first drawing.
     */
    var patternCheck = 0
    /**
     * Number of matching drawings registration needs: the first is stored and the second must
     * equal it.
     */
    val REG_CHECKCOUNT = 2
    /**
     * Failure limit for both registration and authentication.
     */
    val AUTH_CHECKCOUNT = 5
    /**
     * Minimum length of the patternToString result that either listener accepts.
     */
    val MIN_POINT = 4
    /**
     * Holds the first registration drawing, or the latest authentication drawing. The checks treat
     * null and empty alike.
     */
    var patternData: String? = ""
    /**
     * Hash the authentication drawing must match. It is copied from viewModel.confirmData in
     * update() and is empty when that value is null.
     */
    var confirmData: String = ""

    /**
     * True while a delayed follow-up is queued after a drawing. The touch listener consumes events
     * while it is set.
     */
    var waiting = false

    /**
     * Only hides the progress view. The pattern panel and close button hidden by showProgress
     * become visible again only through update().
     */
    fun hideProgress()
    {
        binding.patternProgress.visibility = View.GONE
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A missing argument bundle or a missing "update" key both count as false, so update() is
        // then not run from here.
        val update = this.arguments?.getBoolean("update") ?: false
        if(update) update()
    }

    /**
     * Hides the pattern panel and close button, then reports USER_CANCEL through showErrorAlert
     * with the current type and the view model's handler.
     */
    fun onCancel(view: View) {
        binding?.apply {
            regPatternForeground.visibility = View.GONE
            patternTopClose.visibility = View.GONE
        }

        showErrorAlert(
            this,
            viewModel.type.value,
            FIDO_AUTHENTICATOR.PATTERN,
            FidoError.USER_CANCEL,
            viewModel.handler)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflates through LayoutInflater.from(context) rather than the supplied inflater. The
        // result is copied into the field so the other methods can reach it.
        val binding: ContentRegPatternBinding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.content_reg_pattern, container, false)
        this.binding = binding
        val view = binding.root as ViewGroup

        // Exposes the view model and this fragment to the layout's data-binding expressions, tied
        // to the view lifecycle.
        binding.apply {
            viewmodel = this@PatternFragment.viewModel
            fragment = this@PatternFragment
            lifecycleOwner = viewLifecycleOwner
        }

        mPatternLockView = binding.patterLockView
        mPatternTitle = binding.patternTitle
        mPatternMessage = binding.patternMessage

        // Sizes and colours are applied only when a context is available. Normal and correct
        // states share one colour, so an accepted path looks the same as an idle one.
        context?.apply {
            mPatternLockView.setDotNormalSize(ResourceUtils.getDimensionInPx(this, R.dimen.pattern_lock_dot_size).toInt());
            mPatternLockView.setDotSelectedSize(ResourceUtils.getDimensionInPx(this, R.dimen.pattern_lock_dot_selected_size).toInt());
            mPatternLockView.setPathWidth(ResourceUtils.getDimensionInPx(this, R.dimen.pattern_lock_path_width).toInt());
            mPatternLockView.setNormalStateColor(ResourceUtils.getColor(this,R.color.pattern_correct));
            mPatternLockView.setCorrectStateColor(ResourceUtils.getColor(this,R.color.pattern_correct));
            mPatternLockView.setWrongStateColor(ResourceUtils.getColor(this,R.color.pattern_wrong));
        }

        mPatternLockView.setDotCount(3)
        mPatternLockView.setAspectRatioEnabled(true)
        mPatternLockView.setAspectRatio(2)
        // Starts in CORRECT mode with input enabled. The listeners switch to WRONG mode only after
        // a rejected drawing.
        mPatternLockView.setViewMode(PatternLockView.CORRECT)
        mPatternLockView.setDotAnimationDuration(300)
        mPatternLockView.setPathEndAnimationDuration(100)
        mPatternLockView.setInStealthMode(false)
        mPatternLockView.setTactileFeedbackEnabled(true)
        mPatternLockView.setInputEnabled(true)
        // Swallow touches while a delayed result is pending
        mPatternLockView.setOnTouchListener(object: View.OnTouchListener{
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                return if(waiting) true else false
            }
        })
        mPatternLockView.clearPattern()

        return view
    }

    fun showProgress()
    {
        binding.regPatternForeground.visibility = View.GONE
        binding.patternTopClose.visibility = View.GONE
        binding.patternProgress.visibility = View.VISIBLE
    }

    /**
     * Resets the screen for a new attempt and chooses the flow from viewModel.type. It can be
     * called repeatedly, including from onActivityCreated.
     */
    override fun update() {
        NAFidoLog.logT("PatternFragment update()")
        NAFidoLog.log("type = ${viewModel.type.value}")
        NAFidoLog.log("waiting = ${waiting}")

        binding.regPatternForeground.visibility = View.VISIBLE
        binding.patternTopClose.visibility = View.VISIBLE

        // Both listeners are removed before one is added, so repeated update() calls leave exactly
        // one listener attached.
        mPatternLockView.removePatternLockListener(mPatternRegListener)
        mPatternLockView.removePatternLockListener(mPatternAuthListener)
        mPatternLockView.clearPattern()

        // Type 0 selects registration; 1 and any other value, including null, run the same
        // authentication setup.
        when(viewModel.type.value){
            0 ->{
                mPatternTitle.setText(getText(R.string.fido_authenticator_pattern1))

                val message = getString(R.string.fido_authenticator_pattern_message)
                // Fills the shared message template with the registration word; the other branches
                // insert the authentication word instead.
                val messageFormat = String.format(message, getString(R.string.fido_authenticator_reg))
                mPatternMessage.setText(messageFormat)

                binding.regPatternBackgroundTitle.setText(getText(R.string.fido_authenticator_pattern3))
                mPatternLockView.addPatternLockListener(mPatternRegListener)
            }
            1 ->{
                mPatternTitle.setText(getText(R.string.fido_authenticator_pattern2))

                val message = getString(R.string.fido_authenticator_pattern_message)
                val messageFormat = String.format(message, getString(R.string.fido_authenticator_auth))
                mPatternMessage.setText(messageFormat)

                binding.regPatternBackgroundTitle.setText(getText(R.string.fido_authenticator_pattern4))

                // Caches the expected hash when the screen is set up, so a later change to
                // viewModel.confirmData is not seen until update() runs again.
                confirmData = viewModel.confirmData.value ?: ""
                mPatternLockView.addPatternLockListener(mPatternAuthListener)
            }
            else ->{
                mPatternTitle.setText(getText(R.string.fido_authenticator_pattern2))

                val message = getString(R.string.fido_authenticator_pattern_message)
                val messageFormat = String.format(message, getString(R.string.fido_authenticator_auth))
                mPatternMessage.setText(messageFormat)

                binding.regPatternBackgroundTitle.setText(getText(R.string.fido_authenticator_pattern4))

                confirmData = viewModel.confirmData.value ?: ""
                mPatternLockView.addPatternLockListener(mPatternAuthListener)
            }
        }
    }

    /**
     * Registration listener: a drawing is rejected if too short, stored if it is the first, and
     * otherwise compared with the stored one.
     */
    private val mPatternRegListener: PatternLockViewListener = object : PatternLockViewListener {
        override fun onStarted() {
            NAFidoLog.log("Pattern drawing started")
        }

        override fun onProgress(progressPattern: List<PatternLockView.Dot>) {
            NAFidoLog.log("Pattern progress")
        }

        override fun onComplete(pattern: List<PatternLockView.Dot>) {
            NAFidoLog.log("Pattern complete")

            val tmp = PatternLockUtils.patternToString(mPatternLockView, pattern)

            // A result shorter than MIN_POINT, for example 3 characters, is rejected without
            // touching patternCheck, so it does not count as one of the two drawings.
            if(tmp.isEmpty() || tmp.length < MIN_POINT){
                waiting = true
                mPatternLockView.setViewMode(PatternLockView.WRONG)
                mPatternMessage.setText(getString(R.string.fido_authenticator_pattern_dot_count))

                val vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
                vibrator?.vibrate(300)
                // The retry runnable runs on the view after 1000 ms while waiting keeps touches
                // blocked.
                mPatternLockView.postDelayed(PatternRegDotCountRetry(this@PatternFragment), 1000)
                return
            }

            // Trace: the first valid drawing moves patternCheck from 0 to 1, which is below 2, so
            // it is stored. The second moves it to 2 and falls through to the comparison.
            patternCheck++
            if(patternCheck < REG_CHECKCOUNT){
                waiting = true
                patternData = PatternLockUtils.patternToString(mPatternLockView, pattern)
                mPatternMessage.setText(getText(R.string.fido_authenticator_pattern_message1))
                mPatternLockView.postDelayed(PatternRegRetryDelay(this@PatternFragment), 1000)
                return
            }

            val data = PatternLockUtils.patternToString(mPatternLockView, pattern)

            // Exact, case-sensitive match. A null or empty stored drawing also counts as a
            // mismatch.
            if(patternData.isNullOrEmpty() || patternData.equals(data, false) == false)
            {
                waiting = true
                mPatternLockView.setViewMode(PatternLockView.WRONG)
                val vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
                vibrator?.vibrate(300)
                // The counter shown is count+1, taken before the increment. With count 0 the first
                // mismatch reads "1/5", and count then becomes 1.
                val tmpMessage = getString(R.string.fido_authenticator_pattern_message2) + "\n(" + getString(R.string.fido_error_count) + " " + (count+1) + "/" + AUTH_CHECKCOUNT + ")"
                count++
                mPatternMessage.setText(tmpMessage)
                // Discards the round, so the next valid drawing is treated as a new first drawing.
                patternCheck = 0

                // On the fifth mismatch count reaches 5, which ends the flow with an error instead
                // of a retry.
                if(count >= AUTH_CHECKCOUNT)
                {
                    binding?.apply {
                        regPatternForeground.visibility = View.GONE
                        patternTopClose.visibility = View.GONE
                    }

                    showErrorAlert(
                        this@PatternFragment,
                        viewModel!!.type.value,
                        FIDO_AUTHENTICATOR.PATTERN,
                        FidoError.PATTERN_AUTH_COUNT,
                        viewModel!!.handler
                    )
                    // No delayed runnable is posted on this path, so waiting is cleared here to
                    // stop blocking touches.
                    mPatternLockView.clearPattern()
                    waiting = false
                    return
                }
                else {
                    mPatternLockView.postDelayed(PatternRegErrorDelay(this@PatternFragment), 1000)
                }
            }
            else {
                // Stores the hash of the confirmed pattern, not the pattern string, on
                // FIDO_AUTHENTICATOR.PATTERN before passing it to the success runnable.
                waiting = true
                val authenticator = FIDO_AUTHENTICATOR.PATTERN
                authenticator.setData(FidoCertificate.hash(data))
                // Posted on the view model's handler after 1000 ms, unlike the retry runnables,
                // which are posted on the lock view.
                viewModel!!.handler.postDelayed(PatternRegSuccessDelay(this@PatternFragment, authenticator), 1000)
            }
        }


        override fun onCleared() {
            NAFidoLog.log("Pattern has been cleared")
        }
    }

    /**
     * Authentication listener: a drawing is rejected if too short; otherwise its hash is compared
     * with confirmData.
     */
    private val mPatternAuthListener: PatternLockViewListener = object : PatternLockViewListener {
        override fun onStarted() {
            NAFidoLog.log("Pattern drawing started")
        }

        override fun onProgress(progressPattern: List<PatternLockView.Dot>) {
            NAFidoLog.log("Pattern progress")
        }

        override fun onComplete(pattern: List<PatternLockView.Dot>) {
            NAFidoLog.log("Pattern complete")

            // Overwrites patternData, so a first registration drawing stored earlier is replaced.
            patternData = PatternLockUtils.patternToString(mPatternLockView, pattern)

            // A null length counts as 0, so null, empty and short results all take the rejection
            // path.
            if(patternData.isNullOrEmpty() || patternData?.length ?: 0 < MIN_POINT){
                waiting = true
                mPatternLockView.setViewMode(PatternLockView.WRONG)
                mPatternMessage.setText(getString(R.string.fido_authenticator_pattern_dot_count))

                val vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
                vibrator?.vibrate(300)
                mPatternLockView.postDelayed(PatternAuthDotCountRetry(this@PatternFragment), 1000)
                return
            }

            // patternData cannot be null here because the check above returns on null. The
            // comparison is plain string equality of the two hashes.
            if(confirmData == FidoCertificate.hash(patternData!!)) {
                waiting = true
                viewModel!!.handler.postDelayed(PatternAuthSuccessDelay(this@PatternFragment), 1000)
            }
            else {
                waiting = true
                mPatternLockView.setViewMode(PatternLockView.WRONG)
                val vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
                vibrator?.vibrate(300)
                // The same counting as registration: the message shows count+1, then count is
                // incremented.
                val tmpMessage = getString(R.string.fido_authenticator_pattern_message2) + "\n(" + getString(R.string.fido_error_count) + " " + (count+1) + "/" + AUTH_CHECKCOUNT + ")"

                mPatternMessage.setText(tmpMessage)
                count++

                if(count >= AUTH_CHECKCOUNT)
                {
                    binding?.apply {
                        regPatternForeground.visibility = View.GONE
                        patternTopClose.visibility = View.GONE
                    }

                    showErrorAlert(
                        this@PatternFragment,
                        viewModel!!.type.value,
                        FIDO_AUTHENTICATOR.PATTERN,
                        FidoError.PATTERN_AUTH_COUNT,
                        viewModel!!.handler
                    )
                    // Clears the drawing and unblocks touches, since no delayed runnable follows
                    // the error alert.
                    mPatternLockView.clearPattern()
                    waiting = false
                    return
                }
                else {
                    //FIDO 인증 시도 실패
                    mPatternLockView.postDelayed(PatternAuthErrorDelay(this@PatternFragment), 1000)
                }
            }
        }


        override fun onCleared() {
            NAFidoLog.log("Pattern has been cleared")
        }
    }
}
