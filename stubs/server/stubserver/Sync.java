// Stand-in for the app's backend: the offline-sync uploads (progress, defects, files, samples, specs,
// checklists, comments). Each is idempotent: a repeated upload answers OK again.
package stubserver;

import static stubserver.StubServer.*;

import org.json.JSONObject;

class Sync {
    static void register() {
        onAudit("audit-progress", (a, r) -> {
            add(a, "checked", r.get("Current"), "start", r.get("StartDateTime"), "end", r.get("EndDateTime"), "ongoing", s(a, "completed").equals("Y") ? "N" : "Y");
            return ok("Progress Updated");
        });
        onAudit("save-defect", (a, r) -> {
            int id = 0;
            for (JSONObject o : audits()) for (JSONObject d : list(arr(o, "defects"))) id = Math.max(id, d.optInt("id"));
            return upload(a, r, "defects", "picture", r.get("Picture"), "Picture", j("id", String.valueOf(id + 1), "sample", r.get("SampleNo"), "nature", r.get("Nature"),
                    "type", r.get("DefectType"), "code", r.get("DefectCode"), "area", r.get("DefectArea"), "picture", r.get("Picture"), "dateTime", r.get("DateTime")));
        });
        onAudit("save-audit-file", (a, r) -> upload(a, r, "files", "name", r.get("FileName"), "File", j("type", r.get("Type"), "name", r.get("FileName"))));
        onAudit("save-sample-inspection", (a, r) -> {
            if (!a.has("samples")) add(a, "samples", j());
            for (int i = 0; i < Integer.parseInt(r.get("Samples")); i++) add(obj(a, "samples"), r.get("SampleNo" + i), r.get("DateTime" + i));
            return ok("Samples Saved");
        });
        onAudit("save-sample-specs", (a, r) -> {
            for (JSONObject m : list(arr(a, "specs"))) if (s(m, "DateTime").equals(r.get("DateTime")) && s(m, "Size").equals(r.get("Size"))) return ok("Specs already Saved");
            arr(a, "specs").put(fields(r));
            return ok("Specs Saved");
        });
        onAudit("save-pp-meeting", (a, r) -> keep(a, "ppMeeting", r));
        onAudit("save-measurement-result", (a, r) -> keep(a, "measurement", r));
        onAudit("save-audit-summary", (a, r) -> keep(a, "summary", r));
        onAudit("save-audit-quantity", (a, r) -> keep(a, "quantity", r));
        onAudit("save-comments", (a, r) -> {
            if (!obj(db, "results").has(r.get("AuditResult"))) return err("Invalid Audit Result!");
            add(a, "comments", fields(r), "result", r.get("AuditResult"), "completed", "Y", "ongoing", "N");
            return ok("Audit Report Saved");
        });
    }

    /** Stores the form (a checklist, verdict or meeting minutes) under the audit. */
    static Object keep(JSONObject a, String key, Req r) {
        add(a, key, fields(r));
        return ok("Saved");
    }

    /** Adds the record to the audit's list unless it is there already, and stores its Base64 data (<kind>Data, <kind>Size). */
    static Object upload(JSONObject a, Req r, String list, String key, String name, String kind, JSONObject record) {
        String data = r.p.getOrDefault(kind + "Data", "");
        for (JSONObject o : list(arr(a, list))) if (s(o, key).equals(name)) return ok("Already Saved");
        if (!r.get(kind + "Size").isEmpty() && data.length() != Integer.parseInt(r.get(kind + "Size"))) return err("Incomplete " + kind + " Data!");
        if (!data.isEmpty()) files.put("audits/" + s(a, "code") + "/" + name, decode(data));
        arr(a, list).put(record);
        return ok("Saved");
    }

    static JSONObject fields(Req r) {
        JSONObject o = j();
        for (String k : r.p.keySet()) if (!k.equals("App") && !k.equals("User") && !k.equals("AuditCode")) add(o, k, r.get(k));
        return o;
    }
}
