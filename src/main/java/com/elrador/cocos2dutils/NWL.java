/*
 * Shows and hides named full-screen loading overlays for native code. cpp_s and cpp_h move to the
 * UI thread, where showOverlay and hideOverlay keep the static overlays map in step with the
 * content view. Each name maps to at most one overlay, so showing a name that already exists or
 * hiding an unknown name does nothing. Both directions fade over 300 ms. On hide, the name leaves
 * the map at once, but the view leaves only when its fade ends.
 */
package com.elrador.cocos2dutils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;

public class NWL {
    /**
     * Read and written only on the UI thread, through runOnUiThread in cpp_s and cpp_h.
     */
    private static HashMap<String, FrameLayout> overlays = new HashMap<>();

    // Hides a standard loading overlay with a given identifier
    private static void hideOverlay(String name, Cocos2dxActivity activity) {
        if (overlays.containsKey(name)) {
            ViewGroup vg = activity.findViewById(android.R.id.content);

            final FrameLayout overlay = overlays.get(name);

            // Removed before the fade starts, so showing the same name during the 300 ms fade
            // builds a new overlay alongside the one that is fading out.
            overlays.remove(name);

            overlay.animate().setDuration(300).alpha(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    vg.removeView(overlay);
                }
            });
        }
    }

    public static void cpp_h(final String name) {
        final Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        activity.runOnUiThread(() -> {
            hideOverlay(name, activity);
        });
    }

    public static void cpp_s(final String name) {
        final Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        activity.runOnUiThread(() -> {
            showOverlay(name, activity);
        });
    }

    private static void showOverlay(String name, Cocos2dxActivity activity) {
        if (!overlays.containsKey(name)) {
            ViewGroup vg = activity.findViewById(android.R.id.content);

            FrameLayout overlay = new FrameLayout(Cocos2dxActivity.getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            overlay.setLayoutParams(params);
            // Clickable, so touches meant for the views beneath are absorbed while the overlay is
            // up.
            overlay.setClickable(true);

            FrameLayout dimView = new FrameLayout(Cocos2dxActivity.getContext());
            dimView.setLayoutParams(params);
            dimView.setBackgroundColor(Color.BLACK);
            // Black at 0.7 alpha dims the screen behind the spinner.
            dimView.setAlpha(0.7f);

            ProgressBar bar = new ProgressBar(Cocos2dxActivity.getContext(), null, android.R.attr.progressBarStyleLarge);
            bar.setIndeterminate(true);
            bar.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams barLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            barLayout.gravity = Gravity.CENTER;
            bar.setLayoutParams(barLayout);

            overlay.addView(dimView);
            overlay.addView(bar);

            // The name is recorded before the view is attached; this entry is what blocks a
            // duplicate show.
            overlays.put(name, overlay);

            vg.addView(overlay);

            // Starts fully transparent, so the animation to 1 fades it in over 300 ms.
            overlay.setAlpha(0);
            overlay.setVisibility(View.VISIBLE);
            overlay.animate().setDuration(300).alpha(1);
        }
    }
}
