// Stand-in for the app's backend (API host, support host, report/portal pages and file URLs): a small
// in-memory server seeded from stubs/server/data.json; form POSTs in, JSON out. One runs at a time.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    static final int[][] ACCEPT = {{13, 1}, {20, 1}, {32, 2}, {50, 3}, {80, 5}, {125, 7}, {200, 10}, {315, 14}, {500, 21}};
    static final Map<String, Route> ROUTES = new HashMap<>();
    /** Files by path under /files/ (audits/…, styles/…, brands/…, guidelines/…) or attachments/…; an empty one is generated when fetched. */
    static final Map<String, byte[]> files = new HashMap<>();
    static JSONObject db;
    static String dataFile;
    private final HttpServer http;

    interface Route { Object run(Req r) throws Exception; }

    interface Act { Object run(JSONObject audit, Req r) throws Exception; }

    /** A reply that is not JSON: a page or a file. */
    record Reply(int status, String type, byte[] body) {}

    static class Req {
        final String path, base; final Map<String, String> p; JSONObject user;
        Req(String path, String base, Map<String, String> p) { this.path = path; this.base = base; this.p = p; }
        String get(String k) { return p.getOrDefault(k, "").trim(); }
        String uid() { return s(user, "id"); }
        /** The audit code, without the " (Style)" some screens append. */
        String code() { return get("AuditCode").replaceAll(" \\(.*$", ""); }
        /** First row of the 25-row page PageId. */
        int from() { return (Math.max(1, get("PageId").isEmpty() ? 1 : Integer.parseInt(get("PageId"))) - 1) * 25; }
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Stub server listening on port " + new StubServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/server/data.json").port());
    }

    /** The server on a free port of this machine, with the seed data. */
    public static StubServer start() throws IOException { return new StubServer(0, "stubs/server/data.json"); }

    StubServer(int port, String data) throws IOException {
        dataFile = data;
        reset();
        on("/login.php", StubServer::login);
        on("/version.php", r -> add(ok(""), "Version", s(obj(db, "version"), "Version"), "Code", s(obj(db, "version"), "Code")));
        Audits.register();
        Schedules.register();
        Sync.register();
        Support.register();
        Pages.register();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** The live data (users, audits by code, tickets, outbox, locations, …) for assertions. */
    public JSONObject db() { return db; }

    /** Reads the seed data. */
    private void reset() {
        synchronized (StubServer.class) {
            try {
                db = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read " + dataFile, e);
            }
            files.clear();
            for (JSONObject p : all("pos"))
                add(p, "ship", LocalDate.now().plusDays(p.optInt("shipDay")).toString(), "created", LocalDate.now().plusDays(p.optInt("createdDay")).toString());
            JSONObject audits = j();
            for (JSONObject a : all("audits")) {
                add(a, "id", s(a, "code").substring(1), "date", LocalDate.now().plusDays(a.optInt("day")).toString(), "vendor", s(find("units", s(a, "unit")), "vendor"),
                        "brand", s(find("styles", s(a, "style")), "brand"));
                for (String k : new String[]{"defects", "files", "specs"}) if (!a.has(k)) add(a, k, new JSONArray());
                for (JSONObject d : list(arr(a, "defects"))) files.put("audits/" + s(a, "code") + "/" + s(d, "picture"), new byte[0]);
                for (JSONObject f : list(arr(a, "files"))) files.put("audits/" + s(a, "code") + "/" + s(f, "name"), new byte[0]);
                add(audits, s(a, "code"), a);
            }
            add(db, "audits", audits);
            for (JSONObject t : all("tickets")) for (String k : keys(obj(t, "attachments"))) files.put("attachments/" + s(obj(t, "attachments"), k), new byte[0]);
        }
    }

    private void handle(HttpExchange x) throws IOException {
        Reply out;
        try {
            Map<String, String> p = form(x.getRequestURI().getRawQuery());
            p.putAll(form(new String(x.getRequestBody().readAllBytes(), UTF_8)));
            Object o = route(new Req(x.getRequestURI().getPath(), "http://" + x.getRequestHeaders().getFirst("Host") + "/", p));
            out = o instanceof Reply ? (Reply) o : new Reply(200, "application/json; charset=utf-8", o.toString().getBytes(UTF_8));
        } catch (Exception e) {
            out = new Reply(200, "application/json; charset=utf-8", err("Server error: " + e).toString().getBytes(UTF_8));
        }
        x.getResponseHeaders().set("Content-Type", out.type());
        x.sendResponseHeaders(out.status(), out.body().length == 0 ? -1 : out.body().length);
        x.getResponseBody().write(out.body());
        x.close();
    }

    static synchronized Object route(Req r) throws Exception {
        if (r.path.startsWith("/files/") || r.path.startsWith("/content/attachments/")) return Pages.file(r.path);
        for (JSONObject u : all("users")) if (s(u, "token").equals(r.get("User"))) r.user = u;
        if (r.user == null && !r.path.equals("/login.php") && !r.path.equals("/version.php")) return err("Invalid User Session, please login again.");
        Route h = ROUTES.get(r.path);
        return h == null ? err("Unknown request: " + r.path) : h.run(r);
    }

    /** Registers a route; a bare name stands for /quonda2/<name>.php. */
    static void on(String path, Route h) { ROUTES.put(path.startsWith("/") ? path : "/quonda2/" + path + ".php", h); }

    /** Registers a route about the posted audit, which the user must be able to see. */
    static void onAudit(String path, Act act) {
        on(path, r -> audit(r) == null ? err("Audit " + r.code() + " not found or Deleted!") : act.run(audit(r), r));
    }

    static Object login(Req r) {
        for (JSONObject u : all("users")) {
            if (!s(u, "username").equalsIgnoreCase(r.get("Username")) || !s(u, "password").equals(r.get("Password"))) continue;
            JSONObject device = j(), vendors = j(), units = j(), vendorUnits = j(), brands = j(), brandVendors = j(), auditors = j();
            for (String k : "RegistrationId,ImeiNo,SimOperator,Manufacturer,Model,OsVersion,ApiLevel,AppCode,AppVersion".split(",")) add(device, k, r.get(k));
            add(u, "device", device);
            for (JSONObject v : all("vendors")) if (in(s(u, "vendors"), s(v, "id"))) add(vendors, s(v, "id"), s(v, "name"));
            for (JSONObject n : all("units")) {
                if (!vendors.has(s(n, "vendor"))) continue;
                add(units, s(n, "id"), s(n, "name"));
                add(vendorUnits, s(n, "vendor"), (s(vendorUnits, s(n, "vendor")) + "," + s(n, "id")).replaceAll("^,", ""));
            }
            for (JSONObject b : all("brands")) {
                if (!in(s(u, "brands"), s(b, "id"))) continue;
                List<String> bv = new ArrayList<>();
                for (String v : s(obj(db, "brandVendors"), s(b, "id")).split(",")) if (vendors.has(v)) bv.add(v);
                add(brands, s(b, "id"), s(b, "name"));
                add(brandVendors, s(b, "id"), String.join(",", bv));
            }
            for (JSONObject a : all("users")) if (a.optInt("auditorType") > 0) add(auditors, s(a, "id"), s(a, "name"));
            return add(ok(""), "User", s(u, "token"), "UserType", s(u, "type"), "Email", s(u, "email"), "AuditorType", u.optInt("auditorType"),
                    "AuditsManager", s(u, "manager"), "Countries", db.opt("countries"), "Vendors", vendors, "Units", units, "VendorUnits", vendorUnits,
                    "Brands", brands, "BrandVendors", brandVendors, "Reports", db.opt("reports"), "AuditStages", db.opt("stages"),
                    "Results", db.opt("results"), "DefectTypes", db.opt("defectTypes"), "DefectCodes", db.opt("defectCodes"),
                    "DefectAreas", db.opt("defectAreas"), "DefectRates", db.opt("defectRates"), "Auditors", auditors, "AuditorTypes", db.opt("auditorTypes"));
        }
        return err("Invalid Username or Password!");
    }

    // ---- helpers shared by the route files ----

    /** Puts key, value, key, value, … into the object. */
    static JSONObject add(JSONObject o, Object... kv) {
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static JSONObject j(Object... kv) { return add(new JSONObject(), kv); }

    static JSONObject ok(String message) { return j("Status", "OK", "Message", message); }

    static JSONObject err(String message) { return j("Status", "ERROR", "Message", message); }

    static String s(JSONObject o, String k) { return o.optString(k); }

    static JSONArray arr(JSONObject o, String k) { return o.optJSONArray(k); }

    static JSONObject obj(JSONObject o, String k) { return o.optJSONObject(k); }

    static List<JSONObject> list(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.optJSONObject(i));
        return l;
    }

    static List<JSONObject> all(String table) { return list(arr(db, table)); }

    static List<String> keys(JSONObject o) {
        List<String> l = new ArrayList<>();
        o.keys().forEachRemaining(l::add);
        return l;
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : s == null ? new String[0] : s.split("&"))
            if (kv.indexOf('=') > 0) m.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), UTF_8), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), UTF_8));
        return m;
    }

    /** Whether the comma list holds the value. */
    static boolean in(String csv, String v) { return ("," + csv.replace(" ", "") + ",").contains("," + v + ","); }

    static String today() { return LocalDate.now().toString(); }

    static String now() { return LocalDateTime.now().withNano(0).toString().replace('T', ' '); }

    /** Uploaded file data: Base64, line-wrapped or not. */
    static byte[] decode(String data) { return Base64.getMimeDecoder().decode(data); }

    static JSONObject find(String table, String id) {
        for (JSONObject o : all(table)) if (s(o, "id").equals(id)) return o;
        return j();
    }

    static String name(String table, String id) { return s(find(table, id), "name"); }

    static List<JSONObject> audits() {
        List<JSONObject> l = new ArrayList<>();
        for (String k : keys(obj(db, "audits"))) l.add(obj(obj(db, "audits"), k));
        return l;
    }

    static boolean scope(JSONObject user, JSONObject a) { return in(s(user, "brands"), s(a, "brand")) && in(s(user, "vendors"), s(a, "vendor")); }

    /** The posted audit, if the user may see it. */
    static JSONObject audit(Req r) {
        JSONObject a = obj(obj(db, "audits"), r.code());
        return a != null && (scope(r.user, a) || s(a, "auditor").equals(r.uid())) ? a : null;
    }

    /** Audits for the graph pages and defect pictures: Brand, Vendor, DateRange (from:to), Audits (F = completed only), AuditCode. */
    static List<JSONObject> graphs(Req r) {
        List<JSONObject> l = new ArrayList<>();
        String[] range = (r.get("DateRange") + ":").split(":");
        for (JSONObject a : audits())
            if (scope(r.user, a) && (r.get("Brand").isEmpty() || r.get("Brand").equals(s(a, "brand"))) && (r.get("Vendor").isEmpty() || r.get("Vendor").equals(s(a, "vendor")))
                    && (range.length < 2 || s(a, "date").compareTo(range[0]) >= 0 && s(a, "date").compareTo(range[1]) <= 0)
                    && (!r.get("Audits").equals("F") || s(a, "completed").equals("Y")) && (r.code().isEmpty() || r.code().equals(s(a, "code")))) l.add(a);
        return l;
    }

    static JSONObject stage(String code) {
        for (JSONObject st : all("stages")) if (s(st, "code").equalsIgnoreCase(code)) return st;
        return j("code", code, "name", code, "color", "#999999");
    }

    static JSONObject defectCode(String id) {
        for (JSONObject rc : all("defectCodes")) for (JSONObject c : list(arr(rc, "codes"))) if (s(c, "id").equals(id)) return c;
        return j("defect", id + " - Unknown");
    }

    static int defective(JSONObject a) { return (int) list(arr(a, "defects")).stream().map(d -> s(d, "sample")).distinct().count(); }

    static String dhu(JSONObject a) {
        int size = a.optInt("sampleSize");
        return String.valueOf(size == 0 ? 0 : Math.round(defective(a) * 10000.0 / size) / 100.0);
    }

    static int allowed(JSONObject a) {
        int n = 0;
        for (int[] t : ACCEPT) if (a.optInt("sampleSize") >= t[0]) n = t[1];
        return n;
    }

    static String pos(JSONObject a) { return s(a, "pos").isEmpty() ? "N/A" : Arrays.stream(s(a, "pos").split(",")).map(id -> s(find("pos", id), "no")).collect(Collectors.joining(", ")); }

    /** The audit's display fields shared by the report screens. */
    static JSONObject info(Req r, JSONObject a) {
        JSONObject st = find("styles", s(a, "style")), sg = stage(s(a, "stage"));
        return j("AuditCode", s(a, "code"), "AuditStage", s(sg, "name"), "AuditStageText", s(sg, "name"), "Color", s(sg, "color"), "Brand", name("brands", s(a, "brand")),
                "Vendor", name("vendors", s(a, "vendor")), "Po", pos(a), "Style", s(st, "name"), "Season", s(st, "season"), "EtdRequired", s(find("pos", s(a, "pos").split(",")[0]), "ship"),
                "SampleSize", s(a, "sampleSize"), "DefectivePcs", defective(a), "Picture", r.base + "files/styles/" + s(a, "style") + ".jpg", "AuditResult", s(a, "result"),
                "AuditDate", s(a, "date"), "AuditTime", s(a, "time"), "ReportId", s(a, "report"), "ReportType", s(a, "report"), "Defects", arr(a, "defects").length(),
                "Dhu", dhu(a), "Aql", s(a, "aql"));
    }

    /** A picture's URL carries a query, which the app needs to show it as one; other files' names stay plain for their download. */
    static String fileUrl(Req r, JSONObject a, String name, boolean thumb) {
        return r.base + "files/audits/" + s(a, "code") + "/" + (thumb ? "thumbs/" : "") + name + (name.matches("(?i).+\\.(jpe?g|png)") ? "?v=" + s(a, "id") : "");
    }
}
