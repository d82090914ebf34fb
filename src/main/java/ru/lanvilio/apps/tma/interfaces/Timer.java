package ru.lanvilio.apps.tma.interfaces;

/**
 * Two scheduling forms: run as soon as possible, or at an absolute time in epoch milliseconds.
 */
public interface Timer 
{
	/** 
	 * Run task ASAP
	 * @param task
	 * @throws IllegalArgumentException if task is null
	 */
	public void scheduleTask(Task task) throws IllegalArgumentException;
	
	/**
	 * Schedule task to run at particular time
	 * @param execTime a long that represents time in timestamp format (millisec from 01-01-1970)
	 * @param task
	 * @throws IllegalArgumentException	if there is no execution time specified
	 * @throws IllegalArgumentException if task is null
	 */
	public void scheduleTask(long execTime, Task task) throws IllegalArgumentException;
	
	public void removeScheduledTask(long time, Task task);
	
	
}
