/*
 * Shows a loading screen: the content_loading layout is inflated with data binding and bound to
 * the view model and fragment, and Glide loads the loading_type2 drawable into loadingImage.
 */
package com.cyvotec.naonpasslib.fido.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil

import com.bumptech.glide.Glide
import com.cyvotec.naonpasslib.R
import com.cyvotec.naonpasslib.databinding.ContentLoadingBinding

class LoadingFragment : FidoFragment() {
    private lateinit var binding: ContentLoadingBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.content_loading,container, false)
        val view = binding.root as ViewGroup

        binding.viewmodel = viewModel
        binding.fragment = this

        binding.lifecycleOwner = viewLifecycleOwner

        // Glide is skipped when context is null, which leaves the image empty.
        context?.let { Glide.with(it).load(R.drawable.loading_type2).into(binding.loadingImage) }

        return view
    }
}
