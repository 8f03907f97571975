package ru.itis.workexecutor.enities;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One element of a batch from the producer: the page given by limit and offset of the contracts
 * whose completionDate equals time (epoch seconds).
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ContractExecutionInfo {
    private Long time;
    private Long limit;
    private Long offset;
}
