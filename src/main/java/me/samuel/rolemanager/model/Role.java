package me.samuel.rolemanager.model;

import java.util.ArrayList;
import java.util.List;

import me.samuel.rolemanager.util.TimeUtil;

/**
 * One row of the roles table plus the permission and command lists that RoleService.enrich fills
 * in. The lists start empty, never null.
 */
public class Role {
    private String id;
    private String displayName;
    private String description;
    private String prefix;
    private String suffix;
    private String nameColor;
    private String chatColor;
    private String prefixColorMode;
    private int priority;
    private boolean defaultRole;
    private boolean showInChat;
    private boolean showInNametag;
    private boolean showInTab;
    private boolean showInJoinLeave;
    private long createdAt;
    private long updatedAt;
    private List<String> allowPermissions = new ArrayList<>();
    private List<String> denyPermissions = new ArrayList<>();
    private List<String> allowedCommands = new ArrayList<>();
    private List<String> blockedCommands = new ArrayList<>();

    public Role(String id, String displayName, String description, String prefix, String suffix, String nameColor, String chatColor,
                String prefixColorMode, int priority, boolean defaultRole, boolean showInChat, boolean showInNametag, boolean showInTab,
                boolean showInJoinLeave, long createdAt, long updatedAt) {
        this.id = id;
        this.displayName = displayName;
        this.description = description;
        this.prefix = prefix;
        this.suffix = suffix;
        this.nameColor = nameColor;
        this.chatColor = chatColor;
        this.prefixColorMode = prefixColorMode;
        this.priority = priority;
        this.defaultRole = defaultRole;
        this.showInChat = showInChat;
        this.showInNametag = showInNametag;
        this.showInTab = showInTab;
        this.showInJoinLeave = showInJoinLeave;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    /**
     * A new role with the roles table's column defaults. The display name starts as the id, since
     * that column has no default.
     */
    public static Role create(String id) {
        long now = TimeUtil.now();
        return new Role(id, id, "", "", "", "&f", "&f", "legacy", 0, false, true, true, true, true, now, now);
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getPrefix() { return prefix; }
    public void setPrefix(String prefix) { this.prefix = prefix; }
    public String getSuffix() { return suffix; }
    public void setSuffix(String suffix) { this.suffix = suffix; }
    public String getNameColor() { return nameColor; }
    public void setNameColor(String nameColor) { this.nameColor = nameColor; }
    public String getChatColor() { return chatColor; }
    public void setChatColor(String chatColor) { this.chatColor = chatColor; }
    public String getPrefixColorMode() { return prefixColorMode; }
    public void setPrefixColorMode(String prefixColorMode) { this.prefixColorMode = prefixColorMode; }
    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; }
    public boolean isDefaultRole() { return defaultRole; }
    public void setDefaultRole(boolean defaultRole) { this.defaultRole = defaultRole; }
    public boolean isShowInChat() { return showInChat; }
    public void setShowInChat(boolean showInChat) { this.showInChat = showInChat; }
    public boolean isShowInNametag() { return showInNametag; }
    public void setShowInNametag(boolean showInNametag) { this.showInNametag = showInNametag; }
    public boolean isShowInTab() { return showInTab; }
    public void setShowInTab(boolean showInTab) { this.showInTab = showInTab; }
    public boolean isShowInJoinLeave() { return showInJoinLeave; }
    public void setShowInJoinLeave(boolean showInJoinLeave) { this.showInJoinLeave = showInJoinLeave; }
    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }
    public long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }
    public List<String> getAllowPermissions() { return allowPermissions; }
    public void setAllowPermissions(List<String> allowPermissions) { this.allowPermissions = allowPermissions; }
    public List<String> getDenyPermissions() { return denyPermissions; }
    public void setDenyPermissions(List<String> denyPermissions) { this.denyPermissions = denyPermissions; }
    public List<String> getAllowedCommands() { return allowedCommands; }
    public void setAllowedCommands(List<String> allowedCommands) { this.allowedCommands = allowedCommands; }
    public List<String> getBlockedCommands() { return blockedCommands; }
    public void setBlockedCommands(List<String> blockedCommands) { this.blockedCommands = blockedCommands; }
}
