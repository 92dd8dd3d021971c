/*
 * Starts and stops the JDK HttpServer that hosts the web panel. start, stop and isRunning are
 * synchronized on the instance, and a non-null server field is the only running flag. Each
 * incoming exchange builds a new WebRouter to handle it.
 */
package me.samuel.rolemanager.web;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.samuel.rolemanager.RoleManagerPlugin;

public class WebServer {
    private final RoleManagerPlugin plugin;
    private HttpServer server;
    private ExecutorService executor;

    public WebServer(RoleManagerPlugin plugin) {
        this.plugin = plugin;
    }

    public synchronized void start() {
        // Does nothing when the server is already running or disabled in config. The address and
        // port are read only here.
        if (isRunning() || !plugin.getConfigManager().isWebEnabled()) return;
        try {
            InetSocketAddress address = new InetSocketAddress(plugin.getConfigManager().getWebBindAddress(), plugin.getConfigManager().getWebPort());
            server = HttpServer.create(address, 32);
            // The four pool threads are daemons, so they never keep the JVM alive.
            executor = Executors.newFixedThreadPool(4, runnable -> {
                Thread thread = new Thread(runnable, "RoleManager-Web");
                thread.setDaemon(true);
                return thread;
            });
            server.setExecutor(executor);
            server.createContext("/", exchange -> new WebRouter(plugin).handle(exchange));
            server.start();
            plugin.getAuditService().log("system", "WEB_SERVER_STARTED", "Web server started at " + address);
            plugin.getLogger().info("Web panel started at http://" + plugin.getConfigManager().getWebBindAddress() + ":" + plugin.getConfigManager().getWebPort());
        } catch (IOException exception) {
            plugin.getLogger().warning("Failed to start web server: " + exception.getMessage());
        }
    }

    public synchronized void stop() {
        if (server != null) {
            // The server stops first, waiting up to one second for open exchanges, before the pool
            // threads are interrupted.
            server.stop(1);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        plugin.getAuditService().log("system", "WEB_SERVER_STOPPED", "Web server stopped");
    }

    public synchronized boolean isRunning() {
        return server != null;
    }
}
