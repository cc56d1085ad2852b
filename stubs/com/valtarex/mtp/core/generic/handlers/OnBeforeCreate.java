// Stand-in for the host's type of the same name: the host that loads the plug-in brings the real one.
package com.valtarex.mtp.core.generic.handlers;

import com.fasterxml.jackson.databind.JsonNode;

public interface OnBeforeCreate {

    JsonNode onBeforeCreate(JsonNode json);
}
