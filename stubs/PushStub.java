/*
 * PushStub: a stand-in for the enterprise-messaging gateway (setting msg.api.url, used by
 * io.v.nutz.base.utils.MsgApi) and the todo-task gateway (setting todo.api.url, used by
 * io.v.nutz.todoTask.TodoTaskApi), which can't be had here. It accepts a POST on any path,
 * prints the path and the body to stdout, and answers {"code":0}. JDK only.
 *
 * Start: java stubs/PushStub.java [port]     (default port 8090)
 */

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;

public class PushStub {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                System.out.println(LocalDateTime.now() + " POST " + exchange.getRequestURI() + " " + body);
            }
            byte[] answer = "{\"code\":0}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("PushStub listening on http://127.0.0.1:" + port + "/");
    }
}
