/*
 * Forwards each role-permission web route (view, allow, deny, remove, clear) to the corresponding
 * permission handler on RolesController without adding behaviour. Checks, service calls and page
 * rendering all happen in RolesController, so this class only fixes which handler backs each
 * route.
 */
package me.samuel.rolemanager.web;

import java.io.IOException;

import me.samuel.rolemanager.service.SessionService;

public class RolePermissionsController {
    /**
     * The single RolesController that handles every delegated call.
     */
    private final RolesController rolesController;

    public RolePermissionsController(RolesController rolesController) {
        this.rolesController = rolesController;
    }

    public void permissions(WebContext context, SessionService.Session session) throws IOException {
        rolesController.permissions(context, session);
    }

    public void allow(WebContext context, SessionService.Session session) throws IOException {
        rolesController.permissionAllow(context, session);
    }

    public void deny(WebContext context, SessionService.Session session) throws IOException {
        rolesController.permissionDeny(context, session);
    }

    public void remove(WebContext context, SessionService.Session session) throws IOException {
        rolesController.permissionRemove(context, session);
    }

    public void clear(WebContext context, SessionService.Session session) throws IOException {
        rolesController.permissionClear(context, session);
    }
}
