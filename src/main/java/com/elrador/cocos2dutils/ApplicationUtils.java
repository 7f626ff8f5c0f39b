/*
 * Static helpers report locale, time zone, version, identifier and screen-inset facts, change the
 * current activity's window flags, and launch store, mail and clipboard actions. Most reach the
 * app through the context returned by AppActivity.getContext or Cocos2dxActivity.getContext,
 * casting it to Activity or Cocos2dxActivity, so that activity must already exist when they run.
 * No state is kept between calls. The store and mail launches go through startActivity, which logs
 * each launch and drops a null intent before handing it to the context.
 */
package com.elrador.cocos2dutils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.applovin.sdk.AppLovinSdkUtils;
import com.elrador.cpp.AppActivity;
import com.safedk.android.utils.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;

public class ApplicationUtils
{
    public static String cpp_getCurrentLocaleCode()
    {
        return Locale.getDefault().toString();
    }

    public static String cpp_getCurrentCountry()
    {
        return Locale.getDefault().getCountry();
    }

    public static int cpp_getTimezoneOffset()
    {
        TimeZone tz = TimeZone.getDefault();
        // getOffset at the current instant includes any daylight-saving shift, and the
        // milliseconds are turned into seconds, so UTC+2 gives 7200000 / 1000 = 7200.
        return tz.getOffset((new Date()).getTime()) / 1000;
    }

    public static String cpp_generateUniqueIdentifier()
    {
        return UUID.randomUUID().toString();
    }

    public static void cpp_setIdleTimerDisabled(boolean isDisabled)
    {
        if (isDisabled)
        {
            ((Activity)AppActivity.getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else
        {
            ((Activity)AppActivity.getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public static String cpp_getSystemVersion()
    {
        return android.os.Build.VERSION.RELEASE;
    }

    public static int cpp_getBuildVersion()
    {
        try
        {
            // Any failure in the package manager lookup is caught below and reported as -1 rather
            // than thrown to the caller.
            return Cocos2dxActivity.getContext().getPackageManager().getPackageInfo(Cocos2dxActivity.getContext().getPackageName(), 0).versionCode;
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    public static String cpp_getCountryEmoji(final String countryISO)
    {
        // Empty input falls back to the device's country. Locale.ROOT keeps the upper-casing
        // independent of the device language.
        final String countryCode = countryISO.isEmpty() ? ApplicationUtils.cpp_getCurrentCountry().toUpperCase(Locale.ROOT) : countryISO.toUpperCase(Locale.ROOT);

        // A flag needs two regional indicator letters
        if (countryCode.length() < 2)
            return "";

        // Shifts 'A' to 'Z' onto the regional indicator symbols that start at U+1F1E6. For
        // example, for "US", 'U' is 0x55, so 0x55 - 0x41 + 0x1F1E6 gives 0x1F1FA. Characters after
        // the second are ignored.
        final int firstSymbol = Character.codePointAt(countryCode, 0) - 0x41 + 0x1F1E6;
        final int secondSymbol = Character.codePointAt(countryCode, 1) - 0x41 + 0x1F1E6;

        // Both code points are computed before this check, but they are only turned into text when
        // both characters are letters. Otherwise the result is empty.
        if (Character.isLetter(countryCode.charAt(0)) && Character.isLetter(countryCode.charAt(1)))
            return new String(Character.toChars(firstSymbol)) + new String(Character.toChars(secondSymbol));
        else
            return "";
    }

    public static String cpp_getDeviceUniqueIdentifier()
    {
        try
        {
            // The ANDROID_ID string is hashed, and its bytes come from the platform default
            // charset.
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(Settings.Secure.getString(AppActivity.getContext().getContentResolver(), Settings.Secure.ANDROID_ID).getBytes());
            byte[] mdbytes = md.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < mdbytes.length; i++)
            {
                // Each byte is written without zero padding, so 0x0A becomes "a". The output
                // length varies, up to 32 chars.
                sb.append(Integer.toHexString(0xFF & mdbytes[i]));
            }
            return sb.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }

        // Reached only when the MD5 algorithm is unavailable.
        return "";
    }

    public static float cpp_getTopPadding()
    {
        Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();

        // From API 28 the display cutout's safe top inset in pixels is used directly. Older
        // versions estimate the padding from the status bar height.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
        {
            // getRootWindowInsets returns null before the view is attached, which gives 0.
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            android.view.DisplayCutout displayCutout = (insets == null) ? null : insets.getDisplayCutout();

            return (displayCutout == null) ? 0.0f : displayCutout.getSafeInsetTop();
        }
        else
        {
            // Looks up the framework's status_bar_height dimension by name. An id of 0 means it
            // was not found, so no padding is reported.
            int identifier = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (identifier <= 0)
            {
                return 0.0f;
            }
            float heightPX                       = activity.getResources().getDimension(identifier);
            DisplayMetrics displayMetrics        = activity.getResources().getDisplayMetrics();
            // The status bar height in dp. For example, 72px at density 3 gives 24dp.
            int statusBarHeightDP                = (int)(heightPX / displayMetrics.density);

            // Only the part of the status bar taller than 24dp counts as padding. A 24dp bar gives
            // 0 and returns 0, while a 32dp bar leaves 8dp.
            statusBarHeightDP -= 24;

            if (statusBarHeightDP <= 0)
            {
                return 0.0f;
            }

            // The remaining dp value is converted back to pixels for the current context, so both
            // branches return pixels.
            return AppLovinSdkUtils.dpToPx(AppActivity.getContext(), statusBarHeightDP);
        }
    }

    public static float cpp_getBottomPadding()
    {
        // Before API 28 there is no cutout information, so the bottom padding is always 0.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
        {
            Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            android.view.DisplayCutout displayCutout = (insets == null) ? null : insets.getDisplayCutout();

            return (displayCutout == null) ? 0.0f : displayCutout.getSafeInsetBottom();
        }
        else {
            return 0;
        }
    }

    public static String cpp_toUppercase(final String input)
    {
        // Uses the default locale, unlike cpp_getCountryEmoji, so the result can vary with the
        // device language, for example for 'i' under Turkish rules.
        return input.toUpperCase();
    }

    public static String cpp_toLowercase(final String input)
    {
        return input.toLowerCase();
    }

    public static void cpp_askReview(final String bundleIdentifier)
    {
        try
        {
            // The market: scheme opens an installed store app. When nothing handles it, the web
            // store page is opened instead.
            startActivity(AppActivity.getContext(), new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + bundleIdentifier)));
        }
        catch (ActivityNotFoundException anfe)
        {
            startActivity(AppActivity.getContext(), new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + bundleIdentifier)));
        }
    }

    public static void cpp_openEmail(final String email, final String subject)
    {
        // Only the subject is URI-encoded; the address is inserted as given.
        String uriText =
                "mailto:" + email +
                "?subject=" + Uri.encode(subject);

        // ACTION_SENDTO with a mailto URI limits the choice to apps that handle that scheme.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse(uriText));

        try
        {
            startActivity(AppActivity.getContext(), emailIntent);
        }
        catch (ActivityNotFoundException e)
        {
            // Cannot send email for some reason
        }
    }

    public static void cpp_copyToClipboard(final String text)
    {
        ClipboardManager clipboard = (ClipboardManager)AppActivity.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", text);
        clipboard.setPrimaryClip(clip);
    }

    public static void startActivity(Context context, Intent intent)
    {
        // The fixed log line is written on every call, including when the intent is null.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
        {
            return;
        }
        context.startActivity(intent);
    }
}
