/*
 * Executes one batch: loads the page of contracts due at the batch time, grows each amount by its
 * percent, marks it executed, saves it and logs the change. It runs on a scheduler thread at the
 * batch time.
 */
package ru.itis.workexecutor.services;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.itis.workexecutor.enities.Contract;
import ru.itis.workexecutor.enities.ContractExecutionInfo;
import ru.itis.workexecutor.repositories.ContractsRepository;

@Service
public class ContractsServiceImpl implements ContractsService {

    @Autowired
    private ContractsRepository contractsRepository;

    @Override
    public void executeTaskInTime(ContractExecutionInfo executionInfo) {
        Set<Contract> contractSet = contractsRepository.getTasksByTime(executionInfo.getTime(),
                executionInfo.getLimit(), executionInfo.getOffset());

        for (Contract contract : contractSet) {
            // Percent acts as a fraction here, so amount 100 with percent 0.05 becomes 105.0.
            double newMoney = contract.getAmount() * (1 + contract.getPercent());
            double oldMoney = contract.getAmount();
            contract.setAmount(newMoney);
            contract.setIsExecuted(true);
            // Each contract is saved on its own, and no transaction is declared here, so a failure
            // midway leaves the earlier contracts of the batch already updated.
            contractsRepository.save(contract);
            long time = System.currentTimeMillis();
            long seconds = TimeUnit.SECONDS.convert(time, TimeUnit.MILLISECONDS);
            // Logs current epoch seconds beside the due date, so any lag between due and actual
            // execution shows up.
            System.out.println(seconds + "/" + contract.getCompletionDate() + " " + oldMoney + " -> " + contract.getAmount());
        }
    }
}
