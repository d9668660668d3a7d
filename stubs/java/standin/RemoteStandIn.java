/*
 * Stand-in for the remote services the program talks to (a small local test double written from
 * the program's callers, not the real services):
 *   - the remote account server   https :8778 (users, login JWTs, OTP password reset, transactions, reports)
 *   - the remote signing server   https :8773 (token, credentials, signHash with the credential's real key)
 *   - the desktop config download https :443  (<state>/mysign_desktop_config.txt)
 *   - PKI helpers                 http  :8779 (/ocsp, /tsa; see StandInPki)
 * All listen on 127.0.0.1 only. State lives in the folder given to start(): users.json (from the
 * seed stubs/standin-users.json, plain passwords), jwt.key (HS256 secret), transactions.json,
 * credentials.p12, otp.log (each OTP sent; also printed to stdout) and the served config.
 * Signing is approved at once and needs no password: this is a loopback test double, no hardening.
 */
package standin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RemoteStandIn {
    static final ObjectMapper JSON = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    static final String SHA1 = "1.3.14.3.2.26", SHA256 = "2.16.840.1.101.3.4.2.1", RSA = "1.2.840.113549.1.1.1";
    static final String CONFIG_PATH = "/download/soft/mysign_desktop_config.txt";
    static final String OTHER_TYPES = "pdf doc docx xls xlsx ppt pptx png jpg xml";
    static final DateTimeFormatter CREATED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    public static class Credential {
        public String credentialId, cn, ou, o, l, c;
        public boolean revoked;
    }

    public static class User {
        public String userId, password, status, device, sid;
        public List<Credential> credentials = new ArrayList<>();
    }

    public static class FileEntry {
        public String name, type, origin_type;
        public List<Map<String, String>> link = new ArrayList<>();
    }

    public static class Tx {
        public String id, userId, app_name, device_name, description, status, status_message;
        public long created;
        public List<String> datas = new ArrayList<>(), signatures = new ArrayList<>();
        public List<FileEntry> files = new ArrayList<>();
    }

    /** A finished answer: status, content type, body. */
    static class Reply extends Exception {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            super(null, null, false, false);
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private final Path state;
    private final byte[] jwtKey;
    private final StandInPki pki;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<Tx> txs;
    private final Map<String, String[]> otps = new HashMap<>(); // userId -> {otp, expiry ms}
    private final SecureRandom random = new SecureRandom();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private RemoteStandIn(Path state) throws Exception {
        this.state = state;
        Files.createDirectories(state);
        Path key = state.resolve("jwt.key");
        if (!Files.exists(key)) Files.write(key, random.generateSeed(32));
        jwtKey = Files.readAllBytes(key);
        Path usersFile = state.resolve("users.json");
        if (Files.exists(usersFile)) {
            for (User u : JSON.readValue(usersFile.toFile(), new TypeReference<List<User>>() { })) users.put(u.userId, u);
        }
        for (User u : JSON.readValue(Path.of("stubs", "standin-users.json").toFile(), new TypeReference<List<User>>() { })) {
            users.putIfAbsent(u.userId, u); // seed users not yet in the state
        }
        saveUsers();
        Path txFile = state.resolve("transactions.json");
        txs = Files.exists(txFile) ? JSON.readValue(txFile.toFile(), new TypeReference<List<Tx>>() { }) : new ArrayList<>();
        Path config = state.resolve("mysign_desktop_config.txt");
        if (!Files.exists(config)) {
            Files.writeString(config, "{\"mysign_desktop_version_macos\": \"1.4.3\", \"mysign_desktop_link_download_macos\": \"\", \"url_link\": \"\"}\n");
        }
        pki = new StandInPki(Path.of("stubs", "pki"), state);
        for (User u : users.values()) {
            for (Credential c : u.credentials) certOf(c);
        }
    }

    public static RemoteStandIn start(Path stateDir) throws Exception {
        RemoteStandIn s = new RemoteStandIn(stateDir);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(StandInPki.load(Path.of("stubs", "pki", "tls.p12")), "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        s.listen(8778, ssl, "account");
        s.listen(8773, ssl, "signing");
        s.listen(443, ssl, "config");
        s.listen(8779, null, "pki");
        System.out.println("[stand-in] remote servers up on 127.0.0.1: 8778 (account), 8773 (signing), 443 (config), 8779 (http: ocsp, tsa); state "
                + stateDir.toAbsolutePath() + "; OTPs go to stdout and " + stateDir.resolve("otp.log").toAbsolutePath());
        return s;
    }

    public static void main(String[] args) throws Exception {
        start(Path.of(args.length > 0 ? args[0] : "target/standin-state"));
        System.out.println("[stand-in] point the program's JVM at it with -Djdk.net.hosts.file=target/hosts"
                + " -Djavax.net.ssl.trustStore=stubs/pki/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit");
        Thread.currentThread().join();
    }

    private void listen(int port, SSLContext ssl, String area) throws Exception {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        HttpServer server = ssl == null ? HttpServer.create(address, 0) : HttpsServer.create(address, 0);
        if (ssl != null) ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> handle(ex, area));
        server.setExecutor(executor);
        server.start();
    }

    private void handle(HttpExchange ex, String area) {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            byte[] in = ex.getRequestBody().readAllBytes();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            synchronized (this) {
                try {
                    if ("pki".equals(area)) {
                        reply = pki(ex.getRequestMethod(), path, in);
                    } else if ("config".equals(area)) {
                        reply = CONFIG_PATH.equals(path) ? new Reply(200, "text/plain; charset=UTF-8",
                                Files.readAllBytes(state.resolve("mysign_desktop_config.txt"))) : new Reply(404, "text/plain", new byte[0]);
                    } else {
                        JsonNode body = in.length == 0 ? MissingNode.getInstance() : JSON.readTree(in);
                        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
                        reply = "account".equals(area) ? account(path, body, query, bearer) : signing(ex.getRequestMethod(), path, body, bearer);
                    }
                } catch (Reply r) {
                    reply = r;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = "signing".equals(area) ? json(500, Map.of("error", "server_error", "error_description", String.valueOf(e)))
                    : envelope(500, false, "SERVER_ERROR", String.valueOf(e), null);
        }
        try {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) ex.getResponseBody().write(reply.body);
        } catch (Exception e) {
            System.out.println("[stand-in] reply failed: " + e);
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- account server

    private Reply account(String path, JsonNode body, Map<String, String> q, String bearer) throws Exception {
        switch (path) {
            case "/api/auth/login": return login(body);
            case "/api/auth/refresh": return refresh(body);
            case "/api/password/otp": return sendOtp(body);
            case "/api/password/reset": return resetPassword(body);
            default: break;
        }
        User u = sessionUser(verify(bearer, "access", "TOKEN_INVALID"));
        if (path.equals("/api/users/me")) return ok(Map.of("userId", u.userId));
        if (path.equals("/api/users/me/certificates")) {
            List<Object> list = new ArrayList<>();
            for (Credential c : u.credentials) {
                X509Certificate cert = certOf(c);
                String status = c.revoked ? "REVOKED" : cert.getNotAfter().before(new java.util.Date()) ? "EXPIRED" : "ACTIVE";
                list.add(map("credentialID", c.credentialId, "status", status, "certificates", chainOf(c)));
            }
            return ok(list);
        }
        if (path.equals("/api/users/me/password")) {
            String oldPass = text(body, "oldPassword"), newPass = text(body, "newPassword");
            if (blank(oldPass) || blank(newPass)) throw fail(400, "INPUT_EMPTY");
            if (!oldPass.equals(u.password)) throw fail(400, "OLD_PASSWORD_WRONG");
            if (newPass.equals(u.password)) throw fail(400, "PASSWORD_REUSED");
            u.password = newPass;
            saveUsers();
            return ok(null);
        }
        if (path.equals("/api/transactions/agencies")) {
            TreeSet<String> agencies = new TreeSet<>();
            for (Tx t : txs) if (t.userId.equals(u.userId) && t.app_name != null) agencies.add(t.app_name);
            return ok(new ArrayList<>(agencies));
        }
        if (path.equals("/api/transactions/report")) return report(u, q);
        if (path.equals("/api/transactions")) return search(u, q);
        if (path.startsWith("/api/transactions/") && path.endsWith("/files")) {
            String id = path.substring("/api/transactions/".length(), path.length() - "/files".length());
            Tx t = txs.stream().filter(x -> x.id.equals(id) && x.userId.equals(u.userId)).findFirst().orElse(null);
            if (t == null) throw fail(404, "TRANSACTION_NOT_FOUND");
            String name = text(body, "name");
            if (name == null || !t.datas.contains(name)) throw fail(400, "INPUT_INVALID");
            FileEntry f = t.files.stream().filter(x -> x.name.equals(name)).findFirst().orElse(null);
            if (f == null) {
                f = new FileEntry();
                f.name = name;
                t.files.add(f);
            }
            f.type = text(body, "type");
            f.origin_type = text(body, "origin_type");
            for (JsonNode l : body.path("link")) {
                Map<String, String> link = map("server_type", l.path("server_type").asText(null), "url", l.path("url").asText(null));
                if (!f.link.contains(link)) f.link.add(link);
            }
            saveTxs();
            return ok(null);
        }
        throw fail(404, "NOT_FOUND");
    }

    private Reply login(JsonNode body) throws Exception {
        String userId = text(body, "userId"), password = text(body, "password");
        if (blank(userId) || blank(password)) throw fail(400, "INPUT_EMPTY");
        User u = activeUser(userId);
        if (!password.equals(u.password)) throw fail(401, "WRONG_PASSWORD");
        u.sid = UUID.randomUUID().toString();
        saveUsers();
        return ok(tokens(u));
    }

    private Reply refresh(JsonNode body) throws Exception {
        User u = sessionUser(verify(text(body, "refreshToken"), "refresh", "REFRESH_TOKEN_INVALID"));
        return ok(tokens(u));
    }

    private Reply sendOtp(JsonNode body) throws Exception {
        String userId = text(body, "userId");
        if (blank(userId)) throw fail(400, "INPUT_EMPTY");
        User u = users.get(userId);
        if (u == null) throw fail(404, "USER_NOT_FOUND");
        if ("DISABLED".equals(u.status)) throw fail(403, "USER_DISABLED");
        String[] live = otps.get(userId);
        if (live != null && Long.parseLong(live[1]) > System.currentTimeMillis()) throw fail(429, "OTP_STILL_VALID");
        String otp = String.format("%06d", random.nextInt(1_000_000));
        otps.put(userId, new String[] {otp, String.valueOf(System.currentTimeMillis() + 180_000)});
        String line = Instant.now() + " " + userId + " " + otp;
        System.out.println("[stand-in] OTP " + line);
        Files.writeString(state.resolve("otp.log"), line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return ok(UUID.randomUUID().toString());
    }

    private Reply resetPassword(JsonNode body) throws Exception {
        String userId = text(body, "userId"), newPass = text(body, "newPassword"), otp = text(body, "otp");
        if (blank(userId) || blank(newPass) || blank(otp)) throw fail(400, "INPUT_EMPTY");
        User u = users.get(userId);
        if (u == null) throw fail(404, "USER_NOT_FOUND");
        String[] live = otps.get(userId);
        if (live == null || Long.parseLong(live[1]) < System.currentTimeMillis()) throw fail(400, "OTP_EXPIRED");
        if (!live[0].equals(otp)) throw fail(400, "OTP_WRONG");
        if (newPass.equals(u.password)) throw fail(400, "PASSWORD_REUSED");
        otps.remove(userId);
        u.password = newPass;
        saveUsers();
        return ok(null);
    }

    private Reply report(User u, Map<String, String> q) throws Exception {
        String type = q.get("type");
        int size;
        try {
            size = Integer.parseInt(q.get("size"));
        } catch (Exception e) {
            size = 0;
        }
        if (!("month".equals(type) || "day".equals(type)) || size < 1 || size > 400) throw fail(400, "INPUT_INVALID");
        LocalDate today = LocalDate.now();
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (int i = size - 1; i >= 0; i--) {
            counts.put("day".equals(type) ? today.minusDays(i).toString() : YearMonth.from(today).minusMonths(i).toString(), 0);
        }
        for (Tx t : txs) {
            if (!t.userId.equals(u.userId)) continue;
            LocalDate d = Instant.ofEpochMilli(t.created).atZone(ZoneId.systemDefault()).toLocalDate();
            counts.computeIfPresent("day".equals(type) ? d.toString() : YearMonth.from(d).toString(), (k, v) -> v + 1);
        }
        List<Object> content = new ArrayList<>();
        counts.forEach((period, count) -> content.add(map("period", period, "count", count)));
        return ok(map("content", content));
    }

    private Reply search(User u, Map<String, String> q) throws Exception {
        long from, to, size, page;
        try {
            from = blank(q.get("dateFrom")) ? Long.MIN_VALUE : Long.parseLong(q.get("dateFrom"));
            to = blank(q.get("dateTo")) ? Long.MAX_VALUE : Long.parseLong(q.get("dateTo"));
            size = blank(q.get("size")) ? Integer.MAX_VALUE : Long.parseLong(q.get("size"));
            page = blank(q.get("page")) ? 0 : Long.parseLong(q.get("page"));
        } catch (NumberFormatException e) {
            throw fail(400, "INPUT_INVALID");
        }
        if (size < 1 || page < 0) throw fail(400, "INPUT_INVALID");
        String agency = q.get("agency"), status = q.get("status"), fileType = q.get("fileType");
        List<Tx> found = new ArrayList<>();
        for (Tx t : txs) {
            if (!t.userId.equals(u.userId) || t.created < from || t.created > to) continue;
            if (!blank(agency) && !agency.equals(t.app_name)) continue;
            if (!blank(status) && !status.equals(t.status)) continue;
            if (!blank(fileType) && t.files.stream().noneMatch(f -> typeMatches(f, fileType))) continue;
            found.add(t);
        }
        found.sort((a, b) -> Long.compare(b.created, a.created));
        List<Object> content = new ArrayList<>();
        for (long i = page * size; i < found.size() && i < page * size + size; i++) content.add(tranInfo(found.get((int) i)));
        return ok(map("content", content));
    }

    private static boolean typeMatches(FileEntry f, String wanted) {
        String type = !blank(f.origin_type) ? f.origin_type : f.type;
        if (type == null) return false;
        if ("other".equalsIgnoreCase(wanted)) return !Arrays.asList(OTHER_TYPES.split(" ")).contains(type.toLowerCase());
        return type.equalsIgnoreCase(wanted);
    }

    private static Map<String, Object> tranInfo(Tx t) {
        List<Object> files = new ArrayList<>();
        for (String name : t.datas) {
            for (FileEntry f : t.files) {
                if (f.name.equals(name)) files.add(map("type", f.type, "origin_type", f.origin_type, "link", f.link));
            }
        }
        return map("id", t.id, "description", t.description, "status_message", t.status_message, "device_name", t.device_name,
                "app_name", t.app_name, "created_date", CREATED.format(Instant.ofEpochMilli(t.created)), "datas", t.datas, "list_file", files);
    }

    private User activeUser(String userId) throws Reply {
        User u = users.get(userId);
        if (u == null) throw fail(404, "USER_NOT_FOUND");
        if ("DISABLED".equals(u.status)) throw fail(403, "USER_DISABLED");
        return u;
    }

    private User sessionUser(JsonNode claims) throws Reply {
        User u = users.get(claims.path("sub").asText());
        if (u == null) throw fail(401, "TOKEN_INVALID");
        if (!claims.path("sid").asText().equals(u.sid)) throw fail(401, "LOGGED_IN_ELSEWHERE");
        if ("DISABLED".equals(u.status)) throw fail(403, "USER_DISABLED");
        return u;
    }

    private Map<String, Object> tokens(User u) throws Exception {
        return map("accessToken", jwt(u.userId, u.sid, "access", 3600), "refreshToken", jwt(u.userId, u.sid, "refresh", 86400));
    }

    // ---------------------------------------------------------------- signing server

    private Reply signing(String method, String path, JsonNode body, String bearer) throws Exception {
        if (path.equals("/api/oauth2/token")) {
            if (blank(text(body, "client_id"))) throw oauth(400, "invalid_client", "client_id is required");
            User u = users.get(text(body, "user_id"));
            if (u == null || !"ACTIVE".equals(u.status)) throw oauth(400, "invalid_grant", "unknown or inactive user");
            return json(200, map("access_token", jwt(u.userId, null, "sign", 3600), "expires_in", 3600));
        }
        JsonNode claims;
        try {
            claims = verify(bearer, "sign", "TOKEN_INVALID");
        } catch (Reply r) {
            throw oauth(401, "invalid_token", "bad or expired token");
        }
        User u = users.get(claims.path("sub").asText());
        if (u == null) throw oauth(401, "invalid_token", "unknown user");
        if (path.equals("/api/credentials/list")) {
            if (!u.userId.equals(text(body, "user_id"))) throw oauth(403, "access_denied", "user_id is not the token's user");
            List<Object> list = new ArrayList<>();
            for (Credential c : u.credentials) list.add(map("credential_id", c.credentialId, "cert", map("certificates", chainOf(c))));
            return json(200, map("credentialInfos", list));
        }
        if (path.equals("/api/signatures/signHash") && "POST".equals(method)) return signHash(u, body);
        if (path.startsWith("/api/signatures/signHash/")) {
            String id = path.substring("/api/signatures/signHash/".length());
            for (Tx t : txs) {
                if (t.id.equals(id) && t.userId.equals(u.userId)) return json(200, map("transactionId", t.id, "signatures", t.signatures));
            }
            throw oauth(404, "invalid_request", "unknown transaction");
        }
        throw oauth(404, "invalid_request", "unknown path");
    }

    private Reply signHash(User u, JsonNode body) throws Exception {
        Credential cred = u.credentials.stream().filter(c -> c.credentialId.equals(text(body, "credentialID"))).findFirst().orElse(null);
        if (cred == null) throw oauth(400, "invalid_request", "unknown credential");
        if (cred.revoked || certOf(cred).getNotAfter().before(new java.util.Date())) throw oauth(400, "invalid_request", "credential revoked or expired");
        String hashAlgo = text(body, "hashAlgo");
        int length = SHA256.equals(hashAlgo) ? 32 : SHA1.equals(hashAlgo) ? 20 : -1;
        JsonNode hashes = body.path("hash"), documents = body.path("documents");
        int n = body.path("numSignatures").asInt();
        if (!RSA.equals(text(body, "signAlgo")) || length < 0 || n < 1 || hashes.size() != n || documents.size() != n) {
            throw oauth(400, "invalid_request", "signAlgo, hashAlgo, numSignatures, hash and documents do not agree");
        }
        Tx t = new Tx();
        for (int i = 0; i < n; i++) {
            byte[] hash = Base64.getDecoder().decode(hashes.get(i).asText());
            if (hash.length != length) throw oauth(400, "invalid_request", "hash " + i + " has the wrong length");
            t.signatures.add(Base64.getEncoder().encodeToString(pki.signDigest(cred.credentialId, hashAlgo, hash)));
            t.datas.add(documents.get(i).path("name").asText());
        }
        t.id = UUID.randomUUID().toString();
        t.userId = u.userId;
        t.app_name = text(body, "client_id");
        t.device_name = u.device;
        t.description = text(body, "description");
        t.created = System.currentTimeMillis();
        t.status = "1";
        t.status_message = "Thành công";
        txs.add(t);
        saveTxs();
        return json(202, map("transactionId", t.id));
    }

    // ---------------------------------------------------------------- PKI (plain http)

    private Reply pki(String method, String path, byte[] in) throws Exception {
        if (path.equals("/tsa") && "POST".equals(method)) return new Reply(200, "application/timestamp-reply", pki.timestamp(in));
        if (path.equals("/ocsp") && "POST".equals(method)) {
            return new Reply(200, "application/ocsp-response", pki.ocsp(in, alias -> users.values().stream()
                    .anyMatch(u -> u.credentials.stream().anyMatch(c -> c.revoked && c.credentialId.equals(alias)))));
        }
        return new Reply(404, "text/plain", new byte[0]);
    }

    private X509Certificate certOf(Credential c) throws Exception {
        return pki.certificate(c.credentialId, "CN=" + c.cn + ",OU=" + c.ou + ",O=" + c.o + ",L=" + c.l + ",C=" + c.c, false);
    }

    private List<String> chainOf(Credential c) throws Exception {
        return List.of(Base64.getEncoder().encodeToString(certOf(c).getEncoded()), Base64.getEncoder().encodeToString(pki.caCert.getEncoded()));
    }

    // ---------------------------------------------------------------- JWT, JSON, state

    private String jwt(String sub, String sid, String typ, long seconds) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> claims = map("sub", sub, "typ", typ, "iat", now, "exp", now + seconds, "jti", UUID.randomUUID().toString());
        if (sid != null) claims.put("sid", sid);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String unsigned = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(JSON.writeValueAsBytes(claims));
        return unsigned + "." + b64.encodeToString(hmac(unsigned));
    }

    /** The claims of a token signed here with the given typ; TOKEN_EXPIRED past its exp. */
    private JsonNode verify(String token, String typ, String invalidCode) throws Reply {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        JsonNode claims = null;
        try {
            if (parts.length == 3 && MessageDigest.isEqual(hmac(parts[0] + "." + parts[1]), Base64.getUrlDecoder().decode(parts[2]))) {
                claims = JSON.readTree(Base64.getUrlDecoder().decode(parts[1]));
            }
        } catch (Exception e) {
            claims = null;
        }
        if (claims == null || !typ.equals(claims.path("typ").asText())) throw fail(401, invalidCode);
        if (claims.path("exp").asLong() < System.currentTimeMillis() / 1000) throw fail(401, "TOKEN_EXPIRED");
        return claims;
    }

    private byte[] hmac(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(jwtKey, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static String text(JsonNode node, String field) {
        JsonNode v = node.path(field);
        return v.isTextual() ? v.asText() : null;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    @SuppressWarnings("unchecked")
    static <V> Map<String, V> map(Object... kv) {
        Map<String, V> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], (V) kv[i + 1]);
        return m;
    }

    private static Reply json(int status, Object body) {
        try {
            return new Reply(status, "application/json; charset=UTF-8", JSON.writeValueAsBytes(body));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply envelope(int status, boolean success, String code, String message, Object data) {
        return json(status, map("success", success, "code", code, "message", message, "data", data));
    }

    private static Reply ok(Object data) {
        return envelope(200, true, null, null, data);
    }

    private static Reply fail(int status, String code) {
        return envelope(status, false, code, code.toLowerCase().replace('_', ' '), null);
    }

    private static Reply oauth(int status, String error, String description) {
        return json(status, map("error", error, "error_description", description));
    }

    private void saveUsers() throws Exception {
        write("users.json", new ArrayList<>(users.values()));
    }

    private void saveTxs() throws Exception {
        write("transactions.json", txs);
    }

    private void write(String name, Object value) throws Exception {
        Path tmp = state.resolve(name + ".tmp");
        JSON.writerWithDefaultPrettyPrinter().writeValue(tmp.toFile(), value);
        Files.move(tmp, state.resolve(name), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
