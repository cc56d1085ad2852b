/*
 * Maps a command string, or a JSON node holding one, to one of the supported actions and rejects
 * anything else with a bad-request error.
 */
package com.valtarex.taf.plugin.vmware.constants;

import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpStatus;

/**
 * Enum for Command Action which has execute for specific command.
 */
public enum CommandAction {

    SHUTDOWN("shutdown"), REBOOT("reboot"), TEST("test");

    private String command;

    private static final Map<String, CommandAction> commandsMap;

    static {
        commandsMap = new HashMap<>();
        for (CommandAction action : CommandAction.values()) {
            // Keys come from toString, which returns the constructor string, lowercased, so the
            // map holds "shutdown", "reboot" and "test".
            commandsMap.put(action.toString().toLowerCase(), action);
        }
    }

    CommandAction(String command) {
        this.command = command;
    }

    public static CommandAction getCommandAction(String command) {
        // Lookup is case-insensitive: "Reboot" lowercases to "reboot" and returns REBOOT, while
        // "restart" has no entry and throws.
        CommandAction action = commandsMap.get(command.toLowerCase());
        if (action == null) {
            throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, ErrorMessages.UNSUPPORTED_COMMAND, command);
        }
        return action;
    }
    
    public static CommandAction getCommandAction(JsonNode command) {
        if (command == null) {
            throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, ErrorMessages.UNSUPPORTED_COMMAND, command);
        }
        // A MissingNode from path() is not null; its text finds no entry, so the string overload
        // rejects it.
        return getCommandAction(command.asText());
    }

    @Override
    public String toString() {
        return command;
    }
}
