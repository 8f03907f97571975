/*
 * Listens on a per-instance RabbitMQ queue for JSON arrays of contract execution batches and hands
 * each batch to the scheduler. The queue name is fixed in the constructor, so getQueueName can be
 * read before start. Start opens the connection and channel, declares the queue and registers the
 * delivery callback, which then runs on the client's threads and shares the one ObjectMapper and
 * ScheduleExecutor.
 */
package ru.itis.workexecutor.consumer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import ru.itis.workexecutor.enities.ContractExecutionInfo;
import ru.itis.workexecutor.shedule.ScheduleExecutor;

public class Consumer {

    private String queueName;

    private String host;

    private ObjectMapper objectMapper;

    private ScheduleExecutor scheduleExecutor;

    public Consumer(String host, ScheduleExecutor scheduleExecutor) {
        this.scheduleExecutor = scheduleExecutor;
        this.host = host;
        // The random UUID suffix gives each worker instance its own queue name, "consumer_"
        // followed by 36 characters.
        this.queueName = "consumer_" + UUID.randomUUID().toString();
        this.objectMapper = new ObjectMapper();
    }

    public void start() {
        ConnectionFactory connectionFactory = new ConnectionFactory();
        connectionFactory.setHost(host);
        connectionFactory.setUsername("<RABBITMQ_USERNAME>");
        connectionFactory.setPassword("<RABBITMQ_PASSWORD>");

        try {
            Connection connection = connectionFactory.newConnection();
            Channel channel = connection.createChannel();

            // The queue is durable, not exclusive, and auto-deleted once its last consumer goes
            // away.
            channel.queueDeclare(queueName, true, false, true, null);
            // autoAck is false, so each delivery is acked once its batch is scheduled.
            channel.basicConsume(queueName, false, (consumerTag, delivery) -> {
                String message = new String(delivery.getBody(), "UTF-8");
                ContractExecutionInfo[] executionInfoArray = objectMapper.readValue(message, ContractExecutionInfo[].class);
                long count = 0;
                for (ContractExecutionInfo executionInfo : executionInfoArray) {
                    // The summed limits are only printed, e.g. limits 50 and 30 print 80. This is
                    // an upper bound, since a page can return fewer rows.
                    count += executionInfo.getLimit();
                    scheduleExecutor.executeInTime(executionInfo);
                }
                // The ack comes right after scheduling, which returns at once, so the delivery is
                // acknowledged before its batches actually run.
                channel.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
                System.out.println(count);
            }, consumerTag -> { });
        } catch (IOException | TimeoutException e) {
            // A failure to connect or declare propagates out of connectToProducer and fails bean
            // creation at startup.
            throw new IllegalArgumentException(e);
        }
    }

    public String getQueueName() {
        return queueName;
    }
}
