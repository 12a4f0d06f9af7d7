/*
 * As a JUnit rule, before() starts StandInServer and sets HttpClient's base URL from it. after()
 * clears that URL and then stops the server, so getUrl only answers between the two.
 */
package server;

import org.junit.rules.ExternalResource;
import org.lansaza.lib.utils.HttpClient;

/**
 * Starts the stand-in server on a free port and points the app's web calls at it.
 */
public class StandInServerRule extends ExternalResource {

    private StandInServer server;

    @Override
    protected void before() throws Throwable {
        server = StandInServer.start(0);
        HttpClient.setBaseUrl(server.getUrl());
    }

    @Override
    protected void after() {
        HttpClient.setBaseUrl(null);
        server.stop();
    }

    public String getUrl() {
        return server.getUrl();
    }
}
