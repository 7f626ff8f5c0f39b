/*
 * Static helpers called from native code for device, app and locale queries, plus a few actions:
 * opening a store page or mail composer, copying to the clipboard, haptics, keeping the screen on,
 * HTTP requests, and HMAC signing of the app's bundled .so files. Most methods read state on
 * demand through Cocos2dxActivity.getContext(), and several cast it to Cocos2dxActivity, so they
 * need that activity to exist. cpp_mHR runs its request on a new thread and reports back only
 * through the native cMHR callback. Window flag changes are posted to the UI thread, and activity
 * launches go through the shared startActivity helper.
 */
package com.elrador.cocos2dutils;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.view.DisplayCutout;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.applovin.sdk.AppLovinSdkUtils;
import com.safedk.android.utils.Logger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class AU
{
    public static native void cTDCN();
    /**
     * Callback for cpp_mHR: receives the caller's request ID, the HTTP status (or -1 or -2 on
     * failure), the response headers as JSON, the body, and an error message that is empty on
     * success.
     */
    public static native void cMHR(String requestId, long responseCode, String headerJsonString, String body, String error);
    /**
     * Starts false and is set to true by cpp_rFTCN; no method in this class sets it back to false.
     */
    public static boolean enabled = false;

    /**
     * Computes an HMAC-SHA256 over the whole stream keyed by key, then stores the Base64 digest
     * without line breaks in obj under entryName, replacing any earlier value for that name. The
     * stream is left open; each caller closes it.
     */
    private static void putHmacSignature(InputStream file, String entryName, byte[] key, JSONObject obj) throws NoSuchAlgorithmException, InvalidKeyException, IOException, JSONException {
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(key, "HmacSHA256"));

        final int bufLen = 4096; // 4 kilobytes
        byte[] buf = new byte[bufLen];
        int nread;
        // read returns -1 at end of stream, and passing nread rather than bufLen keeps leftover
        // bytes from a short read out of the digest.
        while ((nread = file.read(buf, 0, bufLen)) != -1) {
            hmac.update(buf, 0, nread);
        }

        byte[] signature = hmac.doFinal();
        obj.put(entryName, Base64.encodeToString(signature, Base64.NO_WRAP));
    }

    /**
     * Returns the installed subset of packageNames in input order, keeping duplicates:
     * getPackageGids throws NameNotFoundException for a package it cannot find, and that package
     * is skipped. On Android 11 and later, package visibility rules can make packages not declared
     * in the manifest look absent.
     */
    public static List<String> cpp_aAOD(List<String> packageNames)
    {
        List<String> installedPackages = new ArrayList<>();
        PackageManager pm = Cocos2dxActivity.getContext().getPackageManager();
        for (String packageName : packageNames) {
            try {
                pm.getPackageGids(packageName);
                installedPackages.add(packageName);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        return installedPackages;
    }

    /**
     * Tries the market: URI first, and if no activity handles it, falls back to the Play Store web
     * URL; an ActivityNotFoundException from that second attempt propagates to the caller.
     */
    public static void cpp_aR(String packageName)
    {
        try {
            startActivity(Cocos2dxActivity.getContext(), new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(Cocos2dxActivity.getContext(), new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Replaces the current primary clip with a plain-text clip labelled "Copied Text".
     */
    public static void cpp_cTC(String sometext) {
        ClipboardManager clipboard = (ClipboardManager) Cocos2dxActivity.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", sometext);
        clipboard.setPrimaryClip(clip);
    }

    // Signs the requested native libraries with HMAC-SHA256, looking in the ABI split APKs first,
    // then in the base APK, and finally in the native library directory.
    public static String cpp_fL(Map<String, List<String>> privateLibs, byte[] key) {
        try {
            JSONObject outer = new JSONObject();

            // Only the "lib" key is read, so a map without it yields "{}".
            if (privateLibs.containsKey("lib")) {
                JSONObject privateLibSignatures = new JSONObject();
                // Primary ABI, for example arm64-v8a; split APK paths use underscores, so it
                // becomes arm64_v8a for matching against them.
                String abi = Build.SUPPORTED_ABIS[0];
                String splitAbi = abi.replaceAll("-", "_");

                boolean providedAbiFound = false;

                String[] splitSourceDirs = Cocos2dxActivity.getContext().getApplicationInfo().splitSourceDirs;
                if (splitSourceDirs != null) {
                    for (String sourceDir : splitSourceDirs) {
                        // Every split whose path contains the ABI string is scanned and sets
                        // providedAbiFound, even if reading it fails with IOException, so the base
                        // APK is then not searched.
                        if (sourceDir.contains(splitAbi)) {
                            JarFile file = null;
                            try {
                                file = new JarFile(sourceDir);
                                Enumeration<JarEntry> entries = file.entries();
                                while (entries.hasMoreElements()) {
                                    ZipEntry entry = entries.nextElement();
                                    if (!entry.isDirectory() && entry.getName().endsWith(".so")) {
                                        String libName = entry.getName();
                                        // Drops the directory part of the entry name, e.g.
                                        // lib/arm64-v8a/libfoo.so becomes libfoo.so;
                                        // File.separator is "/" on Android, matching zip entry
                                        // names.
                                        libName = libName.substring(libName.lastIndexOf(File.separator) + 1);
                                        // Matching is by exact file name; a name found in more
                                        // than one split overwrites the earlier signature.
                                        if (privateLibs.get("lib").contains(libName)) {
                                            InputStream libInputStream = file.getInputStream(entry);
                                            putHmacSignature(libInputStream, libName, key, privateLibSignatures);
                                            libInputStream.close();
                                        }
                                    }
                                }

                            } catch (IOException e) {
                            } finally {
                                if (file != null) {
                                    try {
                                        file.close();
                                    } catch (IOException e) {
                                    }
                                }
                            }

                            providedAbiFound = true;
                        }
                    }
                }

                boolean baseAbiFound = false;
                // The base APK is scanned only when no ABI split matched.
                if (!providedAbiFound) {
                    JarFile zipFile = null;
                    try {
                        String apkPath = Cocos2dxActivity.getContext().getApplicationInfo().sourceDir;
                        zipFile = new JarFile(apkPath);
                        Enumeration<JarEntry> entries = zipFile.entries();
                        while (entries.hasMoreElements()) {
                            ZipEntry entry = entries.nextElement();
                            String fullPath = entry.getName();

                            String libName = fullPath.substring(fullPath.lastIndexOf(File.separator) + 1);
                            // An entry counts when its path contains the unsplit ABI, e.g.
                            // lib/arm64-v8a/. Finding any such .so sets baseAbiFound even if none
                            // is in the requested list, which skips the directory fallback.
                            if (!entry.isDirectory() && entry.getName().contains(abi) && entry.getName().endsWith(".so")) {
                                baseAbiFound = true;
                                if (privateLibs.get("lib").contains(libName)) {
                                    InputStream libInputStream = zipFile.getInputStream(entry);
                                    putHmacSignature(libInputStream, libName, key, privateLibSignatures);
                                    libInputStream.close();
                                }
                            }
                        }
                    } catch (IOException ignored) {
                    } finally {
                        if (zipFile != null) {
                            try {
                                zipFile.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }

                // Reached only when neither APK held libraries for the ABI; libraries on disk in
                // nativeLibraryDir are listed by the .so suffix and signed by file name.
                if (!providedAbiFound && !baseAbiFound) {
                    final String nativeLibraryDir = Cocos2dxActivity.getContext().getApplicationInfo().nativeLibraryDir;
                    if (nativeLibraryDir != null) {
                        File libsDir = new File(nativeLibraryDir);
                        File[] libs = libsDir.listFiles(new FilenameFilter() {
                            public boolean accept(File dir, String name) {
                                return name.endsWith(".so");
                            }
                        });

                        for (int i = 0; i < libs.length; i++) {
                            if (!libs[i].isDirectory() && privateLibs.get("lib").contains(libs[i].getName())) {
                                FileInputStream libInputStream = new FileInputStream(libs[i].getAbsolutePath());
                                putHmacSignature(libInputStream, libs[i].getName(), key, privateLibSignatures);
                                libInputStream.close();
                            }
                        }
                    }
                }

                // Added even when nothing matched, giving {"lib":{}}.
                outer.put("lib", privateLibSignatures);
            }

            return outer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String cpp_gBI()
    {
        return Cocos2dxActivity.getContext().getPackageName();
    }


    /**
     * Returns the bottom safe inset of the display cutout in pixels on API 28 and above. It
     * returns 0 on older versions, when insets are null because the decor view is not attached
     * yet, or when there is no cutout.
     */
    public static float cpp_gBP()
    {
        float height = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            Cocos2dxActivity activity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
            WindowInsets windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();

            if (windowInsets != null) {
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                if (displayCutout != null)
                {
                    height = displayCutout.getSafeInsetBottom();
                }
            }
        }

        return height;
    }

    /**
     * Returns the app's versionCode, or -1 if the lookup throws; this int field carries only the
     * lower 32 bits of a long version code.
     */
    public static int cpp_gBV()
    {
        int versionCode = -1;
        try {
            versionCode = Cocos2dxActivity.getContext().getPackageManager()
                    .getPackageInfo(Cocos2dxActivity.getContext().getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }
        return versionCode;
    }

    /**
     * Region of the default locale, usually a two-letter code such as US, or empty when the locale
     * has no region.
     */
    public static String cpp_gCC()
    {
        return Locale.getDefault().getCountry();
    }

    // Builds the flag emoji from the two regional indicator symbols of the country code.
    public static String cpp_gCE(String countryCode)
    {
        // An empty argument falls back to the default locale's country, which can itself be empty
        // and then returns "" below.
        if (countryCode.isEmpty()) {
            countryCode = cpp_gCC();
        }
        countryCode = countryCode.toUpperCase(Locale.ROOT);
        if (countryCode.length() < 2) {
            return "";
        }
        // 0x41 is 'A' and 0x1F1E6 is regional indicator letter A, so each letter maps to its
        // indicator: for "US", 'U' (0x55) gives 0x1F1FA and 'S' (0x53) gives 0x1F1F8.
        int firstSymbol = countryCode.codePointAt(0) - 0x41 + 0x1F1E6;
        int secondSymbol = countryCode.codePointAt(1) - 0x41 + 0x1F1E6;

        // The letter check runs before the computed code points are used, so "12" returns "". Only
        // the first two characters count, so "USA" gives the same flag as "US".
        if (!Character.isLetter(countryCode.charAt(0)) || !Character.isLetter(countryCode.charAt(1))) {
            return "";
        }

        return (new String(Character.toChars(firstSymbol))) + (new String(Character.toChars(secondSymbol)));
    }

    /**
     * Locale.toString form, e.g. en_US, or just en when the locale has no region.
     */
    public static String cpp_gCLC()
    {
        return Locale.getDefault().toString();
    }

    /**
     * First entry of SUPPORTED_ABIS, the device's preferred ABI; cpp_fL uses the same value.
     */
    public static String cpp_gDA()
    {
        return Build.SUPPORTED_ABIS[0];
    }

    public static String cpp_gDUI()
    {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Hashes the device's ANDROID_ID. Each byte is written without zero padding, so the
            // result can be shorter than 32 characters.
            digest.update(Settings.Secure.getString(Cocos2dxActivity.getContext().getContentResolver(), Settings.Secure.ANDROID_ID).getBytes());
            byte[] messageDigest = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++)
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));

            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String cpp_gSV()
    {
        return Build.VERSION.RELEASE;
    }

    /**
     * Offset from UTC in seconds at the current instant, including daylight saving: 3600 for
     * UTC+1, -18000 for UTC-5.
     */
    public static int cpp_gTO()
    {
        return TimeZone.getDefault().getOffset(new Date().getTime()) / 1000;
    }

    /**
     * Top inset in pixels: the cutout's safe top inset on API 28 and above, otherwise the part of
     * the status bar height beyond 24 dp.
     */
    public static float cpp_gTP()
    {
        Cocos2dxActivity activity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // getRootWindowInsets is null before the view is attached, which gives 0 as in cpp_gBP.
            final WindowInsets windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
            final DisplayCutout displayCutout = windowInsets == null ? null : windowInsets.getDisplayCutout();
            if (displayCutout == null) {
                return 0.0f;
            }
            return displayCutout.getSafeInsetTop();
        } else {
            int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId <= 0) {
                return 0.0f;
            }

            float heightPX = activity.getResources().getDimension(resourceId);
            float density = activity.getResources().getDisplayMetrics().density;
            // Converts to dp with truncation; a status bar of at most 24 dp counts as having no
            // extra inset.
            int heightDP = (int)(heightPX / density);
            if (heightDP <= 24) {
                return 0.0f;
            }

            // For example, 75 px at density 2.5 is 30 dp, leaving 6 dp, which dpToPx turns back
            // into about 15 px.
            return AppLovinSdkUtils.dpToPx(Cocos2dxActivity.getContext(), heightDP - 24);
        }
    }

    /**
     * A new random version 4 UUID on every call, not a stable identifier.
     */
    public static String cpp_gUI()
    {
        return UUID.randomUUID().toString();
    }
    /**
     * Reports the content view's own haptic feedback flag, which says nothing about whether the
     * device can vibrate.
     */
    public static boolean cpp_hIA()
    {
        Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        return activity.findViewById(android.R.id.content).isHapticFeedbackEnabled();
    }

    /**
     * Performs a LONG_PRESS haptic on the content view, skipped when that view has haptics turned
     * off.
     */
    public static void cpp_hIO()
    {
        if (!cpp_hIA()) {
            return;
        }

        Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        View rootView = activity.findViewById(android.R.id.content);
        rootView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }

    /**
     * The request runs on a new thread, so this returns before any network work, and results
     * arrive through cMHR tagged with requestId. The status code means success, -1 marks a failure
     * after the connection was set up, and -2 marks a failure while parsing the URL, opening the
     * connection, or setting the method and headers.
     */
    public static void cpp_mHR(final String requestId, final String requestUrl, final String method, final Map<String,String> headers, final String postJsonString) {
        Thread thread = new Thread() {
            public void run() {
                URL url = null;
                HttpURLConnection connection = null;
                try {
                    url = new URL(requestUrl);

                    connection = (HttpURLConnection) url.openConnection();
                    // The method name is upper-cased, so "post" works. A ProtocolException for an
                    // unknown method is caught by the outer handler and reported as -2.
                    connection.setRequestMethod(method.toUpperCase());
                    for (Map.Entry<String, String> entry: headers.entrySet()) {
                        connection.setRequestProperty(entry.getKey(), entry.getValue());
                    }

                    try {
                        // A non-empty body turns on output and is written in the writer's default
                        // charset, UTF-8 on Android; an empty string sends no body.
                        if (!postJsonString.isEmpty()) {
                            connection.setDoOutput(true);
                            OutputStream os = new BufferedOutputStream(connection.getOutputStream());
                            OutputStreamWriter osw = new OutputStreamWriter(os);
                            osw.write(postJsonString);
                            osw.flush();
                            osw.close();
                        } else {
                            connection.setDoOutput(false);
                        }

                        // This local shadows the headers parameter. Only the first value of each
                        // response header is kept, and the status line, whose key is null, is
                        // skipped.
                        JSONObject headers = new JSONObject();
                        Map<String, List<String>> responseHeaders = connection.getHeaderFields();
                        for(Map.Entry<String, List<String>> responseHeader : responseHeaders.entrySet()) {
                            String key = responseHeader.getKey();
                            String value = responseHeader.getValue().get(0);
                            if (key != null) {
                                headers.put(key, value);
                            }
                        }

                        StringBuilder result = new StringBuilder();
                        // Lines are trimmed and joined without separators, so line breaks and edge
                        // whitespace in the body are lost. getInputStream throws for statuses of
                        // 400 and above, so those responses take the -1 path with no body.
                        try(BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"))) {
                            String responseLine = null;
                            while ((responseLine = br.readLine()) != null) {
                                result.append(responseLine.trim());
                            }
                        }
                        cMHR(requestId, connection.getResponseCode(), headers.toString(), result.toString(), "");
                    } catch (Exception e) {
                        cMHR(requestId, -1, "", "", e.getMessage());
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    cMHR(requestId, -2, "", "", e.getMessage());
                }
            }
        };
        thread.start();
    }

    /**
     * Opens a mail composer through ACTION_SENDTO with a mailto: URI; only the subject is
     * percent-encoded, the addressee is inserted as given, and with no mail app installed nothing
     * happens.
     */
    public static void cpp_oE(String addressee, String subject)
    {
        String uriText = "mailto:" + addressee +
        "?subject=" + Uri.encode(subject);
        Uri uri = Uri.parse(uriText);

        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(uri);
        try {
            startActivity(Cocos2dxActivity.getContext(), sendIntent);
        } catch (ActivityNotFoundException err) {
        }
    }

    public static void cpp_rFTCN()
    {
        enabled = true;
    }

    /**
     * Window flags must change on the UI thread, so both branches post there, and the flag changes
     * after this method returns.
     */
    public static void cpp_sITD(final boolean keepScreenOn)
    {
        final Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        if (keepScreenOn) {
            activity.runOnUiThread(() -> addKeepScreenFlag(activity));
        } else {
            activity.runOnUiThread(() -> clearKeepScreenFlag(activity));
        }
    }

    /**
     * Uses the default locale, so results vary by locale: under Turkish, "I" lowercases to a
     * dotless ı. cpp_tU is affected the same way.
     */
    public static String cpp_tL(String str)
    {
        return str.toLowerCase();
    }

    public static String cpp_tU(String str)
    {
        return str.toUpperCase();
    }

    private static void addKeepScreenFlag(Cocos2dxActivity activity)
    {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private static void clearKeepScreenFlag(Cocos2dxActivity activity)
    {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Both activity launches in this class go through here; a null intent is ignored, while an
     * ActivityNotFoundException from context.startActivity reaches the caller, which cpp_aR and
     * cpp_oE rely on.
     */
    public static void startActivity(Context context, Intent intent)
    {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
