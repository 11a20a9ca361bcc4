/*
 * Backs up photos to the catalog on a background thread and shares its progress through static
 * volatile fields. starten resets those fields and launches lauf, which checks pairing and read
 * permission, confirms or rediscovers the catalog address, and reads the catalog's accepted
 * extensions and size limit. lauf then drops photos already in Speicher's sent list, asks the
 * catalog about the rest in batches of PAKET, and uploads the unknown ones one by one. The
 * listener is notified as progress changes, and each run stores a summary via Speicher.ergebnis
 * and hands an Ende value to the callback.
 */
package de.soldevio.imagicoll;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Die Sicherung der Fotos an den Katalog.
 *
 * Fotos suchen, fragen, was schon dort ist, das Neue übertragen.
 * Die App merkt sich, was gesendet ist.
 */
final class Sicherung {

    /** Zuhörer, der bei jeder Änderung des Stands benachrichtigt wird. */
    interface Zuhoerer { void geaendert(); }

    /** Wie die Sicherung ausging. */
    enum Ende { FERTIG, REST, NICHT_DA, NICHT_GEKOPPELT, KEIN_RECHT, FEHLER }

    /** So viele Fotos für eine Prüfanfrage. */
    private static final int PAKET = 500;

    /** Stand der Sicherung. */
    static volatile boolean laeuft;
    /**
     * Read only at the top of each photo in the loop, so an upload already under way is finished
     * first.
     */
    private static volatile boolean abbruch;
    /**
     * erledigt counts every handled photo, including skipped and failed ones. gesamt is set once,
     * to the number of photos not yet in the sent list.
     */
    static volatile int erledigt;
    static volatile int gesamt;
    /**
     * Name of the photo being uploaded; phase is set to empty at the same time, so the UI shows
     * one or the other.
     */
    static volatile String datei = "";
    /** Was gerade ohne Dateinamen abläuft, leer wenn die Dateiliste abgearbeitet wird. */
    static volatile String phase = "";

    /**
     * Only one listener is kept; zuhoeren replaces it, and passing null stops notifications.
     */
    private static volatile Zuhoerer zuhoerer;

    private Sicherung() {}

    static void zuhoeren(Zuhoerer z) {
        zuhoerer = z;
    }

    private static void melden() {
        // Reading the field once means a concurrent zuhoeren(null) between the check and the call
        // cannot cause a NullPointerException.
        Zuhoerer z = zuhoerer;
        if (z != null) z.geaendert();
    }

    /** Bricht die Sicherung ab. Die laufende Datei wird noch zu Ende gesendet. */
    static void abbrechen() {
        abbruch = true;
    }

    /** Startet die Sicherung in einem eigenen Thread; läuft schon eine, geschieht nichts. */
    static synchronized boolean starten(Context ctx, boolean von_hand, Consumer<Ende> danach) {
        // The check and set happen under the class lock, so two callers cannot both start a run.
        // The worker thread clears laeuft again without taking the lock.
        if (laeuft) return false;
        laeuft = true;
        abbruch = false;
        erledigt = 0;
        gesamt = 0;
        datei = "";
        phase = "Suche den Katalog …";
        // The thread keeps the application context rather than the caller's context, such as an
        // Activity, so that context is not held alive.
        Context app = ctx.getApplicationContext();
        new Thread(() -> {
            Ende ende;
            try {
                ende = lauf(app, von_hand);
            } catch (Exception e) {
                // Any exception not handled inside lauf ends here, so the run always finishes with
                // a stored message and FEHLER.
                Speicher.ergebnis(app, "Die Sicherung ist fehlgeschlagen: " + e, false);
                ende = Ende.FEHLER;
            }
            // laeuft is cleared before the listener and callback run, so either of them can start
            // a new run.
            laeuft = false;
            melden();
            if (danach != null) danach.accept(ende);
        }, "sicherung").start();
        // Notifies on the caller's thread so the UI sees the started state at once; listeners are
        // therefore called from both threads.
        melden();
        return true;
    }

    private static Ende lauf(Context ctx, boolean von_hand) throws Exception {
        if (!Speicher.gekoppelt(ctx)) {
            return Ende.NICHT_GEKOPPELT;
        }
        if (!Fotos.darfLesen(ctx)) {
            Speicher.ergebnis(ctx, "Die App darf die Fotos nicht lesen. Bitte den Zugriff auf Fotos erlauben.", false);
            return Ende.KEIN_RECHT;
        }

        Katalog katalog = new Katalog(Speicher.adresse(ctx), Speicher.kennung(ctx), Speicher.geraet(ctx));
        // A manual run gives echt a larger value, 4000 instead of 2500. If the check fails and the
        // catalog reported this device as unknown (fremd), no search is made. Otherwise a newly
        // found address is stored and a fresh Katalog is built with it.
        if (!katalog.echt(von_hand ? 4000 : 2500)) {
            String neu = katalog.fremd ? null : katalog.suchen();
            if (neu == null && katalog.fremd) {
                Speicher.ergebnis(ctx, "Der Katalog am PC kennt dieses Handy nicht (mehr). "
                        + "Wurde es dort entfernt? Dann bitte hier entkoppeln und neu koppeln.", false);
                return Ende.NICHT_GEKOPPELT;
            }
            if (neu == null) {
                // The unreachable message is stored only for manual runs, so an automatic run
                // leaves the last message untouched.
                if (von_hand) Speicher.ergebnis(ctx, "Der Katalog ist nicht erreichbar. "
                        + "Ist das Handy im WLAN zu Hause, läuft der Katalog am PC "
                        + "und ist der Empfang eingeschaltet?", false);
                return Ende.NICHT_DA;
            }
            Speicher.adresseSetzen(ctx, neu);
            katalog = new Katalog(neu, Speicher.kennung(ctx), Speicher.geraet(ctx));
        }

        JSONObject stand;
        try {
            stand = katalog.stand();
        } catch (Katalog.Fehler f) {
            // A 401 here means the pairing was revoked. Any other error propagates to starten and
            // becomes FEHLER.
            if (f.status != 401) throw f;
            return entkoppelt(ctx);
        }
        List<String> endungen = Katalog.texte(stand.optJSONArray("endungen"));
        // Without max_bytes there is no size limit.
        long hoechstens = stand.optLong("max_bytes", Long.MAX_VALUE);

        phase = "Prüfe, was der Katalog schon hat …";
        melden();
        Speicher.Gesendet gesendet = Speicher.gesendet(ctx);
        List<Fotos.Foto> offen = new ArrayList<>();
        for (Fotos.Foto foto : Fotos.liste(ctx, endungen, Speicher.alleBilder(ctx))) {
            if (!gesendet.hat(foto.schluessel())) offen.add(foto);
        }

        int gespeichert = 0, schon = 0, ort = 0, fehlt = 0, zuGross = 0;
        String ein_fehler = "";
        gesamt = offen.size();

        try {
            for (int von = 0; von < offen.size(); von += PAKET) {
                // Example: 1200 open photos give batches 0–499, 500–999 and 1000–1199. bekannt is
                // indexed like the batch.
                List<Fotos.Foto> paket = offen.subList(von, Math.min(offen.size(), von + PAKET));
                boolean[] bekannt = katalog.pruefen(paket);
                for (int i = 0; i < paket.size(); i++) {
                    Fotos.Foto foto = paket.get(i);
                    if (abbruch) {
                        fertigMelden(katalog, gespeichert);
                        return rest(ctx, gespeichert, schon, ort, fehlt, ein_fehler, "Unterbrochen. ");
                    }

                    if (bekannt[i]) {
                        // Schon im Katalog: merken, damit es nicht erneut gefragt wird.
                        gesendet.merken(foto.schluessel());
                        erledigt++;
                        continue;
                    }
                    // Oversized photos are not remembered, so they are counted again on every run.
                    if (foto.groesse > hoechstens) {
                        zuGross++;
                        erledigt++;
                        continue;
                    }

                    phase = "";
                    datei = foto.name;
                    melden();
                    try (InputStream eingang = Fotos.oeffnen(ctx, foto)) {
                        JSONObject antwort = katalog.foto(foto.name, foto.geaendertMs, eingang);
                        // Any status other than "gespeichert" counts as already present; both
                        // outcomes are remembered.
                        if ("gespeichert".equals(antwort.optString("status"))) {
                            gespeichert++;
                            if (antwort.optBoolean("ort")) ort++;
                        } else {
                            schon++;
                        }
                        gesendet.merken(foto.schluessel());
                    } catch (Katalog.Fehler f) {
                        // 401 ends the run at once, without calling fertigMelden.
                        if (f.status == 401) return entkoppelt(ctx);
                        // Katalog nicht bereit oder voll: abbrechen, den Rest beim nächsten Mal.
                        if (f.status == 503 || f.status == 507) throw f;
                        // Other catalog errors skip only this photo; it stays unremembered and is
                        // retried next run. Only the last error text is kept.
                        fehlt++;
                        ein_fehler = foto.name + ": " + f.getMessage();
                    } catch (FileNotFoundException | SecurityException e) {
                        fehlt++;
                        ein_fehler = foto.name + ": nicht lesbar";
                    }
                    erledigt++;
                }
                melden();
            }
        } catch (Katalog.Fehler f) {
            // Errors from pruefen, and the 503/507 rethrown above, end the run early with a
            // partial summary.
            if (f.status == 401) return entkoppelt(ctx);
            fertigMelden(katalog, gespeichert);
            return rest(ctx, gespeichert, schon, ort, fehlt, ein_fehler, f.getMessage() + " ");
        } catch (IOException e) {
            // FileNotFoundException is handled per photo inside the loop, so this only catches
            // other I/O failures while opening or sending.
            fertigMelden(katalog, gespeichert);
            return rest(ctx, gespeichert, schon, ort, fehlt, ein_fehler, "Die Verbindung zum Katalog ist abgebrochen. ");
        }

        fertigMelden(katalog, gespeichert);
        String meldung = zusammenfassung(gespeichert, schon, ort, fehlt, ein_fehler)
                + (zuGross > 0
                ? " " + zuGross + (zuGross == 1 ? " Datei ist" : " Dateien sind") + " dem Katalog zu groß."
                : "");
        // Automatisch und nichts Neues: die letzte Meldung bleibt stehen.
        if (!von_hand && gespeichert == 0 && fehlt == 0 && zuGross == 0) {
            // For an automatic run with nothing new, the previous message is kept. ergebnis is
            // still called, so the time of the last run is updated.
            meldung = Speicher.p(ctx).getString("meldung", meldung);
        }
        // Only failed uploads block the full-backup date; oversized files do not.
        Speicher.ergebnis(ctx, meldung, fehlt == 0);
        return Ende.FERTIG;
    }

    /** Meldet dem Katalog das Ende, wenn etwas Neues gesendet wurde. Fehler dabei werden übergangen. */
    private static void fertigMelden(Katalog katalog, int gespeichert) {
        // If nothing new was stored, the catalog is not told the run has finished.
        if (gespeichert == 0) return;
        try {
            katalog.fertig();
        } catch (Exception ignoriert) {
        }
    }

    /**
     * A partial run never counts as a full backup, so allesGesichert is always false here.
     */
    private static Ende rest(Context ctx, int gespeichert, int schon, int ort, int fehlt, String ein_fehler, String anfang) {
        Speicher.ergebnis(ctx, anfang + zusammenfassung(gespeichert, schon, ort, fehlt, ein_fehler)
                + " Der Rest folgt beim nächsten Mal.", false);
        return Ende.REST;
    }

    private static Ende entkoppelt(Context ctx) {
        Speicher.ergebnis(ctx, "Dieses Handy ist am Katalog nicht (mehr) gekoppelt. Bitte neu koppeln.", false);
        return Ende.NICHT_GEKOPPELT;
    }

    /**
     * Example: gespeichert 2, schon 1, ort 1, fehlt 0 gives "2 Fotos neu im Katalog, 1 war dort
     * schon vorhanden. Aufnahmeort vorhanden bei 1 von 2."
     */
    private static String zusammenfassung(int gespeichert, int schon, int ort, int fehlt, String ein_fehler) {
        if (gespeichert == 0 && schon == 0 && fehlt == 0) {
            return "Alles gesichert, nichts Neues.";
        }
        StringBuilder s = new StringBuilder();
        s.append(gespeichert).append(gespeichert == 1 ? " Foto" : " Fotos").append(" neu im Katalog");
        if (schon > 0) s.append(", ").append(schon).append(schon == 1 ? " war" : " waren").append(" dort schon vorhanden");
        s.append('.');
        if (gespeichert > 0) s.append(" Aufnahmeort vorhanden bei ").append(ort).append(" von ").append(gespeichert).append('.');
        if (fehlt > 0) s.append(' ').append(fehlt).append(fehlt == 1 ? " Datei" : " Dateien")
                .append(" nicht gesichert (").append(ein_fehler).append(").");
        return s.toString();
    }
}
