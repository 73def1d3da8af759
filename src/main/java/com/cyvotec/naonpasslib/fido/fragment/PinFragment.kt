/*
 * Shows a six-digit PIN pad that either registers a new PIN by asking for it twice or checks an
 * entered PIN against a stored hash. Digit taps go through onClick to addPassword, which appends
 * to a buffer and fills one dot slot per digit. At six digits, addPassword acts according to
 * lockMode after a short delay. The waiting flag blocks taps while those delayed steps or the
 * shake run. Matches go to check with the progress callbacks; mismatches raise count, shake and
 * vibrate the dots, and after AUTH_CHECKCOUNT failures show a PIN_AUTH_COUNT error. update picks
 * the mode from the view model's type and clears both buffers.
 */
package com.cyvotec.naonpasslib.fido.fragment

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import androidx.databinding.DataBindingUtil

import com.cyvotec.naonpasslib.R
import com.cyvotec.naonpasslib.databinding.ContentRegPinBinding
import com.cyvotec.naonpasslib.fido.FidoCertificate
import com.cyvotec.naonpasslib.fido.common.NAFidoLog
import com.cyvotec.naonpasslib.fido.datastore.FIDO_AUTHENTICATOR
import com.cyvotec.naonpasslib.fido.datastore.FidoError

class PinFragment : FidoFragment("PinFragment") {

	/**
	 * Mismatches so far; it carries across retries and is never lowered here, so the fifth failed
	 * attempt ends entry.
	 */
	internal var count = 0
	/**
	 * True from the moment a sixth digit arrives until the delayed step or the shake's end handler
	 * finishes; onClick ignores every tap while it is set.
	 */
	internal var waiting = false;

	internal val AUTH_CHECKCOUNT	=	5

	private val PASSWORD_COUNT = 6

	private lateinit var mTilte: TextView
	internal lateinit var mMessage: TextView

	private val mPasswordImage = arrayOfNulls<ImageView>(PASSWORD_COUNT)
	private val mDialImage = arrayOfNulls<ImageView>(12)

	/**
	 * Holds the first entry in INIT1/CHANGE_PASSWORD1 and the whole entry in CONFIRM; mPassword2
	 * holds only the repeat entry.
	 */
	internal var mPassword1 = StringBuilder()
	private var mPassword2 = StringBuilder()

	enum class Mode {
		INIT1, INIT2, CONFIRM, CHANGE_PASSWORD1, CHANGE_PASSWORD2
	}

	private val handler = Handler()
	/**
	 * Expected hash, copied from the view model in update; an entered PIN is accepted in CONFIRM
	 * only when its hash equals this and it is not empty.
	 */
	private var confirmData : String = ""
	internal var lockMode: Mode = Mode.INIT1

	internal lateinit var binding: ContentRegPinBinding

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		NAFidoLog.logT("PinFragment onCreateView()")

		val inflater = LayoutInflater.from(context)

		binding = DataBindingUtil.inflate(inflater, R.layout.content_reg_pin, container, false)
		var rootView: ViewGroup = binding.root as ViewGroup

		binding.fragment = this
		binding.viewmodel = viewModel
		binding.lifecycleOwner = viewLifecycleOwner

		mTilte = binding.lockscreenTitle
		mMessage = binding.lockscreenMessage

		for(i in 0 ..< PASSWORD_COUNT) {
			// Assumes the six dot slots have consecutive ids starting at lockscreen_pass1, so slot
			// i is dot i of the entry.
			mPasswordImage[i] = rootView.findViewById(R.id.lockscreen_pass1 + i)
			mPasswordImage[i]?.setImageResource(R.drawable.num_line)
		}

		// the 12 dial buttons have consecutive ids starting at lockscreen_num01
		for(i in 0 .. 11) {
			mDialImage[i] = rootView.findViewById(R.id.lockscreen_num01 + i)
		}

		return rootView
	}

	override fun onActivityCreated(state: Bundle?) {
		super.onActivityCreated(state)

		// Without this argument lockMode stays INIT1 and the titles keep their layout values until
		// update is called elsewhere.
		if(arguments?.getBoolean("update") == true) {
			update()
		}
	}

	fun onCancel(view:View) {
		binding.regPinForeground.visibility = View.GONE
		binding.pinTopClose.visibility = View.GONE
		showErrorAlert(this, viewModel.type.value, FIDO_AUTHENTICATOR.PASSCODE, FidoError.USER_CANCEL, viewModel.handler)
	}

	fun onClick(v: View) {
		if (waiting) {
			NAFidoLog.log(">>> waiting ~~~~");
			return
		}
		when (v.id) {
			// Each listed key appends its view tag, which must be a String or the cast throws;
			// lockscreen_num12 acts as backspace.
			R.id.lockscreen_num01, R.id.lockscreen_num02, R.id.lockscreen_num03, R.id.lockscreen_num04, R.id.lockscreen_num05, R.id.lockscreen_num06, R.id.lockscreen_num07, R.id.lockscreen_num08, R.id.lockscreen_num09, R.id.lockscreen_num11 -> addPassword(v.tag as String)

			R.id.lockscreen_num12 -> removePassword()
		}
	}

	private fun addPassword(password: String) {
		NAFidoLog.logT("PinFragment addPassword()")
		when (lockMode) {
			Mode.INIT1, Mode.CHANGE_PASSWORD1 -> {
				// 패스워드를 변경하거나 처음 만드는 경우
				NAFidoLog.log(">>> INIT1, CHANGE_PASSWORD1")
				mPassword1.append(password);
				val len = mPassword1.length
				if (len > 0) {
					updateView()
					// Slot index is length minus one, so the sixth digit fills slot 5 before the
					// step below runs.
					mPasswordImage[len - 1]?.setImageResource(R.drawable.num_point)
				}
				NAFidoLog.log(">>> mPassword1 length = $len")

				if (len >= PASSWORD_COUNT) {
					waiting = true;
					handler.postDelayed({
						// After 500 ms the first entry is kept and the pad switches to the repeat
						// entry, with the dots cleared for it.
						lockMode = if (lockMode === Mode.INIT1) Mode.INIT2 else Mode.CHANGE_PASSWORD2
						clearPasswordImage()
						updateView()
						waiting = false;
					}, 500)
				}
			}

			Mode.INIT2, Mode.CHANGE_PASSWORD2 -> {
				// 패스워드를 변경 두번째 체크인 경우
				NAFidoLog.log(">>> INIT2, CHANGE_PASSWORD2")
				mPassword2.append(password);
				val len = mPassword2.length
				if (len > 0) {
					updateView()
					mPasswordImage[len - 1]?.setImageResource(R.drawable.num_point)
				}
				NAFidoLog.log(">>> mPassword2 length = $len")

				if (len >= PASSWORD_COUNT) {
					waiting = true
					handler.postDelayed({
						val pass1 = mPassword1.toString()
						val pass2 = mPassword2.toString()

						// Both entries must be equal; the PIN is then hashed and stored on the
						// PASSCODE value before check runs a second later, still with waiting set.
						if ( pass1 != "" && pass1 == pass2) {
							var lock = FIDO_AUTHENTICATOR.PASSCODE
							var hash = FidoCertificate.hash(pass2)
							// lock is a reference to FIDO_AUTHENTICATOR.PASSCODE itself, so this
							// data is visible to anything reading that value afterwards.
							lock.data = hash
							viewModel.handler.postDelayed({
								check(this, this@PinFragment::showProgress, this@PinFragment::hideProgress, viewModel.type.value ?: 0, lock)
								waiting = false
							}, 1000)

						} else {
							// Shows the attempt number before count is increased: with count at 0
							// the message ends in "(… 1/5)".
							val message = resources.getString(R.string.fido_pin_mismatch_password_message2) + "\n(" + resources.getString(R.string.fido_error_count) + " " + (count +
									1) + "/" + AUTH_CHECKCOUNT + ")"

							count++
							mMessage.text = message

							shakePasswordImage(object : Runnable {

								override fun run() {
									// Both buffers are discarded, so a failed repeat sends the
									// user back to entering the first PIN again.
									lockMode = if (lockMode === Mode.INIT2) Mode.INIT1 else Mode.CHANGE_PASSWORD1
									mPassword1 = StringBuilder()
									mPassword2 = StringBuilder()
									clearPasswordImage()
									waiting = false;
									// Checked after the reset, so the fifth mismatch (count 5
									// against AUTH_CHECKCOUNT 5) hides the pad and reports
									// PIN_AUTH_COUNT.
									if( count >= AUTH_CHECKCOUNT) {
										binding.regPinForeground.visibility = View.GONE
										binding.pinTopClose.visibility = View.GONE
										showErrorAlert(this@PinFragment, viewModel.type.value, FIDO_AUTHENTICATOR.PASSCODE, FidoError.PIN_AUTH_COUNT, viewModel.handler)
									}
								}
							})
						}

					}, 500)
				}
			}

			Mode.CONFIRM -> {
				// PIN 으로 인증 확인인 경우
				NAFidoLog.log(">>> CONFIRM1")
				mPassword1.append(password);
				val len = mPassword1.length
				if (len > 0) {
					updateView()
					mPasswordImage[len - 1]?.setImageResource(R.drawable.num_point)
				}
				NAFidoLog.log(">>> mPassword1 length = $len")

				if (len >= PASSWORD_COUNT) {
					waiting = true
					// Unlike the registration path, the comparison runs immediately; only the call
					// to check is delayed by one second.
					val input = mPassword1.toString()
					val hash = FidoCertificate.hash(input)

					if(confirmData != "" && confirmData == hash) {
						viewModel.handler.postDelayed({
							check(this,this@PinFragment::showProgress, this@PinFragment::hideProgress, viewModel.type.value ?: 0, FIDO_AUTHENTICATOR.PASSCODE)
							waiting = false
						}, 1000)
					} else {
						val message = resources.getString(R.string.fido_pin_mismatch_password_message1) + "\n(" + resources.getString(R.string.fido_error_count) + " " + (count + 1) +
								"/" + AUTH_CHECKCOUNT + ")"

						count++
						mMessage.text = message

						shakePasswordImage(object : Runnable {

							override fun run() {
								clearPasswordImage()
								updateView()
								// Only mPassword1 is used in CONFIRM, so it alone is reset before
								// the next try.
								mPassword1 = StringBuilder()
								waiting = false
								if( count >= AUTH_CHECKCOUNT) {
									binding.regPinForeground.visibility = View.GONE
									binding.pinTopClose.visibility = View.GONE
									showErrorAlert(this@PinFragment, viewModel.type.value, FIDO_AUTHENTICATOR.PASSCODE, FidoError.PIN_AUTH_COUNT, viewModel.handler)
								}
							}
						})
					}
				}
			}
		}
	}

	internal fun clearPasswordImage() {
		for( i in 0 ..< PASSWORD_COUNT ) {
			mPasswordImage[i]?.setImageResource(R.drawable.num_line)
		}
	}

	/**
	 * Clears the last digit of the buffer that the current mode is filling and turns its slot back
	 * to a line; an empty buffer is left alone.
	 */
	private fun removePassword() {
		NAFidoLog.logT("PinFragment removePassword()")
		when (lockMode) {
			Mode.INIT1, Mode.CHANGE_PASSWORD1 -> {
				val len = mPassword1.length
				if (len > 0) {
					mPassword1.deleteCharAt(len - 1);
					mPasswordImage[len - 1]?.setImageResource(R.drawable.num_line)
				}
			}

			Mode.INIT2, Mode.CHANGE_PASSWORD2 -> {
				val len = mPassword2.length
				NAFidoLog.log(">>> len = $len")
				if (len > 0) {
					NAFidoLog.log(">>> len = ${len - 1}")
					mPassword2.deleteCharAt(len - 1);
					mPasswordImage[len - 1]?.setImageResource(R.drawable.num_line)
				}
			}

			Mode.CONFIRM -> {
				val len = mPassword1.length
				if (len > 0) {
					mPassword1.deleteCharAt(len - 1);
					mPasswordImage[len - 1]?.setImageResource(R.drawable.num_line)
				}
			}
		}
	}

	/**
	 * runner runs from onAnimationEnd, so state resets and the lockout check happen only after the
	 * shake finishes, while waiting still blocks taps.
	 */
	internal fun shakePasswordImage(runner: Runnable) {
		var vibrator: Vibrator?

		var anim: Animation = AnimationUtils.loadAnimation(context, R.anim.shake)
		anim.setAnimationListener(object: Animation.AnimationListener {
			override fun onAnimationEnd(animation: Animation) {
				runner.run()
			}

			override fun onAnimationRepeat(animation: Animation) {

			}

			override fun onAnimationStart(animation: Animation) {

			}
		})

		// Clearing before the animation starts means the entered dots disappear during the shake
		// rather than after it.
		clearPasswordImage()

		for(i in 0 ..< PASSWORD_COUNT) {
			mPasswordImage[i]?.startAnimation(anim)
		}

		// With no attached context the vibration is skipped; the duration is 300 ms.
		vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
		vibrator?.vibrate(300)

	}

	/**
	 * Refreshes the labels for lockMode; the second-entry modes change only the message and keep
	 * the title set by the first entry.
	 */
	private fun updateView() {
		when (lockMode) {
			Mode.INIT1 -> {
				mTilte.setText(R.string.fido_authenticator_pin1)
				mMessage.setText(R.string.fido_pin_input_password_message)
			}
			Mode.INIT2 -> {
				mMessage.setText(R.string.fido_pin_confirm_password_message)
			}
			Mode.CONFIRM -> {
				mTilte.setText(R.string.fido_authenticator_pin2)
				mMessage.setText(R.string.fido_pin_input_password_message)
			}
			Mode.CHANGE_PASSWORD1 -> {
				mTilte.setText(R.string.fido_authenticator_pin1)
				mMessage.setText(R.string.fido_pin_input_password_message)
			}
			Mode.CHANGE_PASSWORD2 -> {
				mMessage.setText(R.string.fido_pin_confirm_password_message)
			}
		}
	}

	/**
	 * Type 0 starts a new PIN (INIT1). Any other type switches to CONFIRM against the view
	 * model's confirm data. count is not reset here.
	 */
	override fun update() {
		NAFidoLog.logT("PinFragment update()")
		NAFidoLog.log("type = ${viewModel.type.value}")
		NAFidoLog.log("waiting = ${waiting}")
		// Restores the pad and close button, which onCancel, showProgress and the lockout path
		// hide.
		binding.regPinForeground.visibility = View.VISIBLE
		binding.pinTopClose.visibility = View.VISIBLE
		
		if(viewModel.type.value == 0) {
			mTilte.text = getText(R.string.fido_authenticator_pin1)
			binding.regPinBackgroundTitle.text = getText(R.string.fido_authenticator_pin3)
			lockMode = Mode.INIT1

		} else if(viewModel.type.value == 1) {
			mTilte.text = getText(R.string.fido_authenticator_pin2)
			binding.regPinBackgroundTitle.text = getText(R.string.fido_authenticator_pin4)
			// Without confirm data in the view model this stays empty, and the CONFIRM check then
			// rejects every entry.
			confirmData = viewModel.confirmData.value ?: ""
			lockMode = Mode.CONFIRM

		} else {
			mTilte.text = getText(R.string.fido_authenticator_pin2)
			binding.regPinBackgroundTitle.text = getText(R.string.fido_authenticator_pin4)
			confirmData = viewModel.confirmData.value ?: ""
			lockMode = Mode.CONFIRM

		}
		// Each call starts a fresh entry: slots back to lines and both buffers emptied.
		clearPasswordImage()
		mPassword1 = StringBuilder()
		mPassword2 = StringBuilder()
	}

	/**
	 * Passed to check as a callback; it hides the pad and close button and shows the spinner while
	 * check works.
	 */
	fun showProgress() {
		binding.regPinForeground.visibility = View.GONE
		binding.pinTopClose.visibility = View.GONE
		binding.pinProgress.visibility = View.VISIBLE
	}

	fun hideProgress() {
		binding.pinProgress.visibility = View.GONE
	}

}
