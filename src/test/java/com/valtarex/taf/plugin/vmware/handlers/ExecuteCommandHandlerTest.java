/*
 * Runs the plug-in's executeCommand bean end to end against a VSphereServer. The Spring context is
 * built once per class by PluginHost.start, shared by every test and closed after them. Each test
 * gets a fresh server on a free port, so power changes made by one test never reach the next.
 * job() fills the JSON template with that port, a command name and raw parameter entries, and a
 * test may then edit the parsed tree before data() hands it to the bean. Results are read from the
 * answer's status and statusMessage, and refusals from the thrown MtpRuntimeException's status and
 * message key.
 */
package com.valtarex.taf.plugin.vmware.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.HttpStatus;

import standin.PluginHost;
import standin.VSphereServer;

/** The commands, through the context as PluginHost builds it, against the stand-in vSphere endpoint. */
class ExecuteCommandHandlerTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * The three slots are filled in order: the server's port (%d), the command name, and text
     * pasted raw inside the parameters array. That text must therefore be comma-separated JSON
     * objects, or empty for none. The credentials match the ones startServer gives the server, and
     * ignoreCert true lets a call accept the server's certificate without any trust store.
     */
    private static final String JOB = "{\"parameterData\": {\"agent\": {\"address\": \"127.0.0.1\", \"type\": \"IPv4\","
            + " \"timeout\": 30, \"protocolConfiguration\": {\"protocolProgrammaticName\": \"vmware\","
            + " \"communicationProperties\": {\"port\": %d}, \"vmware\": {\"username\": \"root\", \"password\": \"secret\","
            + " \"ignoreCert\": true}}}, \"data\": {\"command\": \"%s\"}, \"parameters\": [%s]}}";
    private static AnnotationConfigApplicationContext context;
    private VSphereServer server;
    private int port;

    @BeforeAll
    static void startHost() {
        context = PluginHost.start();
    }

    @AfterAll
    static void stopHost() {
        context.close();
    }

    @BeforeEach
    void startServer() throws Exception {
        // esxi-01 holds one running VM, one running without VMware Tools, one suspended and one
        // powered off; esxi-02 holds a single running VM.
        server = new VSphereServer("root", "secret",
                "esxi-01:web=poweredOn,db=noTools,old=suspended,off=poweredOff", "esxi-02:app=poweredOn");
        // Port 0 binds any free port, and the returned port is what job() writes into every job,
        // so jobs must be built after this runs.
        port = server.start(0);
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    private ObjectNode job(String command, String parameters) throws Exception {
        // The template's top level is a JSON object, so the cast to ObjectNode holds.
        return (ObjectNode) MAPPER.readTree(String.format(JOB, port, command, parameters));
    }

    private static ObjectNode vmware(ObjectNode job) {
        // Jackson's at() gives a missing node when the path is absent, which would fail this cast;
        // jobs from job() always have the path.
        return (ObjectNode) job.at("/parameterData/agent/protocolConfiguration/vmware");
    }

    private static JsonNode data(ObjectNode job) {
        // Only the data member of the bean's answer is kept. Refusals arrive as exceptions
        // instead, so the tests that expect them wrap this call in assertRefused.
        return PluginHost.call(context, "executeCommand", job).get("data");
    }

    private static void assertRefused(HttpStatus status, String key, Executable call) {
        // The exception's message is the message key, so the key is compared directly with no text
        // lookup.
        MtpRuntimeException refused = assertThrows(MtpRuntimeException.class, call);
        assertEquals(status, refused.getStatus());
        assertEquals(key, refused.getMessage());
    }

    @Test
    void testConnectsAndFindsTheHost() throws Exception {
        assertEquals("Success", data(job("test", "")).get("status").asText());
    }

    @Test
    void shutdownStopsTheGuestsThenTheHostAndRefusesAPoweredOffHost() throws Exception {
        // Without a targetHost only esxi-01 is affected: web and db end poweredOff although db has
        // no Tools, the suspended old is left suspended, and esxi-02 stays on.
        assertEquals("Success", data(job("shutdown", "")).get("status").asText());
        assertEquals("poweredOff", server.state("web"));
        assertEquals("poweredOff", server.state("db"));
        assertEquals("suspended", server.state("old"));
        assertEquals("poweredOff", server.state("esxi-01"));
        assertEquals("poweredOn", server.state("esxi-02"));

        // esxi-01 is now poweredOff, so the plug-in answers Failed with a message key rather than
        // throwing.
        JsonNode again = data(job("shutdown", ""));
        assertEquals("Failed", again.get("status").asText());
        assertEquals("taf-plugin-vmware.error.host.powered.off", again.get("statusMessage").asText());
    }

    @Test
    void rebootOfTheTargetHostBringsItBack() throws Exception {
        // Parameters are key/value objects, and forceShutdown is given as a JSON boolean, not a
        // string.
        JsonNode data = data(job("reboot",
                "{\"key\": \"targetHost\", \"value\": \"esxi-02\"}, {\"key\": \"forceShutdown\", \"value\": true}"));
        assertEquals("Success", data.get("status").asText());
        // esxi-02 is poweredOn again while its VM app stays off, and esxi-01 with its VM web is
        // untouched.
        assertEquals("poweredOn", server.state("esxi-02"));
        assertEquals("poweredOff", server.state("app"));
        assertEquals("poweredOn", server.state("esxi-01"));
        assertEquals("poweredOn", server.state("web"));
    }

    @Test
    void anUnknownTargetHostFails() throws Exception {
        // esxi-09 is not in the server's inventory, and the plug-in answers Failed rather than
        // throwing.
        JsonNode data = data(job("test", "{\"key\": \"targetHost\", \"value\": \"esxi-09\"}"));
        assertEquals("Failed", data.get("status").asText());
        assertEquals("taf-plugin-vmware.error.not.host.system", data.get("statusMessage").asText());
    }

    @Test
    void theCertificateIsTrustedOnlyThroughTheHostsTrustStore() throws Exception {
        ObjectNode job = job("test", "");
        // With ignoreCert false the certificate is checked against the trust that
        // ReloadableTrustManagerFactory hands out. With mtp.truststore unset that trust does not
        // accept the server's certificate, so the request fails.
        vmware(job).put("ignoreCert", false);
        assertRefused(HttpStatus.INTERNAL_SERVER_ERROR, "taf-plugin-vmware.error.request.failed", () -> data(job));

        // The factory reloads the store on every call, so setting the property in the middle of
        // the test takes effect on the next call without rebuilding the context.
        System.setProperty("mtp.truststore", VSphereServer.KEYSTORE);
        System.setProperty("mtp.truststore.password", "changeit");
        try {
            assertEquals("Success", data(job).get("status").asText());
        } finally {
            // Cleared in finally so that later tests in the same JVM still see the default trust,
            // even when the assertion fails.
            System.clearProperty("mtp.truststore");
            System.clearProperty("mtp.truststore.password");
        }
    }

    @Test
    void aWrongPasswordIsRefused() throws Exception {
        ObjectNode job = job("test", "");
        // The server answers a wrong password with an InvalidLogin fault, which reaches the test
        // as a 500 refusal with the request.failed key.
        vmware(job).put("password", "wrong");
        assertRefused(HttpStatus.INTERNAL_SERVER_ERROR, "taf-plugin-vmware.error.request.failed", () -> data(job));
    }

    @Test
    void anIPv6AgentIsReachedInBrackets() throws Exception {
        ObjectNode job = job("test", "");
        ((ObjectNode) job.at("/parameterData/agent")).put("address", "::1").put("type", "IPv6");
        // The server also listens on ::1, so Success shows that the plug-in built a reachable URL
        // from an IPv6 literal.
        assertEquals("Success", data(job).get("status").asText());
    }

    @Test
    void aCommandWithAnUnknownNameOrABadProtocolConfigurationIsRefused() throws Exception {
        // An unknown command name is refused with 400 before any connection is made.
        assertRefused(HttpStatus.BAD_REQUEST, "taf-plugin-vmware.error.invalid.command", () -> data(job("dance", "")));

        // Removing communicationProperties also removes the port it carries.
        ObjectNode noPort = job("test", "");
        ((ObjectNode) noPort.at("/parameterData/agent/protocolConfiguration")).remove("communicationProperties");
        assertRefused(HttpStatus.BAD_REQUEST, "taf-plugin-vmware.error.protocol.missing.port", () -> data(noPort));

        // Without protocolProgrammaticName the configuration is refused as invalid, although the
        // port is present.
        ObjectNode noName = job("test", "");
        ((ObjectNode) noName.at("/parameterData/agent/protocolConfiguration")).remove("protocolProgrammaticName");
        assertRefused(HttpStatus.BAD_REQUEST, "taf-plugin-vmware.error.invalid.protocol.configuration",
                () -> data(noName));
    }
}
