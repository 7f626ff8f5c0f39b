/*
 * Hashes and uploads files from the app's own storage areas when native code asks. cpp_aDS returns
 * every key-value stored through Cocos2dxHelper as one JSON object. cpp_fHAU starts a background
 * thread that walks up to five kinds of area: assets, the writable path, sourceDir,
 * nativeLibraryDir and each split APK. In those areas walkAssets and walkFiles record per-file
 * HMAC-SHA256 values from hmacBase64 and pass listed files to uploadFile, which sends each with
 * PUT on its own thread. When the walk ends, the hashes, grouped by area, go to cFHAU under the
 * caller's identifier.
 */
package com.elrador.cocos2dutils;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class SM {
    public static String cpp_aDS() {
        return (new JSONObject(Cocos2dxHelper.getAllKeyValues())).toString();
    }

    /**
     * secret keys the HMAC. checksum turns hash collection on, and signed decides whether file
     * entries hold a real HMAC or "". include limits hashing to the named areas, and an empty list
     * means all of them. upload maps an area name to a map of relative path to target URL, and an
     * area named in upload is walked even when it is not hashed.
     */
    public static void cpp_fHAU(
            final byte[] secret,
            final boolean checksum,
            final boolean signed,
            final List<String> include,
            final Map<String, Map<String, String>> upload,
            final String identifier)
    {
        // Runs off the calling thread, so cpp_fHAU returns before any file is read.
        Thread thread = new Thread() {
            public void run() {
                try {
                    String[] splitPaths = Cocos2dxActivity.getContext().getApplicationInfo().splitSourceDirs;
                    String sourceDir = Cocos2dxActivity.getContext().getApplicationInfo().sourceDir;
                    String nativeLibraryDir = Cocos2dxActivity.getContext().getApplicationInfo().nativeLibraryDir;

                    // Maps an area name to that area's path-to-hash map. It stays empty when
                    // checksum is false, so the result is then "{}".
                    Map<String, HashMap> dirHashes = new HashMap<>();

                    // Process assets sub folder -------------------------------------------------------
                    if (
                        (checksum && (include.isEmpty() || include.contains("assets"))) ||
                        (upload.containsKey("assets"))
                    ) {
                        final HashMap<String, String> hashes = new HashMap<>();
                        // Asset paths are relative, so the walk starts from the root "".
                        walkAssets("", secret, checksum, signed, hashes, upload.containsKey("assets") ? upload.get("assets") : null);
                        if (checksum) dirHashes.put("assets", hashes);
                    }

                    // Process writable sub folder -------------------------------------------------------
                    if (
                       (checksum && (include.isEmpty() || include.contains("writable"))) ||
                        (upload.containsKey("writable"))
                    ) {
                        final HashMap<String, String> hashes = new HashMap<>();
                        // The writable path serves as both base and start, so the stored keys are
                        // relative to it.
                        walkFiles(Cocos2dxHelper.getCocos2dxWritablePath(), Cocos2dxHelper.getCocos2dxWritablePath(), secret, checksum, signed, hashes, upload.containsKey("writable") ? upload.get("writable") : null);
                        if (checksum) dirHashes.put("writable", hashes);
                    }

                    // Process sourceDir -------------------------------------------------------
                    if (
                        (checksum && (include.isEmpty() || include.contains("sourceDir"))) ||
                        (upload.containsKey("sourceDir"))
                    ) {
                        if (sourceDir != null) {
                            final HashMap<String, String> hashes = new HashMap<>();
                            // When sourceDir names a single file, its path equals baseDir, so its
                            // one entry is keyed by the empty string.
                            walkFiles(sourceDir, sourceDir, secret, checksum, signed, hashes, upload.containsKey("sourceDir") ? upload.get("sourceDir") : null);
                            if (checksum) dirHashes.put("sourceDir", hashes);
                        }
                    }

                    // Process nativeLibraryDir -------------------------------------------------------
                    if (
                        (checksum && (include.isEmpty() || include.contains("nativeLibraryDir"))) ||
                        (upload.containsKey("nativeLibraryDir"))
                    ) {
                        if (nativeLibraryDir != null) {
                            final HashMap<String, String> hashes = new HashMap<>();
                            walkFiles(nativeLibraryDir, nativeLibraryDir, secret, checksum, signed, hashes, upload.containsKey("nativeLibraryDir") ? upload.get("nativeLibraryDir") : null);
                            if (checksum) dirHashes.put("nativeLibraryDir", hashes);
                        }
                    }

                    // Process split paths -------------------------------------------------------
                    if (
                        (checksum && (include.isEmpty() || include.contains("splitPaths"))) ||
                        (upload.containsKey("splitPaths"))
                    ) {
                        if (splitPaths != null) {
                            for (String subpath : splitPaths) {
                                if (subpath != null) {
                                    final HashMap<String, String> hashes = new HashMap<>();
                                    walkFiles(subpath, subpath, secret, checksum, signed, hashes, upload.containsKey("splitPaths") ? upload.get("splitPaths") : null);
                                    // Each split is keyed by its own file name rather than by
                                    // "splitPaths", so the result gains one key per split next to
                                    // the fixed area names.
                                    if (checksum) dirHashes.put(new File(subpath).getName(), hashes);
                                }
                            }
                        }
                    }

                    // Uploads started during the walk may still be running when this report is
                    // sent.
                    cFHAU(identifier, (new JSONObject(dirHashes)).toString());
                } catch (Exception ex) {
                    // An exception that escapes the walk reports an empty JSON object instead, so
                    // native code still gets a reply for this identifier.
                    cFHAU(identifier, "{}");
                }
            }
        };

        thread.start();
    }

    /**
     * baseDir stays fixed through the recursion while path moves down the tree. Keys are relative
     * to baseDir: with base /w, the file /w/save/a.dat is stored as "save/a.dat".
     */
    private static void walkFiles(String baseDir, String path, final byte[] secret, boolean checksum, boolean signed, Map<String, String> hashes, Map<String, String> upload) {
        try {
            File root = new File(path);

            // Adds the separator unless path is the base itself, so keys never start with a slash
            // and the base maps to "".
            String prefixPath = (!root.getPath().equals(baseDir)) ? (baseDir + File.separator) : baseDir;
            String filePath = root.getPath().replaceFirst(prefixPath, "");

            if (root.isDirectory()) {
                if (checksum) {
                    // Directory entries hold an empty value, which records the shape of the tree
                    // without any content hash.
                    hashes.put(filePath, "");
                }

                File[] files = root.listFiles();
                for (File f : files) {
                    walkFiles(baseDir, f.getPath(), secret, checksum, signed, hashes, upload);
                }
            } else {
                InputStream stream = new FileInputStream(root);

                if (checksum) {
                    hashes.put(filePath, signed ? hmacBase64(stream, secret) : "");
                }

                if (upload != null && upload.containsKey(filePath)) {
                    // Opens a second stream because the upload thread reads and closes its own,
                    // while the first stream may already have been read to its end by the HMAC.
                    uploadFile(filePath, new FileInputStream(root), upload.get(filePath));
                }

                stream.close();
            }
        } catch (Exception ex) {
            Log.d("ERROR", ex.getMessage());
        }
    }

    private static void walkAssets(String path, final byte[] secret, boolean checksum, boolean signed, Map<String, String> hashes, Map<String, String> upload) {
        try {
            // AssetManager.list returns an empty array for a file, which is how a file is told
            // apart from a directory here. An empty directory is therefore treated as a file, and
            // the open below fails into the catch.
            String[] list = Cocos2dxActivity.getContext().getAssets().list(path);

            if (list.length > 0) {
                if (checksum) {
                    hashes.put(path, "");
                }

                for (String file : list) {
                    if (!path.isEmpty()) {
                        // Builds a relative asset path, so "fonts" plus "a.ttf" becomes
                        // "fonts/a.ttf". Names at the top level stay bare.
                        file = path + File.separator + file;
                    }

                    walkAssets(file, secret, checksum, signed, hashes, upload);
                }
            } else {
                final InputStream stream = Cocos2dxActivity.getContext().getAssets().open(path);

                if (checksum) {
                    hashes.put(path, signed ? hmacBase64(stream, secret) : "");
                }

                if (upload != null && upload.containsKey(path)) {
                    uploadFile(path, Cocos2dxActivity.getContext().getAssets().open(path), upload.get(path));
                }

                stream.close();
            }
        } catch (Exception ex) {
            Log.d("ERROR", ex.getMessage());
        }
    }

    /**
     * Reads the stream to its end in 4096-byte chunks and leaves closing it to the caller. Any
     * failure gives "" instead of a hash.
     */
    private static String hmacBase64(InputStream stream, final byte[] secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKeySpec = new SecretKeySpec(secret,"HmacSHA256");

            mac.init(secretKeySpec);

            byte[] buffer = new byte[4096];
            int bytesRead;

            while ((bytesRead =  stream.read(buffer, 0, buffer.length)) != -1) {
                mac.update(buffer, 0, bytesRead);
            }

            // NO_WRAP keeps the Base64 text on one line: 44 characters for the 32-byte digest.
            return Base64.encodeToString(mac.doFinal(), Base64.NO_WRAP);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Sends the raw bytes with PUT and closes fis on this thread when done, also after an error.
     * The response body is read only for logging.
     */
    private static void uploadFile(String filePath, InputStream fis, String url) {
        // Each upload gets its own thread, so several can run at once and finish in any order.
        Thread thread = new Thread() {
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("PUT");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/octet-stream");

                    DataOutputStream request = new DataOutputStream(connection.getOutputStream());

                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = fis.read(buffer)) != -1) {
                        request.write(buffer, 0, len);
                    }

                    request.flush();
                    request.close();

                    // getResponseCode waits for the server's reply once the body has been sent.
                    int responseCode = connection.getResponseCode();

                    // For an error status, getInputStream throws an IOException, so the catch logs
                    // the error instead of the body.
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String inputLine;
                    StringBuffer response = new StringBuffer();

                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();

                    Log.d("SM", "Upload file: " + filePath + " , code: " + responseCode + ", body: " + response.toString());
                } catch (IOException ex) {
                    Log.d("SM", "Upload error + " + ex.toString());
                } finally {
                    try {
                        fis.close();
                    } catch (IOException ex) {
                    }
                }
            }
        };

        thread.start();
    }

    /**
     * Receives the identifier passed to cpp_fHAU together with the JSON result.
     */
    public static native void cFHAU(String identifier, String jsonEncodedHashes);
}
