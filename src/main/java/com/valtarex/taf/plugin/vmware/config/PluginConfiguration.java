/*
 * Registers the plugin's command handler, protocol-configuration handler and host and virtual
 * machine managers as Spring beans; these are the instances the @Autowired fields of
 * ExecuteCommandHandler receive.
 */
package com.valtarex.taf.plugin.vmware.config;

import com.valtarex.taf.plugin.vmware.handlers.ExecuteCommandHandler;
import com.valtarex.taf.plugin.vmware.handlers.VMwareProtocolConfigurationHandler;
import com.valtarex.taf.plugin.vmware.service.HostMachineManager;
import com.valtarex.taf.plugin.vmware.service.VirtualMachineManager;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PluginConfiguration {

    /**
     * The two handlers get explicit bean names, while the managers are named after their factory
     * methods.
     */
    @Bean(name = "executeCommand")
    public ExecuteCommandHandler getExecuteCommandHandler() {
        return new ExecuteCommandHandler();
    }

    @Bean(name = "vmwareProtocolConfigurationHandler")
    public VMwareProtocolConfigurationHandler getProtocolConfigurationHandler() {
        return new VMwareProtocolConfigurationHandler();
    }

    @Bean
    public HostMachineManager getHostMachineManager() {
        return new HostMachineManager();
    }

    @Bean
    public VirtualMachineManager getVMManager() {
        return new VirtualMachineManager();
    }

}
