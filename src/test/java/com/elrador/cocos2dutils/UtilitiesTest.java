/*
 * Tests the device, locale, window, clipboard, package, library-signature, HTTP and broadcast
 * helpers the game calls. Many are checked through both AU and ApplicationUtils with the same
 * expected values. Locale and time zone are set as JVM defaults before the checks that depend on
 * them. Robolectric shadows stand in for the package manager, clipboard, window and views, and
 * MockWebServer serves the HTTP cases.
 */
package com.elrador.cocos2dutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowManager;

import com.elrador.cpp.AppActivity;
import com.elrador.game.NativeGame;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

public class UtilitiesTest extends GameTestBase {
    /**
     * HMAC key shared by the hmac helper and the signature calls under test.
     */
    private static final byte[] KEY = "secret".getBytes(StandardCharsets.UTF_8);

    /**
     * Expected signature: HMAC-SHA256 of the given bytes under KEY, Base64-encoded.
     */
    private static String hmac(byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(data));
    }

    /**
     * Writes a zip in the cache directory whose entries each hold their own name as UTF-8 content,
     * so an entry's expected hash is the HMAC of its path.
     */
    private File apk(String name, String... entries) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(entry.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return file;
    }

    /**
     * Hex of the MD5 digest with no zero padding: a byte 0x0A becomes a, not 0a, so the string can
     * be shorter than 32 characters, and the expected value must have this same form.
     */
    private static String md5Hex(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes())) {
            hex.append(Integer.toHexString(0xFF & b));
        }
        return hex.toString();
    }

    @Test
    public void deviceAndLocaleInfo() throws Exception {
        // The France locale and GMT+02:00 give fr_FR, FR and an offset of 2 × 3600 = 7200 seconds.
        Locale.setDefault(Locale.FRANCE);
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        assertEquals("fr_FR", AU.cpp_gCLC());
        assertEquals("fr_FR", ApplicationUtils.cpp_getCurrentLocaleCode());
        assertEquals("FR", AU.cpp_gCC());
        assertEquals(7200, AU.cpp_gTO());
        assertEquals(7200, ApplicationUtils.cpp_getTimezoneOffset());
        // The two calls give different, well-formed UUIDs.
        assertNotEquals(UUID.fromString(AU.cpp_gUI()), UUID.fromString(ApplicationUtils.cpp_generateUniqueIdentifier()));
        assertEquals(Build.VERSION.RELEASE, AU.cpp_gSV());
        assertEquals(10800, AU.cpp_gBV());
        assertEquals(10800, ApplicationUtils.cpp_getBuildVersion());
        assertEquals("com.elrador.boom", AU.cpp_gBI());
        assertEquals(Build.SUPPORTED_ABIS[0], AU.cpp_gDA());

        // After ANDROID_ID is changed the expected value changes too, so the result follows the
        // current secure setting rather than the first value read.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        assertEquals(md5Hex("a1b2c3d4e5f60718"), AU.cpp_gDUI());
        assertEquals(AU.cpp_gDUI(), ApplicationUtils.cpp_getDeviceUniqueIdentifier());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0f0e0d0c0b0a0908");
        assertEquals(md5Hex("0f0e0d0c0b0a0908"), AU.cpp_gDUI());
    }

    @Test
    public void flagEmojiAndCase() {
        Locale.setDefault(Locale.GERMANY);
        // Each case is a code and the expected flag: us gives the regional-indicator pair for US,
        // empty falls back to the default locale's country DE, and u or 1a give an empty string;
        // the code doubles as the assertion message.
        for (String[] c : new String[][] {{"us", "🇺🇸"}, {"", "🇩🇪"}, {"u", ""}, {"1a", ""}}) {
            assertEquals(c[0], c[1], AU.cpp_gCE(c[0]));
            assertEquals(c[0], c[1], ApplicationUtils.cpp_getCountryEmoji(c[0]));
        }
        // Under Turkish rules i uppercases to a dotted İ, so getting the IT flag for it shows the
        // uppercasing does not depend on the default locale.
        Locale.setDefault(new Locale("tr", "TR"));
        assertEquals("🇮🇹", AU.cpp_gCE("it"));
        assertEquals("🇮🇹", ApplicationUtils.cpp_getCountryEmoji("it"));
        // Locale.ENGLISH has no country, so an empty code gives an empty string.
        Locale.setDefault(Locale.ENGLISH);
        assertEquals("", AU.cpp_gCE(""));
        assertEquals("ABC", AU.cpp_tU("aBc"));
        assertEquals("abc", AU.cpp_tL("aBc"));
        assertEquals("ABC", ApplicationUtils.cpp_toUppercase("aBc"));
        assertEquals("abc", ApplicationUtils.cpp_toLowercase("aBc"));
    }

    @Test
    public void insetsWithTheActivityShownAndBefore() {
        // Before any window insets are applied, top and bottom padding read as zero.
        assertEquals(0, AU.cpp_gTP(), 0);
        assertEquals(0, AU.cpp_gBP(), 0);
        assertEquals(0, ApplicationUtils.cpp_getTopPadding(), 0);
        assertEquals(0, ApplicationUtils.cpp_getBottomPadding(), 0);

        // A created activity whose window is not attached yet has no insets.
        Robolectric.buildActivity(AppActivity.class).create();
        assertEquals(0, AU.cpp_gTP(), 0);
        assertEquals(0, ApplicationUtils.cpp_getTopPadding(), 0);
        assertEquals(0, ApplicationUtils.cpp_getBottomPadding(), 0);
    }

    @Test
    public void keepScreenOnIsSetAndCleared() {
        // true sets the keep-screen-on window flag and false clears it; ApplicationUtils is then
        // checked setting it again.
        AU.cpp_sITD(true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        AU.cpp_sITD(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ApplicationUtils.cpp_setIdleTimerDisabled(true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void storePageEmailAndClipboard() {
        AU.cpp_aR("com.elrador.boom");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page is expected as an ACTION_VIEW intent for a market details URI carrying
        // the package name.
        assertEquals("market://details?id=com.elrador.boom", store.getDataString());
        ApplicationUtils.cpp_askReview("com.elrador.boom");
        assertEquals(store.getData(), shadowOf(activity).getNextStartedActivity().getData());

        AU.cpp_oE("help@example.com", "Bug & crash");
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // The subject is percent-encoded, space as %20 and & as %26, so it cannot break the mailto
        // query.
        assertEquals("mailto:help@example.com?subject=Bug%20%26%20crash", email.getDataString());

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Each copy replaces the primary clip, so the second check sees only code-456.
        AU.cpp_cTC("code-123");
        assertEquals("code-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        ApplicationUtils.cpp_copyToClipboard("code-456");
        assertEquals("code-456", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** Robolectric's getPackageGids knows every name; a device's throws for a missing package. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class ShadowKnownPackages extends ShadowApplicationPackageManager {
        @Implementation
        protected int[] getPackageGids(String packageName) throws PackageManager.NameNotFoundException {
            // getPackageInfo throws NameNotFoundException for a package the shadow has not
            // installed, which lets the missing name fail as it would on a device.
            getPackageInfo(packageName, 0);
            return new int[0];
        }
    }

    @Test
    @Config(shadows = ShadowKnownPackages.class)
    public void installedAppsAreReportedInOrder() {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        // Only com.example.other and the test app itself are installed; the missing name must be
        // dropped and the input order kept.
        shadowOf(activity.getPackageManager()).installPackage(other);
        assertEquals(List.of("com.example.other", "com.elrador.boom"),
                AU.cpp_aAOD(List.of("com.example.missing", "com.example.other", "com.elrador.boom")));
    }

    @Test
    public void librarySignaturesComeFromTheAbiSplitThenTheBaseApkThenTheLibraryDir() throws Exception {
        String abi = Build.SUPPORTED_ABIS[0];
        Map<String, List<String>> wanted = Map.of("lib", List.of("libgame.so"));
        // With only the base APK, the library entry under lib/<abi>/ is hashed; since each entry
        // holds its own path, the expected value is the HMAC of that path.
        activity.getApplicationInfo().sourceDir = apk("base.apk", "lib/" + abi + "/libgame.so", "lib/" + abi + "/libother.so").getPath();
        assertEquals(hmac(("lib/" + abi + "/libgame.so").getBytes()),
                new JSONObject(AU.cpp_fL(wanted, KEY)).getJSONObject("lib").getString("libgame.so"));

        // The split name swaps - for _ in the ABI, so arm64-v8a gives split_config.arm64_v8a.apk;
        // its libgame.so entry has the same path, and so the same content, as the base one, so the
        // hash is equal either way.
        activity.getApplicationInfo().splitSourceDirs = new String[] {
                apk("split_config." + abi.replace("-", "_") + ".apk", "lib/" + abi + "/libgame.so", "lib/x/libgame.txt").getPath()};
        assertEquals(hmac(("lib/" + abi + "/libgame.so").getBytes()),
                new JSONObject(AU.cpp_fL(wanted, KEY)).getJSONObject("lib").getString("libgame.so"));

        File libs = new File(activity.getFilesDir(), "libs");
        libs.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(libs, "libgame.so"))) {
            out.write("native code".getBytes());
        }
        activity.getApplicationInfo().splitSourceDirs = null;
        // With no split and a base APK lacking any lib/ entry, the file in nativeLibraryDir is
        // hashed from its real bytes.
        activity.getApplicationInfo().sourceDir = apk("plain.apk", "classes.dex").getPath();
        activity.getApplicationInfo().nativeLibraryDir = libs.getPath();
        assertEquals(hmac("native code".getBytes()), new JSONObject(AU.cpp_fL(wanted, KEY)).getJSONObject("lib").getString("libgame.so"));
        // A requested library found nowhere leaves its group as an empty object, and no groups at
        // all give {}.
        assertEquals("{\"lib\":{}}", AU.cpp_fL(Map.of("lib", List.of("libnone.so")), KEY));
        assertEquals("{}", AU.cpp_fL(Map.of(), KEY));
    }

    @Test
    public void hapticFeedbackFollowsTheContentView() {
        View content = activity.findViewById(android.R.id.content);
        // The answer follows the content view's haptic flag; disabling it turns the answer false.
        assertTrue(AU.cpp_hIA());
        AU.cpp_hIO();
        // The feedback is performed on the content view as LONG_PRESS.
        assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(content).lastHapticFeedbackPerformed());
        content.setHapticFeedbackEnabled(false);
        assertFalse(AU.cpp_hIA());
    }

    @Test
    public void httpRequestsReportStatusHeadersAndBody() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setResponseCode(201).setHeader("X-Game", "boom").setBody("{\"ok\":\n true}"));
            server.enqueue(new MockResponse().setResponseCode(500).setBody("broken"));
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer t");
            // The lowercase method post still goes out as POST, with the header and body forwarded
            // unchanged.
            AU.cpp_mHR("post-1", server.url("/score").toString(), "post", headers, "{\"score\":5}");
            // The result comes back as id, status as a long, headers as JSON, body and error text.
            Object[] posted = NativeGame.await("cMHR", 10000);
            assertEquals("post-1", posted[0]);
            assertEquals(201L, posted[1]);
            assertEquals("boom", new JSONObject((String) posted[2]).getString("X-Game"));
            // The JSON reply body arrives without its whitespace and newline.
            assertEquals("{\"ok\":true}", posted[3]);
            assertEquals("", posted[4]);
            RecordedRequest request = server.takeRequest();
            assertEquals("POST", request.getMethod());
            assertEquals("Bearer t", request.getHeader("Authorization"));
            assertEquals("{\"score\":5}", request.getBody().readUtf8());

            NativeGame.clear();
            AU.cpp_mHR("get-2", server.url("/fail").toString(), "get", Map.of(), "");
            Object[] failed = NativeGame.await("cMHR", 10000);
            // A 500 reply gives status -1, with the code named in the error text.
            assertEquals(-1L, failed[1]);
            assertTrue((String) failed[4], ((String) failed[4]).contains("500"));
            assertEquals("GET", server.takeRequest().getMethod());
        }
        NativeGame.clear();
        AU.cpp_mHR("bad-3", "no url", "get", Map.of(), "");
        // A URL with no scheme gives status -2, empty headers and body, and the
        // MalformedURLException message.
        assertArrayEquals(new Object[] {"bad-3", -2L, "", "", "no protocol: no url"}, NativeGame.await("cMHR", 10000));
    }

    @Test
    public void timeChangesReachTheGameOnceRegistered() {
        // Before registration, a time change sends nothing to the game.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        idle();
        assertTrue(NativeGame.calls().isEmpty());
        // After registration, one time change and one time-zone change each reach the game, giving
        // two calls.
        AU.cpp_rFTCN();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        idle();
        assertEquals(2, NativeGame.argsOf("cTDCN").size());
    }
}
