/*
 * A Task whose doTask has an empty body, so running it has no effect.
 */
package ru.lanvilio.apps.tma.tasks;

import ru.lanvilio.apps.tma.interfaces.Task;

public class CheckPortValidTask implements Task {
		
	@Override
	public void doTask() {
	}
}
