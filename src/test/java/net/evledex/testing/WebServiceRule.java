package net.evledex.testing;

import java.io.File;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import webservice.WebServiceStandIn;

/** Runs the web-service stand-in (stubs/webservice) in a fresh data folder around each test. */
public class WebServiceRule extends ExternalResource {
    private final TemporaryFolder data = new TemporaryFolder();
    private WebServiceStandIn server;

    /** The stand-in's data folder (e.g. for latestversion.properties). */
    public File dataDir() {
        return data.getRoot();
    }

    @Override
    protected void before() throws Throwable {
        data.create();
        server = WebServiceStandIn.start(data.getRoot());
    }

    @Override
    protected void after() {
        server.stop();
        data.delete();
    }
}
