// Stand-in for Paper's org.bukkit.event.Event: the stand-in dispatches by handler parameter type, so no HandlerList.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }
}
