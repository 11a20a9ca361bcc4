package de.soldevio.imagicoll;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

    /** Die App, gekoppelt mit dem Katalog und mit dem Recht, die Fotos zu lesen. */
    static MainActivity gekoppelt(KatalogAttrappe katalog) throws Exception {
        MainActivity app = oeffnen(new Intent(Intent.ACTION_MAIN)).get();
        koppeln(app, katalog.adresse(), katalog.code);
        shadowOf(app.getApplication()).grantPermissions(Fotos.leseRecht());
        return app;
    }

    /** Ein kleines JPEG unter ordner/pfad; mit Ort trägt sein Exif einen Breitengrad. */
    static File jpeg(File ordner, String pfad, boolean mitOrt) throws IOException {
        File datei = new File(ordner, pfad);
        datei.getParentFile().mkdirs();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[]{(byte) 0xff, (byte) 0xd8});
        if (mitOrt) {
            // APP1 mit Exif: IFD0 zeigt auf ein GPS-IFD mit dem Eintrag 2 (Breitengrad).
            b.write(new byte[]{(byte) 0xff, (byte) 0xe1, 0, 52, 'E', 'x', 'i', 'f', 0, 0,
                    'M', 'M', 0, 42, 0, 0, 0, 8,
                    0, 1, (byte) 0x88, 0x25, 0, 4, 0, 0, 0, 1, 0, 0, 0, 26, 0, 0, 0, 0,
                    0, 1, 0, 2, 0, 5, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0});
        }
        byte[] text = pfad.getBytes(StandardCharsets.UTF_8);
        b.write(new byte[]{(byte) 0xff, (byte) 0xfe, 0, (byte) (text.length + 2)});
        b.write(text);
        b.write(new byte[]{(byte) 0xff, (byte) 0xd9});
        Files.write(datei.toPath(), b.toByteArray());
        return datei;
    }

    /** Die Sendeliste gehört zur Anwendung eines Tests; der nächste Test bekommt eine neue. */
    static void aufraeumen() throws Exception {
        Sicherung.zuhoeren(null);
        warten(() -> !Sicherung.laeuft);
        Field f = Speicher.class.getDeclaredField("gesendet");
        f.setAccessible(true);
        if (f.get(null) != null) ((Speicher.Gesendet) f.get(null)).close();
        f.set(null, null);
    }
}
