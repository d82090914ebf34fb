/*
 * Declares a single operation that runs a given Task.
 */
package ru.lanvilio.apps.tma.interfaces;

public interface JobExecutor
{
	public void runTask(Task task);
}
