// Stand-in for the app's backend: audit reports, key stats, measurements, e-mails and locations.
package stubserver;

import static stubserver.StubServer.*;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Serves the audit screens from the stub database: register binds each route to a handler, and the
 * handlers bound through onAudit take an audit object as their first argument along with the
 * request.
 */
class Audits {
    /**
     * Each pair joins a request parameter to an audit field; match skips a pair whose parameter is
     * empty or "0" and otherwise needs in(parameter, field) to hold, so Vendor=12 is tested
     * against the audit's vendor value.
     */
    static final String[][] FILTERS = {{"Vendor", "vendor"}, {"Unit", "unit"}, {"Brand", "brand"}, {"StyleId", "style"}, {"Auditor", "auditor"},
            {"ReportType", "report"}, {"AuditStage", "stage"}, {"AuditResult", "result"}};

    static void register() {
        on("audits", Audits::page);
        onAudit("audit-schedule", Audits::schedule);
        onAudit("audit-defect-details", Audits::defectDetails);
        onAudit("audit-emails", Audits::emails);
        onAudit("email-qa-report", Audits::email);
        onAudit("key-stats-images", Audits::keyStats);
        onAudit("delete-audit-picture", Audits::deletePicture);
        onAudit("delete-audit-defect", Audits::deleteDefect);
        onAudit("measurement-points", Audits::measurements);
        on("defect-pictures", Audits::defectPictures);
        // When the stored guidelines have no key equal to the Report parameter, Guidelines comes
        // back as an empty object instead of failing.
        on("defect-guidelines", r -> add(ok(""), "Guidelines", obj(db, "guidelines").has(r.get("Report")) ? obj(obj(db, "guidelines"), r.get("Report")) : j()));
        on("/location.php", r -> {
            // Both coordinates are checked before anything is written, so a request missing either
            // one leaves the stored locations untouched.
            if (r.get("Latitude").isEmpty() || r.get("Longitude").isEmpty()) return err("Invalid Location!");
            // The entry goes under r.uid() in the locations object, which locations returns as its
            // auditor list when called with a null status.
            add(obj(db, "locations"), r.uid(), j("Name", s(r.user, "name"), "Address", "", "Latitude", r.get("Latitude"), "Longitude", r.get("Longitude"),
                    "DeviceId", r.get("DeviceId"), "DateTime", now()));
            return ok("Location Saved");
        });
        // A null status makes locations list the saved places; audit-locations passes its Status
        // parameter to filter and group audits instead.
        on("/locations.php", r -> locations(r, null));
        on("audit-locations", r -> locations(r, r.get("Status")));
    }

    /**
     * Keeps the audits the user may see that pass match, sorts them newest first and returns one
     * page of 25 starting at r.from().
     */
    static Object page(Req r) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject a : audits()) if (scope(r.user, a) && match(r, a)) l.add(a);
        // The key is date followed by id, compared as text in descending order, so on the same
        // date id 9 comes before id 10 because "9" sorts above "1".
        l.sort((x, y) -> (s(y, "date") + s(y, "id")).compareTo(s(x, "date") + s(x, "id")));
        JSONArray out = new JSONArray();
        // Both bounds are capped at the list size: with 30 matches, from 25 gives items 25 to 29
        // and from 40 gives an empty page. AuditorMd5Id is a type 3 UUID built from the MD5 of the
        // auditor id; with dashes removed it is 32 hex digits whose version and variant bits are
        // overwritten, so it differs from the plain MD5 hex. AuditDir turns a yyyy-mm-dd date into
        // yyyy/mm/dd/.
        for (JSONObject a : l.subList(Math.min(r.from(), l.size()), Math.min(r.from() + 25, l.size())))
            out.put(add(info(r, a), "AuditId", s(a, "id"), "AuditStageCode", s(a, "stage"), "DefectiveGmts", defective(a), "AuditorId", s(a, "auditor"),
                    "AuditorMd5Id", UUID.nameUUIDFromBytes(s(a, "auditor").getBytes()).toString().replace("-", ""), "AuditDir", s(a, "date").replace('-', '/') + "/",
                    "VendorId", s(a, "vendor"), "BrandId", s(a, "brand")));
        return add(ok(""), "Audits", out);
    }

    /**
     * True only when the audit passes every filter the request sets; an empty parameter switches
     * its filter off.
     */
    static boolean match(Req r, JSONObject a) {
        for (String[] f : FILTERS) if (!r.get(f[0]).isEmpty() && !r.get(f[0]).equals("0") && !in(r.get(f[0]), s(a, f[1]))) return false;
        // DefectRate is "low-high" and keeps rates with low <= rate < high, so "2-5" keeps 4.9 but
        // not 5; the range is parsed only when the parameter is set, but dhu(a) is parsed for
        // every audit.
        String[] dr = r.get("DefectRate").split("-");
        double v = Double.parseDouble(dhu(a));
        // FromDate and ToDate are inclusive text comparisons, so they order correctly only when
        // dates share one format. AuditorId is compared with the auditor user's auditorType, not
        // the auditor id. Po and Style are case-insensitive substring tests, which an empty
        // parameter always passes, while the code must match in full, ignoring case.
        return (r.get("FromDate").isEmpty() || s(a, "date").compareTo(r.get("FromDate")) >= 0) && (r.get("ToDate").isEmpty() || s(a, "date").compareTo(r.get("ToDate")) <= 0)
                && (r.get("Country").isEmpty() || s(find("vendors", s(a, "vendor")), "country").equals(r.get("Country")))
                && (r.get("AuditorId").isEmpty() || r.get("AuditorId").equals(s(find("users", s(a, "auditor")), "auditorType")))
                && (r.code().isEmpty() || r.code().equalsIgnoreCase(s(a, "code"))) && pos(a).toLowerCase().contains(r.get("Po").toLowerCase())
                && name("styles", s(a, "style")).toLowerCase().contains(r.get("Style").toLowerCase())
                && (r.get("DefectRate").isEmpty() || v >= Double.parseDouble(dr[0]) && v < Double.parseDouble(dr[1]));
    }

    /**
     * Returns the audit's schedule fields together with the style, PO and colour-size lists that
     * Schedules builds from its brand, unit and style.
     */
    static Object schedule(JSONObject a, Req r) {
        return add(ok(""), "Schedule", add(info(r, a), "Brand", s(a, "brand"), "Vendor", s(a, "vendor"), "Unit", s(a, "unit"), "Style", s(a, "style"),
                "AuditorId", s(a, "auditor"), "AuditStage", s(a, "stage"), "Pos", s(a, "pos"), "Colors", s(a, "colors"), "Sizes", s(a, "sizes"),
                "StylesList", Schedules.styles(s(a, "brand"), s(a, "unit")), "PosList", Schedules.pos(s(a, "style")), "PoColorSizes", Schedules.poColorSizes(s(a, "style"))));
    }

    /**
     * Counts the audit's defects by type in the order types first appear, so types A, B, A give A
     * with 2 and B with 1, each row carrying the type's name and colour.
     */
    static Object defectDetails(JSONObject a, Req r) {
        Map<String, Integer> count = new LinkedHashMap<>();
        for (JSONObject d : list(arr(a, "defects"))) count.merge(s(d, "type"), 1, Integer::sum);
        JSONArray out = new JSONArray();
        count.forEach((t, n) -> out.put(j("Type", name("defectTypes", t), "Defects", n, "Color", s(find("defectTypes", t), "color"))));
        return add(ok(""), "Defects", out);
    }

    /**
     * Lists every user whose brands include the audit's brand as a possible recipient, plus the
     * Picture that info gives for the audit.
     */
    static Object emails(JSONObject a, Req r) {
        JSONArray out = new JSONArray();
        for (JSONObject u : all("users")) if (in(s(u, "brands"), s(a, "brand"))) out.put(j("Id", s(u, "id"), "Name", s(u, "name"), "Email", s(u, "email")));
        return add(ok(""), "Audit", j("Picture", s(info(r, a), "Picture")), "Emails", out);
    }

    static Object email(JSONObject a, Req r) {
        // Recipients are the e-mails of the users listed in Users that have a nonblank one,
        // followed by the Others text split on commas, semicolons and whitespace; duplicates are
        // kept.
        JSONArray to = new JSONArray();
        for (String id : r.get("Users").split(",")) if (!s(find("users", id), "email").isEmpty()) to.put(s(find("users", id), "email"));
        // A leading separator yields an empty first piece, which is skipped, so it adds no
        // recipient.
        for (String e : r.get("Others").split("[,;\\s]+")) if (!e.isEmpty()) to.put(e);
        // Nothing is stored when no recipient remains; otherwise the request and its recipients
        // are queued in the outbox list.
        if (to.length() == 0) return err("Please select at least one Recipient!");
        arr(db, "outbox").put(j("AuditCode", s(a, "code"), "Users", r.get("Users"), "Others", r.get("Others"), "To", to, "DateTime", now()));
        return ok("QA Report has been Emailed successfully.");
    }

    /**
     * Groups the audit's defects by type, code and area, listing each defect's picture and sample,
     * sorts the groups by defect count and splits the audit's files into packing, lab and other
     * lists.
     */
    static Object keyStats(JSONObject a, Req r) {
        Map<String, JSONObject> groups = new LinkedHashMap<>();
        for (JSONObject d : list(arr(a, "defects"))) {
            // The defect text is split at the first " - ": "D12 - Open seam" gives code D12 and
            // defect Open seam, and text without the separator fills both with the whole string.
            String[] code = s(defectCode(s(d, "code")), "defect").split(" - ", 2);
            JSONObject g = groups.computeIfAbsent(s(d, "type") + "-" + s(d, "code") + "-" + s(d, "area"), k -> j("Type", name("defectTypes", s(d, "type")),
                    "Defect", code[code.length - 1], "Code", code[0], "Area", name("defectAreas", s(d, "area")), "Details", new JSONArray()));
            // Picture stays empty unless the picture file is stored under this audit's code.
            arr(g, "Details").put(j("Picture", files.containsKey("audits/" + s(a, "code") + "/" + s(d, "picture")) ? fileUrl(r, a, s(d, "picture"), true) : "",
                    "SampleNo", s(d, "sample"), "DefectId", s(d, "id")));
            // Defects is rewritten after every added detail, so it ends as the group's size, kept
            // as a string.
            add(g, "Defects", String.valueOf(arr(g, "Details").length()));
        }
        List<JSONObject> sorted = new ArrayList<>(groups.values());
        // optInt reads the string counts as numbers; the sort is stable, so groups with equal
        // counts keep their first-seen order.
        sorted.sort((x, y) -> y.optInt("Defects") - x.optInt("Defects"));
        JSONArray packing = new JSONArray(), labs = new JSONArray(), misc = new JSONArray();
        // Type PACK goes to Packing, LAB to Labs and any other type to Misc.
        for (JSONObject f : list(arr(a, "files"))) (s(f, "type").equals("PACK") ? packing : s(f, "type").equals("LAB") ? labs : misc).put(fileUrl(r, a, s(f, "name"), false));
        return add(info(r, a), "Status", "OK", "Defects", new JSONArray(sorted), "Packing", packing, "Labs", labs, "Misc", misc);
    }

    static Object deletePicture(JSONObject a, Req r) {
        // Drops any query string and uses the last path segment as the file name, so
        // ".../p1.jpg?t=3" looks up p1.jpg.
        String url = r.get("Picture").split("\\?")[0];
        return remove(a, "files", "name", url.substring(url.lastIndexOf('/') + 1)) ? ok("Picture Deleted Successfully!") : err("Picture Not Found!");
    }

    static Object deleteDefect(JSONObject a, Req r) {
        return remove(a, "defects", "id", r.get("Defect")) ? ok("Defect Deleted Successfully!") : err("Defect Not Found!");
    }

    /** Removes the audit's defect or file whose key has the value, and its stored picture. */
    static boolean remove(JSONObject a, String list, String key, String value) {
        // Only the first matching entry is removed; a file's stored copy is found by its name and
        // a defect's by its picture. Returns false when nothing matches.
        for (int i = 0; i < arr(a, list).length(); i++) {
            JSONObject o = arr(a, list).optJSONObject(i);
            if (!s(o, key).equals(value)) continue;
            files.remove("audits/" + s(a, "code") + "/" + s(o, list.equals("files") ? "name" : "picture"));
            arr(a, list).remove(i);
            return true;
        }
        return false;
    }

    /**
     * Counts, for each measurement point of the audit's style, how many sampled values hit the
     * spec exactly, fall within tolerance or lie beyond it.
     */
    static Object measurements(JSONObject a, Req r) {
        JSONObject st = find("styles", s(a, "style"));
        JSONArray points = arr(st, "points"), out = new JSONArray();
        // counts[i] holds exact, within and beyond for point i, in the style's point order.
        int[][] counts = new int[points.length()][3];
        for (JSONObject m : list(arr(a, "specs"))) {
            // Specs are looked up by the sample's Size; a size with no specs skips the whole
            // sample.
            JSONArray specs = obj(st, "specs").optJSONArray(s(m, "Size"));
            for (int i = 0; specs != null && i < points.length(); i++) {
                JSONArray p = points.optJSONArray(i);
                // Each point row gives its id at index 0, code at 1, name at 2 and the lower and
                // upper tolerances at 5 and 6; the sample's value is stored under "Point" plus the
                // id.
                double v = num(s(m, "Point" + p.optString(0))), spec = num(specs.optString(i));
                // Blank, unreadable and zero values are not counted; with spec 20 and tolerances
                // of 0.5 either side, 20 is exact, 20.25 within and 21 beyond. Exact is a plain
                // double equality.
                if (!Double.isNaN(v) && v != 0) counts[i][v == spec ? 0 : v >= spec - p.optDouble(5) && v <= spec + p.optDouble(6) ? 1 : 2]++;
            }
        }
        for (int i = 0; i < points.length(); i++)
            out.put(j("PointId", points.optJSONArray(i).optString(0), "PointCode", points.optJSONArray(i).optString(1), "Point", points.optJSONArray(i).optString(2),
                    "ExactMatch", counts[i][0], "WithinTolerance", counts[i][1], "BeyondTolerance", counts[i][2]));
        // Samples counts every stored sample, including ones skipped for a size without specs.
        return add(info(r, a), "Status", "OK", "Samples", String.valueOf(arr(a, "specs").length()), "Points", out);
    }

    /** A measurement or spec: "12.5", "12 1/2" or "3/4"; NaN if blank or unreadable. */
    static double num(String v) {
        try {
            double n = 0;
            // Parts split on whitespace are summed, a part with a slash being divided: "12 1/2"
            // gives 12 + 0.5 = 12.5. A blank string fails to parse and gives NaN, as does null.
            for (String part : v.trim().split("\\s+"))
                n += part.contains("/") ? Double.parseDouble(part.split("/")[0]) / Double.parseDouble(part.split("/")[1]) : Double.parseDouble(part);
            return n;
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    /**
     * Lists a picture for each defect of the audits graphs(r) returns, limited to DefectType when
     * set and to defects whose picture file is stored; Title is HTML with the type name in bold,
     * then the defect text and area, then the audit code.
     */
    static Object defectPictures(Req r) {
        JSONArray out = new JSONArray();
        for (JSONObject a : graphs(r))
            for (JSONObject d : list(arr(a, "defects")))
                if ((r.get("DefectType").isEmpty() || r.get("DefectType").equals(s(d, "type"))) && files.containsKey("audits/" + s(a, "code") + "/" + s(d, "picture")))
                    out.put(j("URL", fileUrl(r, a, s(d, "picture"), true), "Title", "<b>" + name("defectTypes", s(d, "type")) + "</b><br />"
                            + s(defectCode(s(d, "code")), "defect") + " (" + name("defectAreas", s(d, "area")) + ")<br />" + s(a, "code")));
        return add(ok(""), "Pictures", out);
    }

    /** locations.php (status null) or audit-locations.php with Status All, Current, Fail or Final. */
    static Object locations(Req r, String status) {
        // Vendors lists those in the user's vendors; Stats starts with Total and each country name
        // at 0, so countries without audits still appear.
        JSONArray vendors = new JSONArray(), auditors = new JSONArray();
        JSONObject stats = j("Total", 0), countries = obj(db, "countries"), places = obj(db, "locations"), byAuditor = j();
        for (String c : keys(countries)) add(stats, s(countries, c), 0);
        for (JSONObject v : all("vendors"))
            if (in(s(r.user, "vendors"), s(v, "id"))) vendors.put(j("Name", s(v, "name"), "Latitude", s(v, "lat"), "Longitude", s(v, "lng"), "Address", s(v, "address")));
        for (JSONObject a : audits()) {
            // An auditor's position is their saved location when there is one, otherwise the
            // coordinates of the audited vendor.
            JSONObject v = find("vendors", s(a, "vendor")), at = places.has(s(a, "auditor")) ? obj(places, s(a, "auditor")) : j("Latitude", s(v, "lat"), "Longitude", s(v, "lng"));
            // Current keeps ongoing audits not marked completed, Fail keeps result F, Final keeps
            // audits whose stage passes in("F,RF", stage); any other status, including All and
            // null, keeps every audit in scope.
            if (!scope(r.user, a) || "Current".equals(status) && (!s(a, "ongoing").equals("Y") || s(a, "completed").equals("Y")) || "Fail".equals(status) && !s(a, "result").equals("F")
                    || "Final".equals(status) && !in("F,RF", s(a, "stage"))) continue;
            add(stats, "Total", stats.optInt("Total") + 1, s(countries, s(v, "country")), stats.optInt(s(countries, s(v, "country"))) + 1);
            // An auditor's entry, with its position, is made from the first of their audits that
            // passes, and later audits only add to its list.
            if (!byAuditor.has(s(a, "auditor")))
                add(byAuditor, s(a, "auditor"), j("Name", name("users", s(a, "auditor")), "Latitude", s(at, "Latitude"), "Longitude", s(at, "Longitude"), "Address", s(v, "address"), "Audits", new JSONArray()));
            arr(obj(byAuditor, s(a, "auditor")), "Audits").put(j("AuditCode", s(a, "code"), "Auditor", name("users", s(a, "auditor")), "Po", pos(a), "AuditResult", s(a, "result")));
        }
        // With a null status the saved places are returned as stored, not filtered by scope, while
        // Stats still counts every audit in scope.
        for (String k : keys(status == null ? places : byAuditor)) auditors.put(obj(status == null ? places : byAuditor, k));
        return add(ok(""), "Vendors", vendors, "Auditors", auditors, "Stats", stats);
    }
}
