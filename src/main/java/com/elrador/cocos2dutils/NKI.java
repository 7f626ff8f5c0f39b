/*
 * Shows an input field when native code asks for one, and reports edits and the end of input back
 * to native code by request id. cpp_oK takes the next id from the singleton's counter and posts
 * createInput to the UI thread, then returns the id at once. createInput puts an EditText inside a
 * full-screen, clickable InputOverlay, records the pair in inputViews, adds the overlay to the
 * content view and asks for the soft keyboard. Each text change sends the whole text to cDUT. A
 * Done action or any touch on the overlay calls dismissKeyboard, which drops the map entry before
 * it calls cDH, so only the first of these reaches native code.
 */
package com.elrador.cocos2dutils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;

public class NKI {
    /**
     * Created lazily by getInstance with no locking; the native entry point and the UI-thread
     * callbacks all share this one object.
     */
    private static NKI instance;
    private Cocos2dxActivity activity;

    /**
     * Holds each live input field with the overlay that contains it. An entry exists from creation
     * until the first dismissal, and dismissKeyboard acts only while it exists.
     */
    private HashMap<EditText, InputOverlay> inputViews;
    /**
     * Counts every request made in the process, so ids start at 1 and are never handed out twice.
     */
    private int requestCount;

    private NKI() {
        inputViews = new HashMap<>();
        requestCount = 0;
        // The cast needs Cocos2dxActivity.getContext() to return the activity itself.
        activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
    }

    /**
     * Returns the id before the view exists, so native code can match later cDUT and cDH calls to
     * this request. typeId picks the keyboard variant as in createInput.
     */
    public static int cpp_oK(int typeId, String defaultText) {
        return NKI.getInstance().scheduleInput(typeId, defaultText);
    }

    /**
     * Native code is told first, once per request. Hiding the keyboard and removing the overlay
     * run on the main looper 200 ms later.
     */
    private void dismissKeyboard(final EditText view, final int requestId) {
        // remove returns the overlay only on the first call for this view, which makes every later
        // call a no-op.
        final InputOverlay overlay = inputViews.remove(view);
        if (overlay == null)
            return;
        cDH(requestId);

        // Delay overlay dismissal -----------------------------------------------------------------
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                // Only hide the keyboard if the edittext is focused
                if (view.hasFocus()) {
                    InputMethodManager imm = (InputMethodManager) Cocos2dxActivity.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // This is the same content view that createInput added the overlay to.
                ViewGroup vg = activity.findViewById(android.R.id.content);
                // The overlay already left the map when the dismissal began, so a second Done or
                // touch meanwhile does nothing.
                vg.removeView(overlay);
            }
        }, 200);
    }

    public static NKI getInstance() {
        if (instance == null) {
            instance = new NKI();
        }
        return instance;
    }

    /**
     * Only IME_ACTION_DONE is consumed; for any other action it returns false and leaves the
     * action to the EditText's default handling.
     */
    private boolean onEditorAction(final EditText editText, final int requestId, TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            this.dismissKeyboard(editText, requestId);
            handled = true;
        }
        return handled;
    }

    private void createInput(String text, int displayType, final int requestId) {
        final EditText editText = new EditText(Cocos2dxActivity.getContext());
        // The text is set before the watcher is attached, so the default text is not sent through
        // cDUT.
        editText.setText(text);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // 1 masks the characters as a password, 2 uses the email layout, and 0 or any other value
        // gives plain text. Every variant turns suggestions off.
        switch (displayType) {
            case 1:
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                break;
            case 2:
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                break;
            case 0:
            default:
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        editText.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {Log.d("afterTextChanged: ", "");}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {Log.d("beforeTextChanged: ", "");}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Sends the full current text, not the changed range, so typing "ab" into an empty
                // field gives cDUT(id, "a") and then cDUT(id, "ab").
                cDUT(requestId, editText.getText().toString());
            }
        });

        editText.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            return onEditorAction(editText, requestId, v, actionId, event);
        });

        InputOverlay overlay = new InputOverlay(Cocos2dxActivity.getContext(), editText, requestId);

        // The overlay matches the content view and is clickable, so touches outside the keyboard
        // reach its onTouchEvent instead of the views beneath it.
        overlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.setClickable(true);

        LinearLayout container = new LinearLayout(Cocos2dxActivity.getContext());
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.setVisibility(View.INVISIBLE);
        container.addView(editText);

        overlay.addView(container);

        // The entry is registered before the overlay is attached, so a touch that arrives right
        // after attaching already finds it.
        inputViews.put(editText, overlay);
        ViewGroup vg = activity.findViewById(android.R.id.content);
        vg.addView(overlay);

        // Show keyboard
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) Cocos2dxActivity.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);

        Log.d("DISPLAY KEYBOARD", "NOW");
    }

    private int scheduleInput(final int typeId, final String defaultText) {
        // Increments on the caller's thread, while createInput runs later on the UI thread with
        // the value captured here.
        requestCount++;
        final int requestId = requestCount;

        // Views may only be built on the UI thread, so creation is posted there with this id.
        activity.runOnUiThread(() -> {
            createInput(defaultText, typeId, requestId);
        });

        return requestId;
    }

    /**
     * Full-screen layer that holds one input and ends that request on any touch it receives.
     */
    public class InputOverlay extends LinearLayout {
        private EditText editText;
        private int requestId;

        public InputOverlay(Context context, EditText editText, int requestId) {
            super(context);
            this.editText = editText;
            this.requestId = requestId;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            NKI.getInstance().dismissKeyboard(editText, requestId);
            // Returns false, leaving the touch unconsumed once the dismissal has started.
            return false;
        }
    }

    public native void cDUT(int requestId, String value);

    public native void cDH(int requestId);
}
