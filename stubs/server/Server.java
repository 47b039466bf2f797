// Stand-in for the app's backend at REMOTE_URL (https://api.kitchen-app.example), which can't be had:
// a small working replacement on the JDK's own HTTPS server, its state in memory while it runs.
// This file is its core: TLS, routing, HTTP Basic authentication (a 401 challenge that
// java.net.Authenticator answers), the Fillet-Organization header, gzip request bodies and JSON.
// What only the web side creates (organizations and members, sellers, profiles) comes from data.json.
// The handlers are in Accounts, Sync, Orders, Market and Photos. Started by stubs/start.sh:
//   java -cp stubs/run/classes Server <data.json> <keystore.p12> <password> [port]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Server {
    static final int PAGE_SIZE = 20;

    /** An account or an organization: its profile and the data kept for it. */
    static class Owner {
        final String id;
        final Map<String, Object> profile = new LinkedHashMap<>();
        /** Sync.TABLES → uuid → row, as the app serialized it. */
        final Map<String, Map<String, Map<String, Object>>> tables = new LinkedHashMap<>();
        /** Menu item id → {id, name, public}, as PUT /selling sent it. */
        final Map<String, Map<String, Object>> published = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> destinations = new LinkedHashMap<>();
        final List<Map<String, Object>> messages = new ArrayList<>();
        /** The uuids that POST /delete removed: another install's copy of such a row is not taken back. */
        final java.util.Set<String> deleted = new java.util.HashSet<>();

        Owner(String id) {
            this.id = id;
            for (String table : Sync.TABLES) tables.put(table, new LinkedHashMap<>());
        }

        boolean flag(String key) {
            return Boolean.TRUE.equals(profile.get(key));
        }

        /** The name others see: business name, else first and last name, else name, else username. */
        String displayName() {
            String name = text(profile.get("businessName"));
            if (name == null) name = text(Objects.toString(profile.get("firstName"), "") + " " + Objects.toString(profile.get("lastName"), ""));
            if (name == null) name = text(profile.get("name"));
            return name != null ? name : this instanceof Account a ? a.username : id;
        }
    }

    static class Account extends Owner {
        final String username, password;
        boolean verified;
        String queue;
        /** Organization id → {isAdmin, isReadOnly}. */
        final Map<String, Map<String, Object>> memberships = new LinkedHashMap<>();

        Account(String id, String username, String password) {
            super(id);
            this.username = username;
            this.password = password;
        }
    }

    static final Map<String, Account> accounts = new HashMap<>();   // by lower-case username
    static final Map<String, Owner> owners = new LinkedHashMap<>(); // accounts and organizations by id

    static Account addAccount(String id, String username, String password) {
        Account account = new Account(id != null ? id : uuid(), username, password);
        accounts.put(username.toLowerCase(), account);
        owners.put(account.id, account);
        return account;
    }

    /** A refusal, answered with its status. */
    static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A non-JSON answer. */
    record Raw(String type, byte[] bytes) { }

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    record Route(String method, Pattern path, boolean open, Handler handler) { }

    static final List<Route> routes = new ArrayList<>();

    /** An open route answers without credentials; all others challenge for them. */
    static void route(String method, String path, boolean open, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path), open, handler));
    }

    /** One request: who sends it, whose data it works on, and its body. */
    static class Req {
        final HttpExchange ex;
        Matcher path;
        byte[] body;
        Account account;
        /** The account itself, or the organization that Fillet-Organization names. */
        Owner owner;
        /** The account's membership in that organization, or null for its own data. */
        Map<String, Object> member;

        Req(HttpExchange ex) {
            this.ex = ex;
        }

        String p(int group) {
            return path.group(group);
        }

        String query(String name) {
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) for (String pair : q.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].equals(name)) return URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8);
            }
            return null;
        }

        Object json() {
            if (body.length == 0) throw new Fail(400, "a JSON body is required");
            return Json.parse(new String(body, StandardCharsets.UTF_8));
        }

        Map<String, Object> obj() {
            return Server.obj(json());
        }

        /** Refuses unless the account may see (or with write, change) the data of ownerID. */
        void access(String ownerID, boolean write) {
            if (account.id.equals(ownerID)) return;
            Map<String, Object> m = account.memberships.get(ownerID);
            if (m == null) throw new Fail(404, "not found");
            if (write && Boolean.TRUE.equals(m.get("isReadOnly"))) throw new Fail(403, "read-only access");
        }

        void write() {
            access(owner.id, true);
        }
    }

    static void authenticate(Req r, boolean open) {
        String auth = r.ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                String[] up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
                Account account = accounts.get(up[0].toLowerCase());
                if (account != null && up.length == 2 && account.password.equals(up[1])) r.account = account;
            } catch (IllegalArgumentException ignored) {
                // not Base64: no account
            }
        }
        if (r.account == null) {
            if (open) return;
            throw new Fail(401, "authentication required");
        }
        r.owner = r.account;
        String org = r.ex.getRequestHeaders().getFirst("Fillet-Organization");
        if (org == null || org.isEmpty()) return;
        r.member = r.account.memberships.get(org);
        if (r.member == null) throw new Fail(403, "not a member of organization " + org);
        r.owner = owners.get(org);
    }

    static byte[] body(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        if (body.length > 0 && "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                body = in.readAllBytes();
            } catch (IOException e) {
                throw new Fail(400, "Content-Encoding says gzip, the body is not");
            }
        }
        return body;
    }

    static void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object result;
        Req r = new Req(ex);
        try {
            synchronized (Server.class) {
                result = dispatch(r);
            }
        } catch (Fail f) {
            status = f.status;
            result = map("error", f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            result = map("error", e.toString());
        }
        byte[] out;
        if (result instanceof Raw raw) {
            ex.getResponseHeaders().set("Content-Type", raw.type());
            out = raw.bytes();
        } else {
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            out = Json.write(result).getBytes(StandardCharsets.UTF_8);
        }
        if (status == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"fillet\"");
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " "
                + (r.account == null ? "-" : r.account.username) + (r.member == null ? "" : " org " + r.owner.id) + " -> " + status);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static Object dispatch(Req r) throws Exception {
        String path = r.ex.getRequestURI().getPath();
        for (Route route : routes) {
            Matcher m = route.path().matcher(path);
            if (!route.method().equals(r.ex.getRequestMethod()) || !m.matches()) continue;
            r.path = m;
            r.body = body(r.ex);
            authenticate(r, route.open());
            return route.handler().handle(r);
        }
        throw new Fail(404, "no such resource");
    }

    // Helpers for JSON values

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object v) {
        if (v instanceof Map) return (Map<String, Object>) v;
        throw new Fail(400, "expected a JSON object");
    }

    /** A missing value is an empty list. */
    @SuppressWarnings("unchecked")
    static List<Object> list(Object v) {
        if (v == null) return new ArrayList<>();
        if (v instanceof List) return (List<Object>) v;
        throw new Fail(400, "expected a JSON array");
    }

    static String string(Map<String, Object> m, String key) {
        if (m.get(key) instanceof String s && !s.isBlank()) return s;
        throw new Fail(400, "\"" + key + "\" is required");
    }

    /** The value as text, or null when it is missing or blank. */
    static String text(Object v) {
        return v == null || v.toString().isBlank() ? null : v.toString().trim();
    }

    static String uuid() {
        return UUID.randomUUID().toString();
    }

    /** The page of list that the request's offset names. */
    static <T> List<T> page(List<T> list, Req r) {
        int offset;
        try {
            offset = r.query("offset") == null ? 0 : Integer.parseInt(r.query("offset"));
        } catch (NumberFormatException e) {
            throw new Fail(400, "bad offset");
        }
        if (offset < 0) throw new Fail(400, "bad offset");
        return list.subList(Math.min(offset, list.size()), Math.min(offset + PAGE_SIZE, list.size()));
    }

    /** A minimal JSON reader and writer: objects are LinkedHashMaps, arrays Lists, numbers BigDecimals. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String s) {
            Json j = new Json(s);
            try {
                Object v = j.value();
                j.ws();
                if (j.i == s.length()) return v;
            } catch (RuntimeException e) {
                if (e instanceof Fail) throw e;
            }
            throw new Fail(400, "bad JSON at " + j.i);
        }

        private void ws() {
            while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++;
        }

        private boolean eat(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!eat(c)) throw new Fail(400, "bad JSON at " + i);
        }

        private Object value() {
            if (eat('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do {
                    ws();
                    String key = string();
                    expect(':');
                    m.put(key, value());
                } while (eat(','));
                expect('}');
                return m;
            }
            if (eat('[')) {
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                expect(']');
                return l;
            }
            if (s.charAt(i) == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            return new BigDecimal(s.substring(start, i));
        }

        private String string() {
            if (s.charAt(i++) != '"') throw new Fail(400, "bad JSON at " + i);
            StringBuilder b = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'n' -> b.append('\n');
                    case 'r' -> b.append('\r');
                    case 't' -> b.append('\t');
                    case 'u' -> {
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                    }
                    default -> b.append(e);
                }
            }
            return b.toString();
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v == null || v instanceof Boolean || v instanceof Number) {
                b.append(v);
            } else if (v instanceof Map<?, ?> m) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    b.append(sep);
                    sep = ",";
                    quote(b, e.getKey().toString());
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (v instanceof Collection<?> c) {
                b.append('[');
                String sep = "";
                for (Object o : c) {
                    b.append(sep);
                    sep = ",";
                    write(b, o);
                }
                b.append(']');
            } else {
                quote(b, v.toString());
            }
        }

        private static void quote(StringBuilder b, String s) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }

    /** Reads data.json: accounts (with profile fields, and optionally data and published menu item ids) and organizations. */
    static void load(Map<String, Object> data) {
        for (Object o : list(data.get("accounts"))) {
            Map<String, Object> m = obj(o);
            Account a = addAccount((String) m.remove("id"), string(m, "username"), string(m, "password"));
            m.remove("username");
            m.remove("password");
            a.verified = Boolean.TRUE.equals(m.remove("verified"));
            Object snapshot = m.remove("data");
            if (snapshot != null) Sync.merge(a, obj(snapshot));
            for (Object id : list(m.remove("published"))) a.published.put((String) id, map("id", id, "public", true));
            a.profile.putAll(m);
        }
        for (Object o : list(data.get("organizations"))) {
            Map<String, Object> m = obj(o);
            Owner org = new Owner(string(m, "id"));
            m.remove("id");
            owners.put(org.id, org);
            for (Object member : list(m.remove("members"))) {
                Map<String, Object> mm = obj(member);
                accounts.get(string(mm, "username").toLowerCase()).memberships.put(org.id,
                        map("isAdmin", Boolean.TRUE.equals(mm.get("isAdmin")), "isReadOnly", Boolean.TRUE.equals(mm.get("isReadOnly"))));
            }
            org.profile.putAll(m);
        }
    }

    public static void main(String[] args) throws Exception {
        load(obj(Json.parse(Files.readString(Path.of(args[0])))));
        char[] password = args[2].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        Accounts.routes();
        Sync.routes();
        Orders.routes();
        Market.routes();
        Photos.routes();

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", args.length > 3 ? Integer.parseInt(args[3]) : 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", Server::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("stand-in backend listening on " + server.getAddress());
    }
}
