package net.evledex.testing;

import java.io.File;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import webservice.WebServiceStandIn;

/** Runs the web-service stand-in (stubs/webservice) for each test, with a fresh data folder. */
public class WebServiceRule extends ExternalResource {
    private final TemporaryFolder data = new TemporaryFolder();
    public WebServiceStandIn server;

    /** The stand-in's data folder (users, devices, uploads, submitted survey journeys). */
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
