// Stand-in for the producer, the program that registers executors and sends them batches. It is
// not the producer itself: it takes /connect registrations and sends each registered queue the
// batch file that it was started with.
// Run: java -cp "$(cat target/classpath.txt)" stubs/Producer.java PORT BATCH_FILE

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class Producer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        byte[] batch = Files.readAllBytes(Path.of(args[1]));
        ObjectMapper objectMapper = new ObjectMapper();

        ConnectionFactory connectionFactory = new ConnectionFactory();
        connectionFactory.setHost("localhost");
        connectionFactory.setUsername("<RABBITMQ_USERNAME>");
        connectionFactory.setPassword("<RABBITMQ_PASSWORD>");
        Connection connection = connectionFactory.newConnection();
        Channel channel = connection.createChannel();

        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/connect", exchange -> {
            String queueName = objectMapper.readTree(exchange.getRequestBody()).get("queueName").asText();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            System.out.println("registered " + queueName);
            channel.basicPublish("", queueName, null, batch);
            System.out.println("sent " + new String(batch, "UTF-8"));
        });
        server.start();
        System.out.println("producer listening on " + port);
    }
}
