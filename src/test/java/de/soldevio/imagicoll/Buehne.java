package de.soldevio.imagicoll;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Was die Tests gemeinsam brauchen: die App öffnen und nach jedem Test die Reste forträumen. */
final class Buehne {

    private Buehne() {}

    /** MainActivity, gestartet wie von Android, mit leerer Seite. */
    static ActivityController<MainActivity> oeffnen(Intent start) {
        Seite.skripte.clear();
        return Robolectric.buildActivity(MainActivity.class, start).setup();
    }

    /** Die Attrappe des Katalogs auf einem freien Port von 127.0.0.1. */
    static KatalogAttrappe katalog(File ordner, long maxBytes) throws IOException {
        return new KatalogAttrappe("127.0.0.1", 0, ordner, maxBytes);
    }

    /** Die Seite ist bereit und koppelt mit dem Katalog; wartet auf die Antwort. */
    static void koppeln(MainActivity app, String adresse, String code) throws Exception {
        rufen(app, "bereit");
        rufen(app, "koppeln", adresse, code, "Testhandy");
        warten(() -> letztes("ImagicollNative.gekoppelt(") != null);
    }

    static Object rufen(MainActivity app, String name, Object... werte) throws Exception {
        return Start.rufen(Start.bruecke(app), name, werte);
    }

    /** Wartet höchstens 20 s auf die Bedingung und scheitert sonst. */
    static void warten(BooleanSupplier bedingung) throws InterruptedException {
        assertTrue("Zeit abgelaufen", Start.warten(bedingung, 20_000));
    }

    /** Das zuletzt geschickte Skript, das mit diesem Anfang beginnt, oder null. */
    static String letztes(String anfang) {
        String fund = null;
        for (String s : Seite.skripte) if (s.startsWith("try{" + anfang)) fund = s;
        return fund;
    }

    /** Die Sendeliste gehört zur Anwendung eines Tests; der nächste Test bekommt eine neue. */
    static void aufraeumen() throws Exception {
        warten(() -> !Sicherung.laeuft);
        Field f = Speicher.class.getDeclaredField("gesendet");
        f.setAccessible(true);
        if (f.get(null) != null) ((Speicher.Gesendet) f.get(null)).close();
        f.set(null, null);
    }
}
