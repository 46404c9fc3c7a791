/*
 * Stand-in for the outside servers the app talks to, which can't be had: the content server of
 * DistributionService (library list, manifests, parts, cover previews, entitlement verification, download receipts,
 * sign-in when the settings have no AccountId), the entitlement server of EntitlementService (device tickets,
 * sign-in, entitlements, receipts) and the sign-in with credentials of DirectEntitlementService, the
 * exploded-content service of InstantViewingUtils, the configuration service of ConfigService and the logging
 * service of LoggingService. One HTTP server on 127.0.0.1 (JDK only), computing every answer from a library folder.
 * It checks no purchase: it grants free folios only and refuses every receipt. The protocol is in README.md beside
 * this file.
 *
 * Run from the checkout:  java stubs/server/ContentServer.java [libraryDir [port [accountsFile]]]
 * (defaults: stubs/library, 8089, stubs/server/accounts.txt)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Serves a library folder: each folio is a directory with a top-level Folio.xml (root element folio) and one
 * directory per part; the directories named by the contentStack entries of Folio.xml are the articles, in that order.
 */
public class ContentServer {

    /** Zip entries get this fixed time, so a part's zip, MD5 and version depend on its files' contents only. */
    private static final long ENTRY_TIME = 946684800000L; // 2000-01-01T00:00:00Z
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final Map<String, String> TYPES = Map.of("png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg",
            "xml", "application/xml", "html", "text/html", "pdf", "application/pdf", "mp4", "video/mp4",
            "wav", "audio/wav", "mp3", "audio/mpeg", "js", "application/javascript");

    private final File _library;
    private final File _accounts;
    /** ticket -> user */
    private final Map<String, String> _sessions = new ConcurrentHashMap<>();
    /** entitlement server's device ticket -> auth token of the account signed in on that device, "" for none */
    private final Map<String, String> _deviceTickets = new ConcurrentHashMap<>();
    /** auth token given by SignInWithCredentials -> user */
    private final Map<String, String> _tokens = new ConcurrentHashMap<>();
    /** download-complete nonce -> folio id */
    private final Map<String, String> _nonces = new ConcurrentHashMap<>();
    /** part directory -> its zip, rebuilt when the directory's files change */
    private final Map<File, Part> _parts = new ConcurrentHashMap<>();
    /** The configuration is this server's own: it dates from the server's start. */
    private final long _started = System.currentTimeMillis();

    public ContentServer(File library, File accounts) {
        _library = library;
        _accounts = accounts;
    }

    public static void main(String[] args) throws IOException {
        File library = new File(args.length > 0 ? args[0] : "stubs/library");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        File accounts = new File(args.length > 2 ? args[2] : "stubs/server/accounts.txt");
        if (!library.isDirectory()) {
            System.err.println("No library folder at " + library.getAbsolutePath());
            System.exit(1);
        }
        new ContentServer(library, accounts).start(port);
        System.out.println("Content server on http://127.0.0.1:" + port + " serving " + library.getAbsolutePath());
    }

    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    // region Dispatch

    private void handle(HttpExchange exchange) throws IOException {
        try {
            List<String> path = new ArrayList<>();
            for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
                if (!segment.isEmpty()) {
                    path.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
                }
            }
            Map<String, String> params = params(exchange);
            String service = path.isEmpty() ? "" : path.remove(0);
            switch (service) {
                case "fulfillment": fulfillment(exchange, path, params); break;
                case "entitlement": entitlement(exchange, path, params); break;
                case "direct": direct(exchange, path, params); break;
                case "edge": edge(exchange, path); break;
                case "exploded": exploded(exchange, path); break;
                case "config": config(exchange); break;
                case "logging": logging(exchange, path, params); break;
                default: error(exchange, 404, "NOT_FOUND", "No service at " + exchange.getRequestURI().getPath());
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (exchange.getResponseCode() == -1) {
                error(exchange, 500, "UNKNOWN", String.valueOf(e));
            }
        } finally {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + exchange.getResponseCode());
            exchange.close();
        }
    }

    /** Query parameters, plus the form parameters of a form-encoded body; of a repeated name, the last value. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String[] pair : pairs(exchange)) {
            params.put(pair[0], pair[1]);
        }
        return params;
    }

    /** The name/value pairs of the query and of a form-encoded body, in order; the body stays readable. */
    private static List<String[]> pairs(HttpExchange exchange) throws IOException {
        List<String[]> pairs = new ArrayList<>();
        addPairs(pairs, exchange.getRequestURI().getRawQuery());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.setStreams(new ByteArrayInputStream(body), null);
            addPairs(pairs, new String(body, StandardCharsets.UTF_8));
        }
        return pairs;
    }

    private static void addPairs(List<String[]> pairs, String encoded) {
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                pairs.add(new String[] { name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8) });
            }
        }
    }

    // endregion

    // region Fulfillment origin: lists, manifests, checks, sign-in

    private void fulfillment(HttpExchange exchange, List<String> path, Map<String, String> params) throws Exception {
        String ticket = params.get("ticket");
        String request = String.join("/", path);
        if (request.equals("signIn")) {
            signIn(exchange, params);
            return;
        }
        if (request.equals("signOut")) {
            if (ticket != null) {
                _sessions.remove(ticket);
            }
            xml(exchange, 200, "<signOut/>");
            return;
        }
        if (ticket != null && !_sessions.containsKey(ticket)) {
            error(exchange, 401, "INVALID_TICKET", "Unknown or expired ticket");
            return;
        }
        if (request.equals("folios")) {
            folioList(exchange, params);
        } else if (request.equals("downloadAllowed")) {
            xml(exchange, 200, "<quota downloadAllowed=\"true\"/>");
        } else if (path.size() == 3 && path.get(0).equals("folios")) {
            FolioDir folio = folio(path.get(1));
            if (folio == null) {
                error(exchange, 404, "NOT_FOUND", "No folio " + path.get(1));
                return;
            }
            switch (path.get(2)) {
                case "manifest": xml(exchange, 200, manifest(folio)); break;
                case "metadata": xml(exchange, 200, metadata(folio)); break;
                case "verifyEntitlement": verifyEntitlement(exchange, folio); break;
                case "downloadComplete": downloadComplete(exchange, folio, params.get("nonce")); break;
                default: error(exchange, 404, "NOT_FOUND", "No request " + request);
            }
        } else {
            error(exchange, 404, "NOT_FOUND", "No request " + request);
        }
    }

    private void folioList(HttpExchange exchange, Map<String, String> params) throws Exception {
        String stamp = stamp();
        String productId = params.get("productId");
        if (productId == null && stamp.equals(params.get("lastModified"))) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        Set<String> renditions = new LinkedHashSet<>();
        for (String rendition : params.getOrDefault("renditions", "").split(",")) {
            if (!rendition.isBlank() && !rendition.trim().equals("all")) {
                renditions.add(dimension(rendition));
            }
        }
        StringBuilder xml = new StringBuilder("<folios lastModified=\"" + escape(stamp) + "\">\n");
        for (FolioDir folio : folios()) {
            String dimensions = folio.attributes.get("targetDimensions");
            if (productId != null && !productId.equals(folio.attributes.get("productId"))) {
                continue;
            }
            if (!renditions.isEmpty() && dimensions != null && !renditions.contains(dimension(dimensions))) {
                continue;
            }
            xml.append("  ");
            element(xml, "folio", folioAttributes(folio), false);
            sections(xml, parts(folio));
            xml.append("  </folio>\n");
        }
        xml(exchange, 200, xml.append("</folios>").toString());
    }

    /** A section element per section of the parts, in their order, its version computed from its parts' MD5s. */
    private static void sections(StringBuilder xml, List<Part> parts) {
        Map<String, StringBuilder> sections = new LinkedHashMap<>();
        for (Part part : parts) {
            sections.computeIfAbsent(part.section, s -> new StringBuilder()).append(part.md5);
        }
        for (Map.Entry<String, StringBuilder> section : sections.entrySet()) {
            Map<String, String> a = new LinkedHashMap<>();
            a.put("name", section.getKey());
            a.put("serverVersion", String.valueOf(version(md5(section.getValue().toString().getBytes(StandardCharsets.UTF_8)))));
            xml.append("  ");
            element(xml, "section", a, true);
        }
    }

    /** Sections and parts with their versions, sizes and MD5s. */
    private String manifest(FolioDir folio) throws IOException {
        List<Part> parts = parts(folio);
        Map<String, String> attributes = new LinkedHashMap<>();
        attributes.put("id", folio.id);
        attributes.put("serverVersion", String.valueOf(folioVersion(folio, parts)));
        attributes.put("downloadSize", String.valueOf(downloadSize(parts)));
        StringBuilder xml = new StringBuilder();
        element(xml, "folio", attributes, false);
        sections(xml, parts);
        for (Part part : parts) {
            Map<String, String> a = new LinkedHashMap<>();
            a.put("id", part.id);
            a.put("serverId", folio.id + "~" + part.id);
            a.put("serverVersion", String.valueOf(version(part.md5)));
            if (part.index != null) {
                a.put("index", String.valueOf(part.index));
            }
            a.put("downloadSize", String.valueOf(part.zip.length));
            a.put("uncompressedSize", String.valueOf(part.uncompressedSize));
            a.put("md5", part.md5);
            a.put("section", part.section);
            a.put("downloadPriority", part.downloadPriority);
            xml.append("  ");
            element(xml, "part", a, true);
        }
        return xml.append("</folio>").toString();
    }

    /** The folio's descriptive fields, and those of its articles from their contentStack entries. */
    private String metadata(FolioDir folio) throws IOException {
        StringBuilder xml = new StringBuilder();
        element(xml, "folio", folioAttributes(folio), false);
        for (Part part : parts(folio)) {
            Map<String, String> a = new LinkedHashMap<>();
            a.put("id", part.id);
            if (part.index != null) {
                a.put("index", String.valueOf(part.index));
                a.putAll(folio.stacks.get(part.index));
            }
            xml.append("  ");
            element(xml, "part", a, true);
        }
        return xml.append("</folio>").toString();
    }

    /** Free folios are granted, with a nonce for the download-complete receipt; nothing else is. */
    private void verifyEntitlement(HttpExchange exchange, FolioDir folio) throws IOException {
        Map<String, String> attributes = folioAttributes(folio);
        if (!"true".equals(attributes.get("isFree"))) {
            error(exchange, 403, "ENTITLEMENT_VERIFICATION_FAILED", "Folio " + folio.id + " is not free");
            return;
        }
        String nonce = UUID.randomUUID().toString();
        _nonces.put(nonce, folio.id);
        StringBuilder xml = new StringBuilder("<entitlement downloadCompleteNonce=\"" + nonce + "\">\n  ");
        element(xml, "folio", attributes, true);
        xml(exchange, 200, xml.append("</entitlement>").toString());
    }

    private void downloadComplete(HttpExchange exchange, FolioDir folio, String nonce) throws IOException {
        if (nonce == null || !folio.id.equals(_nonces.remove(nonce))) {
            error(exchange, 400, "INVALID_ARGUMENTS", "No download of " + folio.id + " was granted with this nonce");
            return;
        }
        System.out.println("Receipt: folio " + folio.id + " downloaded, nonce " + nonce);
        xml(exchange, 200, "<receipt folioId=\"" + escape(folio.id) + "\" nonce=\"" + escape(nonce) + "\"/>");
    }

    /** Accounts are "user password" lines of the accounts file; everyone else is refused. */
    private void signIn(HttpExchange exchange, Map<String, String> params) throws IOException {
        String user = params.get("user");
        if (isAccount(user, params.get("password"))) {
            String ticket = UUID.randomUUID().toString();
            _sessions.put(ticket, user);
            xml(exchange, 200, "<signIn ticket=\"" + ticket + "\" user=\"" + escape(user) + "\"/>");
        } else {
            error(exchange, 401, "INVALID_CREDENTIALS", "Unknown user or wrong password");
        }
    }

    private boolean isAccount(String user, String password) throws IOException {
        return user != null && password != null && !password.isEmpty() && password.equals(accounts().get(user));
    }

    private Map<String, String> accounts() throws IOException {
        Map<String, String> accounts = new HashMap<>();
        if (_accounts.isFile()) {
            for (String line : Files.readAllLines(_accounts.toPath(), StandardCharsets.UTF_8)) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length >= 2 && !fields[0].startsWith("#")) {
                    accounts.put(fields[0], fields[1]);
                }
            }
        }
        return accounts;
    }

    // endregion

    // region Entitlement server and sign-in with credentials

    /**
     * Device tickets, an account's sign-in on a device, entitlements and receipts. Every request but the device
     * registration carries the device's ticket; one the server does not know (from before a restart) is taken as a
     * device nobody is signed in on.
     */
    private void entitlement(HttpExchange exchange, List<String> path, Map<String, String> params) throws Exception {
        String request = String.join("/", path);
        String ticket = params.get("ticket");
        if (request.equals("ticket")) {
            registerDevice(exchange, params);
            return;
        }
        if (ticket == null || ticket.isEmpty()) {
            entitlementError(exchange, 400, "INVALID_TICKET", "No ticket");
            return;
        }
        _deviceTickets.putIfAbsent(ticket, "");
        boolean account = !path.isEmpty() && path.get(0).equals("accounts");
        if (request.equals("user/logout")) {
            _tokens.remove(_deviceTickets.put(ticket, ""));
            ticketResponse(exchange, ticket);
        } else if (path.size() == 5 && path.get(0).equals("integrators") && path.get(2).equals("accounts")
                && path.get(4).equals("tickets")) {
            String token = params.get("authToken");
            if (token == null || !_tokens.containsKey(token)) {
                entitlementError(exchange, 401, "UNAUTHORIZED", "Unknown or expired auth token");
                return;
            }
            _deviceTickets.put(ticket, token);
            ticketResponse(exchange, ticket);
        } else if (account && path.size() == 2) {
            entitlements(exchange, ticket);
        } else if (account && (path.size() == 3 || (path.size() == 5 && path.get(2).equals("issues")))
                && path.get(path.size() - 1).equals("receipt")) {
            String receipt = params.get("receipt");
            System.out.println("Receipt refused: " + request + " " + receipt);
            if (receipt == null || receipt.isEmpty()) {
                entitlementError(exchange, 400, "INVALID_ARGUMENTS", "No receipt");
            } else {
                entitlementError(exchange, 400, "INVALID_PURCHASE", "This server checks no purchase: every receipt is refused");
            }
        } else {
            entitlementError(exchange, 404, "NOT_FOUND", "No request " + request);
        }
    }

    /** A new ticket for a device, or the same one when it re-registers with a ticket the server knows. */
    private void registerDevice(HttpExchange exchange, Map<String, String> params) throws IOException {
        String ticket = params.get("ticket");
        if (params.getOrDefault("store", "").isEmpty() || params.getOrDefault("deviceId", "").isEmpty()) {
            entitlementError(exchange, 400, "INVALID_ARGUMENTS", "store and deviceId are required");
            return;
        }
        if (ticket == null || !_deviceTickets.containsKey(ticket)) {
            ticket = UUID.randomUUID().toString();
            _deviceTickets.put(ticket, "");
        }
        System.out.println("Device " + params.get("deviceId") + " (" + params.get("store") + ", "
                + params.get("targetDimension") + "): ticket " + ticket);
        ticketResponse(exchange, ticket);
    }

    private void ticketResponse(HttpExchange exchange, String ticket) throws IOException {
        xml(exchange, 200, "<response><ticket>" + escape(ticket) + "</ticket><isLoggedIn>" + signedIn(ticket)
                + "</isLoggedIn></response>");
    }

    private boolean signedIn(String ticket) {
        return _tokens.containsKey(_deviceTickets.getOrDefault(ticket, ""));
    }

    /**
     * The free folios that have a productId, with source "free" (of the productIds asked for, if any): no purchase
     * is checked, so nothing else is granted. A signed-in device also gets its auth token as the integrator's.
     */
    private void entitlements(HttpExchange exchange, String ticket) throws Exception {
        Set<String> productIds = new LinkedHashSet<>();
        for (String[] pair : pairs(exchange)) {
            if (pair[0].equals("productId")) {
                productIds.add(pair[1]);
            }
        }
        StringBuilder xml = new StringBuilder("<entitlementsDetailsResponse>\n  <ticket>" + escape(ticket)
                + "</ticket>\n  <isLoggedIn>" + signedIn(ticket) + "</isLoggedIn>\n  <entitlements>\n");
        for (FolioDir folio : folios()) {
            Map<String, String> attributes = folioAttributes(folio);
            String productId = attributes.get("productId");
            if (productId != null && "true".equals(attributes.get("isFree"))
                    && (productIds.isEmpty() || productIds.contains(productId))) {
                xml.append("    <entitlement><productId>").append(escape(productId))
                        .append("</productId><source>free</source></entitlement>\n");
            }
        }
        xml.append("  </entitlements>\n  <integrators>");
        if (signedIn(ticket)) {
            xml.append("<integratorDetails><authToken>").append(escape(_deviceTickets.get(ticket)))
                    .append("</authToken></integratorDetails>");
        }
        xml(exchange, 200, xml.append("</integrators>\n</entitlementsDetailsResponse>").toString());
    }

    /**
     * SignInWithCredentials: version 1 sends emailAddress and password in the query (GET), version 2 POSTs
     * {@code <credentials><emailAddress/><password/></credentials>}. An account of the accounts file gets an auth token.
     */
    private void direct(HttpExchange exchange, List<String> path, Map<String, String> params) throws Exception {
        if (!path.equals(List.of("SignInWithCredentials"))) {
            xml(exchange, 404, "<result httpResponseCode=\"404\" errorCode=\"NOT_FOUND\"/>");
            return;
        }
        String user = params.get("emailAddress");
        String password = params.get("password");
        if (exchange.getRequestMethod().equals("POST")) {
            try {
                Element credentials = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(exchange.getRequestBody()).getDocumentElement();
                user = childText(credentials, "emailAddress");
                password = childText(credentials, "password");
            } catch (org.xml.sax.SAXException e) {
                xml(exchange, 400, "<result httpResponseCode=\"400\" errorCode=\"INVALID_ARGUMENTS\"/>");
                return;
            }
        }
        if (isAccount(user, password)) {
            String token = UUID.randomUUID().toString();
            _tokens.put(token, user);
            xml(exchange, 200, "<result httpResponseCode=\"200\"><authToken>" + token + "</authToken></result>");
        } else {
            xml(exchange, 401, "<result httpResponseCode=\"401\" errorCode=\"INVALID_CREDENTIALS\"/>");
        }
    }

    private static String childText(Element element, String name) {
        Node child = element.getElementsByTagName(name).item(0);
        return child == null ? null : child.getTextContent();
    }

    // endregion

    // region Fulfillment edge: parts and previews

    private void edge(HttpExchange exchange, List<String> path) throws IOException {
        FolioDir folio = path.size() == 4 && path.get(0).equals("folios") ? folio(path.get(1)) : null;
        if (folio == null) {
            error(exchange, 404, "NOT_FOUND", "Nothing at " + exchange.getRequestURI().getPath());
        } else if (path.get(2).equals("parts") && path.get(3).endsWith(".folio")) {
            String id = path.get(3).substring(0, path.get(3).length() - ".folio".length());
            for (Part part : parts(folio)) {
                if (part.id.equals(id)) {
                    sendRange(exchange, part.zip);
                    return;
                }
            }
            error(exchange, 404, "NOT_FOUND", "No part " + id + " in " + folio.id);
        } else if (path.get(2).equals("preview")) {
            File preview = preview(folio, path.get(3));
            if (preview == null) {
                error(exchange, 404, "NOT_FOUND", "No preview of " + folio.id);
            } else {
                send(exchange, 200, contentType(preview), Files.readAllBytes(preview.toPath()));
            }
        } else {
            error(exchange, 404, "NOT_FOUND", "Nothing at " + exchange.getRequestURI().getPath());
        }
    }

    /** Answers "Range: bytes=a-b", "bytes=a-" and "bytes=-n" with 206, no Range with 200. */
    private static void sendRange(HttpExchange exchange, byte[] bytes) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        // Only a single range is read: a multi-range header such as bytes=0-9,20-29 does not match
        // RANGE, so the whole zip goes back with 200 instead of a multipart/byteranges answer,
        // which HTTP allows a server to do in place of honouring Range.
        if (m == null || !m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
            send(exchange, 200, "application/zip", bytes);
            return;
        }
        long length = bytes.length;
        long start;
        long end = length - 1;
        if (m.group(1).isEmpty()) {
            start = Math.max(0, length - Long.parseLong(m.group(2)));
        } else {
            start = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) {
                end = Math.min(end, Long.parseLong(m.group(2)));
            }
        }
        if (start >= length || start > end) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
            exchange.sendResponseHeaders(416, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        send(exchange, 206, "application/zip", Arrays.copyOfRange(bytes, (int) start, (int) end + 1));
    }

    /**
     * cover_portrait / cover_landscape, else cover (.png, .jpg or .jpeg) at the folio's top; else the first
     * article's TOC image (the toc attribute of its contentStack entry).
     */
    private static File preview(FolioDir folio, String orientation) {
        for (String name : new String[] { "cover_" + orientation, "cover" }) {
            for (String extension : new String[] { ".png", ".jpg", ".jpeg" }) {
                File file = new File(folio.dir, name + extension);
                if (file.isFile()) {
                    return file;
                }
            }
        }
        for (Map<String, String> stack : folio.stacks) {
            if (stack.get("id") != null && stack.get("toc") != null) {
                File file = new File(new File(folio.dir, stack.get("id")), stack.get("toc"));
                return file.isFile() ? file : null;
            }
        }
        return null;
    }

    // endregion

    // region Exploded content (instant viewing), configuration, logging

    /** articles/{folioId}~{partId};version={v}/resources/article (its Folio.xml) or /resources/{file path}. */
    private void exploded(HttpExchange exchange, List<String> path) throws IOException {
        File file = null;
        if (path.size() >= 4 && path.get(0).equals("articles") && path.get(2).equals("resources") && !path.contains("..")) {
            String serverId = path.get(1).split(";")[0];
            int tilde = serverId.indexOf('~');
            FolioDir folio = tilde < 0 ? null : folio(serverId.substring(0, tilde));
            if (folio != null) {
                File dir = new File(folio.dir, serverId.substring(tilde + 1));
                List<String> rest = path.subList(3, path.size());
                file = rest.equals(List.of("article")) ? new File(dir, "Folio.xml") : new File(dir, String.join("/", rest));
            }
        }
        if (file == null || !file.isFile()) {
            error(exchange, 404, "NOT_FOUND", "Nothing at " + exchange.getRequestURI().getPath());
        } else {
            send(exchange, 200, contentType(file), Files.readAllBytes(file.toPath()));
        }
    }

    /** Every endpoint is this server; the app appends its own setting's path to each. */
    private void config(HttpExchange exchange) throws IOException {
        String root = "http://" + exchange.getRequestHeaders().getFirst("Host");
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("Last-Modified", http.format(new Date(_started)));
        StringBuilder xml = new StringBuilder("<result>\n  <apis><api version=\"2\"><serviceAuthURL>" + escape(root)
                + "</serviceAuthURL></api></apis>\n  <endpoints>");
        for (String name : new String[] { "origin", "edge", "entitlement", "exploded_content", "logging" }) {
            xml.append("<").append(name).append(">").append(escape(root)).append("</").append(name).append(">");
        }
        xml(exchange, 200, xml.append("</endpoints>\n</result>").toString());
    }

    private void logging(HttpExchange exchange, List<String> path, Map<String, String> params) throws IOException {
        if (!path.equals(List.of("loggingservice", "logClientEvent"))) {
            error(exchange, 404, "NOT_FOUND", "Nothing at " + exchange.getRequestURI().getPath());
            return;
        }
        System.out.println("Client event: " + params);
        send(exchange, 200, "text/plain; charset=utf-8", "logged".getBytes(StandardCharsets.UTF_8));
    }

    // endregion

    // region Library folder

    /** A folio directory: its id, the attributes of its Folio.xml root and of each contentStack entry. */
    private static class FolioDir {
        String id;
        File dir;
        Map<String, String> attributes;
        List<Map<String, String>> stacks = new ArrayList<>();
    }

    /** One part: a directory of the folio, zipped. */
    private static class Part {
        String id;
        Integer index;
        String section;
        String downloadPriority;
        String signature;
        byte[] zip;
        String md5;
        long uncompressedSize;
    }

    private List<FolioDir> folios() throws Exception {
        List<FolioDir> folios = new ArrayList<>();
        File[] dirs = _library.listFiles(File::isDirectory);
        if (dirs != null) {
            Arrays.sort(dirs);
            for (File dir : dirs) {
                File manifest = new File(dir, "Folio.xml");
                if (!manifest.isFile()) {
                    continue;
                }
                FolioDir folio = new FolioDir();
                folio.dir = dir;
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifest).getDocumentElement();
                folio.attributes = attributes(root);
                folio.id = folio.attributes.getOrDefault("id", dir.getName());
                for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child instanceof Element && ((Element) child).getTagName().equals("contentStack")) {
                        folio.stacks.add(attributes((Element) child));
                    }
                }
                folios.add(folio);
            }
        }
        return folios;
    }

    private FolioDir folio(String id) throws IOException {
        try {
            for (FolioDir folio : folios()) {
                if (folio.id.equals(id)) {
                    return folio;
                }
            }
            return null;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static Map<String, String> attributes(Element element) {
        Map<String, String> attributes = new LinkedHashMap<>();
        NamedNodeMap map = element.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            attributes.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
        }
        return attributes;
    }

    /** Folio.xml's root attributes, completed with what is computed from the folder. */
    private Map<String, String> folioAttributes(FolioDir folio) throws IOException {
        List<Part> parts = parts(folio);
        Map<String, String> attributes = new LinkedHashMap<>(folio.attributes);
        attributes.put("id", folio.id);
        attributes.putIfAbsent("issueId", folio.id);
        attributes.putIfAbsent("isFree", String.valueOf(!attributes.containsKey("productId")));
        attributes.put("serverVersion", String.valueOf(folioVersion(folio, parts)));
        attributes.put("downloadSize", String.valueOf(downloadSize(parts)));
        attributes.put("hasSections", String.valueOf(parts.stream().anyMatch(p -> !p.section.isEmpty())));
        for (String orientation : new String[] { "portrait", "landscape" }) {
            File preview = preview(folio, orientation);
            attributes.put(orientation + "PreviewVersion", String.valueOf(preview == null ? 0 : version(md5(Files.readAllBytes(preview.toPath())))));
        }
        return attributes;
    }

    /** The articles (contentStack entries with a directory) in their order, then the other directories. */
    private List<Part> parts(FolioDir folio) throws IOException {
        List<Part> parts = new ArrayList<>();
        Set<String> articles = new LinkedHashSet<>();
        for (int i = 0; i < folio.stacks.size(); i++) {
            Map<String, String> stack = folio.stacks.get(i);
            File dir = new File(folio.dir, stack.getOrDefault("id", ""));
            if (stack.get("id") != null && dir.isDirectory()) {
                articles.add(stack.get("id"));
                String priority = stack.getOrDefault("downloadPriority", i == 0 ? "high" : "medium");
                parts.add(part(dir, i, stack.getOrDefault("section", ""), priority));
            }
        }
        File[] dirs = folio.dir.listFiles(File::isDirectory);
        Arrays.sort(dirs);
        for (File dir : dirs) {
            if (!articles.contains(dir.getName())) {
                parts.add(part(dir, null, "", "low"));
            }
        }
        return parts;
    }

    private Part part(File dir, Integer index, String section, String downloadPriority) throws IOException {
        List<File> files = new ArrayList<>();
        collect(dir, files);
        StringBuilder signature = new StringBuilder();
        for (File file : files) {
            signature.append(file.getPath()).append(' ').append(file.length()).append(' ').append(file.lastModified()).append('\n');
        }
        Part cached = _parts.get(dir);
        Part part = new Part();
        if (cached != null && cached.signature.equals(signature.toString())) {
            part.zip = cached.zip;
            part.md5 = cached.md5;
            part.uncompressedSize = cached.uncompressedSize;
        } else {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                String base = dir.getPath() + File.separator;
                for (File file : files) {
                    ZipEntry entry = new ZipEntry(file.getPath().substring(base.length()).replace(File.separatorChar, '/'));
                    entry.setTime(ENTRY_TIME);
                    zip.putNextEntry(entry);
                    Files.copy(file.toPath(), zip);
                    zip.closeEntry();
                    part.uncompressedSize += file.length();
                }
            }
            part.zip = bytes.toByteArray();
            part.md5 = md5(part.zip);
        }
        part.signature = signature.toString();
        _parts.put(dir, part);
        part.id = dir.getName();
        part.index = index;
        part.section = section;
        part.downloadPriority = downloadPriority;
        return part;
    }

    /** The files under dir, sorted by path. */
    private static void collect(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                if (child.isDirectory()) {
                    collect(child, files);
                } else {
                    files.add(child);
                }
            }
        }
    }

    /** The library's stamp: the newest modification time in the folder, to the millisecond. */
    private String stamp() {
        long[] newest = { _library.lastModified() };
        newest(_library, newest);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(newest[0]));
    }

    private static void newest(File dir, long[] newest) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                newest[0] = Math.max(newest[0], child.lastModified());
                if (child.isDirectory()) {
                    newest(child, newest);
                }
            }
        }
    }

    private static int folioVersion(FolioDir folio, List<Part> parts) throws IOException {
        StringBuilder digests = new StringBuilder(md5(Files.readAllBytes(new File(folio.dir, "Folio.xml").toPath())));
        for (Part part : parts) {
            digests.append(part.md5);
        }
        return version(md5(digests.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static long downloadSize(List<Part> parts) {
        long size = 0;
        for (Part part : parts) {
            size += part.zip.length;
        }
        return size;
    }

    /** "768x1024" and "1024x768" are the same rendition: the longer side first. */
    private static String dimension(String value) {
        String[] sides = value.trim().split("x");
        if (sides.length != 2) {
            return value.trim();
        }
        int a = Integer.parseInt(sides[0].trim());
        int b = Integer.parseInt(sides[1].trim());
        return Math.max(a, b) + "x" + Math.min(a, b);
    }

    // endregion

    // region Answers

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A positive version number that changes with the content: the first 28 bits of its MD5. */
    private static int version(String md5) {
        return Integer.parseInt(md5.substring(0, 7), 16);
    }

    private static String contentType(File file) {
        String name = file.getName().toLowerCase(Locale.US);
        return TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream");
    }

    private static void element(StringBuilder xml, String name, Map<String, String> attributes, boolean empty) {
        xml.append('<').append(name);
        for (Map.Entry<String, String> a : attributes.entrySet()) {
            xml.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
        }
        xml.append(empty ? "/>\n" : ">\n");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void xml(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "application/xml; charset=utf-8",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        xml(exchange, status, "<error code=\"" + code + "\">" + escape(message) + "</error>");
    }

    /** The entitlement server's failure: status, code and message as the child elements EntitlementXmlParser reads. */
    private static void entitlementError(HttpExchange exchange, int status, String code, String message) throws IOException {
        xml(exchange, status, "<error><httpStatus>" + status + "</httpStatus><errorCode>" + code + "</errorCode><errorMessage>"
                + escape(message) + "</errorMessage></error>");
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // endregion
}
