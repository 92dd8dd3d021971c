// Stand-in for Bukkit's Scoreboard: its teams by name.
package org.bukkit.scoreboard;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps only teams by name; Bukkit's Scoreboard also keeps objectives and scores.
 */
public class Scoreboard {
    private final Map<String, Team> teams = new ConcurrentHashMap<>();

    public Team getTeam(String name) {
        return teams.get(name);
    }

    public Team registerNewTeam(String name) {
        Team team = new Team(this);
        if (teams.putIfAbsent(name, team) != null) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        return team;
    }

    public Team getEntryTeam(String entry) {
        for (Team team : teams.values()) {
            if (team.hasEntry(entry)) return team;
        }
        return null;
    }

    void remove(Team team) {
        teams.values().remove(team);
    }
}
