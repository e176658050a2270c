/*
 * Runs the Capacitor bridge activity with edge-to-edge drawing and gives its web view a chrome
 * client that shows web content's fullscreen requests, such as fullscreen video, over the whole
 * window. The client holds the fullscreen view and its callback as state shared by the show and
 * hide handlers. Showing adds the view to the window's decor view and hides the system bars.
 * Hiding removes the view, notifies the callback and brings the bars back. Only one such view is
 * held at a time.
 */
package com.dalvilix.selnetia;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import androidx.activity.EdgeToEdge;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);

        getBridge().getWebView().setWebChromeClient(new FullscreenWebChromeClient(getBridge()));
    }

    private class FullscreenWebChromeClient extends BridgeWebChromeClient {
        private View customView;
        private CustomViewCallback customViewCallback;

        FullscreenWebChromeClient(Bridge bridge) {
            super(bridge);
        }

        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second request while a view is already showing is refused at once by reporting it
            // hidden, so the first view and its callback stay in place.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            customView = view;
            customViewCallback = callback;

            // The decor view sits above the activity's content, so a view added here with full
            // width and height covers the web view.
            FrameLayout decor = (FrameLayout) getWindow().getDecorView();
            decor.addView(customView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            WindowInsetsControllerCompat windowInsetsController =
                    WindowCompat.getInsetsController(MainActivity.this.getWindow(), MainActivity.this.getWindow().getDecorView());
            // With this behavior an edge swipe shows the bars only briefly, and the view stays
            // fullscreen.
            windowInsetsController.setSystemBarsBehavior(
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
        }

        @Override
        public void onHideCustomView() {
            // A hide with no prior show, or a repeated hide, does nothing.
            if (customView == null) {
                return;
            }

            FrameLayout decor = (FrameLayout) getWindow().getDecorView();
            decor.removeView(customView);
            customView = null;

            // Clearing the callback after it is called means it fires at most once for each shown
            // view.
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
            }

            WindowCompat.getInsetsController(MainActivity.this.getWindow(), MainActivity.this.getWindow().getDecorView())
                    .show(WindowInsetsCompat.Type.systemBars());
        }
    }
}
