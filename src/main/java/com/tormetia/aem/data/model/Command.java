package com.tormetia.aem.data.model;

import com.google.gson.annotations.Expose;

/**
 * A command from the management web service, as the "command" extra LoggingService receives:
 * {"command": "status" | "heartbeat" | "sync_logs" | "compliance"}.
 */
public class Command {
    @Expose
    private String command;

    public String getCommand() {
        return command;
    }
}
