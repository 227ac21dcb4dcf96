// Stand-in for Paper's scheduler: one main thread, 20 ticks a second (a tick is 50 ms).
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private Thread mainThread;
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(task -> {
        this.mainThread = new Thread(task, "Server thread");
        this.mainThread.setDaemon(true);
        return this.mainThread;
    });

    public void runTask(Plugin plugin, Runnable task) {
        this.main.execute(logged(task));
    }

    public ScheduledFuture<?> runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A tick is a fixed 50 ms and the plugin is ignored, so tasks are not cancelled when it is
        // disabled, unlike Bukkit.
        return this.main.scheduleAtFixedRate(logged(task), delay * 50, period * 50, TimeUnit.MILLISECONDS);
    }

    // Runs a task on the main thread and waits for its result
    public <T> T call(Callable<T> task) {
        try {
            return Thread.currentThread() == this.mainThread ? task.call() : this.main.submit(task).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException cause ? cause : new IllegalStateException(e.getCause());
        } catch (Exception e) {
            throw e instanceof RuntimeException cause ? cause : new IllegalStateException(e);
        }
    }

    public void call(Runnable task) {
        call(Executors.callable(task));
    }

    public void shutdown() {
        this.main.shutdownNow();
    }

    // A task that throws is logged, as Paper does, and a timer keeps running
    private static Runnable logged(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        };
    }
}
