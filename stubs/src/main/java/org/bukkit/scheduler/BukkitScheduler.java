// Stand-in for Paper's org.bukkit.scheduler.BukkitScheduler: a task runs once the server has been
// advanced by its delay in ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private record Task(long dueTick, Runnable work) {}

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    public void runTaskLater(Plugin plugin, Runnable work, long delayTicks) {
        tasks.add(new Task(currentTick + Math.max(1, delayTicks), work));
    }

    /** Advances the clock tick by tick, running what falls due in the order it was scheduled. */
    public void advance(long ticks) {
        for (long i = 0; i < ticks; i++) {
            currentTick++;
            List<Task> due = tasks.stream().filter(task -> task.dueTick() <= currentTick).toList();
            tasks.removeAll(due);
            due.forEach(task -> task.work().run());
        }
    }
}
