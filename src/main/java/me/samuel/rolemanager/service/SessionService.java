/*
 * Keeps admin web sessions and per-IP login failure counts in two concurrent in-memory maps, so
 * both are lost with this object. Sessions are keyed by a random URL-safe token, expire after a
 * period without access, and are removed lazily by getSession or in bulk by cleanup. Failures are
 * counted in fixed windows per IP: recordLoginFailure creates and increments them, isRateLimited
 * only reads them, and clearLoginFailures drops one.
 */
package me.samuel.rolemanager.service;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Simple in-memory admin sessions.
 */
public class SessionService {
    public static final String COOKIE_NAME = "RM_SESSION";
    public static final String LEGACY_COOKIE_NAME = "rmSession";

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, LoginWindow> loginWindows = new ConcurrentHashMap<>();

    public Session createSession(String username, int timeoutMinutes, boolean forcePasswordChange) {
        // ID and CSRF token are separate 32-byte random values, each 43 characters of unpadded
        // URL-safe Base64.
        Session session = new Session(randomToken(32), randomToken(32), username, timeoutMinutes, forcePasswordChange);
        sessions.put(session.getId(), session);
        return session;
    }

    public Session getSession(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        // Lookup trims the ID, while destroySession removes by the exact string given.
        String normalized = id.trim();
        Session session = sessions.get(normalized);
        if (session == null || session.isExpired()) {
            // An expired session is removed when looked up; a live one has its expiry pushed back
            // by touch.
            sessions.remove(normalized);
            return null;
        }
        session.touch();
        return session;
    }

    public void destroySession(String id) {
        if (id != null) {
            sessions.remove(id);
        }
    }

    public void cleanup() {
        Iterator<Map.Entry<String, Session>> iterator = sessions.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue().isExpired()) {
                iterator.remove();
            }
        }
    }

    /**
     * Counts one failure and returns whether the limit is reached; compute updates each key
     * atomically, and a null IP shares the "unknown" bucket. With maxAttempts 5 and windowSeconds
     * 60, the fifth failure within 60 s of the first returns true; a failure after resetAt starts
     * over at 1.
     */
    public boolean recordLoginFailure(String ip, int maxAttempts, int windowSeconds) {
        long now = System.currentTimeMillis();
        LoginWindow window = loginWindows.compute(ip == null ? "unknown" : ip, (key, existing) -> {
            if (existing == null || now > existing.resetAt) {
                return new LoginWindow(1, now + (windowSeconds * 1000L));
            }
            existing.attempts++;
            return existing;
        });
        return window.attempts >= Math.max(1, maxAttempts);
    }

    /**
     * True only while the window is still open; an expired window stays in the map until a later
     * failure or clear replaces it.
     */
    public boolean isRateLimited(String ip, int maxAttempts, int windowSeconds) {
        long now = System.currentTimeMillis();
        LoginWindow window = loginWindows.get(ip == null ? "unknown" : ip);
        return window != null && now <= window.resetAt && window.attempts >= Math.max(1, maxAttempts);
    }

    public void clearLoginFailures(String ip) {
        loginWindows.remove(ip == null ? "unknown" : ip);
    }

    private String randomToken(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    public int activeSessionCount() {
        cleanup();
        return sessions.size();
    }

    /**
     * attempts changes only inside compute, and resetAt is fixed when the window is created, so
     * later failures do not extend it.
     */
    private static class LoginWindow {
        private int attempts;
        private final long resetAt;

        private LoginWindow(int attempts, long resetAt) {
            this.attempts = attempts;
            this.resetAt = resetAt;
        }
    }

    public static class Session {
        private final String id;
        private final String csrfToken;
        private final String username;
        private final long timeoutMillis;
        /**
         * volatile so values written on one request thread are seen by others.
         */
        private volatile long lastAccess;
        private volatile boolean forcePasswordChange;

        private Session(String id, String csrfToken, String username, int timeoutMinutes, boolean forcePasswordChange) {
            this.id = id;
            this.csrfToken = csrfToken;
            this.username = username;
            // Timeouts below one minute become one; 30 minutes gives 1_800_000 ms.
            this.timeoutMillis = Math.max(1, timeoutMinutes) * 60_000L;
            this.lastAccess = System.currentTimeMillis();
            this.forcePasswordChange = forcePasswordChange;
        }

        public String getId() {
            return id;
        }

        public String getCsrfToken() {
            return csrfToken;
        }

        public String getUsername() {
            return username;
        }

        public boolean isForcePasswordChange() {
            return forcePasswordChange;
        }

        public void setForcePasswordChange(boolean forcePasswordChange) {
            this.forcePasswordChange = forcePasswordChange;
        }

        private void touch() {
            this.lastAccess = System.currentTimeMillis();
        }

        private boolean isExpired() {
            return System.currentTimeMillis() - lastAccess > timeoutMillis;
        }
    }
}
