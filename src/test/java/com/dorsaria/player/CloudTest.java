/*
 * Exercises the cloud-save panel. A button opens a Dialog holding a WebView, and since that
 * WebView runs no script, the tests act as the page: they post JSON messages to the VaultNative
 * interface and read the app's answers from the last JavaScript it evaluated. post waits for the
 * reply call carrying its own id and parses [id, value, error], while send only posts, for ops
 * answered by a different call. The http op reaches the vault server AppTest starts, so accounts,
 * tokens and records live in that server's memory.
 */
package com.dorsaria.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 19 to 24: the cloud vault. Robolectric's WebView runs no script, so each test posts the page's messages itself. */
public class CloudTest extends AppTest {
    /**
     * JUnit builds a new instance per test, so ids start again in each test; send increments
     * before use, making the first id 1.
     */
    private int sequence;
    private WebView page;

    /** The panel, opened by its button: the home screen's, or ＋ in the game. */
    private Dialog openPanel(String button) {
        click(button);
        Dialog panel = ShadowDialog.getLatestDialog();
        assertTrue(panel.isShowing());
        // The WebView must be the first child of the panel's content view; page is replaced on
        // every open, so later posts go to the newest panel.
        page = (WebView) ((ViewGroup) panel.findViewById(android.R.id.content)).getChildAt(0);
        return panel;
    }

    /** Posts one of the page's messages to the VaultNative bridge and returns the reply: [id, value, error]. */
    private JSONArray post(String op, Object... fields) throws Exception {
        send(op, fields);
        // The trailing comma keeps one id from matching a longer one with the same leading digits:
        // waiting for id 1 must not accept a reply beginning [12,.
        String start = "window.vault.reply.apply(null,[" + sequence + ",";
        waitFor(op + "'s reply", () -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith(start));
        String js = shadowOf(page).getLastEvaluatedJavascript();
        // Cuts from the first '[' to just before the final character, dropping the closing
        // parenthesis: apply(null,[3,true,null]) leaves [3,true,null].
        return new JSONArray(js.substring(js.indexOf('['), js.length() - 1));
    }

    private void send(String op, Object... fields) throws Exception {
        JSONObject message = new JSONObject().put("id", ++sequence).put("op", op);
        // fields come as name/value pairs in turn, so an odd count throws; JSONObject values nest
        // as objects.
        for (int i = 0; i < fields.length; i += 2) message.put((String) fields[i], fields[i + 1]);
        ((CloudVault.Bridge) shadowOf(page).getJavascriptInterface("VaultNative")).postMessage(message.toString());
    }

    private JSONObject http(String method, String path, String token, Object body) throws Exception {
        // body always travels as text: String.valueOf turns a JSONObject into its JSON and a null
        // into the string null.
        JSONArray reply = post("http", "method", method, "path", path, "token", token, "body", String.valueOf(body));
        return reply.getJSONObject(1);
    }

    /** What the page does on load: init, take in the inbox, persist, ack, ready. */
    private JSONArray startPage() throws Exception {
        JSONArray records = new JSONArray();
        JSONObject init = post("init").getJSONObject(1);
        JSONArray inbox = init.getJSONArray("inbox");
        for (int i = 0; i < inbox.length(); i++) records.put(inbox.get(i));
        post("persist", "value", new JSONObject().put("records", records).toString());
        // Acks come only after persist, the order the page keeps; the restart test then expects
        // the cloud-inbox folder to be empty.
        for (int i = 0; i < inbox.length(); i++) post("ack", "recordId", inbox.getJSONObject(i).getString("id"));
        post("ready");
        return records;
    }

    /** Quick-saves, restarts the app and opens the panel: the page takes the record from the inbox. */
    private JSONObject recordAfterRestart() throws Exception {
        quickSave();
        finish();
        launch();
        openPanel(text(R.string.cloud_saves));
        return startPage().getJSONObject(0);
    }

    @Test public void panelOpensAndCloses() throws Exception {
        launch();
        Dialog panel = openPanel(text(R.string.cloud_saves));
        assertEquals("file:///android_asset/cloud/index.html", shadowOf(page).getLastLoadedUrl());
        // close answers true and dismisses the dialog; opening again afterwards checks that a new
        // panel can still be built.
        assertTrue(post("close").getBoolean(1));
        assertFalse(panel.isShowing());
        openPanel(text(R.string.cloud_saves));
    }

    @Test public void quickSaveBecomesRecordKeptAcrossRestart() throws Exception {
        play();
        JSONObject record = recordAfterRestart();
        assertEquals("1", record.getString("slot"));
        assertEquals("dorsaria-save-1", record.getString("format"));
        assertArrayEquals(Files.readAllBytes(saveFile().toPath()), Base64.decode(record.getString("save"), Base64.DEFAULT));
        assertEquals(0, new File(files(), "cloud-inbox").list().length);
        finish();
        launch();
        openPanel(text(R.string.cloud_saves));
        // After one more restart, init hands back the persisted text under state, parsed again
        // here, so the record id must come back as persist stored it.
        JSONObject state = new JSONObject(post("init").getJSONObject(1).getString("state"));
        assertEquals(record.getString("id"), state.getJSONArray("records").getJSONObject(0).getString("id"));
    }

    @Test public void saveToCloudSlotKeepsTheQuickSave() throws Exception {
        play();
        quickSave();
        byte[] quick = Files.readAllBytes(saveFile().toPath());
        // An attack after the quick save raises the score to 100, so the slot record can be told
        // apart from the quick save.
        key(KeyEvent.KEYCODE_SPACE);
        waitFor("the attack", () -> hud("score") == 100);
        openPanel("＋");
        startPage();
        // send rather than post: the answer to save arrives as window.vault.saved(record), not as
        // a reply call, so post would wait for the wrong prefix.
        send("save", "slot", "A");
        waitFor("the slot's record", () -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith("window.vault.saved("));
        String js = shadowOf(page).getLastEvaluatedJavascript();
        JSONObject record = new JSONObject(js.substring("window.vault.saved(".length(), js.length() - 1));
        assertEquals("A", record.getString("slot"));
        assertEquals(100, record.getInt("score"));
        assertArrayEquals(quick, Files.readAllBytes(saveFile().toPath()));
    }

    @Test public void restoreLoadsGoodRecordAndRefusesBadOnes() throws Exception {
        play();
        key(KeyEvent.KEYCODE_SPACE);
        waitFor("the attack", () -> hud("score") == 100);
        JSONObject record = recordAfterRestart();
        // Each bad record is a copy made through toString, so record itself stays intact for the
        // good restore at the end.
        JSONObject badHash = new JSONObject(record.toString()).put("sha256", "00");
        assertEquals("此存档损坏或版本不兼容，本机进度未更改", post("restore", "record", badHash).getString(2));
        JSONObject badFormat = new JSONObject(record.toString()).put("format", "other-1");
        assertEquals("此存档损坏或版本不兼容，本机进度未更改", post("restore", "record", badFormat).getString(2));
        Files.delete(new File(files(), "game/dorsaria.dat").toPath());
        // With dorsaria.dat gone, the restore is refused with a different message and the panel
        // stays on screen.
        assertEquals("请先准备游戏资源，再读取此存档", post("restore", "record", record).getString(2));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        installGame();
        // With the local save deleted, a score of 100 after the restore can only have come from
        // the record.
        saveFile().delete();
        assertTrue(post("restore", "record", record).getBoolean(1));
        enterGame(1);
        assertEquals(100, hud("score"));
    }

    @Test public void signInWithCodeOrKimCopyAndSignOut() throws Exception {
        launch();
        openPanel(text(R.string.cloud_saves));
        assertTrue(http("GET", "/auth/options", "", null).getJSONObject("body").getBoolean("kim"));
        JSONObject account = http("POST", "/auth/register", "", "{}").getJSONObject("body");
        String code = account.getString("code");
        JSONObject login = http("POST", "/auth/login", "", new JSONObject().put("code", code));
        assertEquals(200, login.getInt("status"));
        // A fixed 32-character secret; the hash op turns it into the digest that kim/start wants
        // as 64 lowercase hex characters, and each poll proves the secret by sending it back.
        String secret = "0123456789abcdef0123456789abcdef";
        String digest = post("hash", "text", secret).getString(1);
        String request = http("POST", "/auth/kim/start", "", new JSONObject().put("digest", digest)).getJSONObject("body").getString("request");
        assertTrue(post("openAuth", "request", request).getBoolean(1));
        // Robolectric records the browser Intent instead of opening it, so the test fetches the
        // sign-in URL itself below to complete the sign-in.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        JSONObject poll = new JSONObject().put("request", request).put("secret", secret);
        // Before the URL is fetched the poll reports pending; the poll after it returns the token.
        assertTrue(http("POST", "/auth/kim/poll", "", poll).getJSONObject("body").getBoolean("pending"));
        try (InputStream signIn = new URL(browser.getDataString()).openStream()) { signIn.readAllBytes(); }
        String token = http("POST", "/auth/kim/poll", "", poll).getJSONObject("body").getString("token");
        assertTrue(post("closeAuth").getBoolean(1));
        assertTrue(post("copy", "text", code).getBoolean(1));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(200, http("GET", "/records", token, null).getInt("status"));
        http("POST", "/auth/logout", token, "{}");
        assertEquals(403, http("GET", "/records", token, null).getInt("status"));
        // A request value with path characters is refused by openAuth with an error in slot 2.
        assertEquals("无效的登录请求", post("openAuth", "request", "../evil").getString(2));
    }

    @Test public void syncUploadsListsDownloadsAndDeletes() throws Exception {
        play();
        JSONObject record = recordAfterRestart();
        String id = record.getString("id");
        String token = http("POST", "/auth/register", "", "{}").getJSONObject("body").getString("token");
        // The record id becomes the path segment, and the server's route takes only 32 lowercase
        // hex characters there.
        assertEquals(200, http("PUT", "/records/" + id, token, record).getInt("status"));
        assertEquals(id, http("GET", "/records", token, null).getJSONObject("body").getJSONArray("records").getJSONObject(0).getString("id"));
        JSONObject copy = http("GET", "/records/" + id, token, null).getJSONObject("body").getJSONObject("record");
        assertEquals(record.getString("sha256"), copy.getString("sha256"));
        http("DELETE", "/records/" + id, token, null);
        assertEquals(0, http("GET", "/records", token, null).getJSONObject("body").getJSONArray("records").length());
        // A path outside the vault routes is refused by the http op with an error in slot 2, not
        // answered with a status object.
        assertEquals("无效的同步请求", post("http", "method", "GET", "path", "/admin", "token", token).getString(2));
    }
}
