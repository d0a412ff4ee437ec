package com.dorsaria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the servers the app talks to, which are not rebuilt: the game's download server
 * (GET /game.zip, a zip with the engine stand-in's game data) and the cloud vault, its API under
 * /v1 and the KIM single sign-on page /sso/login. Accounts, tokens, records and sign-in requests
 * are kept in memory. Run alone: java stubs/server/StubServer.java PORT
 */
public final class StubServer {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern RECORD = Pattern.compile("/v1/records/([a-f0-9]{32})");

    /** A sync code's account and its records, each kept as the JSON text it was uploaded as. */
    private static final class Account {
        final String code;
        final Map<String, String> records = new ConcurrentHashMap<>();
        Account(String code) { this.code = code; }
    }

    /** A KIM sign-in: the digest of the page's secret, and the account once the browser signed it in. */
    private static final class SignIn {
        final String digest;
        volatile Account account;
        SignIn(String digest) { this.digest = digest; }
    }

    private final Map<String, Account> codes = new ConcurrentHashMap<>();
    private final Map<String, Account> tokens = new ConcurrentHashMap<>();
    private final Map<String, SignIn> requests = new ConcurrentHashMap<>();
    private volatile Account kimAccount;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port);
        System.out.println("Serving http://127.0.0.1:" + port + "/game.zip and the vault under /v1");
    }

    public static HttpServer start(int port) throws IOException {
        StubServer state = new StubServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/game.zip", e -> send(e, 200, "application/zip", gameArchive()));
        server.createContext("/sso/login", state::signIn);
        server.createContext("/v1/", e -> {
            try { state.vault(e); } catch (Exception x) { json(e, 400, "{\"error\":\"bad request\"}"); }
        });
        server.start();
        return server;
    }

    static byte[] gameArchive() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("dorsaria.dat"));
            zip.write("DORSARIA-DATA 1\nlevels=7\n".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private void signIn(HttpExchange e) throws IOException {
        String query = e.getRequestURI().getQuery();
        SignIn request = query == null ? null : requests.get(query.replaceFirst("^request=", ""));
        if (request == null) { send(e, 404, "text/html; charset=utf-8", page("Unknown sign-in request.")); return; }
        synchronized (this) { if (kimAccount == null) kimAccount = newAccount(); }
        request.account = kimAccount;
        send(e, 200, "text/html; charset=utf-8", page("Signed in with KIM. You can return to the app."));
    }

    private void vault(HttpExchange e) throws Exception {
        String path = e.getRequestURI().getPath(), method = e.getRequestMethod();
        String body = new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = e.getRequestHeaders().getFirst("Authorization");
        Account account = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
        switch (method + " " + path) {
            case "GET /v1/auth/options": json(e, 200, "{\"register\":true,\"code\":true,\"kim\":true}"); return;
            case "POST /v1/auth/register": json(e, 200, session(newAccount())); return;
            case "POST /v1/auth/login": {
                Account found = codes.get(field(body, "code").trim().toUpperCase());
                if (found == null) json(e, 403, "{\"error\":\"unknown sync code\"}"); else json(e, 200, session(found));
                return;
            }
            case "POST /v1/auth/logout": if (auth != null) tokens.remove(auth.replaceFirst("^Bearer ", "")); json(e, 200, "{\"ok\":true}"); return;
            case "POST /v1/auth/kim/start": {
                String digest = field(body, "digest");
                if (!digest.matches("[a-f0-9]{64}")) { json(e, 400, "{\"error\":\"digest required\"}"); return; }
                String id = hex(16);
                requests.put(id, new SignIn(digest));
                json(e, 200, "{\"request\":\"" + id + "\"}");
                return;
            }
            case "POST /v1/auth/kim/poll": {
                SignIn request = requests.get(field(body, "request"));
                if (request == null) { json(e, 404, "{\"error\":\"unknown sign-in request\"}"); return; }
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(field(body, "secret").getBytes(StandardCharsets.UTF_8));
                if (!HexFormat.of().formatHex(digest).equals(request.digest)) { json(e, 403, "{\"error\":\"sign-in request was not started here\"}"); return; }
                if (request.account == null) { json(e, 200, "{\"pending\":true}"); return; }
                requests.remove(field(body, "request"));
                json(e, 200, session(request.account));
                return;
            }
            default:
        }
        if (account == null) { json(e, 403, "{\"error\":\"sign in first\"}"); return; }
        if (method.equals("GET") && path.equals("/v1/records")) {
            StringBuilder list = new StringBuilder();
            for (String id : account.records.keySet()) list.append(list.length() == 0 ? "" : ",").append("{\"id\":\"").append(id).append("\"}");
            json(e, 200, "{\"records\":[" + list + "]}");
            return;
        }
        Matcher record = RECORD.matcher(path);
        if (!record.matches()) { json(e, 404, "{\"error\":\"not found\"}"); return; }
        String id = record.group(1);
        switch (method) {
            case "GET": {
                String text = account.records.get(id);
                if (text == null) json(e, 404, "{\"error\":\"no such record\"}"); else json(e, 200, "{\"record\":" + text + "}");
                return;
            }
            case "PUT":
                if (!body.trim().startsWith("{")) { json(e, 400, "{\"error\":\"record must be an object\"}"); return; }
                account.records.put(id, body);
                json(e, 200, "{\"ok\":true}");
                return;
            case "DELETE": account.records.remove(id); json(e, 200, "{\"ok\":true}"); return;
            default: json(e, 405, "{\"error\":\"method not allowed\"}");
        }
    }

    private Account newAccount() {
        String code;
        do { code = hex(6).toUpperCase().replaceAll("(.{4})(?!$)", "$1-"); } while (codes.containsKey(code));
        Account account = new Account(code);
        codes.put(code, account);
        return account;
    }

    private String session(Account account) {
        String token = hex(24);
        tokens.put(token, account);
        return "{\"token\":\"" + token + "\",\"code\":\"" + account.code + "\"}";
    }

    /** A string field of a flat JSON object, or "" when it is missing. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"\\\\]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static byte[] page(String text) {
        return ("<!doctype html><meta charset=utf-8><title>KIM</title><p>" + text + "</p>").getBytes(StandardCharsets.UTF_8);
    }

    private static void json(HttpExchange e, int status, String text) throws IOException {
        send(e, status, "application/json", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange e, int status, String type, byte[] body) throws IOException {
        e.getResponseHeaders().set("Content-Type", type);
        e.sendResponseHeaders(status, body.length);
        try (OutputStream out = e.getResponseBody()) { out.write(body); }
    }
}
