// Stand-in for Folia's ScheduledTask: the handle a Folia scheduler hands to its task.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
}
