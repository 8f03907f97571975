/*
 * At startup, this creates a RabbitMQ consumer on the producer host with a fresh random queue
 * name, starts it, and then registers that queue name with the producer over HTTP. Registration
 * posts JSON holding only the queue name to /connect on the configured host and port. It keeps
 * retrying until the producer answers with a status below 300. The consumer is started before
 * registering, so the queue already exists when the producer learns its name.
 */
package ru.itis.workexecutor.connector;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.annotation.PostConstruct;

import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import ru.itis.workexecutor.consumer.Consumer;
import ru.itis.workexecutor.json.ConsumerServerInfo;
import ru.itis.workexecutor.shedule.ScheduleExecutor;

@Component
public class ConnectorImpl implements Connector {

    @Value("${producer.host}")
    private String host;

    @Value("${producer.port}")
    private String port;

    @Autowired
    private ScheduleExecutor scheduleExecutor;

    /**
     * Runs once after injection, so the scheduler is already set when Consumer receives it. The
     * same host value serves both the broker connection and the producer's HTTP endpoint.
     */
    @PostConstruct
    @Override
    public void connectToProducer() {
        Consumer consumer = new Consumer(host, scheduleExecutor);
        String queueName = consumer.getQueueName();
        consumer.start();
        sendDataToProducer(queueName);
    }

    // Registers this consumer's queue at the producer, retrying every 3 seconds on I/O failure or
    // an error status
    private void sendDataToProducer(String queueName) {
        try (CloseableHttpClient client = new DefaultHttpClient()) {
            String url = "http://" + host + ":" + port + "/connect";
            HttpPost post = new HttpPost(url);

            ConsumerServerInfo info = ConsumerServerInfo.builder().queueName(queueName).build();

            ObjectMapper objectMapper = new ObjectMapper();
            post.setEntity(new StringEntity(objectMapper.writeValueAsString(info), "application/json", "UTF-8"));
            int status = client.execute(post).getStatusLine().getStatusCode();
            // A refused status is thrown as HttpResponseException, which is an IOException, so it
            // goes through the same sleep-and-retry path as a network failure.
            if (status >= 300) {
                throw new HttpResponseException(status, "Registration refused");
            }
        } catch (IOException e) {
            try {
                Thread.sleep(3000);
                sendDataToProducer(queueName);
            } catch (InterruptedException ex) {
                throw new IllegalArgumentException(e);
            }
        }
    }
}
