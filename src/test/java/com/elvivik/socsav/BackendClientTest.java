/*
 * Exercises the app's own request path against the server that AppDriver starts: root services
 * fetched anonymously, then again after a sign-in, then an image request to an unrelated host.
 * Results are read from the Model and Credentials singletons and polled with waitUntil, since
 * queued service intents run only when the driver pumps.
 */
package com.elvivik.socsav;

import android.app.Application;

import com.elvivik.socsav.model.Login;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.model.RestService.ServiceName;
import com.elvivik.socsav.security.Credentials;
import com.elvivik.socsav.service.helper.DataServiceHelper;
import com.elvivik.socsav.service.helper.ImageServiceHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The app's own client path (DataServiceHelper, the intent service, the root parser) against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class BackendClientTest {

    @Test
    public void rootIsAnonymousThenSignedInAfterSignIn() throws Exception {
        // Created first because it clears the singletons, so the getInstance calls below return
        // fresh objects bound to the new server.
        AppDriver driver = new AppDriver();
        Application app = RuntimeEnvironment.getApplication();
        final DataServiceHelper helper = DataServiceHelper.getInstance(app);
        final Model model = Model.getInstance();

        // A nonzero return means the request was queued; the answer arrives only through pumping.
        assertTrue(helper.getRootServices() != 0);
        driver.waitUntil("anonymous root", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return model.getServices() != null;
            }
        });
        assertNotNull(model.getServiceByName(ServiceName.privacyPolicy));
        assertNotNull(model.getServiceByName(ServiceName.termsAndConditions));
        assertNull(model.getServiceByName(ServiceName.signOut));
        assertFalse(model.isAuthenticated());

        Login login = new Login();
        login.setUserName("test@example.com");
        login.setPassword("password1");
        assertTrue(helper.postSignIn(login) != 0);
        driver.waitUntil("TGT token", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Credentials.getInstance().getTgtId() != null;
            }
        });

        // Dropping the cached root is needed because otherwise the wait below would pass at once
        // on the anonymous services.
        model.setRootServices(null);
        assertTrue(helper.getRootServices() != 0);
        driver.waitUntil("signed-in root", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return model.getServices() != null;
            }
        });
        assertNotNull(model.getServiceByName(ServiceName.signOut));
        assertTrue(model.isAuthenticated());

        // An image on another host is fetched without the app's key and the user's token.
        final List<String> sent = new CopyOnWriteArrayList<String>();
        // Port 0 lets the system pick a free port.
        HttpServer other = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        other.createContext("/", exchange -> {
            sent.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        other.start();
        try {
            ImageServiceHelper.getInstance(app).loadFBImage("square", "http://localhost:" + other.getAddress().getPort() + "/picture?type=${fbPictureType}");
            driver.waitUntil("the image request", () -> !sent.isEmpty());
        } finally {
            other.stop(0);
        }
        // String.valueOf turns an absent header into "null", so this expects exactly one request
        // with no Authorization header.
        assertEquals(Arrays.asList("null"), sent);
    }
}
