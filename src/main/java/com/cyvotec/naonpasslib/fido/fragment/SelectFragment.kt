/*
 * Lets the user pick an authenticator and reports the choice through viewModel.handler. update
 * fills up to ten consecutive buttons from allowedAuthenticators and hides the rest.
 * onSelectAuthenticator sends a Message carrying the tapped button's tag. onCancel records
 * USER_CANCEL before sending code 10. update reads the binding, so it must run after onCreateView,
 * as onActivityCreated does.
 */
package com.cyvotec.naonpasslib.fido.fragment

import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil

import com.cyvotec.naonpasslib.R
import com.cyvotec.naonpasslib.databinding.ContentSelectBinding
import com.cyvotec.naonpasslib.fido.common.NAFidoLog
import com.cyvotec.naonpasslib.fido.datastore.FIDO_AUTHENTICATOR
import com.cyvotec.naonpasslib.fido.datastore.FidoError

class SelectFragment : FidoFragment("SelectFragment") {
	private lateinit var binding: ContentSelectBinding

	fun onCancel(view: View) {
		// The error is stored before the message is sent, so the handler sees USER_CANCEL in the
		// response info.
		passManager.mResponseInfo.setFidoError(FidoError.USER_CANCEL)
		viewModel.handler.sendEmptyMessage(10)
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		update()
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		binding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.content_select,container, false)
		val view = binding.root as ViewGroup

		binding.viewmodel = viewModel
		binding.fragment = this

		binding.lifecycleOwner = viewLifecycleOwner

		return view
	}

	fun onSelectAuthenticator(view: View) {
		NAFidoLog.logT("SelectFragment onSelectAuthenticator()")

		// obj carries the FIDO_AUTHENTICATOR that setAuthenticators put on the button's tag.
		val msg: Message = Message.obtain()
		msg.obj = view.tag
		// For type 0 the message code depends on the authenticator (3, 4 or 5), and an unmatched
		// tag is sent with what left at 0. For type 1 it is always arg1=1 and what=8. For any
		// other type nothing is sent.
		if (viewModel.type.value == 0) {

			if (view.tag == FIDO_AUTHENTICATOR.FINGERPRINT) {
				msg.what = 3
			} else if (view.tag == FIDO_AUTHENTICATOR.PASSCODE) {
				msg.what = 4
			} else if (view.tag == FIDO_AUTHENTICATOR.PATTERN) {
				msg.what = 5
			}
			viewModel.handler.sendMessage(msg)
		} else if(viewModel.type.value == 1){
			msg.arg1 = 1
			msg.what = 8
			viewModel.handler.sendMessage(msg)
		}
	}

	fun setAuthenticators(view: ConstraintLayout, authenticators: List<String>?) {
		NAFidoLog.logT("setAuthenticators ()")
		authenticators?.let {
			// Button ids are reached as fido_select_auth0 plus the index, so the ids must be
			// consecutive; for example, the third authenticator uses fido_select_auth0 + 2.
			for (index in 0 until it.size) {
				val authenticator = FIDO_AUTHENTICATOR.parse(it[index])
				view.findViewById<Button>(R.id.fido_select_auth0 + index).setText(authenticator.nameRes)
				view.findViewById<Button>(R.id.fido_select_auth0 + index).setCompoundDrawablesWithIntrinsicBounds(0, authenticator.iconRes, 0, 0)
				(view.findViewById(R.id.fido_select_auth0 + index) as Button).tag = authenticator
			}
			// Hide the remaining unused buttons
			for (i in  it.size until 10) {
				// The safe call skips ids with no button; with three authenticators, buttons 3
				// through 9 are hidden. A null list changes nothing.
				view.findViewById<Button>(R.id.fido_select_auth0 + i)?.visibility = View.GONE
			}
		}
	}

	override fun update() {
		super.update()
		setAuthenticators(binding.selectAuthenticatorRoot, viewModel.allowedAuthenticators.value)
	}
}
