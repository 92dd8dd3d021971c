/*
 * Forwards each role command-restriction web route to the matching handler on RolesController,
 * adding no logic of its own. The routing layer can bind these routes to a dedicated object while
 * all validation, CSRF handling and rendering stay in RolesController.
 */
package me.samuel.rolemanager.web;

import java.io.IOException;

import me.samuel.rolemanager.service.SessionService;

public class RoleCommandsController {
    /**
     * The shared RolesController that does the actual work for every method here.
     */
    private final RolesController rolesController;

    public RoleCommandsController(RolesController rolesController) {
        this.rolesController = rolesController;
    }

    public void commands(WebContext context, SessionService.Session session) throws IOException {
        rolesController.commands(context, session);
    }

    public void allow(WebContext context, SessionService.Session session) throws IOException {
        rolesController.commandAllow(context, session);
    }

    public void block(WebContext context, SessionService.Session session) throws IOException {
        rolesController.commandBlock(context, session);
    }

    public void remove(WebContext context, SessionService.Session session) throws IOException {
        rolesController.commandRemove(context, session);
    }

    public void clear(WebContext context, SessionService.Session session) throws IOException {
        rolesController.commandClear(context, session);
    }
}
