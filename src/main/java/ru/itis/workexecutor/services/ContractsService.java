/*
 * Contract for processing one scheduled batch of due contracts.
 */
package ru.itis.workexecutor.services;

import ru.itis.workexecutor.enities.ContractExecutionInfo;

public interface ContractsService {
    void executeTaskInTime(ContractExecutionInfo executionInfo);
}
