/*
 * Builds the help page on each request: a fixed set of cards on permissions, limits, command
 * blocking, colour formats, security and compatibility. Any pending message from the context comes
 * first, and the result is wrapped in the shared layout and sent as HTML. Only the conflict-mode
 * text is read live from configuration, so it follows the current setting.
 */
package me.samuel.rolemanager.web;

import java.io.IOException;

import me.samuel.rolemanager.RoleManagerPlugin;
import me.samuel.rolemanager.service.SessionService;

/**
 * Renders the web admin help page.
 */
public class HelpController {
    /**
     * Used only to read the permission conflict mode while the page is rendered.
     */
    private final RoleManagerPlugin plugin;
    /**
     * Supplies the card markup and the page shell around the body.
     */
    private final HtmlRenderer renderer;

    public HelpController(RoleManagerPlugin plugin, HtmlRenderer renderer) {
        this.plugin = plugin;
        this.renderer = renderer;
    }

    /**
     * The session is passed through to the layout, which takes the logout form's CSRF token from
     * it.
     */
    public void help(WebContext context, SessionService.Session session) throws IOException {
        // Card bodies are inserted as raw HTML. That is why the colour examples spell "&" as
        // "&amp;", and why literal "<" or "&" in help text must be written as entities.
        String body = context.messageHtml()
                + renderer.card("Permission System", "<p>RoleManager V2 grants and denies Bukkit permission nodes with PermissionAttachment. CAN DO entries are set to true. CANNOT DO entries are set to false.</p><p>Conflict mode is currently <strong>" + plugin.getConfigManager().getPermissionConflictMode().getConfigValue() + "</strong>.</p>")
                + renderer.card("Limitations", "<p>Permissions only work when commands and plugins check Bukkit permissions correctly. OP status, plugins with their own permission systems, other permission plugins, and wrong nodes can change behavior.</p>")
                + renderer.card("Command Restrictions", "<p>The fallback command restriction layer uses PlayerCommandPreprocessEvent. It can block command labels such as op, stop, gamemode, ban, kick, lp, and luckperms when enabled.</p>")
                + renderer.card("Color Formats", "<p>Legacy examples: &amp;c[Admin], &amp;6[VIP]. HEX examples: #22c55e or &amp;#6366f1.</p>")
                + renderer.card("Security", "<p>The web panel uses hashed passwords, session cookies, CSRF tokens, and login rate limiting. It does not include HTTPS. Do not expose it publicly without a firewall, VPN, or reverse proxy.</p>")
                + renderer.card("Compatibility", "<p>RoleManager is Bukkit/Paper/Spigot-only and avoids NMS and CraftBukkit internals. It targets stable APIs for Paper 26.1.2 and Minecraft 1.21.x-compatible servers.</p>");
        // The key "help" makes the layout mark the Help link as active; a different key would
        // highlight another entry or none.
        context.html(renderer.layout("Help", "help", session, body));
    }
}
