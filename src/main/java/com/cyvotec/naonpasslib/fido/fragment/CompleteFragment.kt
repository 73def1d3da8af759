/*
 * Completion screen of the registration flow, sharing the activity's PagerViewModel through
 * FidoFragment. It binds the view model and itself into content_complete. It shows the chosen
 * authenticator's icon when the view model holds one. With autoClose set, it posts message 11 to
 * the view model's handler after 1500 ms, so the flow moves on without a tap.
 */
package com.cyvotec.naonpasslib.fido.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil

import com.cyvotec.naonpasslib.R
import com.cyvotec.naonpasslib.databinding.ContentCompleteBinding

/**
 * Shown once an authenticator is registered; with autoClose it ends the flow as a success.
 */
class CompleteFragment : FidoFragment("CompleteFragment") {
    private lateinit var binding: ContentCompleteBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.content_complete, container, false)

        binding.viewmodel = viewModel
        binding.fragment = this
        // Lets LiveData-backed expressions in the layout update while this view is alive.
        binding.lifecycleOwner = viewLifecycleOwner

        viewModel.authenticator.value?.let {
            binding.completeImage.setImageResource(it.iconRes)
        }
        binding.completeTopTitle.setText(R.string.fido_complete_reg)

        if (viewModel.autoClose) {
            // Posted through the view model's shared handler, not tied to this view, so it arrives
            // after 1500 ms whatever happens to the view meanwhile.
            viewModel.handler.sendEmptyMessageDelayed(11, 1500)
        }
        return binding.root
    }
}
