/*
 * Tests the executor against a local message broker and a fake producer HTTP endpoint, with
 * contracts written and read back through the repository. The static producer server starts before
 * the Spring context, and its port is injected as producer.port. It counts /connect calls and
 * records the queue name sent on the second one. Tests then either publish batches straight to
 * that queue or call the service directly, and check which rows ran. Each row a test saves is
 * tracked in saved and deleted after that test. A contract counts as executed when its flag is set
 * and its amount went from 1000 to 1100.
 */
package ru.itis.workexecutor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import ru.itis.workexecutor.enities.Contract;
import ru.itis.workexecutor.enities.ContractExecutionInfo;
import ru.itis.workexecutor.repositories.ContractsRepository;
import ru.itis.workexecutor.services.ContractsService;

@SpringBootTest
class WorkExecutorApplicationTests {

    /**
     * These fields are static because the HTTP handler runs on the server's own thread before any
     * test instance exists. The volatile modifier makes the queue name written there visible to
     * the test threads.
     */
    private static final AtomicInteger connectRequests = new AtomicInteger();

    private static volatile String registeredQueue;

    @Autowired
    private ContractsRepository contractsRepository;

    @Autowired
    private ContractsService contractsService;

    private final List<Contract> saved = new ArrayList<>();

    /**
     * Plays the producer on a free port. The first /connect is dropped unanswered, as by a producer
     * that is not up yet, so the executor has to retry.
     */
    @DynamicPropertySource
    static void producer(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 makes the OS pick a free port, which is read back and published as producer.port
        // below.
        HttpServer producer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        producer.createContext("/connect", exchange -> {
            String queueName = new ObjectMapper().readTree(exchange.getRequestBody()).get("queueName").asText();
            // The first call increments the counter to 1 and is closed without response headers,
            // so the client sees a failed request. From the second call on, the queue name is
            // recorded and a 200 with no body (length -1) is sent.
            if (connectRequests.incrementAndGet() > 1) {
                registeredQueue = queueName;
                exchange.sendResponseHeaders(200, -1);
            }
            exchange.close();
        });
        producer.start();
        registry.add("producer.port", () -> producer.getAddress().getPort());
    }

    @AfterEach
    void removeRows() {
        contractsRepository.deleteAll(saved);
    }

    @Test
    void startRegistersItsConsumedQueueAtProducerAfterRetry() throws Exception {
        // Exactly two requests show that the executor retried once and then stopped.
        assertEquals(2, connectRequests.get());
        assertTrue(registeredQueue.startsWith("consumer_"));
        try (Connection connection = broker()) {
            // One consumer on the passively declared queue shows the executor listens on the name
            // it registered.
            assertEquals(1, connection.createChannel().queueDeclarePassive(registeredQueue).getConsumerCount());
        }
    }

    @Test
    void batchExecutesPastPagesAtOnceAndLaterPageAtItsTime() throws Exception {
        long now = Instant.now().getEpochSecond();
        long past = now - 60;
        long later = now + 5;
        List<Contract> due = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            due.add(contract(past));
        }
        Contract laterOne = contract(later);

        try (Connection connection = broker()) {
            Channel channel = connection.createChannel();
            // An empty batch goes first, so it must be consumed and acknowledged without touching
            // any row.
            publish(channel, "[]");
            // Pages (past, 2, 0) and (past, 2, 2) cover four of the five due contracts and leave
            // the fifth. Page (later, 2, 0) selects laterOne, five seconds ahead.
            publish(channel, "[{\"time\":" + past + ",\"limit\":2,\"offset\":0},{\"time\":" + past
                    + ",\"limit\":2,\"offset\":2},{\"time\":" + later + ",\"limit\":2,\"offset\":0}]");
        }

        waitUntil(() -> due.subList(0, 4).stream().allMatch(this::executedOnce));
        // Either the clock has already reached later on a slow run, or laterOne must still be
        // untouched, which proves it did not run early.
        assertTrue(Instant.now().getEpochSecond() >= later || !executedOnce(laterOne));
        waitUntil(() -> executedOnce(laterOne));
        assertTrue(Instant.now().getEpochSecond() >= later);
        assertUnchanged(due.get(4));
        // A line of queue name, a tab and 0 means no message is left unacknowledged.
        assertTrue(brokerQueues().contains(registeredQueue + "\t0\n"), "both messages are acknowledged");
    }

    @Test
    void pagesOfOneDateAreDisjointAndOtherDatesStay() {
        // Rows dated a million seconds ahead, about eleven days, are kept apart from the other
        // test's dates.
        long date = Instant.now().getEpochSecond() + 1_000_000;
        List<Contract> due = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            due.add(contract(date));
        }
        Contract otherDate = contract(date + 1);

        contractsService.executeTaskInTime(new ContractExecutionInfo(date, 2L, 0L));
        assertTrue(executedOnce(due.get(0)) && executedOnce(due.get(1)));
        assertUnchanged(due.get(2));

        // Offset 2 must pick the third and fourth rows, so the test requires paging to still count
        // rows already executed.
        contractsService.executeTaskInTime(new ContractExecutionInfo(date, 2L, 2L));
        assertTrue(due.subList(0, 4).stream().allMatch(this::executedOnce));
        assertUnchanged(due.get(4));
        assertUnchanged(otherDate);
    }

    private Contract contract(long completionDate) {
        // Amount 1000 and percent 0.1 give the expected 1100 after one execution.
        Contract contract = contractsRepository.save(Contract.builder().name("test").completionDate(completionDate)
                .amount(1000.0).percent(0.1).isExecuted(false).build());
        saved.add(contract);
        return contract;
    }

    private boolean executedOnce(Contract contract) {
        Contract stored = contractsRepository.findById(contract.getId()).orElseThrow();
        // The check is 1000 × (1 + 0.1) = 1100, and the 1e-6 tolerance absorbs floating-point
        // rounding.
        return stored.getIsExecuted() && Math.abs(stored.getAmount() - 1100.0) < 1e-6;
    }

    private void assertUnchanged(Contract contract) {
        Contract stored = contractsRepository.findById(contract.getId()).orElseThrow();
        assertFalse(stored.getIsExecuted());
        assertEquals(1000.0, stored.getAmount());
    }

    private static Connection broker() throws Exception {
        ConnectionFactory connectionFactory = new ConnectionFactory();
        connectionFactory.setHost("localhost");
        connectionFactory.setUsername("<RABBITMQ_USERNAME>");
        connectionFactory.setPassword("<RABBITMQ_PASSWORD>");
        return connectionFactory.newConnection();
    }

    /** Lines of name and unacknowledged message count, as the broker's own tool lists them. */
    private static String brokerQueues() throws IOException {
        // The -q flag drops header lines, so only data rows remain, and stderr is merged into the
        // same stream.
        Process rabbitmqctl = new ProcessBuilder("rabbitmqctl", "-q", "list_queues", "name", "messages_unacknowledged")
                .redirectErrorStream(true).start();
        return new String(rabbitmqctl.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void publish(Channel channel, String message) throws IOException {
        // The default exchange "" routes the message directly to the queue whose name is the
        // routing key.
        channel.basicPublish("", registeredQueue, null, message.getBytes(StandardCharsets.UTF_8));
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // This polls up to 200 times at 100 ms, about 20 seconds in all. It then checks once more,
        // so a timeout fails the assertion.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
