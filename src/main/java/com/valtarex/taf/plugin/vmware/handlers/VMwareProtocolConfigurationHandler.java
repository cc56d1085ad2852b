/*
 * Prepares and checks VMware protocol configurations. Before a create or update, it stamps the
 * programmatic name vmware, adds the default port 443 under communicationProperties when no port
 * exists anywhere, and requires vmware.username and vmware.password. Before a command, it makes
 * the same checks without filling in any defaults.
 */
package com.valtarex.taf.plugin.vmware.handlers;

import static com.valtarex.taf.plugin.vmware.constants.VMwarePluginConstants.*;

import com.valtarex.mtp.core.generic.handlers.OnBeforeCreate;
import com.valtarex.mtp.core.generic.handlers.OnBeforeUpdate;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.taf.plugin.vmware.constants.ErrorMessages;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import org.springframework.http.HttpStatus;

public class VMwareProtocolConfigurationHandler implements OnBeforeCreate, OnBeforeUpdate {
 
	private static final int DEFAULT_HTTPS_PORT = 443;

	@Override
	public JsonNode onBeforeUpdate(JsonNode protocolConfiguration) {
		setDefaultsForConfigurationIfMissing((ObjectNode) protocolConfiguration);

		validateVMWareConfig(protocolConfiguration);
		return protocolConfiguration;
	}

	@Override
	public JsonNode onBeforeCreate(JsonNode protocolConfiguration) {
		setDefaultsForConfigurationIfMissing((ObjectNode) protocolConfiguration);

		validateVMWareConfig(protocolConfiguration);
		return protocolConfiguration;
	}

	private void setDefaultsForConfigurationIfMissing(ObjectNode config) {
		// The name is always overwritten, so a stored configuration later passes the name check
		// made before commands.
		config.set(PROTOCOL_PROGRAMMATIC_NAME, new TextNode(VMWARE));
		// findValue searches the whole tree, so a port at any depth counts; with() creates
		// communicationProperties if it is missing.
		if (config.findValue(PORT) == null) {
			config.with(COMMUNICATION_PROPERTIES).set(PORT, new IntNode(DEFAULT_HTTPS_PORT));
		}
	}
	
	 public void validateProtocolConfigurationForCommand(JsonNode protocolConfiguration) {

	        // Unlike create and update, this path rejects a missing name or port instead of
	        // defaulting it.
	        if(protocolConfiguration == null || !protocolConfiguration.path(PROTOCOL_PROGRAMMATIC_NAME).asText().equals(VMWARE)) {
	            throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, ErrorMessages.INVALID_PROTOCOL_CONFIGURATION);
	        }
	        
	        if(protocolConfiguration.findValue(PORT) == null) {
	            throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, ErrorMessages.INVALID_PROTOCOL_MISSING_PORT);
	        }
            validateVMWareConfig(protocolConfiguration);

	    }

	 
	  private void validateVMWareConfig(JsonNode protocolConfiguration) {
	        JsonNode vmwareConfig = protocolConfiguration.get(VMWARE);
	        // Only the presence of these fields is checked, not their content.
	        if (vmwareConfig == null || vmwareConfig.get(USER_NAME) == null || vmwareConfig.get(USER_PASSWORD) == null) {
	            throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, ErrorMessages.MISSING_CREDENTIALS);

	        }
	    }

}
