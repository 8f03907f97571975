/*
 * Request body sent to the producer's /connect endpoint, carrying only this worker's queue name.
 */
package ru.itis.workexecutor.json;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ConsumerServerInfo {
    private String queueName;
}
