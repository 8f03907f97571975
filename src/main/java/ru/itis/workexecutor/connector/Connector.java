/*
 * Contract for announcing this worker to the producer and starting message consumption.
 */
package ru.itis.workexecutor.connector;

public interface Connector {
    void connectToProducer();
}
