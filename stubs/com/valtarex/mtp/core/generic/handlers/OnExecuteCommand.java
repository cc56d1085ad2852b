// Stand-in for the host's type of the same name: the host that loads the plug-in brings the real one.
package com.valtarex.mtp.core.generic.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public interface OnExecuteCommand {

    ObjectNode onExecuteCommand(JsonNode json);
}
