/*
 * Stand-in for the travel-survey servers the app's net.evledex.surveys classes reach over plain
 * HTTPS (XML replies): the server list (CDS) at https://cds.example/surveys/cds, and on
 * https://www.survey-tools.example each listed server's campaigns, PI statement and questionnaire
 * URIs (/surveys/<server>/…) plus the profile questionnaires under /admin/questionnaires/<key>.xml.
 * Its files are in stubs/webservice/surveys (property webservice.surveys): cds.xml,
 * campaigns.xml, pistatement.xml and one questionnaire per variable group (<VG>.xml). Journeys
 * posted to a server's service URI (/surveys/<server>/service) go through the envelope and
 * WebServiceVerbs (METPEXSUBMITJOURNEYS).
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SurveyServers {
    private final File dir = new File(System.getProperty("webservice.surveys", "stubs/webservice/surveys"));

    /** Answers a survey request and returns true; false for anything else (the envelope). */
    boolean handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String[] p = path.split("/");
        if (path.startsWith("/admin/questionnaires/") && path.endsWith(".xml")) {
            String key = p[p.length - 1].replace(".xml", "");
            for (File f : dir.listFiles((d, n) -> n.length() == 6 && n.endsWith(".xml"))) {
                if (key.equals(first(read(f), "key"))) return send(ex, 200, read(f));
            }
            return send(ex, 404, "");
        }
        if (path.equals("/surveys/cds")) return send(ex, 200, read(new File(dir, "cds.xml")));
        if (p.length != 4 || !path.startsWith("/surveys/") || p[3].equals("service")) return false;
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) q.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String campaigns = read(new File(dir, "campaigns.xml"));
        String key = q.getOrDefault("campaignkey", q.get("campaignIdentifier"));
        boolean known = key != null && campaigns.contains("<key>" + key + "</key>");
        switch (p[3]) {
            case "campaigns": return send(ex, 200, campaigns);
            case "pistatement": return send(ex, known ? 200 : 404, known ? read(new File(dir, "pistatement.xml")) : "");
            case "questionnaire": return send(ex, 200, questionnaire(q, key, known));
            default: return send(ex, 404, "");
        }
    }

    /** The questionnaire of group vg for the campaign, or the ERROR text the app shows. */
    private String questionnaire(Map<String, String> q, String key, boolean known) throws Exception {
        String vg = q.getOrDefault("vg", "");
        File f = new File(dir, vg + ".xml");
        if (!vg.matches("UP|BL|UM|T1|TM|UG|T2") || !f.exists()) return "ERROR: unknown variable group " + vg;
        if (!vg.equals("UP") && !known) return "ERROR: unknown campaign " + key;
        if (vg.equals("TM") && !q.getOrDefault("ttransmode", "").matches("[1-9]|10")) return "ERROR: no transport mode";
        if (vg.matches("UG|T2") && !q.getOrDefault("previousAnswers", "").contains("<questionnaire>")) return "ERROR: previous answers are missing";
        if (vg.equals("UG") && !q.getOrDefault("previousAnswers2", "").contains("<questionnaire>")) return "ERROR: previous answers are missing";
        if (vg.equals("T2") && !first(read(new File(dir, "UG.xml")), "key").equals(q.get("ugqkey"))) return "ERROR: unknown user group";
        return read(f).replace("<campaignKey></campaignKey>", "<campaignKey>" + (vg.equals("UP") ? "" : key) + "</campaignKey>");
    }

    private static String first(String xml, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null) {
            for (String kv : s.split("&")) {
                String[] p = kv.split("=", 2);
                if (p.length == 2) m.put(p[0], URLDecoder.decode(p[1], StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    private static String read(File f) throws Exception {
        return Files.readString(f.toPath());
    }

    private static boolean send(HttpExchange ex, int status, String body) throws Exception {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
        ex.close();
        return true;
    }
}
