// Stand-in for the Paper API: something that happens on the server, which listeners hear of.
package org.bukkit.event;

public abstract class Event {
}
