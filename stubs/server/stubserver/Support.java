// Stand-in for the app's support (helpdesk) host: ticket lists, new tickets, details and replies,
// with Base64 attachments stored and served under /content/attachments/.
package stubserver;

import static stubserver.StubServer.*;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

class Support {
    static void register() {
        on("/app/app.php", Support::tickets);
        on("/app/create-ticket.php", Support::create);
        on("/app/ticket-details.php", Support::details);
        on("/app/reply-ticket.php", Support::reply);
    }

    static Object tickets(Req r) {
        JSONArray open = new JSONArray(), closed = new JSONArray();
        List<JSONObject> tickets = all("tickets");
        tickets.sort((x, y) -> y.optInt("id") - x.optInt("id"));
        for (JSONObject t : tickets) {
            JSONArray h = arr(t, "history");
            JSONObject last = h.length() == 0 ? j() : h.optJSONObject(h.length() - 1);
            if (s(t, "user").equals(r.uid())) (s(t, "closed").equals("Y") ? closed : open).put(j("Id", t.optInt("id"), "Department", s(obj(db, "departments"), s(t, "department")),
                    "Subject", s(obj(db, "subjects"), s(t, "subject")), "Message", s(t, "message"), "Priority", s(t, "priority"), "Created", s(t, "created"),
                    "Replied", s(last, "DateTime"), "Waiting", s(last, "Type").equals("admin") && s(t, "closed").equals("N") ? "Y" : "N"));
        }
        return add(ok(""), "Departments", db.opt("departments"), "Subjects", db.opt("subjects"), "Priorities", db.opt("priorities"), "OpenTickets", open, "ClosedTickets", closed);
    }

    static Object create(Req r) {
        if (!obj(db, "departments").has(r.get("Department")) || !obj(db, "subjects").has(r.get("Subject")) || r.get("Message").isEmpty())
            return err("Please select the Category, Sub Category and enter your Message.");
        int id = 1;
        for (JSONObject t : all("tickets")) id = Math.max(id, t.optInt("id") + 1);
        arr(db, "tickets").put(j("id", String.valueOf(id), "user", r.uid(), "email", r.get("UserEmail"), "department", r.get("Department"), "subject", r.get("Subject"),
                "priority", r.get("Priority").isEmpty() ? "medium" : r.get("Priority"), "message", r.get("Message"), "created", now(), "closed", "N",
                "history", new JSONArray(), "attachments", attach(r, id + "-", "Ext")));
        return ok("Ticket #" + id + " Created");
    }

    /** Stores File<i>Data named by File<i>Ext (new ticket) or File<i>Name (reply); the keys are "yyyy/MM/<name>". */
    static JSONObject attach(Req r, String prefix, String kind) {
        JSONObject out = j();
        for (int i = 0; i < (r.get("Files").isEmpty() ? 0 : Integer.parseInt(r.get("Files"))); i++) {
            String key = today().substring(0, 7).replace('-', '/') + "/" + prefix + (kind.equals("Ext") ? i + "." + r.get("File" + i + "Ext").replace(".", "") : r.get("File" + i + "Name"));
            files.put("attachments/" + key, decode(r.p.getOrDefault("File" + i + "Data", "")));
            add(out, String.valueOf(i + 1), key);
        }
        return out;
    }

    static JSONObject ticket(Req r) {
        for (JSONObject t : all("tickets")) if (s(t, "id").equals(r.get("Ticket")) && s(t, "user").equals(r.uid())) return t;
        return null;
    }

    static Object details(Req r) {
        JSONObject t = ticket(r);
        if (t == null) return err("Invalid Ticket!");
        return add(ok(""), "TicketId", s(t, "id"), "Subject", s(obj(db, "subjects"), s(t, "subject")), "Department", s(obj(db, "departments"), s(t, "department")),
                "Priority", s(t, "priority"), "Created", s(t, "created"), "Closed", s(t, "closed"), "Message", s(t, "message"), "Attachments", obj(t, "attachments"), "History", arr(t, "history"));
    }

    static Object reply(Req r) {
        JSONObject t = ticket(r);
        if (t == null) return err("Invalid Ticket!");
        if (r.get("Message").isEmpty()) return err("Please enter your Reply.");
        arr(t, "history").put(j("User", s(r.user, "name"), "Type", "user", "Message", r.get("Message"), "DateTime", now(),
                "Attachments", attach(r, s(t, "id") + "-" + arr(t, "history").length() + "-", "Name")));
        if (r.get("Close").equals("Y")) add(t, "closed", "Y");
        return ok("Reply Posted");
    }
}
