/*
 * Declares a callback that receives a command's response for reporting.
 */
package ru.lanvilio.apps.tma.interfaces;

import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.CommandResponse;

public interface ReportReceiver {
	public void report(CommandResponse response);
}
