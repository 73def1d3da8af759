/*
 * Shows a WebView's custom view, such as fullscreen video, by wrapping it in a black container
 * that swallows touches. The container is added to the activity's decor view, and the window's
 * fullscreen flag is set. onShowCustomView saves the requested orientation and stores the view and
 * its callback. onHideCustomView undoes these steps: it clears the flag, removes the container,
 * tells the WebView the view is hidden and restores the orientation. A non-null customView marks
 * the fullscreen state, so only one custom view is shown at a time.
 */
package com.cyvotec.gwoneui.webkit;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

public class CustomViewChromeClient extends WebChromeClient {

    /**
     * Activity whose window and decor view host the custom view; it is set once in the
     * constructor.
     */
    private Activity activity = null;
    private View customView;
    private FrameLayout fullscreenContainer;
    private CustomViewCallback customViewCallback;
    private int originalOrientation;
    private static final FrameLayout.LayoutParams fullscreenParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

    public CustomViewChromeClient(Activity activity) {
        this.activity = activity;
    }

    private static class FullscreenContainer extends FrameLayout {

        public FullscreenContainer(Context context) {
            super(context);
            setBackgroundColor(ContextCompat.getColor(context, android.R.color.black));
        }

        /**
         * Consumes every touch so taps never reach the WebView underneath the overlay.
         */
        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            return true;
        }
    }

    private void setFullscreenFlag(boolean useFullscreen) {
        Window window = this.activity.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        if (useFullscreen) {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            // Leaving fullscreen also resets the custom view's system UI flags, so bars hidden by
            // the page come back.
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            if (customView != null) {
                customView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }

        }
        // Changes to the attribute copy take effect only once they are written back to the window.
        window.setAttributes(layoutParams);
    }

    @Override
    public void onHideCustomView() {
        if (customView == null) {
            // Not in fullscreen mode: Do nothing.
            return;
        }
        setFullscreenFlag(false);
        // The decor view is cast to FrameLayout; this is the same parent the container was added
        // to when it was shown.
        FrameLayout decor = (FrameLayout) this.activity.getWindow().getDecorView();
        decor.removeView(fullscreenContainer);
        // Clearing customView is what lets the next onShowCustomView proceed instead of being
        // rejected.
        fullscreenContainer = null;
        customView = null;
        customViewCallback.onCustomViewHidden();
        // Restores the orientation saved when the view was shown.
        this.activity.setRequestedOrientation(originalOrientation);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (customView != null) {
            // Already in fullscreen mode: reject the new view.
            callback.onCustomViewHidden();
            return;
        }
        originalOrientation = this.activity.getRequestedOrientation();
        FrameLayout decor = (FrameLayout) this.activity.getWindow().getDecorView();
        fullscreenContainer = new FullscreenContainer(this.activity);

        fullscreenContainer.addView(view, fullscreenParams);
        decor.addView(fullscreenContainer, fullscreenParams);
        customView = view;
        setFullscreenFlag(true);

        customViewCallback = callback;
        super.onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // The requested orientation is ignored; the two-argument overload does all the work.
        onShowCustomView(view, callback);
    }
}
