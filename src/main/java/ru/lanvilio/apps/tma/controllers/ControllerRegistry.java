/*
 * Keeps one process-wide map from an address string to its Controller, reached through instance().
 * Controllers are added and removed by address, looked up singly or as a copied list.
 * shutdownControllers() disengages every registered controller and then empties the map.
 */
package ru.lanvilio.apps.tma.controllers;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.lanvilio.apps.tma.interfaces.Controller;

public class ControllerRegistry
{
    /**
     * A synchronized map; the explicit synchronized blocks lock the same map object that guards
     * its own methods.
     */
    private final Map<String, Controller> registry = Collections.synchronizedMap(new HashMap<String, Controller>());
    private static ControllerRegistry theInstance = null;

    public static ControllerRegistry instance()
    {
        if (theInstance == null)
        {
            theInstance = new ControllerRegistry();
        }

        return theInstance;
    }

    /**
     * A second registration under the same address replaces the earlier controller.
     */
    public void registerController(String address, Controller controller)
    {
        synchronized (registry)
        {
            registry.put(address, controller);
        }
    }

    public void unregisterController(final String address)
    {
        synchronized (registry)
        {
            registry.remove(address);
        }
    }

    public boolean controllerExists(final String address)
    {
        return registry.containsKey(address);
    }

    public Controller getController(final String address)
    {
        return registry.get(address);
    }

    public List<Controller> getControllers()
    {
        // Returns a new list, so callers can iterate or modify it without touching the map.
        return new LinkedList<>(registry.values());
    }

    public void shutdownControllers()
    {
        // A copy, so another thread may register or remove controllers meanwhile.
        for (final Controller controller : getControllers())
        {
            controller.disengageController();
        }

        registry.clear();
    }

    private ControllerRegistry()
    {
    }
}
