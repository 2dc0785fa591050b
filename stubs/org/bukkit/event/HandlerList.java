// Stand-in for the Paper API: the registered event handlers. The server that keeps them sets how a listener is dropped.
package org.bukkit.event;

import java.util.function.Consumer;

public class HandlerList {
    /** Set by the stand-in server's plug-in manager. */
    public static Consumer<Listener> unregister = listener -> {};

    /**
     * Does nothing until the server sets unregister, unlike Paper.
     */
    public static void unregisterAll(Listener listener) { unregister.accept(listener); }
}
