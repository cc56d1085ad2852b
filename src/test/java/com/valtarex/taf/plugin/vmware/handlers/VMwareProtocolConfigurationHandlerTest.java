/*
 * Checks the create and update hooks of the vmwareProtocolConfigurationHandler bean through the
 * context that PluginHost builds once for the class. No vSphere server is needed, because these
 * hooks only rewrite or reject the configuration JSON. Create fills in a missing protocol name and
 * port, update overwrites a wrong name but keeps a given port, and missing credentials are
 * refused.
 */
package com.valtarex.taf.plugin.vmware.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.HttpStatus;

import standin.PluginHost;

class VMwareProtocolConfigurationHandlerTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void start() {
        context = PluginHost.start();
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    private static JsonNode call(String call, String json) throws Exception {
        // The hook is chosen by name in PluginHost.call; an unknown name throws
        // IllegalArgumentException there.
        return PluginHost.call(context, call, MAPPER.readTree(json));
    }

    @Test
    void createAndUpdateSetTheDefaultsAndKeepAGivenPort() throws Exception {
        // Neither protocolProgrammaticName nor communicationProperties is given, so both values
        // checked below come from the hook: vmware and port 443.
        JsonNode created = call("onBeforeCreate", "{\"vmware\":{\"username\":\"root\",\"password\":\"secret\"}}");
        assertEquals("vmware", created.get("protocolProgrammaticName").asText());
        assertEquals(443, created.at("/communicationProperties/port").asInt());

        // The name other is replaced by vmware, while the given port 8443 is kept rather than
        // reset to 443.
        JsonNode updated = call("onBeforeUpdate", "{\"protocolProgrammaticName\":\"other\","
                + "\"communicationProperties\":{\"port\":8443},\"vmware\":{\"username\":\"root\",\"password\":\"secret\"}}");
        assertEquals("vmware", updated.get("protocolProgrammaticName").asText());
        assertEquals(8443, updated.at("/communicationProperties/port").asInt());
    }

    @Test
    void aConfigurationWithoutCredentialsIsRefused() {
        MtpRuntimeException refused = assertThrows(MtpRuntimeException.class,
                () -> call("onBeforeCreate", "{\"vmware\":{\"username\":\"root\"}}"));
        assertEquals(HttpStatus.BAD_REQUEST, refused.getStatus());
        assertEquals("taf-plugin-vmware.error.missing.credentials", refused.getMessage());
    }
}
