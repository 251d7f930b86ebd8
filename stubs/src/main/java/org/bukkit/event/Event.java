// Stand-in for the Bukkit server API (host): base class of events.
package org.bukkit.event;

/** An event handed to listeners through PluginManager.callEvent. */
public abstract class Event {
    protected Event() {
        this(false);
    }

    /**
     * The flag is ignored in this stub; Bukkit stores it and reports it through isAsynchronous().
     */
    protected Event(boolean isAsync) {
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
