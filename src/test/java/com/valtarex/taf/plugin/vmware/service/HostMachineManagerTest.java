/*
 * Tests HostMachineManager.shutdownHost without any server. hostWhoseShutdownTask makes anonymous
 * subclasses of yavijava's HostSystem and Task, built with null arguments and overriding only
 * shutdownHost_Task and getTaskInfo. The manager therefore reads a fixed TaskInfo whose state the
 * test chooses.
 */
package com.valtarex.taf.plugin.vmware.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.Task;

import java.rmi.RemoteException;

import org.junit.jupiter.api.Test;

/** The ends of a host's task that the stand-in endpoint, whose tasks all succeed, never gives. */
class HostMachineManagerTest {

    private static HostSystem hostWhoseShutdownTask(TaskInfoState state, String error) {
        TaskInfo info = new TaskInfo();
        info.setState(state);
        LocalizedMethodFault fault = new LocalizedMethodFault();
        fault.setLocalizedMessage(error);
        // The fault is attached whatever the state, and its message is null in the running case.
        info.setError(fault);
        // Every poll gets the same TaskInfo, so a task made running never leaves that state.
        Task task = new Task(null, null) {
            @Override
            public TaskInfo getTaskInfo() {
                return info;
            }
        };
        return new HostSystem(null, null) {
            @Override
            public Task shutdownHost_Task(boolean force) {
                return task;
            }
        };
    }

    @Test
    void aFailedTaskCarriesTheServersMessageAndARunningOneTimesOut() throws Exception {
        HostMachineManager manager = new HostMachineManager();
        // A task in the error state makes shutdownHost throw a RemoteException rather than return.
        RemoteException failed = assertThrows(RemoteException.class,
                () -> manager.shutdownHost(hostWhoseShutdownTask(TaskInfoState.error, "The host is busy."), 15));
        assertEquals("The host is busy.", failed.getMessage());

        // With a task that stays running and 1 as the second argument, shutdownHost returns false
        // instead of throwing.
        assertFalse(manager.shutdownHost(hostWhoseShutdownTask(TaskInfoState.running, null), 1));
    }
}
