// Stand-in for the app's backend: scheduling, PO search and the auditors' tabular, calendar and manager views.
package stubserver;

import static stubserver.StubServer.*;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class Schedules {
    static void register() {
        on("vendor-brand-styles", r -> add(ok(""), "Styles", styles(r.get("Brand"), r.get("Vendor"))));
        on("style-pos", r -> add(ok(""), "Pos", pos(r.get("Styles")), "PoColorSizes", poColorSizes(r.get("Styles"))));
        on("schedule-audit", r -> save(null, r));
        onAudit("re-schedule-audit", Schedules::save);
        on("search", Schedules::search);
        on("tabular", Schedules::tabular);
        on("calendar", Schedules::calendar);
        on("check-audit", r -> audit(r) != null ? ok("") : last(r, add(err("Audit has been Deleted!"), "Status", "DELETED")));
        on("auditors-schedule", Schedules::manager);
    }

    static JSONArray styles(String brand, String unit) {
        JSONArray out = new JSONArray();
        for (JSONObject st : all("styles"))
            if (s(st, "brand").equals(brand) && s(st, "unit").equals(unit)) out.put(j("id", s(st, "id"), "name", s(st, "name") + " (" + s(st, "season") + ")"));
        return out;
    }

    static JSONArray pos(String style) {
        JSONArray out = new JSONArray();
        for (JSONObject p : all("pos")) if (s(p, "style").equals(style)) out.put(j("id", s(p, "id"), "name", s(p, "no")));
        return out;
    }

    static JSONArray poColorSizes(String style) {
        JSONArray out = new JSONArray(), sizes = arr(find("styles", style), "sizes");
        for (JSONObject p : all("pos"))
            for (String c : s(p, "style").equals(style) ? s(p, "colors").split(",") : new String[0])
                for (int i = 0; i < sizes.length(); i++)
                    out.put(j("styleId", style, "poId", s(p, "id"), "colorId", c, "color", s(obj(find("styles", style), "colors"), c),
                            "sizeId", sizes.optJSONArray(i).optString(0), "size", sizes.optJSONArray(i).optString(1), "position", i + 1));
        return out;
    }

    /** schedule-audit (a == null) or re-schedule-audit. */
    static Object save(JSONObject a, Req r) {
        JSONObject st = find("styles", r.get("Style")), unit = find("units", r.get("Vendor"));
        if (!s(st, "brand").equals(r.get("Brand")) || !s(st, "unit").equals(r.get("Vendor")) || stage(r.get("AuditStage")).optInt("position") == 0)
            return err("Please select a valid Brand, Factory, Style and Audit Stage.");
        if (!r.get("AuditDate").matches("\\d{4}-\\d\\d-\\d\\d") || !r.get("AuditTime").matches("\\d\\d:\\d\\d")) return err("Please select a valid Audit Date and Time.");
        String done = a == null ? " Scheduled" : " Re-Scheduled";
        if (a == null) {
            int id = 0;
            for (JSONObject o : audits()) id = Math.max(id, o.optInt("id"));
            a = j("id", String.valueOf(id + 1), "code", "S" + (id + 1), "auditor", r.uid(), "deviceId", r.get("DeviceId"), "defects", new JSONArray(),
                    "files", new JSONArray(), "specs", new JSONArray());
            add(obj(db, "audits"), s(a, "code"), a);
        }
        add(a, "report", r.get("ReportType"), "stage", r.get("AuditStage"), "brand", r.get("Brand"), "unit", r.get("Vendor"), "vendor", s(unit, "vendor"),
                "style", r.get("Style"), "pos", r.get("Pos"), "colors", r.get("Colors"), "sizes", r.get("Sizes"), "sampleSize", r.get("SampleSize").isEmpty() ? "0" : r.get("SampleSize"),
                "date", r.get("AuditDate"), "time", r.get("AuditTime"));
        return ok("Audit " + s(a, "code") + done + " Successfully!");
    }

    static Object search(Req r) {
        JSONArray out = new JSONArray();
        int n = 0;
        for (JSONObject p : all("pos")) {
            JSONObject st = find("styles", s(p, "style")), unit = find("units", s(st, "unit"));
            String date = s(p, r.get("DateType").equals("C") ? "created" : "ship");
            if (!in(s(r.user, "brands"), s(st, "brand")) || !in(s(r.user, "vendors"), s(unit, "vendor")) || !any(r.get("Parent"), s(unit, "vendor"))
                    || !any(r.get("Vendor"), s(unit, "id")) || !any(r.get("Brand"), s(st, "brand"))
                    || !r.get("DateType").isEmpty() && (date.compareTo(r.get("FromDate")) < 0 || !r.get("ToDate").isEmpty() && date.compareTo(r.get("ToDate")) > 0)
                    || !s(p, "no").toLowerCase().contains(r.get("OrderNo").toLowerCase()) || !s(st, "name").toLowerCase().contains(r.get("Style").toLowerCase())
                    || n++ < r.from() || out.length() == 25) continue;
            List<String> sizes = new ArrayList<>();
            for (int i = 0; i < arr(st, "sizes").length(); i++) sizes.add(arr(st, "sizes").optJSONArray(i).optString(1));
            out.put(j("PoNo", s(p, "no"), "Vendor", name("vendors", s(unit, "vendor")), "Unit", s(unit, "name"), "Brand", name("brands", s(st, "brand")),
                    "Style", s(st, "name"), "Season", s(st, "season"), "Sizes", String.join(", ", sizes), "ShippingDate", s(p, "ship"), "CreatedDate", s(p, "created"),
                    "StyleSpecs", arr(st, "points").length() > 0 ? "Y" : "N", "PoId", s(p, "id"), "VendorId", s(unit, "vendor"), "UnitId", s(unit, "id"),
                    "BrandId", s(st, "brand"), "StyleId", s(st, "id"), "Quantity", s(p, "qty")));
        }
        return add(ok(""), "Pos", out);
    }

    static boolean any(String filter, String v) { return filter.isEmpty() || filter.equals("0") || filter.equals(v); }

    /** The user's audits by date. */
    static TreeMap<String, List<JSONObject>> days(Req r) {
        TreeMap<String, List<JSONObject>> days = new TreeMap<>();
        for (JSONObject a : audits()) if (s(a, "auditor").equals(r.uid())) days.computeIfAbsent(s(a, "date"), k -> new ArrayList<>()).add(a);
        days.values().forEach(l -> l.sort((x, y) -> s(x, "time").compareTo(s(y, "time"))));
        return days;
    }

    /** Up to 15 days before the Date cursor (all days at first), newest first. */
    static Object tabular(Req r) {
        TreeMap<String, List<JSONObject>> days = days(r);
        JSONArray out = new JSONArray();
        String cursor = "0000-00-00", prev = "";
        for (String d : (r.get("Date").isEmpty() ? days : days.headMap(r.get("Date"), false)).descendingKeySet()) {
            if (out.length() == 15) {
                cursor = prev;
                break;
            }
            out.put(counts(j("Year", d.substring(0, 4), "Month", d.substring(5, 7), "Day", d.substring(8), "Audits", views(r, days.get(d))), days.get(d)));
            prev = d;
        }
        return last(r, add(ok(""), "Date", cursor, "Days", out));
    }

    static Object calendar(Req r) {
        String month = r.get("YearMonth").isEmpty() ? today().substring(0, 7) : r.get("YearMonth");
        JSONArray out = new JSONArray();
        List<JSONObject> all = new ArrayList<>();
        days(r).forEach((d, l) -> {
            if (!d.startsWith(month)) return;
            out.put(j("Date", d, "Audits", views(r, l)));
            all.addAll(l);
        });
        return last(r, add(counts(ok(""), all), "YearMonth", month, "MonthYear", month.substring(5) + "-" + month.substring(0, 4), "Calendar", out));
    }

    static JSONObject counts(JSONObject o, List<JSONObject> audits) {
        int done = 0;
        for (JSONObject a : audits) if (s(a, "completed").equals("Y")) done++;
        return add(o, "Planned", audits.size(), "Completed", done, "Pending", audits.size() - done);
    }

    /** Adds the user's latest scheduled audit as LastAudit, if there is one. */
    static JSONObject last(Req r, JSONObject reply) {
        JSONObject last = null;
        for (JSONObject a : audits()) if (s(a, "auditor").equals(r.uid()) && (last == null || a.optInt("id") > last.optInt("id"))) last = a;
        return last == null ? reply : add(reply, "LastAudit", j("AuditCode", s(last, "code"), "AuditDate", s(last, "date")));
    }

    /** The audits as tabular.php and calendar.php give them. */
    static JSONArray views(Req r, List<JSONObject> audits) {
        JSONArray out = new JSONArray();
        for (JSONObject a : audits) {
            JSONObject st = find("styles", s(a, "style")), inf = info(r, a);
            JSONArray details = new JSONArray(), specs = new JSONArray(), points = arr(st, "points"), sizes = arr(st, "sizes");
            for (int i = 0; i < sizes.length(); i++) {
                String size = sizes.optJSONArray(i).optString(0);
                for (String c : keys(obj(st, "colors")))
                    if ((s(a, "colors").isEmpty() || in(s(a, "colors"), c)) && (s(a, "sizes").isEmpty() || in(s(a, "sizes"), size)))
                        details.put(j("ColorId", c, "Color", s(obj(st, "colors"), c), "SizeId", size, "Size", sizes.optJSONArray(i).optString(1)));
                JSONArray values = obj(st, "specs").optJSONArray(size), list = new JSONArray();
                for (int k = 0; values != null && k < points.length(); k++) {
                    JSONArray p = points.optJSONArray(k);
                    list.put(j("PointId", p.optString(0), "PointCode", p.optString(1), "Point", p.optString(2), "Nature", p.optString(3), "Specs", values.optString(k),
                            "Tolerance", p.optString(4), "MinusTolerance", p.optString(5), "PlusTolerance", p.optString(6), "Position", k + 1, "FbPosition", k + 1,
                            "CrPosition", p.optString(3).equals("C") ? k + 1 : 0));
                }
                if (values != null) specs.put(j("Size", size, "Specs", list));
            }
            int hour = Integer.parseInt(s(a, "time").substring(0, 2)), qty = 0;
            for (String id : s(a, "pos").split(",")) qty += find("pos", id).optInt("qty");
            out.put(add(info(r, a), "AuditStage", s(a, "stage"), "DeviceId", s(a, "deviceId"), "Completed", a.optString("completed", "N"),
                    "OnGoing", a.optString("ongoing", "N"), "Block", hour / 2, "StartTime", s(a, "time"), "EndTime", String.format("%02d", Math.min(23, hour + 2)) + s(a, "time").substring(2),
                    "StyleId", s(a, "style"), "SizeSpecs", specs, "AuditView", add(inf, "OrderQty", String.valueOf(qty),
                            "StyleComments", s(st, "comments"), "DefectsAllowed", allowed(a), "StyleDetails", details.toString(),
                            "Brand", j("name", s(inf, "Brand"), "logo_jpg", r.base + "files/brands/" + s(a, "brand") + ".png"))));
        }
        return out;
    }

    static Object manager(Req r) {
        JSONArray out = new JSONArray();
        JSONObject auditors = j(), vendors = j();
        List<JSONObject> today = new ArrayList<>();
        for (JSONObject a : audits()) {
            if (!scope(r.user, a) || !s(a, "date").equals(today())) continue;
            add(auditors, s(a, "auditor"), name("users", s(a, "auditor")));
            add(vendors, s(a, "vendor"), name("vendors", s(a, "vendor")));
            if (!any(r.get("Auditor"), s(a, "auditor")) || !any(r.get("Vendor"), s(a, "vendor"))) continue;
            today.add(a);
            out.put(add(info(r, a), "AuditStage", s(a, "stage"), "Line", "", "AuditResult", s(obj(db, "results"), s(a, "result")), "Block", Integer.parseInt(s(a, "time").substring(0, 2)) / 2,
                    "OnGoing", a.optString("ongoing", "N"), "Auditor", name("users", s(a, "auditor")), "Group", ""));
        }
        return add(ok(""), "Today", counts(j("Day", LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE, dd MMMM yyyy"))), today),
                "Audits", out, "Auditors", auditors, "Vendors", vendors);
    }
}
