/*
 * Stand-in for the app's two servers, which can't be had here: the Feed API (login, store home,
 * book lists, book info, book files and streamed parts, search and its keywords, push list,
 * packages, coupons, missions with awards and exchanges, audio, IAP info, logs) and the PIS API
 * (start-up preference, notes, reading progress, reading logs and report, article marks,
 * imported-book info), and
 * the log server the native log library reports to (ports 10927 and 10928, its own protocol).
 * Plain Java on com.sun.net.httpserver, on a free loopback port. Every answer is computed from the
 * data folder (stubs/server/data/store.json and the book files beside it) and from what the app
 * sent: logins are checked against the accounts, lists follow the session's account, notes and
 * progress, marks, exchanges, coupons and logs the app posts are kept in memory and returned or
 * counted. Paths it does not serve answer 404, which the app's feed requests read as "No Data".
 *
 * Start: StandInServer server = StandInServer.start(new File("stubs/server/data"));
 *        System.setProperty(ApiURL.HOST_PROPERTY, server.url());
 */
package stubs.server;

import com.cyvoria.eReader.util.ZipUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class StandInServer {
    /** The four bytes after "Content-Extra" in the file trailer the downloader appends. */
    private static final String CONTENT_EXTRA = "0001";
    /** The fixed ports of LogSystemManager's log server (LOG_SERVER_CONNECTION_PORT, LOG_SERVER_UPLOAD_PORT). */
    private static final int LOG_SESSION_PORT = 10927;
    private static final int LOG_UPLOAD_PORT = 10928;
    /** The salt the app signs its family check with (MainActivityV5's FamilyCheckTimerTask). */
    private static final String FAMILY_CHECK_SALT = "FAMILY_CHECK_SALT_PLACEHOLDER";

    private final File dataDir;
    private final JsonObject data;
    private final HttpServer http;
    /** session key -> account */
    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    /** one-time ticket of a finished web login -> account */
    private final Map<String, JsonObject> webLogins = new ConcurrentHashMap<>();
    /** "account kind" -> note id -> note; kind is bookmark, annotation, cropping, draw, progress or book */
    private final Map<String, Map<String, JsonObject>> notes = new ConcurrentHashMap<>();
    /** note id -> image the app sent with it */
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    /** "account source articleId action" of each like, read or read-later mark */
    private final Map<String, Boolean> interactions = new ConcurrentHashMap<>();
    /** mission auth token (X-AUTH-TOKEN) -> account */
    private final Map<String, JsonObject> authTokens = new ConcurrentHashMap<>();
    /** one-time password handed to the web store -> account */
    private final Map<String, JsonObject> otps = new ConcurrentHashMap<>();
    /** user id -> book id -> time of the download the app logged */
    private final Map<String, Map<String, String>> downloads = new ConcurrentHashMap<>();
    /** user ids that confirmed the privacy statement */
    private final Map<String, Boolean> privacyConfirmed = new ConcurrentHashMap<>();
    /** user id -> "type/unique id" -> a title the account follows (a notification ordered) */
    private final Map<String, Map<String, JsonObject>> follows = new ConcurrentHashMap<>();
    /** user id -> sign-in days */
    private final Map<String, Map<String, Boolean>> signIns = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);
    /** "bookId part" -> the packed zip as it is sent (pack) */
    private final Map<String, byte[]> packs = new ConcurrentHashMap<>();
    /** account -> (file name -> bytes) of the log files the native log library uploaded */
    private final Map<String, Map<String, byte[]>> logUploads = new ConcurrentHashMap<>();
    /** The log ports and the connections they accepted, closed by stop() */
    private final List<java.io.Closeable> logSockets = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** user id -> the push token the app uploaded */
    private final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    /** "account kind" -> the logs the app posted (keepLog) */
    private final Map<String, List<JsonObject>> logs = new ConcurrentHashMap<>();

    private StandInServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.data = JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, "store.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        route("/member/", this::member);
        route("/LoginFinish", ex -> loginAnswer(ex, webLogins.remove(query(ex).getOrDefault("ticket", ""))));
        route("/api/v5/home", this::home);
        route("/api/v5/booklist", this::bookList);
        route("/api/v6/booklist", this::bookList);
        route("/api/lists", this::oldBookList);
        route("/api/v5/book", this::singleBook);
        route("/api/v5/popular", this::home);
        route("/api/v5/newrelease", this::home);
        route("/api/v5/readusual", this::home);
        route("/api/bookinfo", this::bookInfo);
        route("/api/trial", this::bookInfo);
        route("/api/book/download", this::bookFile);
        route("/api/book/page", this::bookFile);
        route("/api/book/chapter", this::bookFile);
        route("/api/book/ppdf", this::bookFile);
        route("/api/book/files", this::bookFile);
        route("/api/", this::feedMisc);
        route("/audio/", this::audioStream);
        route("/preference/startup", this::preference);
        route("/pis/", this::pis);
    }

    /** Starts the server on a free loopback port with the data in dataDir. */
    public static StandInServer start(File dataDir) throws IOException {
        StandInServer server = new StandInServer(dataDir);
        server.http.start();
        server.listen(LOG_SESSION_PORT, server::logSession);
        server.listen(LOG_UPLOAD_PORT, server::logUpload);
        return server;
    }

    /** The base address to give the app's host setting, ending with "/". */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        for (java.io.Closeable socket : logSockets) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(new File(args.length > 0 ? args[0] : "stubs/server/data"));
        System.out.println("Stand-in server at " + server.url());
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    private void route(String path, Handler handler) {
        http.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
    }

    // ------------------------------------------------------------------ helpers

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static void json(HttpExchange ex, Object answer) throws IOException {
        String text = answer instanceof JsonElement ? answer.toString() : new Gson().toJson(answer);
        send(ex, 200, "application/json", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain", new byte[0]);
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return form;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static Map<String, String> query(HttpExchange ex) {
        return parseForm(ex.getRequestURI().getRawQuery());
    }

    /**
     * The fields of a url-encoded or multipart body; a multipart file part is kept under its name
     * in files.
     */
    private static Map<String, String> body(HttpExchange ex, Map<String, byte[]> files) throws IOException {
        byte[] raw;
        try (InputStream in = ex.getRequestBody()) {
            raw = in.readAllBytes();
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.startsWith("multipart/form-data")) {
            return parseForm(new String(raw, StandardCharsets.UTF_8));
        }
        Map<String, String> form = new LinkedHashMap<>();
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        for (String part : text.split(Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) continue;
            String head = part.substring(0, headEnd);
            String name = head.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
            String value = part.substring(headEnd + 4, Math.max(headEnd + 4, part.length() - 2));
            if (head.contains("filename=")) {
                if (files != null) files.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                form.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private JsonArray array(String name) {
        JsonElement element = data.get(name);
        return element == null ? new JsonArray() : element.getAsJsonArray();
    }

    private JsonObject find(String arrayName, String key, String value) {
        for (JsonElement element : array(arrayName)) {
            JsonObject object = element.getAsJsonObject();
            if (object.has(key) && object.get(key).getAsString().equals(value)) return object;
        }
        return null;
    }

    private static String str(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
    }

    private static boolean contains(JsonArray array, String value) {
        for (JsonElement element : array) {
            if (element.getAsString().equals(value)) return true;
        }
        return false;
    }

    private JsonObject account(String sessionKey) {
        return sessionKey == null ? null : sessions.get(sessionKey);
    }

    // ------------------------------------------------------------------ login

    /**
     * member/login: the account form POST answers the login JSON. member/weblogin (and the other
     * member/... login pages) GET shows a form, the EDU page's (member/lbs/B2C/edu) with the links that
     * start the app's QR scanner and go back; its POST ends on LoginFinish?resultCode=0&ticket=…,
     * whose JSON the app then fetches, or shows the form again after a wrong password.
     */
    private void member(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        boolean post = "POST".equals(ex.getRequestMethod());
        Map<String, String> form = post ? body(ex, null) : query(ex);
        JsonObject account = find("accounts", "account", form.getOrDefault("account", ""));
        boolean passwordRight = account != null && str(account, "password").equals(form.get("password"));
        if (path.equals("/member/lbs/qrcode") && find("branches", "qr_code", query(ex).getOrDefault("code", "")) == null) {
            // a QR code no branch of the data shows: the parameter error LoginFragment reads
            ex.getResponseHeaders().set("Location", "/LoginFinish?resultCode=-2");
            send(ex, 302, "text/html", new byte[0]);
            return;
        }
        if (path.equals("/member/login") && post && String.valueOf(ex.getRequestHeaders().getFirst("Accept")).startsWith("Application/json")) {
            if (passwordRight) {
                loginAnswer(ex, account);
            } else {
                json(ex, JsonParser.parseString("{\"resultCode\":\"1\",\"message\":\"wrong account or password\"}"));
            }
        } else if (post && passwordRight) {
            String ticket = UUID.randomUUID().toString();
            webLogins.put(ticket, account);
            ex.getResponseHeaders().set("Location", "/LoginFinish?resultCode=0&ticket=" + ticket);
            send(ex, 302, "text/html", new byte[0]);
        } else {
            String page = "<html><body><form method=\"post\" action=\"" + ex.getRequestURI().toString().replace("&", "&amp;") + "\">"
                    + (post ? "<p>Wrong account or password.</p>" : "")
                    + "<input name=\"account\"/><input name=\"password\" type=\"password\"/>"
                    + "<button type=\"submit\">Log in</button></form>"
                    // the EDU page (B2C) also scans a branch's QR code in the app, or goes back
                    + (path.contains("/B2C/") ? "<a href=\"/MobileAction/QrCode/scanning\">Scan QR code</a><a href=\"/MobileAction/goBack\">Back</a>" : "")
                    + "</body></html>";
            send(ex, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
        }
    }

    private String newSession(JsonObject account) {
        String sessionKey = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sessionKey, account);
        return sessionKey;
    }

    private void loginAnswer(HttpExchange ex, JsonObject account) throws IOException {
        if (account == null) {
            json(ex, JsonParser.parseString("{\"resultCode\":\"-2\"}"));
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("resultCode", "0");
        answer.addProperty("sessionKey", newSession(account));
        for (String key : new String[]{"user_id", "account", "msisdn", "expires", "branch_id"}) {
            answer.addProperty(key, str(account, key));
        }
        answer.addProperty("tpa_id", account.has("tpa_id") ? account.get("tpa_id").getAsInt() : 0);
        answer.addProperty("privacy_confirm", privacyConfirmed.containsKey(str(account, "user_id")));
        json(ex, answer);
    }

    // ------------------------------------------------------------------ store and lists

    /**
     * A book as ServerBook reads it: the stored metadata plus its size, checksum, order time and
     * the packages that hold it with their periods (those the account holds; none for a book sold
     * singly).
     */
    private JsonObject serverBook(JsonObject book, JsonObject account) throws Exception {
        JsonObject out = book.deepCopy();
        out.remove("file");
        File file = new File(dataDir, str(book, "file"));
        out.addProperty("filesize", String.valueOf(file.length()));
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
            md5.append(String.format("%02x", b));
        }
        out.addProperty("book_md5", md5.toString());
        JsonArray packages = new JsonArray();
        JsonArray periods = new JsonArray();
        for (JsonElement element : array("packages")) {
            JsonObject pkg = element.getAsJsonObject();
            if (contains(pkg.getAsJsonArray("books"), str(book, "book_id"))
                    && (account == null || contains(account.getAsJsonArray("packages"), str(pkg, "pkgid")))) {
                packages.add(str(pkg, "pkgid"));
                JsonObject period = new JsonObject();
                period.addProperty("id", str(pkg, "pkgid"));
                period.addProperty("start_time", str(pkg, "startdate_t"));
                period.addProperty("end_time", str(pkg, "enddate_t"));
                periods.add(period);
            }
        }
        // a trial only for an account that holds the book neither on its shelf nor in a package of its own
        if (account != null && (packages.size() > 0 || shelfEntry(account, str(book, "book_id")) != null)) out.addProperty("book_isTrial", "0");
        if (packages.size() > 0) {
            out.add("book_pkg_id", packages);
            out.add("book_pkg_ex", periods);
        }
        // The date the book came on the shelf (owned) or into the store, as the module lists show it.
        String since = str(book, "book_releaseTime_t");
        if (account != null) {
            JsonObject owned = shelfEntry(account, str(book, "book_id"));
            if (owned != null) out.addProperty("book_orderTime_t", since = str(owned, "orderTime"));
            // a book of the account's packages has its order time too: its time in the store
            else if (periods.size() > 0) out.addProperty("book_orderTime_t", since);
            // a trial is ordered, published and taken off at the time of the answer, as the app keeps one
            else if ("1".equals(str(out, "book_isTrial"))) {
                out.addProperty("book_orderTime_t", since = String.valueOf(System.currentTimeMillis() / 1000));
                out.addProperty("book_end_time", since);
            }
        }
        out.addProperty("book_orderTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(since) * 1000)));
        return out;
    }

    /**
     * The store's books whose name, author or publisher holds the keyword: the account's own
     * (user_books), those of its packages (rent_books) and the others, with their store page
     * (single_books).
     */
    private JsonObject search(JsonObject account, String keyword) {
        JsonObject lists = new JsonObject();
        for (String list : new String[]{"user_books", "rent_books", "single_books"}) lists.add(list, new JsonArray());
        for (JsonElement element : array("books")) {
            JsonObject book = element.getAsJsonObject();
            String id = str(book, "book_id");
            if (keyword.isEmpty() || !(str(book, "book_name") + "\n" + str(book, "book_author") + "\n" + str(book, "book_cp"))
                    .toLowerCase().contains(keyword)) continue;
            JsonObject found = new JsonObject();
            found.addProperty("book_id", id);
            found.addProperty("book_name", str(book, "book_name"));
            found.addProperty("author", str(book, "book_author"));
            found.addProperty("cover_path", "");
            found.addProperty("cp", str(book, "book_cp"));
            found.addProperty("format", str(book, "format"));
            String list = "single_books";
            if (shelfEntry(account, id) != null) {
                list = "user_books";
            } else {
                for (JsonElement pkg : account.getAsJsonArray("packages")) {
                    if (contains(find("packages", "pkgid", pkg.getAsString()).getAsJsonArray("books"), id)) list = "rent_books";
                }
            }
            if (list.equals("single_books")) {
                found.addProperty("store_page", str(data.getAsJsonObject("preference"), "storeurl") + "/" + id);
            }
            lists.getAsJsonArray(list).add(found);
        }
        return lists;
    }

    private static JsonObject shelfEntry(JsonObject account, String bookId) {
        for (JsonElement element : account.getAsJsonArray("shelf")) {
            if (str(element.getAsJsonObject(), "book_id").equals(bookId)) return element.getAsJsonObject();
        }
        return null;
    }

    /** On the account's shelf, or in one of its packages while the package's period runs. */
    private boolean owns(JsonObject account, String bookId) {
        if (account == null) return false;
        boolean owned = shelfEntry(account, bookId) != null;
        long now = System.currentTimeMillis() / 1000;
        for (JsonElement pkg : account.getAsJsonArray("packages")) {
            JsonObject held = find("packages", "pkgid", pkg.getAsString());
            boolean running = Long.parseLong(str(held, "startdate_t")) <= now && now < Long.parseLong(str(held, "enddate_t"));
            owned |= running && contains(listIds(account, pkg.getAsString()), bookId);
        }
        return owned;
    }

    private JsonArray books(JsonArray bookIds, JsonObject account) throws Exception {
        JsonArray out = new JsonArray();
        for (JsonElement id : bookIds) {
            JsonObject book = find("books", "book_id", id.getAsString());
            if (book != null) out.add(serverBook(book, account));
        }
        return out;
    }

    /** The book ids of a list: "books" (or "0") is the account's own shelf, else a package's books. */
    private JsonArray listIds(JsonObject account, String pkg) {
        JsonArray ids = new JsonArray();
        if ("books".equals(pkg) || "0".equals(pkg)) {
            for (JsonElement element : account.getAsJsonArray("shelf")) ids.add(str(element.getAsJsonObject(), "book_id"));
        } else if (contains(account.getAsJsonArray("packages"), pkg)) {
            ids = find("packages", "pkgid", pkg).getAsJsonArray("books");
        }
        return ids;
    }

    /**
     * Home, and its module lists alone (api/v5/readusual, api/v5/newrelease, api/v5/popular), for
     * the account of the mission token the requests carry (X-AUTH-TOKEN): an owned book with its
     * order time, which the app stores over the book list's.
     */
    private void home(HttpExchange ex) throws Exception {
        JsonObject account = authTokens.get(String.valueOf(ex.getRequestHeaders().getFirst("X-AUTH-TOKEN")));
        JsonObject home = data.getAsJsonObject("home");
        JsonObject homeData = new JsonObject();
        homeData.add("banner", home.get("banner"));
        String[][] sections = {{"similar_titles", "/readusual"}, {"new_release", "/newrelease"}, {"popular", "/popular"}};
        for (String[] section : sections) {
            homeData.add(section[0], module(home.getAsJsonObject(section[0]), account));
            if (ex.getRequestURI().getPath().endsWith(section[1])) {
                JsonObject answer = new JsonObject();
                answer.add("data", homeData.get(section[0]));
                json(ex, answer);
                return;
            }
        }
        JsonArray categories = new JsonArray();
        for (JsonElement element : home.getAsJsonArray("optional_categories")) {
            JsonObject category = element.getAsJsonObject().deepCopy();
            category.add("data", module(category.getAsJsonObject("data"), account));
            categories.add(category);
        }
        homeData.add("optional_categories", categories);
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 200);
        answer.add("data", homeData);
        json(ex, answer);
    }

    private JsonObject module(JsonObject ids, JsonObject account) throws Exception {
        JsonObject out = new JsonObject();
        out.add("books", books(ids.getAsJsonArray("books"), account));
        JsonArray audios = new JsonArray();
        for (JsonElement id : ids.getAsJsonArray("audios")) audios.add(withCover(find("audios", "product_id", id.getAsString())));
        out.add("audios", audios);
        return out;
    }

    /** An album with its cover path made a full address on this server (which has no cover art). */
    private JsonObject withCover(JsonObject audio) {
        JsonObject copy = audio.deepCopy();
        copy.addProperty("cover_path", url() + str(audio, "cover_path"));
        return copy;
    }

    /** api/v5/booklist (by package and category), …/books (by ids) and api/v6/booklist/isbn. */
    private void bookList(HttpExchange ex) throws Exception {
        Map<String, String> q = query(ex);
        JsonObject account = account(q.get("sessionKey"));
        JsonObject answer = new JsonObject();
        if (account == null) {
            answer.addProperty("resultCode", "-1");
            json(ex, answer);
            return;
        }
        int start;
        int max;
        try {
            start = Integer.parseInt(q.get("startIndex"));
            max = Integer.parseInt(q.get("maxResult"));
        } catch (NumberFormatException e) {
            answer.addProperty("resultCode", "-2");
            json(ex, answer);
            return;
        }
        String pkg = q.getOrDefault("pkg", "books");
        JsonArray ids = new JsonArray();
        if (q.containsKey("bookIds")) {
            for (String id : q.get("bookIds").split(",")) {
                if (owns(account, id)) ids.add(id);
            }
        } else if (!q.getOrDefault("isbn", "").isEmpty()) {
            // a book's page: the store's books of that ISBN, for any account
            for (JsonElement book : array("books")) {
                if (q.get("isbn").equals(str(book.getAsJsonObject(), "book_ISBN"))) ids.add(str(book.getAsJsonObject(), "book_id"));
            }
        } else {
            ids = listIds(account, pkg);
        }
        JsonArray matching = new JsonArray();
        for (JsonElement book : books(ids, account)) {
            JsonObject b = book.getAsJsonObject();
            String category = q.getOrDefault("category", "");
            String isbn = q.getOrDefault("isbn", "");
            if ((category.isEmpty() || category.equals(str(b, "book_category"))) && (isbn.isEmpty() || isbn.equals(str(b, "book_ISBN")))) {
                matching.add(b);
            }
        }
        JsonArray page = new JsonArray();
        for (int i = Math.max(0, start - 1); i < matching.size() && page.size() < max; i++) page.add(matching.get(i));
        String totalPage = String.valueOf(max <= 0 ? 0 : (matching.size() + max - 1) / max);
        answer.addProperty("resultCode", "0");
        answer.addProperty("pkg", pkg);
        answer.addProperty("totalPage", totalPage);
        answer.addProperty("totalBook", String.valueOf(matching.size()));
        JsonObject defaults = new JsonObject();
        defaults.addProperty("totalPage", totalPage);
        defaults.addProperty("totalBook", String.valueOf(matching.size()));
        answer.add("default", defaults);
        answer.add("book_lists", page);
        json(ex, answer);
    }

    /**
     * api/lists, the older whole list: bought books (and trials) under "default", package books under "pkg";
     * resultCode 0 both, 1 bought only, 2 packages only, 3 none.
     */
    private void oldBookList(HttpExchange ex) throws Exception {
        Map<String, String> q = query(ex);
        JsonObject account = account(q.get("sessionKey"));
        JsonObject answer = new JsonObject();
        if (account == null) {
            answer.addProperty("resultCode", "-1");
            json(ex, answer);
            return;
        }
        JsonArray bought = books(listIds(account, "books"), account);
        // and the store's trial books the account doesn't hold, each a trial as the app keeps one
        for (JsonElement book : array("books")) {
            JsonObject listed = serverBook(book.getAsJsonObject(), account);
            if ("1".equals(str(listed, "book_isTrial"))) bought.add(listed);
        }
        JsonArray rented = new JsonArray();
        for (JsonElement pkg : account.getAsJsonArray("packages")) rented.addAll(books(listIds(account, pkg.getAsString()), account));
        answer.addProperty("resultCode", bought.size() > 0 ? (rented.size() > 0 ? "0" : "1") : (rented.size() > 0 ? "2" : "3"));
        answer.addProperty("startIndex", q.getOrDefault("startIndex", "1"));
        answer.add("default", part(bought));
        answer.add("pkg", part(rented));
        json(ex, answer);
    }

    private static JsonObject part(JsonArray books) {
        JsonObject part = new JsonObject();
        part.addProperty("totalPage", books.size() > 0 ? "1" : "0");
        part.addProperty("totalBook", String.valueOf(books.size()));
        part.add("book", books);
        return part;
    }

    /** api/v5/book: the known books among bookIds; none known is a parameter error (-2). */
    private void singleBook(HttpExchange ex) throws Exception {
        Map<String, String> q = query(ex);
        JsonArray ids = new JsonArray();
        for (String id : q.getOrDefault("bookIds", "").split(",")) ids.add(id);
        JsonArray found = books(ids, account(q.get("sessionKey")));
        JsonObject answer = new JsonObject();
        answer.addProperty("resultCode", found.size() > 0 ? "0" : "-2");
        answer.add("book_lists", found);
        json(ex, answer);
    }

    /** api/bookinfo: ServerBookInfos of one book, with ISBN under its ServerBookInfo name. */
    private void bookInfo(HttpExchange ex) throws Exception {
        JsonObject book = find("books", "book_id", query(ex).getOrDefault("bookId", ""));
        JsonObject answer = new JsonObject();
        JsonArray list = new JsonArray();
        if (book != null) {
            JsonObject info = serverBook(book, null);
            info.addProperty("ISBN", str(book, "book_ISBN"));
            list.add(info);
        }
        answer.addProperty("resultCode", book != null ? "0" : "-2");
        answer.add("books", list);
        json(ex, answer);
    }

    /**
     * api/book/download, api/book/page and api/book/chapter: the book (or part) packed as the app's
     * downloader unpacks it. The files go into a zip under ZipUtil.getZipPass(bookId), its bytes are
     * sent reversed, with the Content-Extra header that makes the downloader add the trailer; Range
     * requests resume, and a Range past the end is 416. api/book/ppdf and api/book/files are the
     * streamed PDF's bytes and page pictures (streamedPdf). A JSON resultCode answers a lost session
     * (-1), a book the account neither owns (shelf or running package) nor asks as its trial (1) or an
     * unknown book (999).
     */
    private void bookFile(HttpExchange ex) throws Exception {
        Map<String, String> q = query(ex);
        String path = ex.getRequestURI().getPath();
        JsonObject book = find("books", "book_id", q.getOrDefault("bookId", ""));
        JsonObject account = account(q.get("sessionKey"));
        boolean owned = book != null && owns(account, str(book, "book_id"));
        // a trial of a book the account doesn't own is its first chapter only (EPUB); a PDF has no trial part.
        // It is answered only for the account's trial (as its list answers it), and only its own part: the
        // whole trial, or the page or chapter route's part 0 or 1
        boolean trial = !owned && "1".equals(q.get("trial")) && book != null && !isPdf(book)
                && "1".equals(str(serverBook(book, account), "book_isTrial"))
                && q.getOrDefault("file", q.getOrDefault("chapter", "0")).matches("[01]");
        String error = book == null ? "999" : account == null && !"guest".equals(q.get("sessionKey")) ? "-1"
                : trial || owned ? null : "1";
        if (error != null) {
            send(ex, 200, "application/json", ("{\"resultCode\":\"" + error + "\",\"errorMessage\":\"\"}").getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.endsWith("/ppdf") || path.endsWith("/files")) {
            streamedPdf(ex, book, path, q);
            return;
        }
        byte[] body = pack(book, path.endsWith("/page") ? q.getOrDefault("file", "0")
                : path.endsWith("/chapter") ? "chapter " + q.getOrDefault("chapter", "") : trial ? "trial" : null);
        int from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            if (from >= body.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        }
        ex.getResponseHeaders().set("Content-Extra", CONTENT_EXTRA);
        ex.getResponseHeaders().set("Content-Type", "application/zip");
        ex.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body, from, body.length - from);
        }
    }

    /** Format 3 (a PDF read whole) and 5 (a PDF streamed by page). */
    private static boolean isPdf(JsonObject book) {
        return "3".equals(str(book, "format")) || "5".equals(str(book, "format"));
    }

    /**
     * api/book/ppdf: a GET is the whole PDF (the app sizes its local file by its length); a POST with
     * the form field Range=bytes=a-b,c-d,… is the bytes of those ranges one after the other, as
     * PdfMutliPartDownloader writes them to their offsets. api/book/files: a plain zip of a
     * picture for each page named in pages (["000", …], zero-based): a blank page of the page's
     * size, a quarter scale, as the stand-in PDF renderer draws them.
     */
    private void streamedPdf(HttpExchange ex, JsonObject book, String path, Map<String, String> q) throws Exception {
        byte[] file = Files.readAllBytes(new File(dataDir, str(book, "file")).toPath());
        String ranges = body(ex, null).getOrDefault("Range", "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (path.endsWith("/files")) {
            String pdf = new String(file, StandardCharsets.ISO_8859_1);
            List<Integer> pages = kids(pdf, 0);
            try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
                for (JsonElement page : JsonParser.parseString(q.getOrDefault("pages", "[]")).getAsJsonArray()) {
                    int index = Integer.parseInt(page.getAsString());
                    if (index >= pages.size()) continue;
                    zip.putNextEntry(new ZipEntry(page.getAsString()));
                    zip.write(pagePicture(pdf, pages.get(index)));
                    zip.closeEntry();
                }
            }
        } else if (ranges.startsWith("bytes=")) {
            for (String range : ranges.substring(6).split(",")) {
                int from = Integer.parseInt(range.substring(0, range.indexOf('-')));
                int to = Integer.parseInt(range.substring(range.indexOf('-') + 1));
                if (from > to || to >= file.length) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
                    send(ex, 416, "text/plain", new byte[0]);
                    return;
                }
                out.write(file, from, to - from + 1);
            }
        } else {
            out.write(file);
        }
        send(ex, 200, path.endsWith("/files") ? "application/zip" : "application/pdf", out.toByteArray());
    }

    /** A page's picture: a blank PNG of the page object's size, a quarter scale, as the stand-in PDF renderer draws it. */
    private static byte[] pagePicture(String pdf, int object) throws IOException {
        int[] at = pdfObjects(pdf).get(object);
        Matcher box = Pattern.compile("/MediaBox \\[0 0 (\\d+) (\\d+)\\]").matcher(pdf.substring(at[0], at[1]));
        box.find();
        java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(Integer.parseInt(box.group(1)) / 4,
                Integer.parseInt(box.group(2)) / 4, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics graphics = picture.getGraphics();
        graphics.setColor(java.awt.Color.WHITE);
        graphics.fillRect(0, 0, picture.getWidth(), picture.getHeight());
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(picture, "png", png);
        return png.toByteArray();
    }

    /**
     * The zip of a book or part, reversed as it is sent; packed once, so that every request of it
     * (a resumed download) gets the same bytes. An EPUB goes as its own entries; a PDF read whole
     * (format 3) as meta.xml and <bookId>.pdf. A streamed book (api/book/page) goes in parts: file
     * "0" is everything but its spine documents, file N chapter N's pages (the spine documents
     * chapter_page_in_chapter names), and "chapter N" (api/book/chapter) everything but the other
     * chapters' spine documents; a trial ("trial") is everything but the spine documents after
     * the first, its package file and table of contents naming none of those. A streamed PDF
     * (format 5) goes as meta.xml with the PDF under another name than <bookId>.pdf
     * (StreamingPdf.initMetaFile renames it), its layout as <bookId>_meta and each page's
     * picture as api/book/files makes it, named 000, 001, … (zero-based); its file
     * "0" is meta.xml and that layout as "objects", and "chapter N" (api/book/chapter) a PDF of
     * chapter N's pages.
     */
    private byte[] pack(JsonObject book, String part) throws IOException {
        String bookId = str(book, "book_id");
        byte[] packed = packs.get(bookId + " " + part);
        if (packed != null) return packed;
        Map<String, byte[]> entries = new LinkedHashMap<>();
        byte[] file = Files.readAllBytes(new File(dataDir, str(book, "file")).toPath());
        if (isPdf(book)) {
            String meta = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><pdfmeta><bookname>" + str(book, "book_name")
                    + "</bookname><author>" + str(book, "book_author") + "</author><publisher>" + str(book, "book_cp")
                    + "</publisher><isbn>" + str(book, "book_ISBN") + "</isbn><direction>" + str(book, "direction")
                    + "</direction><language>zh-TW</language></pdfmeta>";
            entries.put("meta.xml", meta.getBytes(StandardCharsets.UTF_8));
            if ("3".equals(str(book, "format"))) {
                entries.put(bookId + ".pdf", file);
            } else if ("0".equals(part)) {
                entries.put("objects", pdfLayout(file));
            } else if (part != null && part.startsWith("chapter ")) {
                entries.put("content.pdf", pdfPages(file, chapterPages(book, part.substring(8))));
            } else {
                entries.put(bookId + "_meta", pdfLayout(file));
                entries.put("content.pdf", file);
                String pdf = new String(file, StandardCharsets.ISO_8859_1);
                List<Integer> pages = kids(pdf, 0);
                for (int page = 0; page < pages.size(); page++) entries.put(String.format("%03d", page), pagePicture(pdf, pages.get(page)));
            }
        } else {
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(file))) {
                for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                    if (!entry.isDirectory()) entries.put(entry.getName(), in.readAllBytes());
                }
            }
            if (part != null) {
                List<String> spine = spine(entries);
                List<Integer> pages = "trial".equals(part) || "0".equals(part) ? List.of()
                        : chapterPages(book, part.startsWith("chapter ") ? part.substring(8) : part);
                entries.keySet().removeIf(name -> "trial".equals(part) ? spine.indexOf(name) > 0
                        : "0".equals(part) ? spine.contains(name)
                        : (spine.contains(name) || !part.startsWith("chapter ")) && !pages.contains(spine.indexOf(name) + 1));
                // a trial is a book of its own: its package file and table of contents name only the pages it holds
                for (String dropped : "trial".equals(part) ? spine.subList(Math.min(1, spine.size()), spine.size()) : List.<String>of()) {
                    String href = Pattern.quote(dropped.substring(dropped.lastIndexOf('/') + 1));
                    entries.replaceAll((name, bytes) -> {
                        if (!name.endsWith(".opf") && !name.endsWith(".ncx")) return bytes;
                        String text = new String(bytes, StandardCharsets.UTF_8);
                        Matcher item = Pattern.compile("<item\\b[^>]*\\bid=\"([^\"]*)\"[^>]*\\bhref=\"" + href + "\"[^>]*>").matcher(text);
                        if (item.find()) text = text.replace(item.group(), "").replaceAll("<itemref\\b[^>]*\\bidref=\"" + Pattern.quote(item.group(1)) + "\"[^>]*>", "");
                        return text.replaceAll("(?s)<navPoint\\b(?:(?!</?navPoint).)*\\bsrc=\"" + href + "(#[^\"]*)?\"(?:(?!</?navPoint).)*</navPoint>", "")
                                .getBytes(StandardCharsets.UTF_8);
                    });
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes, ZipUtil.getZipPass(bookId).toCharArray())) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                ZipParameters parameters = new ZipParameters();
                parameters.setFileNameInZip(entry.getKey());
                parameters.setEncryptFiles(true);
                parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
                zip.putNextEntry(parameters);
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        byte[] zip = bytes.toByteArray();
        byte[] reversed = new byte[zip.length];
        for (int i = 0; i < zip.length; i++) reversed[i] = zip[zip.length - 1 - i];
        packs.putIfAbsent(bookId + " " + part, reversed);
        return packs.get(bookId + " " + part);
    }

    /** The page numbers (spine positions, PDF pages) of a chapter by its serial_no; without chapters, page N is chapter N. */
    private static List<Integer> chapterPages(JsonObject book, String serial) {
        List<Integer> pages = new ArrayList<>();
        JsonArray chapters = book.has("book_chapter") ? book.getAsJsonArray("book_chapter") : new JsonArray();
        for (JsonElement chapter : chapters) {
            if (!str(chapter.getAsJsonObject(), "serial_no").equals(serial)) continue;
            for (String page : str(chapter.getAsJsonObject(), "chapter_page_in_chapter").split(",")) pages.add(Integer.parseInt(page.trim()));
        }
        if (chapters.size() == 0 && serial.matches("\\d+")) pages.add(Integer.parseInt(serial));
        return pages;
    }

    /** The objects of a PDF (as make-books.py writes them): number -> {start, end after "endobj\n"}, in file order. */
    private static Map<Integer, int[]> pdfObjects(String pdf) {
        Map<Integer, int[]> objects = new LinkedHashMap<>();
        Matcher object = Pattern.compile("(?m)^(\\d+) 0 obj\\b").matcher(pdf);
        while (object.find()) objects.put(Integer.parseInt(object.group(1)), new int[]{object.start(), pdf.indexOf("endobj", object.start()) + 7});
        return objects;
    }

    /** The object numbers referred to ("N 0 R") in a piece of a PDF. */
    private static List<Integer> refs(String text) {
        List<Integer> numbers = new ArrayList<>();
        Matcher ref = Pattern.compile("(\\d+) 0 R").matcher(text);
        while (ref.find()) numbers.add(Integer.parseInt(ref.group(1)));
        return numbers;
    }

    /** The pages of a PDF's page tree (its first /Kids from a place on), in order. */
    private static List<Integer> kids(String pdf, int from) {
        int kids = pdf.indexOf("/Kids", from);
        return refs(pdf.substring(kids, pdf.indexOf(']', kids)));
    }

    /**
     * The layout of a PDF that ShePDFDLHelper reads, one "key,start,length" a line: header, footer
     * (startxref to the end), trailer, xref, Root, the page tree nodes, every object, and each page
     * with the indexes (into the objects) of the objects it uses besides its parent.
     */
    private static byte[] pdfLayout(byte[] file) {
        String pdf = new String(file, StandardCharsets.ISO_8859_1);
        Map<Integer, int[]> objects = pdfObjects(pdf);
        List<Integer> numbers = new ArrayList<>(objects.keySet());
        int xref = pdf.lastIndexOf("\nxref\n") + 1;
        int trailer = pdf.lastIndexOf("trailer");
        int footer = pdf.lastIndexOf("startxref");
        int[] root = objects.get(refs(pdf.substring(pdf.indexOf("/Root", trailer))).get(0));
        StringBuilder layout = new StringBuilder("header,0," + (pdf.indexOf('\n') + 1) + "\nfooter," + footer + "," + (pdf.length() - footer)
                + "\ntrailer," + trailer + "," + (footer - trailer) + "\nxref," + xref + "," + (trailer - xref)
                + "\nRoot," + root[0] + "," + (root[1] - root[0]) + "\n");
        StringBuilder nodes = new StringBuilder();
        StringBuilder pages = new StringBuilder();
        StringBuilder all = new StringBuilder();
        int nodeCount = 0;
        int pageCount = 0;
        for (int number : numbers) {
            int[] at = objects.get(number);
            String body = pdf.substring(at[0], at[1]);
            all.append("Object,").append(at[0]).append(',').append(at[1] - at[0]).append('\n');
            if (body.contains("/Type /Pages")) {
                nodeCount++;
                nodes.append("Pages node,").append(at[0]).append(',').append(at[1] - at[0]).append('\n');
            } else if (body.contains("/Type /Page")) {
                List<Integer> used = refs(body.replaceAll("/Parent \\d+ 0 R", ""));
                pageCount++;
                pages.append("Page,").append(at[0]).append(',').append(at[1] - at[0]).append(',').append(used.size());
                for (int ref : used) pages.append(',').append(numbers.indexOf(ref));
                pages.append('\n');
            }
        }
        layout.append("Total Pages Nodes,").append(nodeCount).append('\n').append(nodes).append("End Pages Nodes\n")
                .append("Total Objets,").append(numbers.size()).append('\n').append(all).append("End Objets\n")
                .append("Total Pages,").append(pageCount).append('\n').append(pages);
        return layout.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A PDF of some pages (1-based) of another: the same objects, its page tree listing only those pages. */
    private static byte[] pdfPages(byte[] file, List<Integer> pageNos) {
        String pdf = new String(file, StandardCharsets.ISO_8859_1);
        Map<Integer, int[]> objects = pdfObjects(pdf);
        int rootNumber = refs(pdf.substring(pdf.indexOf("/Root", pdf.lastIndexOf("trailer")))).get(0);
        int[] root = objects.get(rootNumber);
        int tree = refs(pdf.substring(pdf.indexOf("/Pages", root[0]))).get(0);
        int[] at = objects.get(tree);
        List<Integer> kids = kids(pdf, at[0]);
        StringBuilder chosen = new StringBuilder();
        int count = 0;
        for (int page : pageNos) {
            if (page < 1 || page > kids.size()) continue;
            chosen.append(count++ > 0 ? " " : "").append(kids.get(page - 1)).append(" 0 R");
        }
        StringBuilder out = new StringBuilder(pdf.substring(0, pdf.indexOf('\n') + 1));
        Map<Integer, Integer> offsets = new java.util.TreeMap<>();
        for (Map.Entry<Integer, int[]> object : objects.entrySet()) {
            offsets.put(object.getKey(), out.length());
            out.append(object.getKey() == tree
                    ? tree + " 0 obj\n<< /Type /Pages /Kids [" + chosen + "] /Count " + count + " >>\nendobj\n"
                    : pdf.substring(object.getValue()[0], object.getValue()[1]));
        }
        int xref = out.length();
        out.append("xref\n0 ").append(offsets.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets.values()) out.append(String.format("%010d 00000 n \n", offset));
        out.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root ").append(rootNumber).append(" 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The paths of an EPUB's spine documents in reading order, from its container and package file. */
    private static List<String> spine(Map<String, byte[]> entries) {
        String container = new String(entries.get("META-INF/container.xml"), StandardCharsets.UTF_8);
        String opfPath = container.replaceAll("(?s).*full-path=\"([^\"]*)\".*", "$1");
        String dir = opfPath.contains("/") ? opfPath.substring(0, opfPath.lastIndexOf('/') + 1) : "";
        String opf = new String(entries.get(opfPath), StandardCharsets.UTF_8);
        Map<String, String> manifest = new LinkedHashMap<>();
        Matcher item = Pattern.compile("<item\\b[^>]*>").matcher(opf);
        while (item.find()) {
            Matcher id = Pattern.compile("\\bid=\"([^\"]*)\"").matcher(item.group());
            Matcher href = Pattern.compile("\\bhref=\"([^\"]*)\"").matcher(item.group());
            if (id.find() && href.find()) manifest.put(id.group(1), dir + href.group(1));
        }
        List<String> spine = new ArrayList<>();
        Matcher ref = Pattern.compile("<itemref\\b[^>]*\\bidref=\"([^\"]*)\"").matcher(opf);
        while (ref.find()) if (manifest.containsKey(ref.group(1))) spine.add(manifest.get(ref.group(1)));
        return spine;
    }

    /**
     * The other Feed paths: push list, version, the account's packages and their categories, IAP
     * prices (a purchase receipt is always refused), coupons, company AR data, the family check, the
     * OTP exchange both ways, the push token, the download log and history, the privacy consent,
     * the audio, cookie, location and push click logs (kept, see logs), recommended keywords,
     * missions and audio, blog, OMIA event and VIP articles.
     */
    private void feedMisc(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        boolean post = "POST".equals(ex.getRequestMethod());
        Map<String, String> q = query(ex);
        if (post) q.putAll(body(ex, null));
        JsonObject account = account(q.get("sessionKey"));
        if (account == null) account = authTokens.get(String.valueOf(ex.getRequestHeaders().getFirst("X-AUTH-TOKEN")));
        JsonObject answer = new JsonObject();
        answer.addProperty("resultCode", "0");
        if (path.startsWith("/api/v5/mission/")) {
            mission(ex, path, account);
            return;
        } else if (path.startsWith("/api/v5/audio/")) {
            audio(ex, path, q);
            return;
        } else if (path.equals("/api/version")) {
            answer.addProperty("version", str(data.getAsJsonObject("preference"), "latest"));
            answer.addProperty("bookListVersion", String.valueOf(array("books").size()));
            answer.addProperty("serverTime", String.valueOf(System.currentTimeMillis() / 1000));
            answer.addProperty("articleLimit", str(data, "articleLimit"));
        } else if (path.equals("/api/iap/info")) {
            JsonObject prices = new JsonObject();
            prices.add("charges", array("charges"));
            JsonArray packages = new JsonArray();
            for (JsonElement charge : array("charges")) {
                JsonObject pkg = new JsonObject();
                pkg.addProperty("id", str(charge.getAsJsonObject(), "iap_pkg_id"));
                if (!str(pkg, "id").isEmpty() && !packages.contains(pkg)) packages.add(pkg);
            }
            prices.add("packages", packages);
            answer.add("data", prices);
        } else if (path.equals("/api/iap/receipt")) {
            // No store can be asked whether a purchase was paid, so no receipt is taken.
            answer.addProperty("resultCode", "999");
            answer.addProperty("errorMessage", "receipt not verified");
        } else if (path.equals("/api/tickets")) {
            coupon(ex, account, q.getOrDefault("exps", "").trim());
            return;
        } else if (path.equals("/api/ar/company")) {
            // The branch's AR data: resultCode 0 and its name for a branch the data lists, 1 for another.
            JsonObject branch = find("branches", "branch_id", q.getOrDefault("branchId", ""));
            answer.addProperty("resultCode", branch != null ? 0 : 1);
            if (branch != null) answer.addProperty("name", str(branch, "name"));
        } else if (path.equals("/api/v5/push/click")) {
            keepLog(q.getOrDefault("userId", ""), "api/v5/push/click", new Gson().toJsonTree(q).getAsJsonObject());
        } else if (path.equals("/api/v5/blog/categories")) {
            answer.addProperty("code", 200);
            answer.add("data", array("blogCategories"));
        } else if (path.equals("/api/v5/blog/category")) {
            JsonArray category = new JsonArray();
            category.add(q.getOrDefault("categoryId", ""));
            answer.addProperty("code", 200);
            answer.add("data", blogArticles(category, null, Integer.MAX_VALUE));
        } else if (path.equals("/api/otp/session")) {
            JsonObject holder = otps.remove(q.getOrDefault("otp", ""));
            answer.addProperty("resultCode", holder == null ? "-2" : "0");
            if (holder != null) answer.addProperty("OTP", newSession(holder));
        } else if (account == null) {
            answer.addProperty("resultCode", "-1");
        } else if (path.equals("/api/recommend/keywords")) {
            answer.add("books", array("keywords"));
        } else if (path.equals("/api/selection/article") || path.equals("/api/selection/recommend")) {
            // The VIP article of articleId (refused, -2, when none is), or the others, recommended after it;
            // each with the marks the accounts set on it.
            String articleId = q.getOrDefault("articleId", "");
            JsonArray chapters = new JsonArray();
            for (JsonElement element : array("selectionArticles")) {
                JsonObject article = element.getAsJsonObject().deepCopy();
                if (str(article, "id").equals(articleId) != path.endsWith("/article")) continue;
                JsonObject counts = articleCounts("vip", str(article, "id"));
                article.addProperty("likeCount", str(counts, "likeCount"));
                article.addProperty("readCount", str(counts, "readCount"));
                article.addProperty("readLaterCount", str(counts, "laterCount"));
                chapters.add(article);
            }
            if (chapters.size() == 0 && path.endsWith("/article")) answer.addProperty("resultCode", "-2");
            answer.add("chapters", chapters);
        } else if (path.equals("/api/push/list")) {
            // The account's messages: those of no package or of a package it holds in its period; read=0
            // leaves out those it opened (their click log).
            JsonArray messages = new JsonArray();
            long now = System.currentTimeMillis() / 1000;
            for (JsonElement element : array("pushMessages")) {
                JsonObject message = element.getAsJsonObject();
                JsonObject pkg = find("packages", "pkgid", str(message, "pkg_id"));
                boolean held = str(message, "pkg_id").isEmpty() || contains(account.getAsJsonArray("packages"), str(message, "pkg_id"))
                        && pkg != null && Long.parseLong(str(pkg, "startdate_t")) <= now && now < Long.parseLong(str(pkg, "enddate_t"));
                boolean read = logs(str(account, "user_id"), "api/v5/push/click").stream().anyMatch(click -> str(click, "pushId").equals(str(message, "id")));
                if (held && ("1".equals(q.get("read")) || !read)) messages.add(message);
            }
            answer.add("pushMessage", messages);
        } else if (path.startsWith("/api/notification/")) {
            // Follows a title (POST) or stops (DELETE): api/notification/{type}/{unique id}.
            String key = path.substring("/api/notification/".length());
            Map<String, JsonObject> own = follows.computeIfAbsent(str(account, "user_id"), k -> new ConcurrentHashMap<>());
            if ("DELETE".equals(ex.getRequestMethod())) {
                own.remove(key);
            } else {
                JsonObject follow = new JsonObject();
                String type = key.substring(0, key.indexOf('/'));
                follow.addProperty("book_id", q.getOrDefault("productId", ""));
                follow.addProperty("ISBN", "0".equals(type) ? key.substring(key.indexOf('/') + 1) : "");
                follow.addProperty("type", type);
                follow.addProperty("createDate", String.valueOf(System.currentTimeMillis() / 1000));
                own.put(key, follow);
            }
        } else if (path.equals("/api/v5/favorite")) {
            JsonArray books = new JsonArray();
            follows.getOrDefault(str(account, "user_id"), Map.of()).values().forEach(books::add);
            answer.add("books", books);
        } else if (path.equals("/api/v5/recommender")) {
            // The articles that share a category with article index, up to limit.
            JsonObject read = find("blogArticles", "id", q.getOrDefault("index", ""));
            answer.add("data", blogArticles(read == null ? new JsonArray() : read.getAsJsonArray("categories"),
                    str(read, "id"), Integer.parseInt(q.getOrDefault("limit", "0"))));
        } else if (path.startsWith("/api/omia/")) {
            // All event articles (the newest first in new_list), or those of bookId for …/recommend.
            List<JsonObject> articles = new ArrayList<>();
            for (JsonElement element : array("omiaArticles")) {
                JsonObject article = element.getAsJsonObject();
                if (!path.endsWith("/recommend") || str(article, "book_id").equals(q.get("bookId"))) articles.add(article);
            }
            JsonObject lists = new JsonObject();
            lists.add("rand_list", omiaList(articles));
            if (path.endsWith("/articles")) {
                articles.sort((a, b) -> str(b, "date").compareTo(str(a, "date")));
                lists.add("new_list", omiaList(articles));
            }
            answer.add("data", lists);
        } else if (path.equals("/api/search")) {
            answer.add("data", search(account, q.getOrDefault("keyword", "").toLowerCase()));
        } else if (path.equals("/api/user/packages")) {
            JsonArray packages = new JsonArray();
            for (JsonElement id : account.getAsJsonArray("packages")) {
                JsonObject pkg = find("packages", "pkgid", id.getAsString()).deepCopy();
                // a package past its period is held no more (as owns() counts it): not rented
                if (System.currentTimeMillis() / 1000 >= Long.parseLong(str(pkg, "enddate_t"))) pkg.addProperty("type", "unrent");
                pkg.remove("books");
                pkg.remove("categories");
                packages.add(pkg);
            }
            answer.add("packages", packages);
            // The packages an exchange or coupon gave are its experience tickets; any package held is a rental history.
            JsonArray exp = new JsonArray();
            for (JsonElement id : records(account, "tickets")) {
                JsonObject pkg = find("packages", "pkgid", id.getAsString());
                JsonObject ticket = new JsonObject();
                ticket.addProperty("pkg_id", id.getAsString());
                ticket.addProperty("plan_id", str(pkg, "planid"));
                ticket.addProperty("plan_name", str(pkg, "plan_name"));
                exp.add(ticket);
            }
            JsonObject tickets = new JsonObject();
            tickets.add("exp", exp);
            answer.add("tickets", tickets);
            answer.addProperty("isRentHistory", account.getAsJsonArray("packages").size() > 0);
        } else if (path.equals("/api/pkg/category")) {
            JsonObject pkgs = new JsonObject();
            for (JsonElement id : account.getAsJsonArray("packages")) {
                pkgs.add(id.getAsString(), find("packages", "pkgid", id.getAsString()).get("categories"));
            }
            answer.add("pkg", pkgs);
            // The categories of the account's own books, by their book_category.
            JsonObject userBook = new JsonObject();
            for (JsonElement id : listIds(account, "books")) {
                JsonObject book = find("books", "book_id", id.getAsString());
                JsonObject category = new JsonObject();
                category.addProperty("id", str(book, "book_category"));
                category.addProperty("name", str(book, "book_category_name"));
                userBook.add(str(book, "book_category"), category);
            }
            answer.add("userBook", userBook);
        } else if (path.equals("/api/family/check")) {
            // A family member holds a package of the family named in the check; a checksum other than the
            // MD5 of user id, session key, family id and the app's salt (as MainActivityV5 signs it) is refused (-2).
            String familyId = q.getOrDefault("familyId", "");
            boolean member = false;
            for (JsonElement id : account.getAsJsonArray("packages")) {
                member |= !familyId.isEmpty() && familyId.equals(str(find("packages", "pkgid", id.getAsString()), "familyId"));
            }
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest((str(account, "user_id") + q.get("sessionKey") + familyId
                    + FAMILY_CHECK_SALT).getBytes(StandardCharsets.UTF_8))) {
                md5.append(String.format("%02x", b));
            }
            answer.addProperty("resultCode", !md5.toString().equalsIgnoreCase(q.getOrDefault("checksum", "")) ? "-2" : member ? "0" : "1");
        } else if (path.equals("/api/otp")) {
            String otp = String.format("%06d", new SecureRandom().nextInt(1000000));
            otps.put(otp, account);
            answer.addProperty("OTP", otp);
        } else if (path.equals("/api/v5/log/download")) {
            downloads.computeIfAbsent(str(account, "user_id"), k -> new ConcurrentHashMap<>())
                    .put(q.getOrDefault("bookId", ""), String.valueOf(System.currentTimeMillis() / 1000));
        } else if (path.equals("/api/push/token")) {
            answer.addProperty("resultCode", q.getOrDefault("token", "").isEmpty() ? "-2" : "0");
            if (!q.getOrDefault("token", "").isEmpty()) pushTokens.put(str(account, "user_id"), q.get("token"));
        } else if (path.equals("/api/v5/log/privacy")) {
            privacyConfirmed.put(str(account, "user_id"), true);
        } else if (path.equals("/api/v5/log/download/hide")) {
            downloads.getOrDefault(str(account, "user_id"), new ConcurrentHashMap<>()).remove(q.getOrDefault("recordId", ""));
        } else if (path.equals("/api/v5/user/downloads")) {
            JsonArray records = new JsonArray();
            for (Map.Entry<String, String> download : downloads.getOrDefault(str(account, "user_id"), Map.of()).entrySet()) {
                JsonObject book = find("books", "book_id", download.getKey());
                if (book == null) continue;
                JsonObject record = new JsonObject();
                for (String key : new String[]{"book_id", "book_name", "book_author", "book_category", "book_category_name",
                        "book_cover_huge", "book_cp", "desc", "format"}) {
                    record.addProperty(key, str(book, key));
                }
                record.addProperty("ISBN", str(book, "book_ISBN"));
                record.addProperty("downloadtime", download.getValue());
                records.add(record);
            }
            answer.add("books", records);
        } else if (post && (path.equals("/api/v5/log/audio") || path.equals("/api/v5/log/cookie") || path.equals("/api/v5/log/location"))) {
            keepLog(str(account, "user_id"), path.substring(1), new Gson().toJsonTree(q).getAsJsonObject());
        } else {
            notFound(ex);
            return;
        }
        json(ex, answer);
    }

    /** Keeps a log the app posted, under its account and kind (its path). */
    private void keepLog(String account, String kind, JsonObject log) {
        log.remove("sessionKey");
        logs.computeIfAbsent(account + " " + kind, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(log);
    }

    /**
     * The logs of a kind (its path: api/v5/log/audio, …/cookie, …/location, api/v5/push/click,
     * pis/reading, pis/errback) the app posted for an account (user id), oldest first, for a run
     * to read back.
     */
    public List<JsonObject> logs(String account, String kind) {
        return logs.getOrDefault(account + " " + kind, List.of());
    }

    /** The push token the app uploaded for an account (user id), for a run to read back. */
    public String pushToken(String account) {
        return pushTokens.get(account);
    }

    /**
     * api/tickets: a coupon code (exps) of the data's coupons, inside its period, is taken once an
     * account: its package is added to the account and the coupon recorded. The answer is
     * resultCode 0 with the package; a refusal is HTTP 404 with the resultCode
     * GetCouponTicketRequest reads: 201 unknown code, 202 used by this account already, 203
     * expired, 204 not started, 209 not signed in.
     */
    private void coupon(HttpExchange ex, JsonObject account, String code) throws IOException {
        JsonObject coupon = find("coupons", "code", code);
        long now = System.currentTimeMillis() / 1000;
        String error = account == null ? "209" : coupon == null ? "201"
                : contains(records(account, "coupon-codes"), code) ? "202"
                : now >= Long.parseLong(str(coupon, "enddate_t")) ? "203" : now < Long.parseLong(str(coupon, "startdate_t")) ? "204" : null;
        JsonObject answer = new JsonObject();
        answer.addProperty("resultCode", error == null ? "0" : error);
        if (error != null) {
            answer.addProperty("resultMessage", "coupon refused");
            send(ex, 404, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        records(account, "coupon-codes").add(code);
        grant(account, str(coupon, "pkg_id"));
        record(account, "coupon", str(coupon, "name"), 0);
        answer.addProperty("resultMessage", "ok");
        answer.addProperty("pkg_id", str(coupon, "pkg_id"));
        json(ex, answer);
    }

    /** The blog articles filed under one of the categories, but except, at most limit. */
    private JsonArray blogArticles(JsonArray categories, String except, int limit) {
        JsonArray out = new JsonArray();
        for (JsonElement element : array("blogArticles")) {
            JsonObject article = element.getAsJsonObject().deepCopy();
            boolean filed = false;
            for (JsonElement category : article.remove("categories").getAsJsonArray()) filed |= contains(categories, category.getAsString());
            if (filed && !str(article, "id").equals(except) && out.size() < limit) out.add(article);
        }
        return out;
    }

    /** Event articles as a list of ServerOMIAEventArticle, each with its place in the list as index. */
    private static JsonObject omiaList(List<JsonObject> articles) {
        JsonArray list = new JsonArray();
        for (JsonObject article : articles) {
            JsonObject item = article.deepCopy();
            item.addProperty("index", String.valueOf(list.size() + 1));
            list.add(item);
        }
        JsonObject out = new JsonObject();
        out.add("data", list);
        return out;
    }

    /**
     * The mission token for a session (also as the XSRF-TOKEN and hami_missions cookies the app
     * keeps), mission activities (running ones under "main", ended ones under "calculating", by
     * their "yyyy-MM-dd HH:mm:ss" end_time), one activity with its content by mission id, the
     * account's points, its sign-in days (a POST with date adds one), its awards and one award's
     * content, the exchange items, an exchange (POST exchange/{id}) and its records lists.
     */
    private void mission(HttpExchange ex, String path, JsonObject account) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 200);
        String rest = path.substring("/api/v5/mission/".length());
        if (rest.equals("auth/token")) {
            if (account == null) {
                send(ex, 403, "application/json", "{\"message\":\"sessionKey is not valid\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String token = UUID.randomUUID().toString();
            String xsrf = UUID.randomUUID().toString();
            authTokens.put(token, account);
            ex.getResponseHeaders().add("Set-Cookie", "XSRF-TOKEN=" + xsrf + "; Path=/");
            ex.getResponseHeaders().add("Set-Cookie", "hami_missions=" + token + "; Path=/");
            JsonObject tokens = new JsonObject();
            tokens.addProperty("auth_token", token);
            tokens.addProperty("_token", xsrf);
            json(ex, tokens);
            return;
        } else if (rest.equals("auth/logout")) {
            authTokens.remove(String.valueOf(ex.getRequestHeaders().getFirst("X-AUTH-TOKEN")));
        } else if (rest.equals("activities")) {
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            JsonObject lists = new JsonObject();
            lists.add("main", new JsonArray());
            lists.add("calculating", new JsonArray());
            for (JsonElement mission : array("missions")) {
                boolean ended = str(mission.getAsJsonObject(), "end_time").compareTo(now) < 0;
                lists.getAsJsonArray(ended ? "calculating" : "main").add(mission);
            }
            answer.add("data", lists);
        } else if (rest.startsWith("activities/") && find("missions", "mission_id", rest.substring(11)) != null) {
            answer.add("data", find("missions", "mission_id", rest.substring(11)));
        } else if (account == null) {
            send(ex, 403, "application/json", "{\"message\":\"sessionKey is not valid\"}".getBytes(StandardCharsets.UTF_8));
            return;
        } else if (rest.equals("points")) {
            JsonObject points = new JsonObject();
            points.addProperty("points", account.has("points") ? account.get("points").getAsInt() : 0);
            points.addProperty("expiring_points", account.has("expiring_points") ? account.get("expiring_points").getAsInt() : 0);
            answer.add("data", points);
        } else if (rest.equals("signin")) {
            Map<String, Boolean> days = signIns.computeIfAbsent(str(account, "user_id"), k -> new ConcurrentHashMap<>());
            String date = query(ex).getOrDefault("date", "");
            if ("POST".equals(ex.getRequestMethod()) && !date.isEmpty()) days.put(date, true);
            JsonArray list = new JsonArray();
            for (String day : new TreeSet<>(days.keySet())) {
                JsonObject signIn = new JsonObject();
                signIn.addProperty("created_at", day);
                list.add(signIn);
            }
            answer.addProperty("mission_id", str(find("missions", "type_name", "sign-in"), "mission_id"));
            answer.add("data", list);
        } else if (rest.equals("awards")) {
            JsonArray list = new JsonArray();
            for (JsonObject award : awards(account)) {
                award.remove("info");
                for (JsonElement resource : award.getAsJsonArray("resources")) resource.getAsJsonObject().remove("serial_no");
                list.add(award);
            }
            answer.add("data", list);
        } else if (rest.startsWith("awards/")) {
            JsonObject award = null;
            for (JsonObject held : awards(account)) if (str(held, "id").equals(rest.substring(7))) award = held;
            if (award == null) {
                notFound(ex);
                return;
            }
            answer.add("data", award);
        } else if (rest.equals("exchange")) {
            answer.add("data", array("exchanges"));
        } else if (rest.startsWith("exchange/") && "POST".equals(ex.getRequestMethod())) {
            exchange(answer, account, find("exchanges", "id", rest.substring(9)));
        } else if (rest.startsWith("records/")) {
            answer.add("data", records(account, rest.substring(8)));
        } else {
            notFound(ex);
            return;
        }
        json(ex, answer);
    }

    /**
     * The awards the account holds: those its data lists and the sign-in mission's once it has
     * signed in on as many days as the mission asks. Each with its mission's name, title, image,
     * the mission's awards as resources (with the award's serial number and reply status, 0 where
     * the account's entry gives none) and its content as info.
     */
    private List<JsonObject> awards(JsonObject account) {
        JsonArray held = account.has("awards") ? account.getAsJsonArray("awards").deepCopy() : new JsonArray();
        JsonObject signInMission = find("missions", "type_name", "sign-in");
        if (signInMission != null) {
            int days = signIns.getOrDefault(str(account, "user_id"), Map.of()).size();
            if (days >= Integer.parseInt(str(signInMission.getAsJsonArray("conditions").get(0).getAsJsonObject(), "sign_in_times"))) {
                JsonObject award = new JsonObject();
                award.addProperty("mission_id", str(signInMission, "mission_id"));
                award.addProperty("expiration", str(signInMission, "end_time"));
                held.add(award);
            }
        }
        List<JsonObject> awards = new ArrayList<>();
        for (JsonElement element : held) {
            JsonObject mission = find("missions", "mission_id", str(element.getAsJsonObject(), "mission_id"));
            JsonObject award = new JsonObject();
            award.addProperty("id", mission.get("mission_id").getAsInt());
            for (String key : new String[]{"name", "title", "image_type", "image_pointer"}) award.addProperty(key, str(mission, key));
            award.addProperty("expiration", str(element.getAsJsonObject(), "expiration"));
            JsonArray resources = mission.getAsJsonArray("awards").deepCopy();
            for (JsonElement resource : resources) {
                resource.getAsJsonObject().addProperty("serial_no", str(element.getAsJsonObject(), "serial_no"));
                resource.getAsJsonObject().addProperty("reply_status", element.getAsJsonObject().has("reply_status") ? element.getAsJsonObject().get("reply_status").getAsInt() : 0);
            }
            award.add("resources", resources);
            JsonObject content = mission.getAsJsonObject("content");
            JsonObject info = new JsonObject();
            info.addProperty("name", str(mission, "name"));
            info.addProperty("description", str(content, "description"));
            info.addProperty("action_type", str(content, "button_action"));
            info.addProperty("button_label", str(content, "button_label"));
            info.addProperty("slogan", str(mission, "title"));
            award.add("info", info);
            awards.add(award);
        }
        return awards;
    }

    /**
     * Points exchanged for an item: inside the item's period and with points enough, the points
     * are taken, the item's package is added to the account, and the exchange is recorded under
     * "points" (the points spent) and "experience". Else code 201 (no such item), 202 (outside its
     * period) or 203 (points not enough) with a message.
     */
    private void exchange(JsonObject answer, JsonObject account, JsonObject item) {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        int points = account.has("points") ? account.get("points").getAsInt() : 0;
        int cost = item == null ? 0 : Integer.parseInt(str(item, "point"));
        if (item == null || now.compareTo(str(item, "start_time")) < 0 || now.compareTo(str(item, "end_time")) > 0 || points < cost) {
            answer.addProperty("code", item == null ? 201 : points < cost ? 203 : 202);
            answer.addProperty("msg", item == null ? "no such item" : points < cost ? "points not enough" : "not open for exchange");
            return;
        }
        account.addProperty("points", points - cost);
        grant(account, str(item, "pkg_id"));
        record(account, "points", str(item, "name"), -cost);
        record(account, "experience", str(item, "name"), cost);
        answer.addProperty("msg", "ok");
    }

    /** The account's records of a kind (points, experience or coupon), the newest first. */
    private static JsonArray records(JsonObject account, String kind) {
        if (!account.has("records")) account.add("records", new JsonObject());
        JsonObject records = account.getAsJsonObject("records");
        if (!records.has(kind)) records.add(kind, new JsonArray());
        return records.getAsJsonArray(kind);
    }

    /** A package an exchange or coupon gives: added to the account, and kept as an experience ticket. */
    private static void grant(JsonObject account, String pkgId) {
        if (!contains(account.getAsJsonArray("packages"), pkgId)) account.getAsJsonArray("packages").add(pkgId);
        if (!contains(records(account, "tickets"), pkgId)) records(account, "tickets").add(pkgId);
    }

    private static void record(JsonObject account, String kind, String itemName, int points) {
        JsonObject record = new JsonObject();
        record.addProperty("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        record.addProperty("item_name", itemName);
        record.addProperty("points", points);
        JsonArray list = records(account, kind);
        JsonArray newest = new JsonArray();
        newest.add(record);
        newest.addAll(list);
        while (list.size() > 0) list.remove(0);
        list.addAll(newest);
    }

    /**
     * Audio categories by package, the albums of a category, and the tracks of albums (ids comma
     * separated).
     */
    private void audio(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        JsonObject result = new JsonObject();
        if (path.endsWith("/category")) {
            JsonObject pkg = new JsonObject();
            for (JsonElement element : array("audios")) {
                JsonObject audio = element.getAsJsonObject();
                if (!pkg.has(str(audio, "pkg_id"))) pkg.add(str(audio, "pkg_id"), new JsonObject());
                JsonObject category = new JsonObject();
                category.addProperty("id", str(audio, "cat_id"));
                category.addProperty("name", str(audio, "cat_name"));
                pkg.getAsJsonObject(str(audio, "pkg_id")).add(str(audio, "cat_id"), category);
            }
            result.add("pkg", pkg);
        } else {
            JsonArray list = new JsonArray();
            String category = q.getOrDefault("category", "");
            JsonArray ids = new JsonArray();
            for (String id : q.getOrDefault("bookIds", "").split(",")) if (!id.isEmpty()) ids.add(id);
            for (JsonElement element : array("audios")) {
                JsonObject audio = element.getAsJsonObject();
                boolean chosen = contains(ids, str(audio, "product_id")) || (ids.size() == 0 && category.equals(str(audio, "cat_id")));
                if (!chosen) continue;
                JsonObject item = withCover(audio);
                if (path.endsWith("/info")) {
                    item = new JsonObject();
                    item.addProperty("product_id", str(audio, "product_id"));
                    JsonArray tracks = audio.getAsJsonArray("audio_tracks").deepCopy();
                    for (JsonElement track : tracks) {
                        track.getAsJsonObject().addProperty("url", url() + str(track.getAsJsonObject(), "url"));
                    }
                    item.add("audio_tracks", tracks);
                } else {
                    item.remove("audio_tracks");
                }
                list.add(item);
            }
            result.add("audios", list);
        }
        JsonObject answer = new JsonObject();
        answer.add("data", result);
        json(ex, answer);
    }

    /**
     * audio/<album>/<n>.m3u8, the HLS playlist of the album's track n (its url): segments of ten
     * seconds, audio/<album>/<n>/<i>.mp3, for the track's file_length; a segment is that many
     * seconds of silent MPEG-1 Layer III frames (mono, 32 kbit/s, 44.1 kHz): the stand-in has no recordings.
     */
    private void audioStream(HttpExchange ex) throws IOException {
        Matcher m = Pattern.compile("/audio/([^/]+)/(\\d+)(?:\\.m3u8|/(\\d+)\\.mp3)").matcher(ex.getRequestURI().getPath());
        JsonObject track = null;
        if (m.matches() && find("audios", "product_id", m.group(1)) != null) {
            for (JsonElement t : find("audios", "product_id", m.group(1)).getAsJsonArray("audio_tracks")) {
                if (str(t.getAsJsonObject(), "url").equals("audio/" + m.group(1) + "/" + m.group(2) + ".m3u8")) track = t.getAsJsonObject();
            }
        }
        int length = track == null ? 0 : Integer.parseInt(str(track, "file_length"));
        int segments = (length + 9) / 10;
        if (track == null || m.group(3) != null && Integer.parseInt(m.group(3)) >= segments) {
            notFound(ex);
        } else if (m.group(3) == null) {
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int i = 0; i < segments; i++) {
                playlist.append("#EXTINF:").append(Math.min(10, length - i * 10)).append(".0,\n").append(m.group(2)).append('/').append(i).append(".mp3\n");
            }
            playlist.append("#EXT-X-ENDLIST\n");
            send(ex, 200, "application/vnd.apple.mpegurl", playlist.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            int seconds = Math.min(10, length - Integer.parseInt(m.group(3)) * 10);
            // 1152 samples a frame; a frame of 32 kbit/s at 44.1 kHz is 104 bytes: header, empty side information, no data
            byte[] frame = new byte[104];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x10;
            frame[3] = (byte) 0xC4;
            ByteArrayOutputStream audio = new ByteArrayOutputStream();
            for (int i = 0; i < seconds * 44100 / 1152 + 1; i++) audio.write(frame);
            send(ex, 200, "audio/mpeg", audio.toByteArray());
        }
    }

    // ------------------------------------------------------------------ log server

    private interface Connection {
        void handle(Socket socket) throws Exception;
    }

    /**
     * The native log library (stubs/native/LogSystem.c) talks to fixed ports on the setting's host.
     * When a port is taken (another stand-in runs), this one serves HTTP only.
     */
    private void listen(int port, Connection connection) {
        ServerSocket socket;
        try {
            socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            System.err.println("Stand-in server: log port " + port + " is taken: " + e.getMessage());
            return;
        }
        logSockets.add(socket);
        Thread thread = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    logSockets.add(client);
                    Thread worker = new Thread(() -> {
                        try (Socket c = client) {
                            connection.handle(c);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "stand-in log " + port);
        thread.setDaemon(true);
        thread.start();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1 && b != '\n'; ) line.write(b);
        return line.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * "REGISTER {device json}" is answered "ACK {the device json and its session id}", then
     * "LOG ON" for the accounts listed under logAccounts in the data, else "LOG OFF"; the session
     * stays open until the app closes it or the server stops.
     */
    private void logSession(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        String line = readLine(in);
        if (!line.startsWith("REGISTER ")) return;
        JsonObject device = JsonParser.parseString(line.substring(9)).getAsJsonObject();
        device.addProperty("session", ids.incrementAndGet());
        boolean logging = contains(array("logAccounts"), str(device, "account"));
        OutputStream out = socket.getOutputStream();
        out.write(("ACK " + device + "\nLOG " + (logging ? "ON" : "OFF") + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        while (in.read() != -1) {
            // held open until the app ends the session or stop() closes it
        }
    }

    /** "UPLOAD account name count" and count bytes: kept under the account, answered "OK". */
    private void logUpload(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        String[] head = readLine(in).split(" ");
        if (head.length != 4 || !head[0].equals("UPLOAD")) return;
        byte[] zip = in.readNBytes(Integer.parseInt(head[3]));
        if (zip.length != Integer.parseInt(head[3])) return;
        logUploads.computeIfAbsent(head[1], k -> new ConcurrentHashMap<>()).put(head[2], zip);
        socket.getOutputStream().write("OK\n".getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ PIS

    private void preference(HttpExchange ex) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("returnCode", 0);
        answer.add("preference", data.getAsJsonObject("preference"));
        json(ex, answer);
    }

    /**
     * pis/knote/{bookmark,annotation,cropping,draw}/[id], pis/reading/progress/[id], pis/book/[id]:
     * POST adds (answers its id), PUT replaces, DELETE removes (404 when gone), GET lists the
     * account's (Pis-Acct) items; …/{id}/image returns a note's image. Reading progress keeps one
     * item per book. pis/reading and pis/errback POSTs are kept as logs; pis/reading GET reports the
     * books read by the kept progress; pis/article/… keeps marks; pis/upgrade answers the account's id.
     */
    private void pis(HttpExchange ex) throws Exception {
        String acct = ex.getRequestHeaders().getFirst("Pis-Acct");
        String method = ex.getRequestMethod();
        String[] parts = ex.getRequestURI().getPath().substring("/pis/".length()).split("/");
        String kind = parts[0].equals("knote") && parts.length > 1 ? parts[1]
                : parts[0].equals("reading") && parts.length > 1 ? "progress" : parts[0].equals("book") ? "book" : null;
        if (kind != null) {
            String id = parts.length > (parts[0].equals("book") ? 1 : 2) ? parts[parts[0].equals("book") ? 1 : 2] : null;
            Map<String, JsonObject> items = notes.computeIfAbsent(acct + " " + kind, k -> new ConcurrentHashMap<>());
            if (parts[parts.length - 1].equals("image") && images.containsKey(id)) {
                send(ex, 200, "image/png", images.get(id));
            } else if ("GET".equals(method)) {
                JsonArray list = new JsonArray();
                items.values().forEach(list::add);
                json(ex, list);
            } else if ("DELETE".equals(method)) {
                send(ex, id != null && items.remove(id) != null ? 200 : 404, "application/json", new byte[0]);
            } else {
                Map<String, byte[]> files = new LinkedHashMap<>();
                JsonObject item = new Gson().toJsonTree(body(ex, files)).getAsJsonObject();
                if ("progress".equals(kind)) {
                    for (JsonObject kept : items.values()) {
                        if (str(kept, "bookId").equals(str(item, "bookId"))) id = str(kept, "id");
                    }
                }
                if ("PUT".equals(method) && (id == null || !items.containsKey(id))) {
                    notFound(ex);
                    return;
                }
                id = id != null ? id : String.valueOf(ids.incrementAndGet());
                item.addProperty("id", id);
                item.addProperty("account", acct);
                if (!files.isEmpty()) {
                    images.put(id, files.values().iterator().next());
                    item.addProperty("image", "pis/knote/" + kind + "/" + id + "/image");
                }
                items.put(id, item);
                json(ex, item);
            }
        } else if (parts[0].equals("reading") && "GET".equals(method)) {
            JsonObject answer = new JsonObject();
            // the newest reading log kept (its Timestamp, the log's start), so the app drops only the logs the server has
            long kept = 0;
            for (JsonObject log : logs(acct, "pis/reading")) kept = Math.max(kept, (long) Double.parseDouble("0" + str(log, "Timestamp")));
            answer.addProperty("updateTime", String.valueOf(kept));
            answer.add("month", readingReport(acct, 30, 1));
            answer.add("week", readingReport(acct, 7, 2));
            answer.add("total", readingReport(acct, 0, -1));
            json(ex, answer);
        } else if (parts[0].equals("article") && parts.length > 1) {
            article(ex, acct, method, parts);
        } else if (parts[0].equals("upgrade")) {
            body(ex, null);
            json(ex, JsonParser.parseString("{\"sheId\":\"" + acct + "\"}"));
        } else if ("POST".equals(method) && parts[0].equals("reading")) {
            // each reading log of the posted list, kept as it came
            for (JsonElement log : JsonParser.parseString(body(ex, null).getOrDefault("logs", "[]")).getAsJsonArray()) {
                keepLog(acct, "pis/reading", log.getAsJsonObject());
            }
            json(ex, new JsonObject());
        } else if ("POST".equals(method) && parts[0].equals("errback")) {
            keepLog(acct, "pis/errback", new Gson().toJsonTree(body(ex, null)).getAsJsonObject());
            json(ex, new JsonObject());
        } else {
            notFound(ex);
        }
    }

    /**
     * The reading report of the last days (0: all time): the books with reading progress read in
     * that time (lastReadTime in seconds or milliseconds) and their categories, each with the
     * seconds read in its books in that time by the kept reading logs (Timestamp to EndTime, in
     * milliseconds).
     */
    private JsonObject readingReport(String acct, int days, int type) {
        long since = days == 0 ? 0 : System.currentTimeMillis() - days * 86400000L;
        JsonArray favorites = new JsonArray();
        JsonArray categories = new JsonArray();
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (JsonObject progress : notes.getOrDefault(acct + " progress", Map.of()).values()) {
            long time = (long) Double.parseDouble("0" + str(progress, "lastReadTime"));
            if ((time < 100000000000L ? time * 1000 : time) < since) continue;
            JsonObject favorite = new JsonObject();
            favorite.addProperty("id", str(progress, "bookId"));
            favorite.addProperty("type", type);
            favorites.add(favorite);
            JsonObject book = find("books", "book_id", str(progress, "bookId"));
            JsonObject category = new JsonObject();
            category.addProperty("id", book == null ? "UNKNOWN" : str(book, "book_category"));
            category.addProperty("type", type);
            if (!seen.add(str(category, "id"))) continue;
            long seconds = 0;
            for (JsonObject log : logs(acct, "pis/reading")) {
                JsonObject read = find("books", "book_id", str(log, "ProdID"));
                long start = (long) Double.parseDouble("0" + str(log, "Timestamp"));
                long end = (long) Double.parseDouble("0" + str(log, "EndTime"));
                if (read != null && str(read, "book_category").equals(str(category, "id")) && start >= since && end > start) {
                    seconds += (end - start) / 1000;
                }
            }
            category.addProperty("readTimeSec", seconds);
            categories.add(category);
        }
        JsonObject stats = new JsonObject();
        stats.addProperty("type", type);
        JsonObject report = new JsonObject();
        report.add("favorites", favorites);
        report.add("categories", categories);
        report.add("stats", stats);
        return report;
    }

    /**
     * pis/article/{source}?idList=a,b: each article's like, read and read-later counts; POST or
     * DELETE pis/article/{source}/{articleId}/{like|read|later} sets or clears the account's mark
     * and answers that article's counts; pis/article/later with the form's articleId clears the
     * account's read-later marks of that article.
     */
    private void article(HttpExchange ex, String acct, String method, String[] parts) throws IOException {
        String source = parts[1];
        if ("GET".equals(method)) {
            JsonArray list = new JsonArray();
            for (String articleId : query(ex).getOrDefault("idList", "").split(",")) list.add(articleCounts(source, articleId));
            JsonObject answer = new JsonObject();
            answer.add("list", list);
            json(ex, answer);
        } else if (parts.length > 3) {
            String key = acct + " " + source + " " + parts[2] + " " + parts[3];
            if ("DELETE".equals(method)) interactions.remove(key); else interactions.put(key, true);
            json(ex, articleCounts(source, parts[2]));
        } else if (source.equals("later") && parts.length == 2) {
            String articleId = body(ex, null).getOrDefault("articleId", "");
            interactions.keySet().removeIf(key -> key.startsWith(acct + " ") && key.endsWith(" " + articleId + " later"));
            json(ex, new JsonObject());
        } else {
            notFound(ex);
        }
    }

    /** The marks all accounts set on an article, counted by kind. */
    private JsonObject articleCounts(String source, String articleId) {
        JsonObject count = new JsonObject();
        for (String action : new String[]{"like", "read", "later"}) {
            int marks = 0;
            for (String key : interactions.keySet()) {
                if (key.endsWith(" " + source + " " + articleId + " " + action)) marks++;
            }
            count.addProperty(action + "Count", marks);
        }
        return count;
    }
}
