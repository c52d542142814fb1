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
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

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
