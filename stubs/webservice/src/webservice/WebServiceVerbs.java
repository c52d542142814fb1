/*
 * The verbs of the web service stand-in (see WebServiceStandIn): one small handler method per
 * wire verb, listed in handlers. Each gets the decrypted request (device signature already
 * checked when a device ID was sent) and returns the reply status and values.
 */
package webservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        handlers.put("SB4R:GETTRAFFIC", this::traffic);
        handlers.put("SBROUTE", r -> upload(r, "sbroute", ".slg"));
        handlers.put("SBDATA", r -> upload(r, "sbdata", ".sbd"));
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
}
