package com.valtarex.taf.plugin.vmware.service;

import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.taf.plugin.vmware.constants.ErrorMessages;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.TaskInProgress;
import com.vmware.vim25.ToolsUnavailable;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

/** A class to control an instance of a virtual machine. */
public class VirtualMachineManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualMachineManager.class);

    private static long ONE_SECOND_IN_MILLIS = 1000L;

    /**
     * A method to execute a shutdown on all virtual machines in a host system,
     * waiting for completion before returning.
     * @param host the host system with the VMs.
     * @param waitTime the time to wait for a confirmation that all VMs are shut down properly.
     * @throws RemoteException if there is a problem accessing the server.
     */
    public void shutdownAllVMsInHost(HostSystem host, int waitTime) throws RemoteException {
        VirtualMachine[] virtualMachines = host.getVms();

        // All shutdown requests are issued first and then share one wait, so waitTime bounds the
        // total rather than each VM.
        for (VirtualMachine virtualMachine : virtualMachines) {
            shutdownVM(virtualMachine);
        }

        // The outcome is discarded: this returns normally even if VMs are still running.
        waitForCompletion(virtualMachines, waitTime);
    }

    /**
     * Shuts down the VM.
     * @param virtualMachine the VM to shutdown.
     * @throws RemoteException if there is a problem accessing the server.
     */
    public void shutdownVM(VirtualMachine virtualMachine) throws RemoteException {

        String name = virtualMachine.getConfig().getName();
        // Only poweredOff is skipped. A suspended VM still goes on to shutdownGuest.
        if (virtualMachine.getRuntime().getPowerState().equals(VirtualMachinePowerState.poweredOff)) {
            LOGGER.debug("VM {} is already powered off, skipping...", name);
            return;
        }

        try {
            // This asks the guest OS to shut down and returns without waiting for it.
            virtualMachine.shutdownGuest();
        } catch (TaskInProgress | ToolsUnavailable e) {
            LOGGER.warn("Virtual Machine {} cannot be shut down via standard procedures, defaulting to powerOff manually.", name, e);
            // The power-off task is not awaited here. The later wait observes its effect through
            // the power state.
            virtualMachine.powerOffVM_Task(); // Note: although powerOffVM_Task is async, we would only care to continue here to force shutdown.
        } catch (InvalidState e) {
            LOGGER.warn("Attempted to shut off VM {} in invalid state, skipping.", virtualMachine.getConfig().getName(), e);
        }
    }

    /**
     * Waits while any of the provided VMs is still powered on, until none is or the waitTime
     * has expired.
     * @param virtualMachines the list of virtual machines to wait for completion.
     * @param waitTime the time in seconds to wait.
     */
    private void waitForCompletion(VirtualMachine[] virtualMachines, int waitTime) {
        boolean finished = false;
        long timeStarted = System.currentTimeMillis();
        long millisToWait = waitTime * ONE_SECOND_IN_MILLIS;
        while (!finished && System.currentTimeMillis() - timeStarted < millisToWait) {
            // Each round assumes done and clears the flag if any VM is still poweredOn, so
            // suspended VMs count as finished.
            finished = true;

            try {
                Thread.sleep(ONE_SECOND_IN_MILLIS);
            } catch (InterruptedException e) {
                // Unlike the host wait, an interrupt here is raised as a runtime error with status
                // 500.
                throw new MtpRuntimeException(e, HttpStatus.INTERNAL_SERVER_ERROR, ErrorMessages.REQUEST_INTERRUPTED);
            }

            for (VirtualMachine virtualMachine : virtualMachines) {
                if (virtualMachine.getRuntime().getPowerState().equals(VirtualMachinePowerState.poweredOn)) {
                    finished = false;
                }
            }
        }

        // Timing out only logs. The caller proceeds regardless.
        if (!finished) {
            LOGGER.warn("Process to shut down the VMs exceeded wait tiime of {} seconds.  Proceeding with forced powerOff of host.", waitTime);
        }
    }
}
