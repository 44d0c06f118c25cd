// Stand-in for the Rx service behind BaseUrl and its sign-in, a server that can't be had here.
// GET /oauth/authorize shows a sign-in page whose button posts back; the POST issues a random bearer
// token and redirects to /oauth/done#access_token=<token>. The registration code look-up answers
// the holders of those tokens. Start: java stubs/server/RxApiServer.java <port> <registration code>...
// It listens on 127.0.0.1 only.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class RxApiServer {

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final List<String> codes;
    private final HttpServer server;

    public RxApiServer(int port, List<String> codes) throws IOException {
        this.codes = codes;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/oauth/authorize", this::authorize);
        server.createContext("/api/rx/2018-11-19/patient/lookupRegistrationCode", this::lookup);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void authorize(HttpExchange exchange) throws IOException {
        if (exchange.getRequestMethod().equals("POST")) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            exchange.getResponseHeaders().set("Location", "/oauth/done#access_token=" + token + "&token_type=bearer");
            send(exchange, 302, "");
        } else {
            send(exchange, 200, "<html><body><form method=\"post\"><button>Sign in</button></form></body></html>");
        }
    }

    private void lookup(HttpExchange exchange) throws IOException {
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            send(exchange, 401, "{\"message\":\"Please sign in again.\"}");
            return;
        }
        String code = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("registrationCode=")) {
                code = URLDecoder.decode(pair.substring(17), StandardCharsets.UTF_8);
            }
        }
        boolean valid = codes.contains(code);
        String message = valid ? "Your prescription profile is linked." : "Registration code not found.";
        send(exchange, 200, "{\"isRegistrationCodeValid\":" + valid + ",\"message\":\"" + message + "\"}");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        RxApiServer server = new RxApiServer(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length));
        System.out.println("Rx stand-in at " + server.baseUrl());
    }
}
