/*
 * Talks plain HTTP with JSON bodies to the photo server. Static helpers normalize a typed address
 * and pair a device. An instance bound to one address, one kennung and one device number checks
 * the server with an HMAC challenge, reads its status, asks which photos it already knows, uploads
 * photos and reports completion. Every request except the upload goes through anfrage, and every
 * reply goes through antwort, which turns a status of 400 or above into Fehler. suchen reuses echt
 * to scan the own Wi-Fi subnet for the server.
 */
package de.soldevio.imagicoll;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/** Die HTTP-Schnittstelle zum Server, der die Fotos annimmt: Koppeln, Prüfen, Hochladen und Suchen
 *  im eigenen Netz. */
final class Katalog {

    /**
     * Default port, used by ordnen and suchen when an address carries none.
     */
    static final int PORT = 8771;

    /**
     * Header that carries the kennung; koppeln and echt send without it because they pass null.
     */
    private static final String KOPFZEILE = "X-Imagicoll-Geraet";

    final String adresse;
    /** Unter der eingetragenen Adresse antwortet etwas, aber nicht mit der richtigen Antwort. */
    volatile boolean fremd;
    /**
     * The kennung is sent as a header and also hashed into the HMAC key in echt.
     */
    private final String kennung;
    private final int geraet;

    Katalog(String adresse, String kennung, int geraet) {
        this.adresse = adresse;
        this.kennung = kennung;
        this.geraet = geraet;
    }

    /** Was eingetippt wurde, als Grundadresse der Schnittstelle. Leer, wenn nichts Brauchbares da ist. */
    static String ordnen(String eingabe) {
        String text = eingabe == null ? "" : eingabe.trim();
        if (text.isEmpty()) return "";
        if (!text.contains("://")) text = "http://" + text;
        // Suchteil und abschließende Schrägstriche fallen weg; übrig bleiben Host und Port.
        int frage = text.indexOf('?');
        if (frage >= 0) text = text.substring(0, frage);
        while (text.endsWith("/")) text = text.substring(0, text.length() - 1);
        try {
            URL url = new URL(text);
            if (!"http".equals(url.getProtocol()) || url.getHost().isEmpty()) return "";
            return "http://" + url.getHost() + ":" + (url.getPort() > 0 ? url.getPort() : PORT);
        } catch (Exception e) {
            return "";
        }
    }

    /** Ein Gerät mit dem Code und seinem Namen am Server anmelden. */
    static JSONObject koppeln(String adresse, String code, String name) throws Exception {
        // The pairing reply is handed to the caller unread; an error status arrives as Fehler.
        JSONObject frage = new JSONObject().put("code", code).put("name", name);
        return anfrage("POST", adresse + "/api/koppeln", null,
                frage.toString().getBytes(StandardCharsets.UTF_8), 8000);
    }

    /** Prüft, ob unter der Adresse der richtige Server antwortet: er muss eine Zufallszahl mit einem
     *  aus der Kennung abgeleiteten Schlüssel signieren. Unter der eigenen Adresse wird dabei
     *  {@link #fremd} gesetzt. */
    boolean echt(int wartenMs) {
        return echt(adresse, wartenMs);
    }

    boolean echt(String wo, int wartenMs) {
        try {
            // 16 random bytes give a 32-character hex nonce, so a recorded answer cannot be
            // replayed against a new check.
            byte[] zufall = new byte[16];
            new SecureRandom().nextBytes(zufall);
            String nonce = hex(zufall);
            JSONObject antwortDaten = anfrage("GET", wo + "/api/hallo?g=" + geraet + "&n=" + nonce,
                    null, null, wartenMs);
            boolean geantwortet = antwortDaten.has("antwort");
            // The HMAC key is the SHA-256 of the UTF-8 kennung, and the server must return the
            // lowercase hex HMAC of the nonce text.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(
                    MessageDigest.getInstance("SHA-256").digest(kennung.getBytes(StandardCharsets.UTF_8)),
                    "HmacSHA256"));
            byte[] soll = hex(mac.doFinal(nonce.getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8);
            // A missing "antwort" gives an empty string, which never matches the 64 hex
            // characters; isEqual compares the whole array instead of stopping at the first
            // difference.
            boolean ok = MessageDigest.isEqual(soll, antwortDaten.optString("antwort")
                    .getBytes(StandardCharsets.UTF_8));
            // fremd changes only for the own address and only when a reply with a JSON body
            // arrived; network errors and error statuses land in the catch and leave it untouched.
            if (wo.equals(adresse)) fremd = geantwortet && !ok;
            return ok;
        } catch (Exception e) {
            return false;
        }
    }

    JSONObject stand() throws Exception {
        return anfrage("GET", adresse + "/api/stand", kennung, null, 8000);
    }

    boolean[] pruefen(List<Fotos.Foto> fotos) throws Exception {
        JSONArray liste = new JSONArray();
        for (Fotos.Foto f : fotos) {
            liste.put(new JSONObject().put("name", f.name).put("groesse", f.groesse)
                    .put("geaendert", f.geaendertMs));
        }
        // The server answers with a "bekannt" array in the same order as the list sent.
        JSONArray bekannt = anfrage("POST", adresse + "/api/pruefen", kennung,
                new JSONObject().put("dateien", liste).toString().getBytes(StandardCharsets.UTF_8), 20000)
                .getJSONArray("bekannt");
        // A shorter answer leaves the remaining entries false, and non-boolean entries also read
        // as false.
        boolean[] aus = new boolean[fotos.size()];
        for (int i = 0; i < aus.length && i < bekannt.length(); i++) aus[i] = bekannt.optBoolean(i);
        return aus;
    }

    /** Lädt ein Foto in Stücken hoch. */
    JSONObject foto(String name, long geaendertMs, InputStream ein) throws Exception {
        // URLEncoder writes spaces as '+', so they are rewritten to %20.
        URL url = new URL(adresse + "/api/foto?name=" + URLEncoder.encode(name, "UTF-8").replace("+", "%20")
                + "&geaendert=" + geaendertMs);
        HttpURLConnection verbindung = (HttpURLConnection) url.openConnection();
        try {
            verbindung.setRequestMethod("PUT");
            verbindung.setConnectTimeout(8000);
            // The long read timeout covers the wait for the server's reply after the whole photo
            // has been sent.
            verbindung.setReadTimeout(120000);
            verbindung.setDoOutput(true);
            // Chunked streaming sends the photo without knowing its length and without buffering
            // it whole.
            verbindung.setChunkedStreamingMode(256 * 1024);
            verbindung.setRequestProperty(KOPFZEILE, kennung);
            verbindung.setRequestProperty("Content-Type", "application/octet-stream");
            try (OutputStream aus = verbindung.getOutputStream()) {
                byte[] puffer = new byte[256 * 1024];
                int gelesen;
                while ((gelesen = ein.read(puffer)) > 0) aus.write(puffer, 0, gelesen);
            }
            return antwort(verbindung);
        } finally {
            verbindung.disconnect();
        }
    }

    void fertig() throws Exception {
        // An empty body is still sent as a POST with Content-Length 0.
        anfrage("POST", adresse + "/api/fertig", kennung, new byte[0], 8000);
    }

    /** Die eigene private IPv4-Adresse im WLAN, oder null. */
    static String eigeneAdresse() {
        try {
            // Only interfaces named "wlan…" count, and the first site-local IPv4 address found is
            // returned.
            for (NetworkInterface karte : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!karte.isUp() || karte.isLoopback() || !karte.getName().startsWith("wlan")) continue;
                for (InetAddress inet : Collections.list(karte.getInetAddresses())) {
                    if (inet instanceof Inet4Address && inet.isSiteLocalAddress()) {
                        return inet.getHostAddress();
                    }
                }
            }
        } catch (Exception ignoriert) {
            // Keine Netzwerkkarte lesbar: keine Adresse.
        }
        return null;
    }

    /** Die Adresse bis einschließlich zum letzten Punkt, oder leer. */
    private static String netz(String ip) {
        int punkt = ip == null ? -1 : ip.lastIndexOf('.');
        return punkt < 0 ? "" : ip.substring(0, punkt + 1);
    }

    /** Ob die eingetragene Adresse im selben Netz liegt wie das eigene WLAN. */
    boolean imSelbenNetz() {
        try {
            String eigene = netz(eigeneAdresse());
            // Matches on everything up to the last dot, so a host name such as "nas.local" yields
            // "nas." and never matches an IP prefix.
            return !eigene.isEmpty() && eigene.equals(netz(new URL(adresse).getHost()));
        } catch (Exception e) {
            return false;
        }
    }

    /** Sucht den Server im eigenen Netz: jede Adresse wird parallel und mit kurzer Wartezeit
     *  mit {@link #echt(String, int)} geprüft. Gibt die gefundene Adresse zurück, sonst null. */
    String suchen() {
        if (!imSelbenNetz()) return null;
        final String anfang;
        final int port;
        try {
            URL url = new URL(adresse);
            anfang = netz(url.getHost());
            port = url.getPort() > 0 ? url.getPort() : PORT;
        } catch (Exception e) {
            return null;
        }
        AtomicReference<String> fund = new AtomicReference<>();
        // 254 candidates on 32 threads take about 8 rounds; each check may spend 1.2 s connecting
        // and 5 s reading.
        ExecutorService helfer = Executors.newFixedThreadPool(32);
        // Hosts .1 to .254; .0 and .255 are skipped.
        for (int i = 1; i < 255; i++) {
            final String kandidat = "http://" + anfang + i + ":" + port;
            helfer.execute(new Runnable() {
                @Override
                public void run() {
                    // Once something is found, queued tasks skip their check; compareAndSet keeps
                    // the first hit.
                    if (fund.get() == null && echt(kandidat, 1200)) {
                        fund.compareAndSet(null, kandidat);
                    }
                }
            });
        }
        helfer.shutdown();
        try {
            // The wait is capped at 30 s; then shutdownNow interrupts the remaining checks and
            // null may be returned even though the server exists.
            helfer.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        helfer.shutdownNow();
        return fund.get();
    }

    /** Eine Verbindung, ein JSON-Paket hinauf, eines herunter. */
    private static JSONObject anfrage(String methode, String adresse, String kennung,
                                      byte[] inhalt, int wartenMs) throws Exception {
        HttpURLConnection verbindung = (HttpURLConnection) new URL(adresse).openConnection();
        try {
            verbindung.setRequestMethod(methode);
            verbindung.setConnectTimeout(wartenMs);
            // The read timeout is at least 5 s, so the 1200 ms checks in suchen still wait 5000 ms
            // for a reply.
            verbindung.setReadTimeout(Math.max(wartenMs, 5000));
            if (kennung != null) verbindung.setRequestProperty(KOPFZEILE, kennung);
            if (inhalt != null) {
                verbindung.setDoOutput(true);
                // The fixed length sets Content-Length and lets the body go out unbuffered.
                verbindung.setFixedLengthStreamingMode(inhalt.length);
                verbindung.setRequestProperty("Content-Type", "application/json");
                try (OutputStream aus = verbindung.getOutputStream()) {
                    aus.write(inhalt);
                }
            }
            return antwort(verbindung);
        } finally {
            verbindung.disconnect();
        }
    }

    private static JSONObject antwort(HttpURLConnection verbindung) throws Exception {
        int status = verbindung.getResponseCode();
        // For error statuses the error stream holds the body, so the server's text can still be
        // read.
        InputStream ein = status >= 400 ? verbindung.getErrorStream() : verbindung.getInputStream();
        String text = "";
        if (ein != null) {
            try (InputStream e = ein) {
                ByteArrayOutputStream alles = new ByteArrayOutputStream();
                byte[] puffer = new byte[8192];
                int gelesen;
                // Reading stops once 4 MiB are collected, overshooting by at most one 8192-byte
                // buffer.
                while ((gelesen = e.read(puffer)) > 0 && alles.size() < 4 * 1024 * 1024) {
                    alles.write(puffer, 0, gelesen);
                }
                text = alles.toString("UTF-8");
            }
        }
        JSONObject daten;
        try {
            // An empty or non-JSON body becomes an empty object, so callers such as pruefen fail
            // later on a missing field.
            daten = new JSONObject(text);
        } catch (Exception e) {
            daten = new JSONObject();
        }
        // The message is the server's "text" field, otherwise e.g. "Fehler 404".
        if (status >= 400) throw new Fehler(status, daten.optString("text", "Fehler " + status));
        return daten;
    }

    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder(bytes.length * 2);
        // Masking with 0xff keeps negative bytes from printing as a sign-extended value; each byte
        // becomes two lowercase digits.
        for (byte b : bytes) s.append(String.format("%02x", b & 0xff));
        return s.toString();
    }

    /** Eine Antwort mit Fehlerstatus; der Text kommt vom Server, wenn er einen schickt. */
    static final class Fehler extends IOException {
        /**
         * The status is kept so that callers can tell rejected access from server failures.
         */
        final int status;

        Fehler(int status, String text) {
            super(text);
            this.status = status;
        }
    }

    /** Die Einträge eines JSON-Felds als Texte; null ergibt eine leere Liste. */
    static List<String> texte(JSONArray feld) {
        List<String> aus = new ArrayList<>();
        for (int i = 0; feld != null && i < feld.length(); i++) aus.add(feld.optString(i));
        return aus;
    }
}
