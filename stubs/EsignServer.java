// Stand-in for the electronic-signature server, which cannot be had here. It serves only
// POST /api/v2/sign/pdf as SignerUtils calls it: JSON {"nik", "passphrase", "file": [base64 PDF]}
// in, {"file": [base64 signed PDF]} out. "Signing" appends a line naming the signer and the
// SHA-256 of the bytes received; it is no real electronic signature.
// Run: java stubs/EsignServer.java PORT NIK PASSPHRASE
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EsignServer {
    public static void main(String[] args) throws IOException {
        String nik = args[1], passphrase = args[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/api/v2/sign/pdf", exchange -> {
            try {
                if (!exchange.getRequestMethod().equals("POST")) {
                    answer(exchange, 405, "{\"error\": \"POST only\"}");
                    return;
                }
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (!nik.equals(field(body, "nik")) || !passphrase.equals(field(body, "passphrase"))) {
                    answer(exchange, 401, "{\"error\": \"wrong NIK or passphrase\"}");
                    return;
                }
                Matcher array = Pattern.compile("\"file\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(body);
                List<String> signed = new ArrayList<>();
                Matcher item = Pattern.compile("\"([A-Za-z0-9+/=]*)\"").matcher(array.find() ? array.group(1) : "");
                while (item.find()) {
                    signed.add("\"" + Base64.getEncoder().encodeToString(sign(Base64.getDecoder().decode(item.group(1)), nik)) + "\"");
                }
                if (signed.isEmpty()) {
                    answer(exchange, 400, "{\"error\": \"no file to sign\"}");
                    return;
                }
                answer(exchange, 200, "{\"file\": [" + String.join(", ", signed) + "]}");
            } catch (Exception e) {
                answer(exchange, 400, "{\"error\": \"bad request\"}");
            }
        });
        server.start();
        System.out.println("EsignServer stand-in on port " + args[0]);
    }

    // The string value of a top-level field, or null when it is absent
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static byte[] sign(byte[] pdf, String nik) throws IOException, NoSuchAlgorithmException {
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(pdf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(pdf);
        out.write(("\n%ESIGN nik=" + nik + " sha256=" + hash + "\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
