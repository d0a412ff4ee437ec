/*
 * Connects a bundled web page that manages cloud save records to the game and the network. The
 * page calls VaultNative.postMessage with JSON holding an id and an op, and handle answers each
 * message through reply, which calls window.vault.reply with the id, a value and an error. saved
 * writes records to an inbox folder and pushes them to the page, or holds them in pending until
 * the page sends ready. HTTP calls run on one background thread, and destroy tears down the
 * WebView and that thread.
 */
package com.dorsaria.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CloudVault {
    /**
     * restore returns false when the bytes can't be applied, and that result is sent back to the
     * page as an error.
     */
    interface Host { void save(String slot); boolean restore(byte[] bytes); }

    final class Bridge {
        /**
         * JavaScript calls arrive on a WebView thread, so each message is moved to the UI thread
         * before handle touches the view, the dialog or pending.
         */
        @JavascriptInterface public void postMessage(String s) { owner.runOnUiThread(() -> handle(s)); }
    }
    private static final String BASE = System.getProperty("dorsaria.vault", "https://vault.example/releases/ios/cloud");
    private final Activity owner;
    private final Host host;
    private final WebView web;
    private final File root;
    private final File inbox;
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Records created before the page sent ready; the ready case flushes this list and then clears
     * it.
     */
    private final ArrayList<JSONObject> pending = new ArrayList<>();
    private final String deviceID;
    private final String label;
    private final String version;
    private Dialog panel;
    private boolean ready;
    /**
     * Once set, send and reply stop touching the WebView, which destroy has released.
     */
    private boolean closed;
    CloudVault(Activity owner, Host host) {
        this.owner = owner; this.host = host; root = owner.getFilesDir(); inbox = new File(root, "cloud-inbox");
        inbox.mkdirs();
        SharedPreferences p = owner.getSharedPreferences("cloud", Context.MODE_PRIVATE);
        String id = p.getString("device-id", null);
        // The id is generated once and stored, so later launches reuse it; the label shows only
        // its first six characters.
        if (id == null) { id = UUID.randomUUID().toString(); p.edit().putString("device-id", id).apply(); }
        deviceID = id; label = Build.MANUFACTURER + " " + Build.MODEL + " · " + id.substring(0, 6);
        String value = "";
        // If the package lookup fails, version stays an empty string.
        try { PackageInfo info = owner.getPackageManager().getPackageInfo(owner.getPackageName(), 0); value = info.versionName; }
        catch (Exception ignored) {}
        version = value;
        web = new WebView(owner); web.setBackgroundColor(0xFF102421);
        // Script and file access let the bundled asset pages run; content access and access from
        // file URLs to other files or origins stay off.
        web.getSettings().setJavaScriptEnabled(true); web.getSettings().setAllowFileAccess(true);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setAllowFileAccessFromFileURLs(false);
        web.getSettings().setAllowUniversalAccessFromFileURLs(false);
        web.addJavascriptInterface(new Bridge(), "VaultNative");
        web.setWebViewClient(new WebViewClient() {
            // Only the bundled vault pages may load inside the WebView.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // Returning true cancels the navigation, and the cancelled URL is not opened
                // anywhere else.
                return !r.getUrl().toString().startsWith("file:///android_asset/cloud/");
            }
        });
        web.loadUrl("file:///android_asset/cloud/index.html");
    }
    void show(boolean canSave) {
        // While a panel is showing, a second call does nothing, not even the show message.
        if (panel != null) return;
        panel = new Dialog(owner, android.R.style.Theme_Material_NoActionBar_Fullscreen);
        panel.setContentView(web);
        // The same WebView is reused by every dialog, so it must be detached here before a later
        // show can add it again; clearing panel lets show build a new one.
        panel.setOnDismissListener(d -> { if (web.getParent() instanceof ViewGroup) ((ViewGroup) web.getParent()).removeView(web); panel = null; });
        panel.show();
        try { send("show", object("canSave", canSave)); } catch (Exception ignored) {}
    }
    void failed() { try { send("failed", object()); } catch (Exception ignored) {} }
    boolean saved(byte[] bytes, String slot) {
        try {
            String info = NativeEngine.inspectSave(bytes);
            if (info == null) return false;
            JSONObject s = new JSONObject(info);
            // A dashless UUID is 32 lowercase hex characters, which is exactly the form that ack
            // and the records path accept.
            s.put("schema", 1); s.put("id", UUID.randomUUID().toString().replace("-", "")); s.put("slot", slot);
            s.put("created_at", System.currentTimeMillis()); s.put("device", label); s.put("platform", "Android"); s.put("version", version);
            s.put("save", Base64.encodeToString(bytes, Base64.NO_WRAP));
            // With no preview, a zero-filled 160x100 pixel array is used, so every record still
            // gets a JPEG screenshot.
            int[] px = NativeEngine.savePreview(); Bitmap bmp = Bitmap.createBitmap(px == null ? new int[160 * 100] : px, 160, 100, Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream(); bmp.compress(Bitmap.CompressFormat.JPEG, 82, jpeg); bmp.recycle();
            s.put("screenshot", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP)); s.put("sha256", sha(bytes));
            // The record goes to disk before the page sees it, so it stays in the inbox until ack
            // deletes it.
            atomic(new File(inbox, s.getString("id") + ".json"), s.toString().getBytes("UTF-8"));
            if (ready) send("saved", s); else pending.add(s);
            return true;
        } catch (Exception e) { failed(); return false; }
    }
    /**
     * closed is set first so that reply callbacks queued earlier return early. shutdownNow
     * interrupts any request in progress.
     */
    void destroy() { closed = true; dismiss(); web.removeJavascriptInterface("VaultNative"); web.destroy(); io.shutdownNow(); }
    /**
     * Takes alternating String keys and values, so it needs an even number of arguments.
     */
    private JSONObject object(Object... kv) throws JSONException {
        JSONObject o = new JSONObject(); for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]); return o;
    }
    private static byte[] read(File f) throws IOException { return Files.readAllBytes(f.toPath()); }
    // Writes to a synced temp file, then moves it over the target in one step.
    private static void atomic(File f, byte[] b) throws IOException {
        // The temp file sits next to the target, which keeps the move inside one directory.
        File t = new File(f.getPath() + ".tmp");
        try (FileOutputStream o = new FileOutputStream(t)) { o.write(b); o.getFD().sync(); }
        Files.move(t.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
    private static String sha(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        // Masking with 255 prints each byte as two hex digits, giving 64 characters; restore
        // compares the record's sha256 against this form.
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format(Locale.ROOT, "%02x", x & 255));
        return s.toString();
    }
    /**
     * May be called from the io thread, so it posts to the UI thread. The array's JSON text is a
     * JavaScript literal, so id 7 with value true runs reply(7, true, null).
     */
    private void reply(int id, Object value, String error) {
        owner.runOnUiThread(() -> {
            if (closed) return;
            JSONArray arr = new JSONArray(); arr.put(id); arr.put(value == null ? JSONObject.NULL : value);
            arr.put(error == null ? JSONObject.NULL : error);
            web.evaluateJavascript("window.vault.reply.apply(null," + arr + ")", null);
        });
    }
    private void send(String function, JSONObject payload) {
        if (!closed) web.evaluateJavascript("window.vault." + function + "(" + payload + ")", null);
    }
    /**
     * id starts at 0, so a message that fails before its id is parsed still gets an error reply.
     * Every op except http replies before returning; http replies later from the io thread.
     */
    private void handle(String raw) {
        int id = 0;
        try {
            JSONObject m = new JSONObject(raw); id = m.getInt("id"); String op = m.getString("op");
            switch (op) {
                case "init": {
                    File vault = new File(root, "cloud-vault.json");
                    JSONArray queue = new JSONArray();
                    File[] files = inbox.listFiles();
                    // Only names ending in .json are read, so leftover .json.tmp files from an
                    // interrupted write are skipped.
                    if (files != null) for (File f : files) if (f.getName().endsWith(".json")) queue.put(new JSONObject(new String(read(f), "UTF-8")));
                    reply(id, object("state", vault.isFile() ? new String(read(vault), "UTF-8") : "", "inbox", queue,
                            "device", object("id", deviceID, "label", label), "version", version, "platform", "Android"), null);
                    break;
                }
                case "persist": {
                    String value = m.getString("value");
                    // The limit is counted in UTF-16 characters of the string, not in encoded
                    // bytes.
                    if (value.length() > 80 * 1024 * 1024) throw new IOException("存档库超出容量限制");
                    atomic(new File(root, "cloud-vault.json"), value.getBytes("UTF-8")); reply(id, true, null); break;
                }
                case "ack": {
                    String value = m.getString("recordId");
                    // An id that doesn't match deletes nothing but still replies true; the pattern
                    // keeps the file name inside the inbox.
                    if (value.matches("[a-f0-9]{32}")) Files.deleteIfExists(new File(inbox, value + ".json").toPath());
                    reply(id, true, null); break;
                }
                case "ready":
                    ready = true; for (JSONObject p : pending) send("saved", p); pending.clear(); reply(id, true, null); break;
                case "hash": reply(id, sha(m.getString("text").getBytes("UTF-8")), null); break;
                case "openAuth": {
                    String request = m.getString("request");
                    // Checking the token as 32 hex characters before it goes into the URL keeps
                    // the query well formed. The login page then opens in whichever app handles
                    // the URL.
                    if (!request.matches("[a-f0-9]{32}")) throw new IOException("无效的登录请求");
                    owner.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BASE + "/sso/login?request=" + request)));
                    reply(id, true, null);
                    break;
                }
                case "closeAuth": reply(id, true, null); break;
                case "http": request(m); break;
                case "copy":
                    ClipboardManager clipboard = (ClipboardManager) owner.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText("存档同步码", m.getString("text"))); reply(id, true, null); break;
                case "close": dismiss(); reply(id, true, null); break;
                // The dialog closes before the host is asked to save; the host is expected to call
                // saved with the resulting bytes.
                case "save": dismiss(); host.save(m.getString("slot")); reply(id, true, null); break;
                case "restore": {
                    JSONObject s = m.getJSONObject("record"); byte[] bytes = Base64.decode(s.getString("save"), Base64.DEFAULT);
                    String info = NativeEngine.inspectSave(bytes);
                    // Local progress is only replaced after three checks pass: the bytes must
                    // parse as a save, their hash must match the record, and the format must match
                    // the record's format.
                    if (info == null || !sha(bytes).equals(s.getString("sha256")) || !new JSONObject(info).getString("format").equals(s.getString("format"))) throw new IOException("此存档损坏或版本不兼容，本机进度未更改");
                    if (!host.restore(bytes)) throw new IOException("请先准备游戏资源，再读取此存档");
                    dismiss(); reply(id, true, null); break;
                }
                default: throw new IOException("不支持的操作");
            }
        } catch (Exception e) { reply(id, null, e.getMessage()); }
    }
    private void request(JSONObject m) throws Exception {
        String path = m.getString("path"), method = m.getString("method");
        // The path and method are checked on the UI thread, so a bad request fails at once through
        // handle's catch instead of on the worker.
        if (!path.matches("(/records(/[a-f0-9]{32})?|/auth/(register|login|logout|options|kim/start|kim/poll))") || !Arrays.asList("GET", "PUT", "DELETE", "POST").contains(method)) throw new IOException("无效的同步请求");
        int id = m.getInt("id"); io.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(BASE + "/v1" + path).openConnection(); connection.setConnectTimeout(12000);
                // Redirects are not followed, so a 3xx status reaches the page as it is.
                connection.setReadTimeout(20000); connection.setInstanceFollowRedirects(false); connection.setRequestMethod(method);
                connection.setRequestProperty("Authorization", "Bearer " + m.getString("token")); connection.setRequestProperty("Content-Type", "application/json");
                if (method.equals("PUT") || method.equals("POST")) {
                    byte[] data = m.getString("body").getBytes("UTF-8"); connection.setDoOutput(true); connection.setFixedLengthStreamingMode(data.length);
                    try (OutputStream o = connection.getOutputStream()) { o.write(data); }
                }
                // For status 400 and above the error stream is read, so the page still receives
                // the server's body. The body must parse as a JSON object, so an empty body ends
                // in the error reply.
                int status = connection.getResponseCode(); InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                if (input != null) try (InputStream in = input) { byte[] buffer = new byte[8192]; int n; while ((n = in.read(buffer)) != -1) { if (output.size() + n > 80 * 1024 * 1024) throw new IOException("云存档列表过大"); output.write(buffer, 0, n); } }
                reply(id, object("status", status, "body", new JSONObject(output.toString("UTF-8"))), null);
            } catch (Exception e) {
                // Timeouts, parse errors and the size cap all produce this same fixed message.
                reply(id, null, "无法连接云存档，请检查公司网络");
            } finally { if (connection != null) connection.disconnect(); }
        });
    }
    /**
     * Dismissing fires the listener set in show, which detaches the WebView and clears panel.
     */
    private void dismiss() { if (panel != null) panel.dismiss(); }
}
