// Stand-in for the Paper API: whoever runs a command.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    String getName();
    boolean isOp();
    boolean hasPermission(String name);
}
