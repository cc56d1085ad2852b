// Example host, a stand-in for the automation host that loads this plug-in: it does the host's part and no more.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtarex.mtp.core.generic.handlers.OnBeforeCreate;
import com.valtarex.mtp.core.generic.handlers.OnBeforeUpdate;
import com.valtarex.mtp.core.generic.handlers.OnExecuteCommand;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.mtp.core.trustmanager.service.ReloadableTrustManagerFactory;
import com.valtarex.taf.plugin.vmware.config.PluginConfiguration;

import java.io.File;
import java.io.IOException;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** {@code PluginHost <executeCommand|onBeforeCreate|onBeforeUpdate> <json-file>}: prints the JSON that the plug-in returns. */
public final class PluginHost {

    private PluginHost() {
    }

    /** Loads the plug-in as the host does: PluginConfiguration beside the host's trust manager factory. */
    public static AnnotationConfigApplicationContext start() {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.registerBean(ReloadableTrustManagerFactory.class);
        context.register(PluginConfiguration.class);
        context.refresh();
        return context;
    }

    /** Hands the JSON to the bean that the host calls for this call. */
    public static JsonNode call(ApplicationContext context, String call, JsonNode json) {
        switch (call) {
        case "executeCommand":
            return context.getBean("executeCommand", OnExecuteCommand.class).onExecuteCommand(json);
        case "onBeforeCreate":
            return context.getBean("vmwareProtocolConfigurationHandler", OnBeforeCreate.class).onBeforeCreate(json);
        case "onBeforeUpdate":
            return context.getBean("vmwareProtocolConfigurationHandler", OnBeforeUpdate.class).onBeforeUpdate(json);
        default:
            throw new IllegalArgumentException("Unknown call " + call);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: PluginHost <executeCommand|onBeforeCreate|onBeforeUpdate> <json-file>");
            System.exit(2);
        }
        ObjectMapper mapper = new ObjectMapper();
        JsonNode json = mapper.readTree(new File(args[1]));
        try (AnnotationConfigApplicationContext context = start()) {
            System.out.println(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(call(context, args[0], json)));
        } catch (MtpRuntimeException e) {
            System.out.println(e.getStatus().value() + " " + e.getMessage());
            System.exit(1);
        }
    }
}
