// Stand-in for Bukkit's scoreboard Team: prefix, suffix, entries and options.
package org.bukkit.scoreboard;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Team {
    private final Scoreboard board;
    private final Set<String> entries = ConcurrentHashMap.newKeySet();
    private final Map<Option, OptionStatus> options = new ConcurrentHashMap<>();
    private volatile String prefix = "";
    private volatile String suffix = "";
    private volatile boolean registered = true;

    Team(Scoreboard board) {
        this.board = board;
    }

    public String getPrefix() {
        check();
        return prefix;
    }

    public void setPrefix(String value) {
        check();
        // Null is accepted; Bukkit rejects null prefixes and suffixes.
        prefix = value;
    }

    public String getSuffix() {
        check();
        return suffix;
    }

    public void setSuffix(String value) {
        check();
        suffix = value;
    }

    public void addEntry(String entry) {
        check();
        // The entry is not removed from other teams; Bukkit moves it to this one.
        entries.add(entry);
    }

    public boolean hasEntry(String entry) {
        check();
        return entries.contains(entry);
    }

    public void setOption(Option option, OptionStatus status) {
        check();
        options.put(option, status);
    }

    public void unregister() {
        check();
        registered = false;
        board.remove(this);
    }

    private void check() {
        if (!registered) throw new IllegalStateException("Unregistered scoreboard component");
    }

    public enum Option {
        NAME_TAG_VISIBILITY
    }

    public enum OptionStatus {
        ALWAYS
    }
}
