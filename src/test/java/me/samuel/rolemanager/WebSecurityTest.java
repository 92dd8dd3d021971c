/*
 * Checks the web panel's session handling and login rate limit against a running ServerHarness.
 * One test ages a session past its idle timeout by writing its lastAccess field through
 * reflection. The other counts failed logins against the limit kept for 127.0.0.1. Each test
 * starts its own server in a fresh temporary folder, and stop closes it afterwards.
 */
package me.samuel.rolemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;

import me.samuel.rolemanager.service.SessionService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sessions and the login rate limit of the web panel. */
class WebSecurityTest {
    @TempDir
    Path folder;
    ServerHarness server;

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void idleSessionExpiresAfterTheTimeout() throws Exception {
        server = ServerHarness.start(folder, "session-timeout-minutes: 30", "session-timeout-minutes: 2");
        server.login();
        assertEquals(200, server.get("/roles").statusCode());
        SessionService.Session session = server.plugin().getSessionService().getSession(server.cookie);
        Field lastAccess = SessionService.Session.class.getDeclaredField("lastAccess");
        lastAccess.setAccessible(true);
        // Ages the session to 119 s, one second inside a two-minute (120 000 ms) timeout;
        // setAccessible lets the test write the field directly.
        lastAccess.setLong(session, System.currentTimeMillis() - 119_000);
        assertEquals(200, server.get("/roles").statusCode(), "still inside the timeout, and the visit extends it");
        // The visit above refreshed lastAccess, so the session has to be aged again; 121 s is one
        // second past the limit, so the request is redirected to / and the session is dropped.
        lastAccess.setLong(session, System.currentTimeMillis() - 121_000);
        assertEquals("/", server.get("/roles").headers().firstValue("Location").orElse(""));
        assertEquals(0, server.plugin().getSessionService().activeSessionCount());
    }

    @Test
    void successfulLoginClearsFailuresAndTheOldCookieNameIsAccepted() throws Exception {
        server = ServerHarness.start(folder, "login-rate-limit-attempts: 5", "login-rate-limit-attempts: 3");
        server.post("/login", "username", "admin", "password", "bad");
        server.post("/login", "username", "admin", "password", "bad");
        // A wrong username still counts as a failure, making three, the limit set above, so the
        // correct login that follows is refused.
        server.post("/login", "username", "nobody", "password", server.firstPassword());
        server.post("/login", "username", "admin", "password", server.firstPassword());
        assertTrue(server.cookie.isEmpty(), "the third failure, with a wrong name, reached the limit");
        server.plugin().getSessionService().clearLoginFailures("127.0.0.1");
        server.post("/login", "username", "admin", "password", "bad");
        server.post("/login", "username", "admin", "password", "bad");
        // Two failures and then a success; the name with spaces around it still logs in.
        server.post("/login", "username", " admin ", "password", server.firstPassword());
        assertFalse(server.cookie.isEmpty());
        server.cookie = "";
        // Had the last success not reset the count, these two failures would bring it to four and
        // the next login would be refused.
        server.post("/login", "username", "admin", "password", "bad");
        server.post("/login", "username", "admin", "password", "bad");
        server.post("/login", "username", "admin", "password", server.firstPassword());
        String session = server.cookie;
        assertFalse(session.isEmpty(), "the successful login reset the count");
        server.cookie = "";
        String page = server.http("/change-password", "rmSession=" + session);
        assertTrue(page.contains("You must change the default password"));
    }
}
