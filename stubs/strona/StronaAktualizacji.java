/*
 * ZASTĘPNIK (stand-in) strony gry, która tu jest nieosiągalna. Serwuje na 127.0.0.1
 * podaną wersję i podany plik APK, tak jak strona gry:
 *   GET /api/android/wersja -> JSON {version, size, sha256}; rozmiar i SHA-256 z pliku w chwili żądania,
 *   GET /pobierz/android    -> bajty pliku,
 *   inne ścieżki albo brak pliku -> 404.
 * Uruchomienie: java stubs/strona/StronaAktualizacji.java PORT WERSJA PLIK
 */
package strona;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

public class StronaAktualizacji {

    public static void main(String[] arg) throws Exception {
        uruchom(Integer.parseInt(arg[0]), arg[1], new File(arg[2]));
        System.out.println("Strona aktualizacji: http://127.0.0.1:" + arg[0]
            + " (wersja " + arg[1] + ", plik " + arg[2] + ")");
    }

    public static HttpServer uruchom(int port, String wersja, File plik) throws IOException {
        HttpServer serwer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        serwer.createContext("/", wymiana -> {
            try {
                String sciezka = wymiana.getRequestURI().getPath();
                if (!plik.isFile() || !"GET".equals(wymiana.getRequestMethod())) {
                    wymiana.sendResponseHeaders(404, -1);
                } else if (sciezka.equals("/api/android/wersja")) {
                    byte[] dane = Files.readAllBytes(plik.toPath());
                    String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(dane));
                    byte[] json = ("{\"version\":\"" + wersja + "\",\"size\":" + dane.length
                        + ",\"sha256\":\"" + sha + "\"}").getBytes(StandardCharsets.UTF_8);
                    wymiana.getResponseHeaders().set("Content-Type", "application/json");
                    wymiana.sendResponseHeaders(200, json.length);
                    wymiana.getResponseBody().write(json);
                } else if (sciezka.equals("/pobierz/android")) {
                    wymiana.sendResponseHeaders(200, plik.length());
                    Files.copy(plik.toPath(), wymiana.getResponseBody());
                } else {
                    wymiana.sendResponseHeaders(404, -1);
                }
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IOException(e);
            } finally {
                wymiana.close();
            }
        });
        serwer.start();
        return serwer;
    }
}
