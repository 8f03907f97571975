/*
 * Schedules each batch to run at its target time on a two-thread pool, where ContractsService
 * processes it. Calls return immediately, so the consumer can ack a delivery before its batches
 * run.
 */
package ru.itis.workexecutor.shedule;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.itis.workexecutor.enities.ContractExecutionInfo;
import ru.itis.workexecutor.services.ContractsService;

@Component
public class ScheduleExecutor {

    private final ScheduledExecutorService scheduler =
            Executors.newScheduledThreadPool(2);

    @Autowired
    private ContractsService contractsService;

    public void executeInTime(ContractExecutionInfo executionInfo) {
        long time = System.currentTimeMillis();
        long seconds = TimeUnit.SECONDS.convert(time, TimeUnit.MILLISECONDS);
        // Batch time is in epoch seconds: a time of 1000060 at a current time of 1000000 gives a
        // 60-second delay. A past time gives a negative delay, which runs at once.
        long delay = executionInfo.getTime() - seconds;

        Runnable runnable = () -> {
            contractsService.executeTaskInTime(executionInfo);
        };
        scheduler.schedule(runnable, delay, TimeUnit.SECONDS);
    }
}
