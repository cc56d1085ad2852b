package com.valtarex.taf.plugin.vmware.service;

import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.Task;

import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A class to control an instance of a host machine. */
public class HostMachineManager {
    private static long ONE_SECOND_IN_MILLIS = 1000L;

    private static final Logger LOGGER = LoggerFactory.getLogger(HostMachineManager.class);

    /**
     * Provides a method to reboot a host.  Note: This method expects all VMs to have been
     * shut down before being called, otherwise it will force a shutdown and the operation
     * may fail.
     * @param hostSystem the host system.
     * @param waitTime the time in seconds it should wait before returning.  If this time is
     *     reached before a success/error response, then this operation will time out and
     *     return false.
     * @return true if successful.
     * @throws RemoteException if we fail to access the server.
     */
    public boolean rebootHost(HostSystem hostSystem, int waitTime) throws RemoteException {

        // The true argument forces the operation even when the host is not in maintenance mode.
        Task task = hostSystem.rebootHost(true);

        return waitForCompletion(task, waitTime);
    }

    /**
     * Provides a method to shutdown a host machine.  Note: This method expects all VMs to have been
     * shut down before being called, otherwise it will force a shutdown and the operation
     * may fail.
     * @param hostSystem the host system.
     * @param waitTime the time in seconds it should wait before returning.  If this time is
     *     reached before a success/error response, then this operation will time out and
     *     return false.
     * @return true if successful.
     * @throws RemoteException if we fail to access the server.
     */
    public boolean shutdownHost(HostSystem hostSystem, int waitTime) throws RemoteException {

        Task task = hostSystem.shutdownHost_Task(true);

        return waitForCompletion(task, waitTime);
    }

    /**
     * Waits for the Host System's reboot or shutdown task to complete, returning the
     * success or failure.
     * @param task the task to wait for completion.
     * @param waitTime the time in seconds to continue checking.  If time elapses before completion,
     *     then false will be returned.
     * @return if the operation was successful in adhering to waitTime.
     * @throws RemoteException if the server fails at any point on the task.
     */
    private boolean waitForCompletion(Task task, int waitTime) throws RemoteException {
        long startTime = System.currentTimeMillis();

        // Multiplying by the long constant widens waitTime, so 90 seconds gives 90000 ms without
        // int overflow. A zero or negative waitTime skips the loop and returns false without ever
        // reading the task state.
        while (System.currentTimeMillis() - startTime < waitTime * ONE_SECOND_IN_MILLIS) {
            try {
                // Sleeping before each poll means the first check comes one second after the
                // start.
                Thread.sleep(ONE_SECOND_IN_MILLIS);
            } catch (InterruptedException e) {
                LOGGER.error("Task called to be interrupted, will return not finished.", e);
                // An interrupt is reported as not finished rather than as an exception.
                return false;
            }

            // this switch will not include TaskInfo.State.running for cases where it does not resolve immediately.
            switch (task.getTaskInfo().getState()) {
                case success:
                    return true;
                case error:
                    // A failed task becomes a RemoteException carrying the server's message, so
                    // callers see failure as an exception, never as false.
                    String error = task.getTaskInfo().getError().getLocalizedMessage();
                    throw new RemoteException(error);
                default:
                    break;
            }
        }

        // Timed out. The task may still be running on the server.
        return false;
    }
}
