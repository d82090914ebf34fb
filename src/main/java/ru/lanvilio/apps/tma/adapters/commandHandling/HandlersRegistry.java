/*
 * Keeps one process-wide list of CommandResponse handlers and passes each reply Packet to all of
 * them. The same list object serves as the lock, so adding or deleting a handler cannot interleave
 * with a dispatch.
 */
package ru.lanvilio.apps.tma.adapters.commandHandling;

import java.util.LinkedList;
import java.util.List;

import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.CommandResponse;

public class HandlersRegistry {
	
	private final List<CommandResponse> handlers = new LinkedList<CommandResponse>();	
	private static HandlersRegistry theRegistry = null;
	
	public static HandlersRegistry instance() { 
		if(theRegistry == null) theRegistry = new HandlersRegistry();
		return theRegistry;
	}
	
	public void addHandler(CommandResponse handler) {
		synchronized(handlers) {
			handlers.add(handler);
			System.out.println("Handler is added: " + handler);
		}
	}

	public void deleteHandler(CommandResponse handler) {
		synchronized(handlers) {
			if(handlers.remove(handler))
				System.out.println("Handler is deleted: " + handler);
			else
				System.out.println("Handler is NOT deleted: " + handler);
		}
	}

	public void responceReceived(Packet resp) {
		// Every registered handler gets the reply, in the order they were added.
		synchronized(handlers) {
			// Handlers run while the lock is held and the list is being iterated. A handler that
			// adds or deletes handlers from inside this callback enters the reentrant lock on the
			// same thread, and the LinkedList iterator then throws
			// ConcurrentModificationException.
			for (CommandResponse handler : handlers)
				handler.responceReceived(resp);
		}
	}

	/**
	 * Private, so instance() is the only way to obtain the registry.
	 */
	private HandlersRegistry() {}
}
