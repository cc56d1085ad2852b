/*
 * Runs a shutdown, reboot or test command against a VMware host reached through its SDK endpoint,
 * and reports the outcome as JSON. onExecuteCommand validates the agent's protocol configuration,
 * resolves the command, opens a ServiceInstance session and flattens the job parameters before it
 * touches the host. It then finds the target HostSystem, optionally shuts the host's virtual
 * machines down through VirtualMachineManager, and hands the host operation to HostMachineManager.
 * Errors up to the parameter step leave as exceptions; later remote and plugin errors become a
 * Failed status in the response.
 */
package com.valtarex.taf.plugin.vmware.handlers;

import static com.valtarex.taf.plugin.vmware.constants.VMwarePluginConstants.*;

import com.valtarex.mtp.core.generic.handlers.OnExecuteCommand;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.mtp.core.trustmanager.service.ReloadableTrustManagerFactory;
import com.valtarex.taf.plugin.vmware.constants.CommandAction;
import com.valtarex.taf.plugin.vmware.constants.ErrorMessages;
import com.valtarex.taf.plugin.vmware.service.HostMachineManager;
import com.valtarex.taf.plugin.vmware.service.VirtualMachineManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.vmware.vim25.HostSystemPowerState;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.ws.CustomSSLTrustContextCreator;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

public class ExecuteCommandHandler implements OnExecuteCommand {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExecuteCommandHandler.class);

    private static final String HOST_SYSTEM_KEY = "HostSystem";
    private static final String API_URL_FORMAT = "https://{0}:{1}/sdk";
    private static final String IPV6_URL_FORMAT = "https://[{0}]:{1}/sdk";
    private static final String IPV6_TAG = "IPv6";
    /**
     * Any timeout below this floor, whether given or defaulted, is replaced by 60.
     */
    private static final int MIN_WAIT_TIME = 15;

    @Autowired
    private VMwareProtocolConfigurationHandler configurationHandler;

    @Autowired
    private VirtualMachineManager vmManager;

    @Autowired
    private HostMachineManager hostManager;

    @Autowired
    private ReloadableTrustManagerFactory trustFactory;

    /**
     * Used as both the connect and the read timeout of every ServiceInstance opened here.
     */
    private static final int CONNECTION_TIMEOUT = 10 * 1000;// 10 seconds

    @Override
    public ObjectNode onExecuteCommand(JsonNode job) {

        LOGGER.debug("Started Job with data : {}", job);
        // The job must carry a parameterData object; the agent node under it supplies the address,
        // the protocol configuration and the default timeout.
        ObjectNode parameterData = (ObjectNode) job.get(PARAMETER_DATA);
        ObjectNode response = JsonNodeFactory.instance.objectNode();
        ObjectNode dataNode = JsonNodeFactory.instance.objectNode();
        JsonNode agent = parameterData.path(AGENT);

        JsonNode protocolConfiguration = agent.path(PROTOCOL_CONFIGURATION);

        // These steps run outside the try below, so a bad configuration, an unknown command or a
        // failed connection leaves this method as an MtpRuntimeException instead of producing a
        // Failed status.
        configurationHandler.validateProtocolConfigurationForCommand(protocolConfiguration);

        JsonNode command = parameterData.path(COMMAND_DATA).path(COMMAND);
        CommandAction action = CommandAction.getCommandAction(command);

        // The certificate choice comes from protocolConfiguration.vmware.ignoreCert and defaults
        // to false, which selects the trust-factory path.
        boolean ignoreCert = protocolConfiguration.path(VMWARE).path(IGNORE_CERT).asBoolean(false);

        InventoryNavigator inventoryNavigator = connectAndGetInventoryNavigator(agent,ignoreCert);

        JsonNode flatParam = convertParametersToFlatObjectAndValidate((ArrayNode) parameterData.findValue(PARAMETERS),
                agent);

        // Both values are present because the flattening step fills in defaults; for example, a
        // timeout of 10 has already been raised to 60.
        int timeout = flatParam.get(TIMEOUT_KEY).asInt();
        boolean forceShutdown = flatParam.get(FORCE_SHUTDOWN).asBoolean();

        HostSystem host = null;
        try {
            // The host is looked up inside the try so that a missing host becomes a Failed status;
            // host stays null if the lookup throws.
            host = getTargetHostSystem(inventoryNavigator, parameterData.get(AGENT), flatParam);

            boolean isCompletedSuccessfully;
            switch (action) {
            // Shutdown and reboot first refuse a powered-off host and, unless forced, stop its
            // VMs; a false result from the host manager is reported as TimedOut.
            case SHUTDOWN:
                shutdownVMsIfRequired(host, forceShutdown, timeout);

                isCompletedSuccessfully = hostManager.shutdownHost(host, timeout);
                break;

            case REBOOT:
                shutdownVMsIfRequired(host, forceShutdown, timeout);

                isCompletedSuccessfully = hostManager.rebootHost(host, timeout);
                break;
            case TEST:
                // Test only proves that the connection and the host lookup succeed; nothing on the
                // host is changed.
                isCompletedSuccessfully = true;
                break;
            default:
                // Not possible
                throw new IllegalArgumentException("Not Possible.");
            }

            if (isCompletedSuccessfully) {
                dataNode.set(STATUS, new TextNode(COMMAND_EXECUTION_SUCCESS));
            } else {
                dataNode.set(STATUS, new TextNode(COMMAND_EXECUTION_TIMED_OUT));
            }

        } catch (RemoteException | MtpRuntimeException e) {
            // Only RemoteException and MtpRuntimeException are caught here; other runtime
            // exceptions propagate, although the finally block still runs.
            LOGGER.error("Command request failed.", e);
            dataNode.set(STATUS, new TextNode(COMMAND_EXECUTION_FAILED));
            if (e.getMessage() != null) {
                dataNode.set(STATUS_MESSAGE, new TextNode(e.getMessage()));
            }
        } finally {
            if (host != null) {
                // Logging out uses the host's connection, so it happens only once a host has been
                // found.
                host.getServerConnection().logout();
            }
        }

        // The response echoes the request's agent node next to the status data.
        response.set(AGENT, parameterData.get(AGENT));
        response.set(DATA, dataNode);

        LOGGER.debug("About to finish with result data {}", response);

        return response;
    }

    /**
     * Turns the [{key, value}] parameter array into one object and fills in targetHost, timeout,
     * forceShutdown and ignoreCert when they are absent. A repeated key keeps its last value, and
     * with no array at all only the defaults are present.
     */
    JsonNode convertParametersToFlatObjectAndValidate(ArrayNode parameters, JsonNode agent) {
        ObjectNode flatParams = JsonNodeFactory.instance.objectNode();

        if (parameters != null) {
            for (JsonNode parameter : parameters) {
                flatParams.set(parameter.get(PARAMETER_KEY).asText(), parameter.get(PARAMETER_VALUE));
            }
        }

        // Ensure that the required parameters are set

        // 1. targetHost

        if (flatParams.get(TARGET_HOST_KEY) == null) {
            // findValue searches the whole agent tree and takes the first address field, the same
            // field that is used to build the URL.
            flatParams.set(TARGET_HOST_KEY, agent.findValue(ADDRESS));
        }

        // 2. timeout

        if (flatParams.get(TIMEOUT_KEY) == null) {
            flatParams.set(TIMEOUT_KEY, agent.findValue(TIMEOUT_KEY));
        }

        // This check runs after the default, so a missing or non-numeric timeout (asInt 0) also
        // becomes 60, while "30" parses to 30 and stays.
        if (flatParams.get(TIMEOUT_KEY).asInt() < MIN_WAIT_TIME) {
            flatParams.set(TIMEOUT_KEY, new IntNode(60));
        }

        // 3. forceShutdown

        if (flatParams.get(FORCE_SHUTDOWN) == null) {
            // forceShutdown defaults to false, so VMs are shut down before a host shutdown or
            // reboot.
            flatParams.set(FORCE_SHUTDOWN, BooleanNode.FALSE);
        }

        //4. ignoreCert
        
        if (flatParams.get(IGNORE_CERT) == null) {
            flatParams.set(IGNORE_CERT, BooleanNode.FALSE);
        }
        
        LOGGER.debug("Generated Parameters: {}", flatParams);
        return flatParams;
    }

    /**
     * Opens a session with the username and password found in the protocol configuration and
     * returns a navigator rooted at the inventory's root folder; URL and remote failures are
     * rethrown as an internal-server-error MtpRuntimeException.
     */
    InventoryNavigator connectAndGetInventoryNavigator(JsonNode agent, boolean ignoreCert) {

        JsonNode protocolConfiguration = agent.get(PROTOCOL_CONFIGURATION);
        String username = protocolConfiguration.findValue(USER_NAME).asText();
        String password = protocolConfiguration.findValue(USER_PASSWORD).asText();
        try {
            URL url = generateURL(agent);

            ServiceInstance instance;
            
            if(ignoreCert) {
                // With ignoreCert set, true is passed as the constructor's ignore-certificate
                // flag.
                instance = new ServiceInstance(url, username, password, true, CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
            }else {
                // Reset the flag so that the SSL context gets reloaded
                CustomSSLTrustContextCreator.setContextAlreadyCreated(false);
                // Otherwise the server certificate is checked against what the reloadable trust
                // factory supplies.
                instance = new ServiceInstance(url, username, password, trustFactory.get(), CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
            }

            return new InventoryNavigator(instance.getRootFolder());
        } catch (MalformedURLException | RemoteException e) {
            throw new MtpRuntimeException(e, HttpStatus.INTERNAL_SERVER_ERROR, ErrorMessages.UNABLE_TO_MAKE_REQUEST);
        }
    }

    URL generateURL(JsonNode agent) throws MalformedURLException {

        String address = agent.findValue(ADDRESS).asText();
        // The port is read as text, so MessageFormat inserts it as it is rather than formatting it
        // as a number.
        String port = agent.get(PROTOCOL_CONFIGURATION).findValue(PORT).asText();
        String type = agent.findValue(ADDRESS_TYPE).asText();
        if (IPV6_TAG.equalsIgnoreCase(type)) {
            return new URL(MessageFormat.format(IPV6_URL_FORMAT, address, port));
        } else {
            return new URL(MessageFormat.format(API_URL_FORMAT, address, port));
        }

    }

    /**
     * When the target equals the agent's own address, the agent is taken to be the host, so the
     * first HostSystem in the inventory is used; otherwise the host is searched for by name, and
     * either failure is reported with the agent's address.
     */
    private HostSystem getTargetHostSystem(InventoryNavigator inventoryNavigator, JsonNode agent, JsonNode flatParams)
            throws RemoteException {
        // JsonNode equality compares node type and value, so a targetHost that was defaulted from
        // the address always matches.
        if (agent.findValue(ADDRESS).equals(flatParams.get(TARGET_HOST_KEY))) {

            ManagedEntity[] entities = inventoryNavigator.searchManagedEntities(HOST_SYSTEM_KEY);
            if (entities.length == 0) {
                throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, ErrorMessages.NOT_AN_ESX_HOST,
                        agent.findValue(ADDRESS).asText());
            }
            return (HostSystem) entities[0];
        }
        HostSystem host = (HostSystem) inventoryNavigator.searchManagedEntity(HOST_SYSTEM_KEY,
                flatParams.findValue(TARGET_HOST_KEY).asText());

        if (host == null) {
            throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, ErrorMessages.NOT_AN_ESX_HOST,
                    agent.findValue(ADDRESS).asText());

        }
        return host;
    }

    /**
     * Refuses a powered-off host before doing any work, and skips the graceful VM shutdown when
     * forceShutdown is true.
     */
    private void shutdownVMsIfRequired(HostSystem host, boolean forceShutdown, int timeout) throws RemoteException {

        if (host.getRuntime().getPowerState().equals(HostSystemPowerState.poweredOff)) {
            throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, ErrorMessages.HOST_POWERED_OFF);
        }

        if (!forceShutdown) {
            vmManager.shutdownAllVMsInHost(host, timeout);
        }
    }

}
