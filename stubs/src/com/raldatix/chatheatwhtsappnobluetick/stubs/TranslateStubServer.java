package com.raldatix.chatheatwhtsappnobluetick.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the translation web service TranslateTask posts each message to (an internet
 * server that no machine here can reach). It answers TranslateTask's request, POST
 * /translate_a/t with the target language in tl and the text in q, with the one-line reply
 * TranslateTask reads: {"sentences":[{"trans":"..."}]}. The text is translated word by word from a
 * small table (English to Spanish, French or German, and those to English); unknown words are
 * kept, and so is the case of each word's first letter. The app uses it when its "settings"
 * preference "translateurl" holds the address this server prints.
 * Start by hand: java stubs/src/com/raldatix/chatheatwhtsappnobluetick/stubs/TranslateStubServer.java [port]
 */
public class TranslateStubServer {
    private static final String[] LANGUAGES = {"en", "es", "fr", "de"};
    // Each row is one word in the languages above, in that order.
    private static final String[][] WORDS = {
            {"hello", "hola", "bonjour", "hallo"},
            {"friend", "amigo", "ami", "freund"},
            {"yes", "sí", "oui", "ja"},
            {"no", "no", "non", "nein"},
            {"thanks", "gracias", "merci", "danke"},
            {"good", "bueno", "bon", "gut"},
            {"day", "día", "jour", "tag"},
            {"night", "noche", "nuit", "nacht"},
            {"tomorrow", "mañana", "demain", "morgen"},
            {"love", "amor", "amour", "liebe"},
            {"where", "dónde", "où", "wo"},
            {"how", "cómo", "comment", "wie"}
    };
    private static final Pattern WORD = Pattern.compile("\\p{L}+");

    private final HttpServer server;

    private TranslateStubServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the server on 127.0.0.1 at the given port; 0 takes a free one. */
    public static TranslateStubServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/translate_a/t", TranslateStubServer::answer);
        server.start();
        return new TranslateStubServer(server);
    }

    /** The address for the "translateurl" setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        String trans = translate(query.get("q"), query.get("tl"))
                .replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
        byte[] body = ("{\"sentences\":[{\"trans\":\"" + trans + "\"}]}\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String translate(String text, String targetLanguage) {
        int target = Arrays.asList(LANGUAGES).indexOf(targetLanguage);
        Matcher matcher = WORD.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String word = matcher.group();
            String translated = target < 0 ? word : lookUp(word.toLowerCase(Locale.ROOT), target);
            if (translated == null) {
                translated = word;
            } else if (Character.isUpperCase(word.charAt(0))) {
                translated = translated.substring(0, 1).toUpperCase(Locale.ROOT) + translated.substring(1);
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(translated));
        }
        return matcher.appendTail(result).toString();
    }

    // English words turn into the target language; into English, any of the others is read.
    private static String lookUp(String word, int target) {
        for (String[] row : WORDS) {
            if (target > 0 && row[0].equals(word))
                return row[target];
            if (target == 0 && Arrays.asList(row).indexOf(word) > 0)
                return row[0];
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        TranslateStubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Translation stand-in at " + server.url() + " (the app's \"translateurl\" setting)");
    }
}
