/*
 * Collects the JSON field names that the handlers read from jobs and protocol configurations, plus
 * the status strings they write back.
 */
package com.valtarex.taf.plugin.vmware.constants;

/**
 * Constants class which holds all the constants required for plugin
 */
public class VMwarePluginConstants {

    private VMwarePluginConstants() {

    }

    public static final String VMWARE = "vmware";
    public static final String PROTOCOL_PROGRAMMATIC_NAME = "protocolProgrammaticName";
    public static final String AGENT = "agent";
    public static final String ADDRESS = "address";
    public static final String ADDRESS_TYPE = "type";
    public static final String PARAMETERS = "parameters";
    public static final String COMMAND = "command";
    public static final String USER_NAME = "username";
    public static final String USER_PASSWORD = "password";
    /**
     * COMMAND_DATA and DATA share one field name: the first names the request node that holds the
     * command, the second the response node that holds the status.
     */
    public static final String COMMAND_DATA = "data";
    public static final String IDENTIFICATION = "identification";
    public static final String DATA = "data";
    public static final String STATUS_MESSAGE = "statusMessage";
    public static final String STATUS = "status";
    /**
     * Job parameters arrive as an array of objects with these two fields and are flattened into
     * one object keyed by the key text.
     */
    public static final String PARAMETER_KEY = "key";
    public static final String PARAMETER_VALUE = "value";
    public static final String PROTOCOL_CONFIGURATION = "protocolConfiguration";
    public static final String COMMUNICATION_PROPERTIES = "communicationProperties";
    public static final String PORT = "port";
    public static final String PARAMETER_DATA = "parameterData";
    /**
     * Written to the response status: Success when the command completes, Failed on an error, and
     * TimedOut when a host operation returns false.
     */
    public static final String COMMAND_EXECUTION_SUCCESS = "Success";
    public static final String COMMAND_EXECUTION_FAILED = "Failed";
    public static final String COMMAND_EXECUTION_TIMED_OUT = "TimedOut";
    /**
     * Keys of the flattened parameters; each one gets a default when it is absent.
     */
    public static final String TARGET_HOST_KEY = "targetHost";
    public static final String FORCE_SHUTDOWN = "forceShutdown";
    public static final String TIMEOUT_KEY = "timeout";
    public static final String IGNORE_CERT = "ignoreCert";
}
