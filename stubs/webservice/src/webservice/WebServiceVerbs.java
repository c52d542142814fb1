/*
 * The verbs of the web service stand-in (see WebServiceStandIn): one small handler method per
 * wire verb, listed in handlers. Each gets the decrypted request (device signature already
 * checked when a device ID was sent) and returns the reply status and values.
 */
package webservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import webservice.WebServiceStandIn.Reply;
import webservice.WebServiceStandIn.Request;

class WebServiceVerbs {
    interface Verb { Reply handle(Request r) throws Exception; }

    private final WebServiceStandIn ws;
    final Map<String, Verb> handlers = new HashMap<>();

    WebServiceVerbs(WebServiceStandIn ws) {
        this.ws = ws;
        handlers.put("REGISTER", this::register);
        handlers.put("LOGIN", this::login);
        handlers.put("ACTIVATELICENCE", r -> Reply.fail("The licence code could not be activated"));
        handlers.put("DEACTIVATELICENCE", r -> Reply.fail("The licence could not be deactivated"));
        handlers.put("PROMO", r -> Reply.ok().put("upgradeFlag", 0)); // unpaid
        handlers.put("GETLATESTVERSION", this::latestVersion);
        handlers.put("GETMAPSV3", this::mapsList);
        handlers.put("SB4R:GETTRAFFIC", this::traffic);
        handlers.put("SBROUTE", r -> upload(r, "sbroute", ".slg"));
        handlers.put("SBDATA", r -> upload(r, "sbdata", ".sbd"));
        handlers.put("SOCIAL:GETSTATE", this::socialState);
        handlers.put("SOCIAL:SETSTATUS", this::socialSetStatus);
        handlers.put("SOCIAL:SETMOOD", this::socialSetMood);
        handlers.put("SOCIAL:GETFEED", this::socialFeed);
        handlers.put("SOCIAL:GETCONVERSATION", this::socialConversation);
        handlers.put("SOCIAL:SENDMESSAGE", this::socialSendMessage);
        handlers.put("METPEXSUBMITJOURNEYS", this::submitJourneys);
    }

    /** A new account for email, active at once (no confirmation mail). */
    Reply register(Request r) throws Exception {
        String email = r.str("email");
        if (email == null || r.str("password") == null) return Reply.fail("Email and password are required");
        if (ws.get("user." + email + ".password") != null) return Reply.fail("This email address is already registered");
        ws.put("user." + email + ".nickname", r.str("nickname") == null ? "" : r.str("nickname"));
        ws.put("user." + email + ".password", r.str("password"));
        return Reply.ok();
    }

    /** Right password: 200 from an associated device, else 213 until the device is associated. */
    Reply login(Request r) throws Exception {
        String email = r.str("email");
        String password = ws.get("user." + email + ".password");
        if (password == null || !password.equals(r.str("password"))) return Reply.fail("Wrong email address or password");
        if (r.did == null) return new Reply(16); // MissingDeviceID
        String device = "user." + email + ".device.";
        if (ws.get(device + r.did) == null) {
            if (r.num("associateDeviceFlag") != 1) return new Reply(13).put("numOfAssociatedDevices", ws.count(device));
            ws.put(device + r.did, r.str("deviceNickName") == null ? "" : r.str("deviceNickName"));
        }
        return Reply.ok();
    }

    /**
     * The version held in <data folder>/latestversion.properties (version, versionName, filename;
     * the file itself in <data folder>/downloads/), by default the app's own version.
     */
    Reply latestVersion(Request r) throws Exception {
        Properties v = new Properties();
        File f = new File(ws.dataDir, "latestversion.properties");
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f)) { v.load(in); }
        }
        String filename = v.getProperty("filename", "ultinavi-1.0.23.1.apk");
        return Reply.ok()
                .put("version", Integer.parseInt(v.getProperty("version", "23")))
                .put("versionName", v.getProperty("versionName", "1.0.23.1"))
                .put("downloadurl", "https://" + r.host + "/webservice/download/" + filename)
                .put("filename", filename);
    }

    /**
     * The mapsList XML of the maps in ws.mapsDir (one folder each; its .map config's #CONTINENT,
     * #ID, #COUNTRY, #NAME, #VERSION) and the voice packages in ws.voicesDir (their config.xml).
     * An ID longer than two letters is a subregion of the country with its first two. With
     * maps.registerDevices=true in the store, a device is asked once for a nick-name (13).
     */
    Reply mapsList(Request r) throws Exception {
        String device = "maps.device." + r.did;
        if ("true".equals(ws.get("maps.registerDevices")) && ws.get(device) == null) {
            if (r.num("associateDeviceFlag") != 1) return new Reply(13).put("numOfAssociatedDevices", ws.count("maps.device."));
            ws.put(device, r.str("deviceNickName"));
        }
        String url = "https://" + r.host + "/webservice/";
        // continent -> country ID -> [country entry, subregion entries]
        Map<String, Map<String, StringBuilder[]>> continents = new LinkedHashMap<>();
        File[] dirs = ws.mapsDir.listFiles(File::isDirectory);
        Arrays.sort(dirs);
        for (File dir : dirs) {
            File[] configs = dir.listFiles((d, n) -> n.endsWith(".map"));
            if (configs.length == 0) continue;
            Map<String, String> c = new HashMap<>();
            for (String line : Files.readAllLines(configs[0].toPath(), StandardCharsets.UTF_8)) {
                String[] kv = line.split("=", 2);
                if (kv.length == 2) c.put(kv[0], kv[1]);
            }
            String id = c.get("#ID");
            long mapSize = 0;
            for (File f : dir.listFiles()) mapSize += f.length();
            StringBuilder[] country = continents.computeIfAbsent(c.get("#CONTINENT"), k -> new TreeMap<>())
                    .computeIfAbsent(id.substring(0, 2), k -> new StringBuilder[] {
                            new StringBuilder("<id>" + k + "</id><name>" + xml(c.get("#COUNTRY")) + "</name>"), new StringBuilder()});
            String map = "<version>" + c.get("#VERSION") + "</version><description>" + xml(c.get("#NAME")) + "</description><url>"
                    + url + "maps/" + dir.getName() + ".zip</url><size>" + WebServiceStandIn.zip(dir).length + "</size><mapsize>" + mapSize + "</mapsize>";
            if (id.length() == 2) country[0].append(map);
            else country[1].append("<country><id>" + id + "</id><name>" + xml(c.get("#NAME")) + "</name>" + map + "</country>");
        }
        StringBuilder x = new StringBuilder("<mapsList>");
        continents.forEach((name, countries) -> {
            x.append("<continent><code>").append(name.toLowerCase()).append("</code><name>").append(xml(name)).append("</name><countries>");
            for (StringBuilder[] country : countries.values()) {
                x.append("<country>").append(country[0]);
                if (country[1].length() > 0) x.append("<subregions>").append(country[1]).append("</subregions>");
                x.append("</country>");
            }
            x.append("</countries></continent>");
        });
        File[] voices = ws.voicesDir.listFiles((d, n) -> n.endsWith(".snd"));
        Arrays.sort(voices);
        for (File voice : voices) {
            String config;
            try (ZipFile zip = new ZipFile(voice)) {
                config = new String(zip.getInputStream(zip.getEntry("config.xml")).readAllBytes(), StandardCharsets.UTF_8);
            }
            x.append("<voice>");
            for (String tag : new String[] {"id", "name", "version", "language", "country"}) {
                Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(config);
                x.append('<').append(tag).append('>').append(m.find() ? m.group(1) : "").append("</").append(tag).append('>');
            }
            x.append("<url>").append(url).append("voices/").append(voice.getName()).append("</url></voice>");
        }
        return Reply.ok().put("mapsList", x.append("</mapsList>").toString());
    }

    /**
     * Predicted traffic from stubs/webservice/traffic.json (property webservice.traffic): per map ID
     * a list of flat segment objects (ID, tli, rtli, as, ras, as RoutingSegmentInfo reads them)
     * with the point lat/lon on the segment and the "days" (0=Sun) and "hours" ranges "a-b" they
     * hold for. Answered for a registered user: {"segments":[those in the zoom-17 tile range at
     * day_of_week and slot_number]}.
     */
    Reply traffic(Request r) throws Exception {
        String password = ws.get("user." + r.str("email") + ".password");
        if (password == null || !password.equals(r.str("password"))) return Reply.fail("Wrong email address or password");
        String data = new String(Files.readAllBytes(Paths.get(System.getProperty("webservice.traffic", "stubs/webservice/traffic.json"))), "UTF-8");
        Matcher map = Pattern.compile("\"" + Pattern.quote(String.valueOf(r.str("map_id"))) + "\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(data);
        StringJoiner segments = new StringJoiner(",", "{\"segments\":[", "]}");
        for (Matcher seg = Pattern.compile("\\{[^{}]*\\}").matcher(map.find() ? map.group(1) : ""); seg.find(); ) {
            Map<String, String> f = new HashMap<>();
            for (Matcher kv = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"?([^\",}]*)").matcher(seg.group()); kv.find(); ) f.put(kv.group(1), kv.group(2).trim());
            // the linear zoom-17 grid of the app's TrafficAlertTile
            int x = (int) Math.floor((Double.parseDouble(f.get("lon")) + 180.0) * (1 << 17) / 360.0);
            int y = (int) Math.floor((Double.parseDouble(f.get("lat")) + 90.0) * (1 << 17) / 180.0);
            if (x >= r.num("tile_x_from") && x <= r.num("tile_x_to") && y >= r.num("tile_y_from") && y <= r.num("tile_y_to")
                    && inRange(f.get("days"), r.num("day_of_week")) && inRange(f.get("hours"), r.num("slot_number"))) {
                segments.add(seg.group());
            }
        }
        return Reply.ok().put("result", segments.toString());
    }

    /**
     * A trace (SBROUTE, param sbroute) or data file (SBDATA, param sbdata) from a registered user,
     * kept as <data folder>/uploads/<email>/<n><ext>, n counting that user's uploads from 1.
     */
    Reply upload(Request r, String param, String ext) throws Exception {
        String password = ws.get("user." + r.str("email") + ".password");
        if (password == null || !password.equals(r.str("password"))) return Reply.fail("Wrong email address or password");
        byte[] file = r.data(param);
        if (file == null) return Reply.fail("No file was sent");
        File dir = new File(new File(ws.dataDir, "uploads"), r.str("email"));
        dir.mkdirs();
        synchronized (ws) {
            Files.write(new File(dir, (dir.list().length + 1) + ext).toPath(), file);
        }
        return Reply.ok();
    }

    private static boolean inRange(String range, int v) {
        String[] ab = range.split("-");
        return v >= Integer.parseInt(ab[0]) && v <= Integer.parseInt(ab[ab.length - 1]);
    }

    // ---- Social. Every registered user is an UltiMate of every other: the app's invitations are
    // made on the website it opens in the browser, which this stand-in does not serve. Kept:
    // user.<email>.id|status|mood, and message.<n>.from|to|type|body|date|lat|lon|route|read
    // (n = 1..message.count; from/to are user IDs; read is set once the recipient fetched it).

    /** The email of the request's user when the password is right, else null. */
    private String socialUser(Request r) {
        String password = ws.get("user." + r.str("email") + ".password");
        return password != null && password.equals(r.str("password")) ? r.str("email") : null;
    }

    /** The social ID of each registered user (email -> ID); a user without one gets the next. */
    private Map<String, Integer> socialIds() throws Exception {
        Map<String, Integer> ids = new LinkedHashMap<>();
        for (String k : ws.keys("user.")) {
            if (!k.endsWith(".password")) continue;
            String email = k.substring(5, k.length() - 9);
            if (ws.get("user." + email + ".id") == null) {
                ws.put("social.lastid", String.valueOf(num("social.lastid") + 1));
                ws.put("user." + email + ".id", ws.get("social.lastid"));
            }
            ids.put(email, num("user." + email + ".id"));
        }
        return ids;
    }

    private int num(String key) {
        return ws.get(key) == null ? 0 : Integer.parseInt(ws.get(key));
    }

    private static String xml(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    /** SOCIAL:GETSTATE: result = <state><status/><moodcode/></state>. */
    Reply socialState(Request r) throws Exception {
        String me = socialUser(r);
        if (me == null) return Reply.fail("Wrong email address or password");
        return Reply.ok().put("result", "<state><status>" + xml(ws.get("user." + me + ".status")) + "</status><moodcode>" + xml(ws.get("user." + me + ".mood")) + "</moodcode></state>");
    }

    Reply socialSetStatus(Request r) throws Exception {
        String me = socialUser(r);
        if (me == null) return Reply.fail("Wrong email address or password");
        ws.put("user." + me + ".status", r.str("status"));
        return Reply.ok();
    }

    Reply socialSetMood(Request r) throws Exception {
        String me = socialUser(r);
        if (me == null) return Reply.fail("Wrong email address or password");
        ws.put("user." + me + ".mood", r.str("mood"));
        return Reply.ok();
    }

    /** SOCIAL:GETFEED: result = <feed><contacts><user>… with the unread and all messages from/with each UltiMate. */
    Reply socialFeed(Request r) throws Exception {
        String me = socialUser(r);
        if (me == null) return Reply.fail("Wrong email address or password");
        Map<String, Integer> ids = socialIds();
        int my = ids.get(me);
        StringBuilder x = new StringBuilder("<feed><contacts>");
        for (Map.Entry<String, Integer> u : ids.entrySet()) {
            if (u.getKey().equals(me)) continue;
            int id = u.getValue(), unread = 0, messages = 0;
            for (int n = 1; n <= num("message.count"); n++) {
                int from = num("message." + n + ".from"), to = num("message." + n + ".to");
                if (from == my && to == id || from == id && to == my) messages++;
                if (from == id && to == my && ws.get("message." + n + ".read") == null) unread++;
            }
            String nick = ws.get("user." + u.getKey() + ".nickname");
            x.append("<user><id>").append(id).append("</id><username>").append(xml(u.getKey()))
                    .append("</username><fullname>").append(xml(nick == null || nick.isEmpty() ? u.getKey() : nick))
                    .append("</fullname><moodcode>").append(xml(ws.get("user." + u.getKey() + ".mood")))
                    .append("</moodcode><status>").append(xml(ws.get("user." + u.getKey() + ".status")))
                    .append("</status><unread>").append(unread).append("</unread><messages>").append(messages).append("</messages></user>");
        }
        return Reply.ok().put("result", x.append("</contacts></feed>").toString());
    }

    /** SOCIAL:GETCONVERSATION with userid: result = the conversation; the user's messages from userid are read now. */
    Reply socialConversation(Request r) throws Exception {
        String me = socialUser(r);
        if (me == null) return Reply.fail("Wrong email address or password");
        return Reply.ok().put("result", conversation(socialIds().get(me), r.num("userid"), true));
    }

    /**
     * SOCIAL:SENDMESSAGE: useridslist "12;7", msgtype text|location|route, body, [loclat, loclon],
     * [route XML]; one message to each listed UltiMate. result = the conversation with the first.
     */
    Reply socialSendMessage(Request r) throws Exception {
        String me = socialUser(r);
        if (me == null) return Reply.fail("Wrong email address or password");
        Map<String, Integer> ids = socialIds();
        String[] to = r.str("useridslist") == null ? new String[0] : r.str("useridslist").split(";");
        for (String id : to) {
            if (!ids.containsValue(Integer.parseInt(id))) return Reply.fail("Unknown UltiMate " + id);
        }
        if (to.length == 0) return Reply.fail("No UltiMate to send to");
        for (String id : to) {
            int n = num("message.count") + 1;
            String m = "message." + n + ".";
            ws.put(m + "from", String.valueOf(ids.get(me)));
            ws.put(m + "to", id);
            ws.put(m + "type", r.str("msgtype"));
            ws.put(m + "body", r.str("body") == null ? "" : r.str("body"));
            ws.put(m + "date", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
            if (r.params.containsKey("loclat")) ws.put(m + "lat", r.params.get("loclat").substring("double://".length()));
            if (r.params.containsKey("loclon")) ws.put(m + "lon", r.params.get("loclon").substring("double://".length()));
            if (r.str("route") != null) ws.put(m + "route", r.str("route"));
            ws.put("message.count", String.valueOf(n));
        }
        return Reply.ok().put("result", conversation(ids.get(me), Integer.parseInt(to[0]), false));
    }

    /** The messages between users me and other, in the XML Conversation reads (body as the app writes it: escaped, in CDATA). */
    private String conversation(int me, int other, boolean markRead) throws Exception {
        StringBuilder x = new StringBuilder("<conversation><messages>");
        for (int n = 1; n <= num("message.count"); n++) {
            String m = "message." + n + ".";
            int from = num(m + "from"), to = num(m + "to");
            if (!(from == me && to == other || from == other && to == me)) continue;
            if (markRead && to == me && ws.get(m + "read") == null) ws.put(m + "read", "1");
            x.append("<message><id>").append(n).append("</id><type>").append(xml(ws.get(m + "type")))
                    .append("</type><own>").append(from == me ? 1 : 0).append("</own><date>").append(ws.get(m + "date"))
                    .append("</date><body><![CDATA[").append(xml(ws.get(m + "body"))).append("]]></body>");
            if (ws.get(m + "lat") != null) x.append("<location><lat>").append(ws.get(m + "lat")).append("</lat><lon>").append(ws.get(m + "lon")).append("</lon></location>");
            if (ws.get(m + "route") != null) x.append(ws.get(m + "route"));
            x.append("</message>");
        }
        return x.append("</messages></conversation>").toString();
    }

    /**
     * Keeps the journeys posted to a survey server's service URI (/surveys/<server>/service) as
     * <data folder>/surveys/<server>/<journeyID>.xml, their route files beside them.
     */
    Reply submitJourneys(Request r) throws Exception {
        int n = r.num("numOfJourneys");
        if (n < 1) return Reply.fail("No journeys were sent");
        for (int i = 0; i < n; i++) {
            if (r.str("journeyID" + i) == null || r.str("journeyXml" + i) == null || !r.str("journeyXml" + i).contains("<journey>")) return Reply.fail("Journey " + i + " is missing");
        }
        File dir = new File(ws.dataDir, "surveys/" + new File(r.path).getParentFile().getName());
        dir.mkdirs();
        for (int i = 0; i < n; i++) {
            Files.writeString(new File(dir, new File(r.str("journeyID" + i)).getName() + ".xml").toPath(), r.str("journeyXml" + i));
        }
        for (int i = 0; i < r.num("numOfRoutes"); i++) {
            Files.write(new File(dir, new File(r.str("journeyRouteName" + i)).getName()).toPath(), r.data("journeyRouteData" + i));
        }
        return Reply.ok();
    }
}
