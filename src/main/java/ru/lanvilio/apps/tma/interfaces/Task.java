/*
 * Declares a schedulable unit of work and a shared retry limit of five.
 */
package ru.lanvilio.apps.tma.interfaces;

public interface Task {
	public static final int MAX_RETRIES = 5;
	
	public void 	doTask();
	public String 	toString();
}
