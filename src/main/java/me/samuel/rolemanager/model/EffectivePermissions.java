/*
 * Holds a snapshot of a player's resolved permissions: the final node-to-boolean map, the source
 * recorded for each node, and flags and counts describing how resolution ran. The constructor
 * copies the given maps and list, then makes one pass over the copied final map to derive the
 * allowed and denied sets and one readable source line per node. Because of that, the derived
 * views always agree with the final map. Getters hand out unmodifiable views, so callers can read
 * the snapshot but not change it.
 */
package me.samuel.rolemanager.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EffectivePermissions {
    private final Set<String> allowedPermissions;
    private final Set<String> deniedPermissions;
    /**
     * The LinkedHashMap copy keeps the caller's iteration order, and that order fixes the order of
     * the allowed, denied and description collections.
     */
    private final Map<String, Boolean> finalPermissions;
    /**
     * Keyed by permission node. A node with no entry here gets no source suffix in its description
     * line.
     */
    private final Map<String, String> contributors;
    /**
     * One line per final node. For example, node "example.fly" set to true with contributor
     * "admin" gives "example.fly = true (admin)".
     */
    private final List<String> sourceDescriptions;
    private final PermissionConflictMode conflictMode;
    private final List<String> assignedRoleIds;
    private final String primaryRoleId;
    private final boolean attachmentActive;
    private final boolean wildcardExpansionEnabled;
    private final boolean wildcardFound;
    private final boolean knownPermissionsExpanded;
    private final boolean ownerGrantApplied;
    private final int expandedPermissionCount;
    private final long lastRefreshTime;

    public EffectivePermissions(Map<String, Boolean> finalPermissions, Map<String, String> contributors, PermissionConflictMode conflictMode) {
        // The short form uses an empty role-id list and an empty primary role. It sets every flag
        // false and both the expanded count and the refresh time to zero.
        this(finalPermissions, contributors, conflictMode, List.of(), "", false, false, false, false, false, 0, 0L);
    }

    public EffectivePermissions(Map<String, Boolean> finalPermissions,
                                Map<String, String> contributors,
                                PermissionConflictMode conflictMode,
                                List<String> assignedRoleIds,
                                String primaryRoleId,
                                boolean attachmentActive,
                                boolean wildcardExpansionEnabled,
                                boolean wildcardFound,
                                boolean knownPermissionsExpanded,
                                boolean ownerGrantApplied,
                                int expandedPermissionCount,
                                long lastRefreshTime) {
        this.finalPermissions = new LinkedHashMap<>(finalPermissions);
        this.contributors = new LinkedHashMap<>(contributors);
        this.conflictMode = conflictMode;
        this.assignedRoleIds = new ArrayList<>(assignedRoleIds);
        // A null primary role is stored as an empty string, so getPrimaryRoleId never returns
        // null.
        this.primaryRoleId = primaryRoleId == null ? "" : primaryRoleId;
        this.attachmentActive = attachmentActive;
        this.wildcardExpansionEnabled = wildcardExpansionEnabled;
        this.wildcardFound = wildcardFound;
        this.knownPermissionsExpanded = knownPermissionsExpanded;
        this.ownerGrantApplied = ownerGrantApplied;
        this.expandedPermissionCount = expandedPermissionCount;
        this.lastRefreshTime = lastRefreshTime;
        this.allowedPermissions = new LinkedHashSet<>();
        this.deniedPermissions = new LinkedHashSet<>();
        this.sourceDescriptions = new ArrayList<>();

        // Iterates the private copy, so later edits to the caller's map cannot desynchronise the
        // derived sets. Values must be non-null, because each one is unboxed here.
        for (Map.Entry<String, Boolean> entry : this.finalPermissions.entrySet()) {
            if (entry.getValue()) allowedPermissions.add(entry.getKey());
            else deniedPermissions.add(entry.getKey());
            String contributor = this.contributors.get(entry.getKey());
            sourceDescriptions.add(entry.getKey() + " = " + entry.getValue() + (contributor == null ? "" : " (" + contributor + ")"));
        }
    }

    /**
     * Same as getFinalPermissions.
     */
    public Map<String, Boolean> getPermissions() { return getFinalPermissions(); }
    public Set<String> getAllowedPermissions() { return Collections.unmodifiableSet(allowedPermissions); }
    public Set<String> getDeniedPermissions() { return Collections.unmodifiableSet(deniedPermissions); }
    public Map<String, Boolean> getFinalPermissions() { return Collections.unmodifiableMap(finalPermissions); }
    public Map<String, String> getContributors() { return Collections.unmodifiableMap(contributors); }
    public List<String> getSourceDescriptions() { return Collections.unmodifiableList(sourceDescriptions); }
    public PermissionConflictMode getConflictMode() { return conflictMode; }
    public List<String> getAssignedRoleIds() { return Collections.unmodifiableList(assignedRoleIds); }
    public String getPrimaryRoleId() { return primaryRoleId; }
    public boolean isAttachmentActive() { return attachmentActive; }
    public boolean isWildcardExpansionEnabled() { return wildcardExpansionEnabled; }
    public boolean isWildcardFound() { return wildcardFound; }
    public boolean isKnownPermissionsExpanded() { return knownPermissionsExpanded; }
    public boolean isOwnerGrantApplied() { return ownerGrantApplied; }
    public int getExpandedPermissionCount() { return expandedPermissionCount; }
    public long getLastRefreshTime() { return lastRefreshTime; }
    /**
     * Each node lands in exactly one of the two sets, so countAllowed plus countDenied equals the
     * size of the final map.
     */
    public long countAllowed() { return allowedPermissions.size(); }
    public long countDenied() { return deniedPermissions.size(); }
}
