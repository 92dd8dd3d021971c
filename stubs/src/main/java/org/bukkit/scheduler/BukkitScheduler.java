// Stand-in for Bukkit's scheduler: one main server thread runs queued tasks in order.
package org.bukkit.scheduler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final Thread mainThread = new Thread(this::loop, "Server thread");
    private volatile boolean running = true;

    public BukkitScheduler() {
        mainThread.start();
    }

    private void loop() {
        while (running) {
            try {
                queue.take().run();
            } catch (InterruptedException exception) {
                return;
            } catch (RuntimeException exception) {
                exception.printStackTrace();
            }
        }
    }

    public void runTask(Plugin plugin, Runnable task) {
        // The plugin argument is ignored here and in callSyncMethod; Bukkit servers reject a null
        // or disabled plugin.
        queue.add(task);
    }

    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        queue.add(future);
        return future;
    }

    public boolean isMainThread() {
        return Thread.currentThread() == mainThread;
    }

    /** Runs what is already queued, then ends the main thread. */
    public void shutdown() {
        queue.add(() -> running = false);
    }
}
