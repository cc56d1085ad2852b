/*
 * Holds message keys, not message text, which the plugin passes to MtpRuntimeException together
 * with an HTTP status and any arguments; the private constructor prevents instantiation.
 */
package com.valtarex.taf.plugin.vmware.constants;

/**
 * Class for storing error messages with respect to plugin.
 */
public class ErrorMessages {

    private ErrorMessages() {
    }

    /**
     * Raised with the rejected command as its argument, just as NOT_AN_ESX_HOST is raised with the
     * agent address.
     */
    public static final String UNSUPPORTED_COMMAND = "taf-plugin-vmware.error.invalid.command";
    public static final String UNABLE_TO_MAKE_REQUEST = "taf-plugin-vmware.error.request.failed";
    public static final String INVALID_PROTOCOL_CONFIGURATION = "taf-plugin-vmware.error.invalid.protocol.configuration";
    public static final String INVALID_PROTOCOL_MISSING_PORT = "taf-plugin-vmware.error.protocol.missing.port";
    public static final String NOT_AN_ESX_HOST = "taf-plugin-vmware.error.not.host.system";
    public static final String HOST_POWERED_OFF = "taf-plugin-vmware.error.host.powered.off";
    public static final String MISSING_CREDENTIALS = "taf-plugin-vmware.error.missing.credentials";
    public static final String REQUEST_INTERRUPTED = "taf-plugin-vmware.error.request.interrupted";
}
