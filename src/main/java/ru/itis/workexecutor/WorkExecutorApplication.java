/*
 * Boots the Spring application; startup creates the connector bean, which starts consuming work
 * and registers its queue with the producer.
 */
package ru.itis.workexecutor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class WorkExecutorApplication {

    public static void main(String[] args) {
        SpringApplication.run(WorkExecutorApplication.class, args);
    }
}
