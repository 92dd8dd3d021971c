/*
 * Keeps one web password as a cost-12 bcrypt hash in settings storage, along with two flags stored
 * as text: whether the password is still the generated default, and whether a change must be
 * forced. ensureInitialized creates the hash on first use, and checkPassword then compares
 * candidates against it. setPassword replaces the hash and clears both flags. The readers treat a
 * missing flag as true, so an unset flag leans toward demanding a change.
 */
package me.samuel.rolemanager.service;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Base64;

import me.samuel.rolemanager.database.SettingsDao;
import me.samuel.rolemanager.util.ValidationUtil;

import org.mindrot.jbcrypt.BCrypt;

public class PasswordService {
    /**
     * These settings keys hold the hash and two flags, which are written only as the strings
     * "true" or "false".
     */
    private static final String PASSWORD_HASH = "web.password_hash";
    private static final String DEFAULT_PASSWORD = "web.default_password";
    private static final String FORCE_PASSWORD_CHANGE = "web.force_password_change";

    private final SettingsDao settingsDao;

    public PasswordService(SettingsDao settingsDao) {
        this.settingsDao = settingsDao;
    }

    /**
     * On first run, stores a cost-12 bcrypt hash of a random password, marks it as default with a
     * forced change and returns it for the console; otherwise returns null. If a hash exists but
     * the force flag is missing, the flag copies the default flag, and a missing default flag
     * counts as true.
     */
    public String ensureInitialized() throws SQLException {
        if (settingsDao.get(PASSWORD_HASH) == null) {
            // Twelve random bytes are 96 bits, which encode to exactly 16 URL-safe Base64
            // characters with no padding, so the generated password contains no '+', '/' or '='.
            byte[] random = new byte[12];
            new SecureRandom().nextBytes(random);
            String password = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
            settingsDao.set(PASSWORD_HASH, BCrypt.hashpw(password, BCrypt.gensalt(12)));
            settingsDao.set(DEFAULT_PASSWORD, "true");
            settingsDao.set(FORCE_PASSWORD_CHANGE, "true");
            return password;
        } else if (settingsDao.get(FORCE_PASSWORD_CHANGE) == null) {
            settingsDao.set(FORCE_PASSWORD_CHANGE, settingsDao.getOrDefault(DEFAULT_PASSWORD, "true"));
        }
        return null;
    }

    public boolean checkPassword(String password) throws SQLException {
        String hash = settingsDao.get(PASSWORD_HASH);
        // A null candidate is checked as the empty string so checkpw never receives null. While no
        // hash is stored, every candidate fails.
        return hash != null && BCrypt.checkpw(password == null ? "" : password, hash);
    }

    public void setPassword(String password) throws SQLException {
        // Validation runs before any write, so a rejected password leaves the hash and both flags
        // unchanged.
        if (!ValidationUtil.isValidPassword(password)) {
            throw new IllegalArgumentException("Password must be at least 6 characters and not be a common weak password.");
        }
        // The hash is written before the flags, so if this write throws SQLException the flags
        // keep their previous values.
        settingsDao.set(PASSWORD_HASH, BCrypt.hashpw(password, BCrypt.gensalt(12)));
        settingsDao.set(DEFAULT_PASSWORD, "false");
        settingsDao.set(FORCE_PASSWORD_CHANGE, "false");
    }

    public boolean isDefaultPassword() throws SQLException {
        // Boolean.parseBoolean ignores case and returns false for anything other than "true", so
        // only a missing setting or a stored "true" reads as a default password.
        return Boolean.parseBoolean(settingsDao.getOrDefault(DEFAULT_PASSWORD, "true"));
    }

    public boolean hasPasswordHash() throws SQLException {
        return settingsDao.get(PASSWORD_HASH) != null;
    }

    public boolean isForcePasswordChangeRequired() throws SQLException {
        // This uses the same parse rule as isDefaultPassword: an absent flag forces a change, and
        // any stored text other than "true" does not.
        return Boolean.parseBoolean(settingsDao.getOrDefault(FORCE_PASSWORD_CHANGE, "true"));
    }

    public void setForcePasswordChangeRequired(boolean required) throws SQLException {
        settingsDao.set(FORCE_PASSWORD_CHANGE, Boolean.toString(required));
    }
}
