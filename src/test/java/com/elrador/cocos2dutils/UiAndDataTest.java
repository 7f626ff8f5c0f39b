/*
 * Tests the overlays the game opens from native code and the data helpers it calls: keyboard
 * input, the loading overlay, the engine's key-value store, file hashing with upload, and the
 * WebSocket wrapper. Overlays are found as children added to the activity's content view. The main
 * looper is advanced through the Robolectric shadow so that posted work and fades can run. Results
 * of background work are waited for with NativeGame.await, and local servers come from OkHttp's
 * MockWebServer.
 */
package com.elrador.cocos2dutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.elrador.cpp.WSWrapper;
import com.elrador.game.NativeGame;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.json.JSONObject;
import org.junit.Test;

public class UiAndDataTest extends GameTestBase {
    private ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    /**
     * Returns the topmost child of the content view if it has the given type, else null; tests
     * rely on the null to show that an overlay was removed.
     */
    private <T> T lastChild(Class<T> type) {
        ViewGroup content = content();
        Object child = content.getChildAt(content.getChildCount() - 1);
        return type.isInstance(child) ? type.cast(child) : null;
    }

    /**
     * Advances the main looper's clock by the given time and runs any posted work that falls due
     * within it.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void keyboardInputReportsTextAndEndsOnDone() {
        // Keyboard type 1 with initial text abc; the number returned, 1, is the same one passed
        // back in this input's callbacks below.
        assertEquals(1, NKI.cpp_oK(1, "abc"));
        idle();
        NKI.InputOverlay overlay = lastChild(NKI.InputOverlay.class);
        // The EditText is the first child of the overlay's first child.
        EditText field = (EditText) ((ViewGroup) overlay.getChildAt(0)).getChildAt(0);
        assertEquals("abc", field.getText().toString());
        // Keyboard type 1 masks the field as a password.
        assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
        // Each edit reports the whole current text, not the new character: abc plus d reports
        // abcd.
        field.append("d");
        assertArrayEquals(new Object[] {1, "abcd"}, only("cDUT"));

        // Only the Done action ends the input; Next leaves it open and records no cDH call.
        field.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertTrue(NativeGame.argsOf("cDH").isEmpty());
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertArrayEquals(new Object[] {1}, only("cDH"));
        // The overlay is still attached right after Done and gone 200 ms later, so its removal is
        // deferred.
        assertNotNull(lastChild(NKI.InputOverlay.class));
        idleFor(200);
        assertNull(lastChild(NKI.InputOverlay.class));
    }

    @Test
    public void keyboardTypeSetsTheInputAndATouchEndsIt() throws Exception {
        // The game thread asks twice before the UI thread builds either input.
        int[] ids = new int[2];
        // Numbers are handed out in call order starting at 1: the type 2 request gets 1 and the
        // type 0 request gets 2.
        Thread game = new Thread(() -> {
            ids[0] = NKI.cpp_oK(2, "");
            ids[1] = NKI.cpp_oK(0, "name");
        });
        game.start();
        game.join();
        assertArrayEquals(new int[] {1, 2}, ids);
        idle();
        // The earlier input, type 2, lies just below the later one, so it is the second-to-last
        // child of the content view.
        ViewGroup email = (ViewGroup) content().getChildAt(content().getChildCount() - 2);
        int emailType = ((EditText) ((ViewGroup) email.getChildAt(0)).getChildAt(0)).getInputType();
        // Type 2 gives the email variation; only the variation bits are compared, leaving the
        // class and flag bits unchecked.
        assertEquals(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, emailType & InputType.TYPE_MASK_VARIATION);
        NKI.InputOverlay text = lastChild(NKI.InputOverlay.class);
        EditText field = (EditText) ((ViewGroup) text.getChildAt(0)).getChildAt(0);
        // Type 0 gives plain text with suggestions off, compared as the whole input type.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, field.getInputType());

        long now = SystemClock.uptimeMillis();
        // A down touch on the email overlay ends that input and reports its number 1, not that of
        // the later input above it.
        email.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertArrayEquals(new Object[] {1}, only("cDH"));
        idleFor(200);
        // Once 200 ms have passed, the touched overlay has left the content view.
        assertEquals(-1, content().indexOfChild(email));
    }

    @Test
    public void loadingOverlayShowsOncePerNameAndFadesOut() {
        int before = content().getChildCount();
        // Showing the same name twice adds one overlay: the child count rises by exactly one.
        NWL.cpp_s("net");
        NWL.cpp_s("net");
        idleFor(300);
        assertEquals(before + 1, content().getChildCount());
        FrameLayout overlay = lastChild(FrameLayout.class);
        assertTrue(overlay.getChildAt(1) instanceof ProgressBar);
        // After 300 ms the overlay is fully opaque.
        assertEquals(1f, overlay.getAlpha(), 0);
        // Hiding by the same name removes the overlay once its fade has run, restoring the
        // original child count.
        NWL.cpp_h("net");
        idleFor(300);
        assertEquals(before, content().getChildCount());
    }

    @Test
    public void keyValueDumpIsTheEnginesStore() throws Exception {
        // commit() writes synchronously, so both values are stored before they are read back; a
        // length of 2 means only these two keys appear.
        activity.getSharedPreferences("Cocos2dxPrefsFile", 0).edit().putInt("coins", 250).putString("name", "Ann").commit();
        JSONObject dump = new JSONObject(SM.cpp_aDS());
        assertEquals(250, dump.getInt("coins"));
        assertEquals("Ann", dump.getString("name"));
        assertEquals(2, dump.length());
    }

    @Test
    public void fileHashesAndUploads() throws Exception {
        byte[] save = {0, 1, 2, (byte) 255};
        // The file is saved at save/data.bin under the files directory, and that relative path is
        // the key used both in the upload map and in the result.
        File dir = new File(activity.getFilesDir(), "save");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "data.bin"))) {
            out.write(save);
        }
        File libs = new File(activity.getCacheDir(), "libs");
        libs.mkdirs();
        new File(libs, "libgame.so").createNewFile();
        // An empty libgame.so in a directory set as the native library dir, used by the second
        // scan.
        activity.getApplicationInfo().nativeLibraryDir = libs.getPath();
        // The expected hash is HMAC-SHA256 of the file bytes under the same key, then
        // Base64-encoded.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("key".getBytes(), "HmacSHA256"));

        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("stored"));
            SM.cpp_fHAU("key".getBytes(), true, true, List.of("writable"),
                    Map.of("writable", Map.of("save/data.bin", server.url("/upload").toString())), "scan-1");
            // The first argument echoes the scan id; the second is JSON keyed by root name, then
            // by relative path.
            Object[] hashed = NativeGame.await("cFHAU", 10000);
            assertEquals("scan-1", hashed[0]);
            JSONObject writable = new JSONObject((String) hashed[1]).getJSONObject("writable");
            assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(save)), writable.getString("save/data.bin"));
            // Directories are listed too, with an empty string in place of a hash, so save maps to
            // an empty value.
            assertEquals("", writable.getString("save"));
            // Only the requested writable root appears in the result.
            assertEquals(1, new JSONObject((String) hashed[1]).length());
            // The one mapped path is uploaded as a PUT whose body is the raw file bytes, including
            // 0 and 255.
            RecordedRequest upload = server.takeRequest(10, TimeUnit.SECONDS);
            assertEquals("PUT", upload.getMethod());
            assertArrayEquals(save, upload.getBody().readByteArray());
        }

        NativeGame.clear();
        // With the second flag off and no upload map, the result is the exact string below: an
        // empty-named entry and libgame.so, both with empty values.
        SM.cpp_fHAU("key".getBytes(), true, false, List.of("nativeLibraryDir"), Map.of(), "scan-2");
        assertEquals("{\"nativeLibraryDir\":{\"\":\"\",\"libgame.so\":\"\"}}", NativeGame.await("cFHAU", 10000)[1]);
        NativeGame.clear();
        // No roots and a null map give an empty object, still tagged scan-3.
        SM.cpp_fHAU("key".getBytes(), true, true, List.of(), null, "scan-3");
        assertArrayEquals(new Object[] {"scan-3", "{}"}, NativeGame.await("cFHAU", 10000));
    }

    @Test
    public void webSocketExchangesMessagesAndClosesQuietly() throws Exception {
        // Collects what the server side receives, in arrival order: text frames, binary frames and
        // close codes.
        BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        try (MockWebServer server = new MockWebServer()) {
            WebSocketListener serverSide = new WebSocketListener() {
                @Override
                public void onOpen(WebSocket socket, Response response) {
                    // On open the server sends one text and one binary frame, and the client must
                    // forward them as onMessageString and onMessageBytes.
                    socket.send("hello");
                    socket.send(ByteString.of((byte) 1, (byte) 2));
                }

                @Override
                public void onMessage(WebSocket socket, String text) {
                    received.add(text);
                }

                @Override
                public void onMessage(WebSocket socket, ByteString bytes) {
                    received.add(bytes);
                }

                @Override
                public void onClosing(WebSocket socket, int code, String reason) {
                    received.add(code);
                    // Echoing the client's close code completes the closing handshake from the
                    // server side.
                    socket.close(code, null);
                }
            };
            // Closed before the handshake ends, the connection closes once it opens, quietly.
            server.enqueue(new MockResponse().withWebSocketUpgrade(serverSide));
            WSWrapper early = new WSWrapper(41);
            early.connect("ws://" + server.getHostName() + ":" + server.getPort() + "/game");
            early.close();
            // 1000 is the WebSocket normal-closure code.
            assertEquals(1000, received.poll(10, TimeUnit.SECONDS));

            server.enqueue(new MockResponse().withWebSocketUpgrade(serverSide));
            WSWrapper client = new WSWrapper(42);
            client.setActivityTimeout(5000);
            // send returns false before connect has been called.
            assertFalse(client.send("too early"));
            client.connect("ws://" + server.getHostName() + ":" + server.getPort() + "/game");
            // The id given to the constructor comes back as a long in every callback.
            assertArrayEquals(new Object[] {42L}, NativeGame.await("onOpen", 10000));
            assertArrayEquals(new Object[] {42L, "hello"}, NativeGame.await("onMessageString", 10000));
            assertArrayEquals(new Object[] {42L, new byte[] {1, 2}}, NativeGame.await("onMessageBytes", 10000));

            assertTrue(client.send("ping"));
            assertTrue(client.send("pong".getBytes(StandardCharsets.UTF_8)));
            assertEquals("ping", received.poll(10, TimeUnit.SECONDS));
            assertEquals(ByteString.encodeUtf8("pong"), received.poll(10, TimeUnit.SECONDS));
            client.close();
            assertEquals(1000, received.poll(10, TimeUnit.SECONDS));
            // Retries up to 100 times at 50 ms intervals, about 5 s in all, until send reports
            // false, because the closed state can trail the server seeing the close.
            for (int i = 0; i < 100 && client.send("after close"); i++) {
                Thread.sleep(50);
            }
            assertFalse(client.send("after close"));
            // A close started by the client raises no onClose; one onOpen means only client 42
            // ever opened, not the early client.
            assertTrue(NativeGame.argsOf("onClose").isEmpty());
            assertEquals(1, NativeGame.argsOf("onOpen").size());
        }
    }

    @Test
    public void aCloseFromTheServerReachesTheGame() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                @Override
                public void onOpen(WebSocket socket, Response response) {
                    // Here the server starts the close, with code 4000 and a reason.
                    socket.close(4000, "server says bye");
                }
            }));
            WSWrapper client = new WSWrapper(5151);
            client.connect("ws://" + server.getHostName() + ":" + server.getPort() + "/lobby");
            // A close from the server reaches the game with id, code and reason, and later sends
            // return false.
            assertArrayEquals(new Object[] {5151L, 4000, "server says bye"}, NativeGame.await("onClose", 10000));
            assertFalse(client.send("still there?"));
        }
    }

    @Test
    public void aRefusedWebSocketReportsFailure() throws Exception {
        int port;
        // Binds a free port and releases it at once, so nothing is listening there when connect
        // runs.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        new WSWrapper(7).connect("ws://127.0.0.1:" + port + "/game");
        Object[] failure = NativeGame.await("onFailure", 10000);
        assertEquals(7L, failure[0]);
        // The failure message must name the address; it is also the assertion message if the check
        // fails.
        assertTrue((String) failure[1], ((String) failure[1]).contains("127.0.0.1"));
    }
}
