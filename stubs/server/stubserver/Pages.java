// Stand-in for the app's report and portal hosts: the QA report PDF, the graph pages shown in
// WebViews, and the picture/attachment files (seeded ones are generated as solid-colour images).
package stubserver;

import static stubserver.StubServer.*;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

class Pages {
    static void register() {
        on("qa-report", Pages::report);
        on("/quonda/audit-progression.php", Pages::progression);
        on("/quonda/brand-progression.php", Pages::progression);
        on("/quonda/defect-types.php", Pages::defectTypes);
    }

    static Object report(Req r) {
        JSONObject a = audit(r);
        if (a == null) return new Reply(404, "text/plain", "Report not found".getBytes(UTF_8));
        List<String> lines = new ArrayList<>(List.of("QA Report", "Result: " + obj(db, "results").optString(s(a, "result"), "Pending")));
        JSONObject inf = info(r, a);
        for (String k : "AuditCode,Brand,Vendor,Style,Season,Po,AuditStage,AuditDate,SampleSize,Defects,DefectivePcs,Dhu".split(",")) lines.add(k + ": " + s(inf, k));
        for (JSONObject d : list(arr(a, "defects"))) lines.add("Sample " + s(d, "sample") + ": " + s(defectCode(s(d, "code")), "defect") + " (" + name("defectAreas", s(d, "area")) + ")");
        lines.add("Comments: " + (a.has("comments") ? s(obj(a, "comments"), "Comments") : ""));
        return new Reply(200, "application/pdf", pdf(lines));
    }

    /** A one-page PDF of text lines, built by hand. */
    static byte[] pdf(List<String> lines) {
        StringBuilder c = new StringBuilder("BT /F1 12 Tf 50 800 Td 18 TL\n");
        for (String l : lines) c.append('(').append(l.replaceAll("[^ -~]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '\n");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + (c.length() + 2) + " >>\nstream\n" + c + "ET\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder p = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", p.length()));
            p.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        return (p + xref.toString() + "trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n" + p.length() + "\n%%EOF\n").getBytes(ISO_8859_1);
    }

    static Reply html(String title, StringBuilder table, boolean empty) {
        return new Reply(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta name='viewport' content='width=device-width, initial-scale=1.0' /><title>" + title
                + "</title><style>body{font-family:verdana;font-size:12px} td,th{padding:4px;border-bottom:1px solid #ddd}</style></head><body><h3>" + title + "</h3>"
                + table + "</table>" + (empty ? "<p>Nothing Found</p>" : "") + "</body></html>").getBytes(UTF_8));
    }

    static String row(Object... cells) {
        StringBuilder t = new StringBuilder("<tr>");
        for (Object c : cells) t.append("<td>").append(c).append("</td>");
        return t + "</tr>";
    }

    /** audit-progression.php and brand-progression.php: the audits' defect rates by date. */
    static Object progression(Req r) {
        List<JSONObject> audits = graphs(r);
        audits.sort((x, y) -> s(x, "date").compareTo(s(y, "date")));
        StringBuilder t = new StringBuilder("<table><tr><th>Date</th><th>Audit</th><th>Brand</th><th>Stage</th><th>Result</th><th>DR</th></tr>");
        for (JSONObject a : audits)
            t.append(row(s(a, "date"), s(a, "code"), name("brands", s(a, "brand")), s(stage(s(a, "stage")), "name"), obj(db, "results").optString(s(a, "result"), "-"), dhu(a) + "%"));
        return html(r.path.contains("brand") ? "Brand Progression" : "Audit Progression", t, audits.isEmpty());
    }

    /** Defects per type; each type calls the app's JavaScript bridge "Android" to show its pictures. */
    static Object defectTypes(Req r) {
        Map<String, Integer> count = new LinkedHashMap<>();
        for (JSONObject a : graphs(r)) for (JSONObject d : list(arr(a, "defects"))) count.merge(s(d, "type"), 1, Integer::sum);
        List<String> v = new ArrayList<>();
        for (String x : new String[]{r.get("Brand"), r.get("Vendor"), r.get("DateRange"), r.get("Audits"), r.code()}) v.add("'" + x.replaceAll("[^\\w,:-]", "") + "'");
        String args = String.join(",", v);
        StringBuilder t = new StringBuilder("<p><a href='#' onclick=\"Android.backToDefectRateGraph(" + args + ");return false;\">&laquo; Defect Rate</a></p><table>"
                + "<tr><th>Defect Type</th><th>Defects</th></tr>");
        count.forEach((type, n) -> t.append(row("<a href='#' onclick=\"Android.showDefectTypePictures(" + args + ",'" + type.replaceAll("\\W", "") + "');return false;\">"
                + (type.equals(r.get("DefectType")) ? "<b>" + name("defectTypes", type) + "</b>" : name("defectTypes", type)) + "</a>", n)));
        return html("Defect Types", t, count.isEmpty());
    }

    static Reply file(String path) throws IOException {
        String key = path.startsWith("/files/") ? path.substring(7).replace("thumbs/", "") : "attachments/" + path.substring(21);
        String ext = key.substring(key.lastIndexOf('.') + 1).toLowerCase();
        byte[] data = key.startsWith("styles/") || key.startsWith("brands/") || key.startsWith("guidelines/") ? new byte[0] : files.get(key);
        if (data == null) return new Reply(404, "text/plain", ("No such file: " + path).getBytes(UTF_8));
        if (data.length == 0) data = ext.equals("pdf") ? pdf(List.of(key)) : image(key, ext.equals("png") ? "png" : "jpg");
        return new Reply(200, Map.of("jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "pdf", "application/pdf").getOrDefault(ext, "application/octet-stream"), data);
    }

    /** A small solid-colour picture, its colour taken from the name. */
    static byte[] image(String name, String format) throws IOException {
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }
}
