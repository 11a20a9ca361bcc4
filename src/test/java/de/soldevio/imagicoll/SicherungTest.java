package de.soldevio.imagicoll;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Sichern von Hand, Abbrechen, die Einstellungen und das Recht auf die Fotos. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Seite.class)
public class SicherungTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File fotos;
    private KatalogAttrappe katalog;
    private MainActivity app;

    @Before
    public void vorbereiten() throws Exception {
        fotos = tmp.newFolder("fotos");
        Buehne.jpeg(fotos, "DCIM/Camera/mitOrt.jpg", true);
        Buehne.jpeg(fotos, "DCIM/Camera/ohneOrt.jpg", false);
        Buehne.jpeg(fotos, "DCIM/Screenshots/bild.jpg", false);
        Buehne.jpeg(fotos, "Pictures/bild.png", false);
        Fotoordner.anmelden(fotos);
        katalog = Buehne.katalog(tmp.newFolder("katalog"), 1 << 20);
        app = Buehne.gekoppelt(katalog);
    }

    @After
    public void aufraeumen() throws Exception {
        katalog.stoppen();
        Buehne.aufraeumen();
    }

    /** Von Hand sichern, wie der Knopf der Seite, und auf das Ende warten. */
    private String sichern() throws Exception {
        Buehne.rufen(app, "sichern");
        Buehne.warten(() -> !Sicherung.laeuft);
        return Speicher.p(app).getString("meldung", "");
    }

    private File imKatalog(String name) {
        return new File(katalog.ordner, name);
    }

    @Test
    public void sichertDieKamerafotos() throws Exception {
        // Die Fortschrittsbremse lässt eine Meldung erst 200 ms nach der letzten durch.
        Thread.sleep(250);
        Seite.skripte.clear();
        assertEquals("2 Fotos neu im Katalog. Aufnahmeort vorhanden bei 1 von 2.", sichern());

        assertTrue(Seite.skripte.stream().anyMatch(s -> s.contains("\"laeuft\":true")));
        assertTrue(Buehne.letztes("ImagicollNative.stand(").contains("\"anzahl\":2"));
        for (String name : new String[]{"mitOrt.jpg", "ohneOrt.jpg"}) {
            assertArrayEquals(Files.readAllBytes(new File(fotos, "DCIM/Camera/" + name).toPath()),
                    Files.readAllBytes(imKatalog(name).toPath()));
        }
        assertFalse(imKatalog("bild.jpg").exists());
        assertFalse(imKatalog("bild.png").exists());
        assertEquals("Alles gesichert, nichts Neues.", sichern());
    }

    @Test
    public void abbrechenLaesstDenRestFuerSpaeter() throws Exception {
        Buehne.jpeg(fotos, "DCIM/Camera/drittes.jpg", false);
        Object bruecke = Start.bruecke(app);
        // Abbrechen, sobald die erste Datei unterwegs ist.
        Sicherung.zuhoeren(() -> {
            if (!Sicherung.datei.isEmpty()) {
                try {
                    Start.rufen(bruecke, "abbrechen");
                } catch (Exception fehler) {
                    throw new AssertionError(fehler);
                }
            }
        });
        String meldung = sichern();
        assertTrue(meldung, meldung.startsWith("Unterbrochen. 1 Foto neu im Katalog."));
        assertTrue(meldung, meldung.endsWith("Der Rest folgt beim nächsten Mal."));
        assertEquals(1, katalog.ordner.list().length);

        Sicherung.zuhoeren(null);
        assertTrue(sichern().startsWith("2 Fotos neu im Katalog."));
        assertEquals(3, katalog.ordner.list().length);
    }

    @Test
    public void einstellungen() throws Exception {
        JobScheduler planer = app.getSystemService(JobScheduler.class);
        Buehne.rufen(app, "einstellen", "automatisch", false);
        assertTrue(planer.getAllPendingJobs().isEmpty());
        Buehne.rufen(app, "einstellen", "automatisch", true);
        assertNotNull(planer.getPendingJob(Auftrag.REGELMAESSIG));
        Buehne.rufen(app, "einstellen", "anderes", true);
        assertFalse(Speicher.p(app).contains("anderes"));

        Buehne.rufen(app, "einstellen", "alle", true);
        assertTrue(sichern().startsWith("4 Fotos neu im Katalog."));
        assertTrue(imKatalog("bild.jpg").exists() && imKatalog("bild.png").exists());
    }

    @Test
    public void rechteErbittenOderEinstellungenOeffnen() throws Exception {
        shadowOf(app.getApplication()).denyPermissions(Fotos.leseRecht());
        Buehne.rufen(app, "rechte");
        Buehne.warten(() -> true);
        assertArrayEquals(new String[]{Fotos.leseRecht(), Manifest.permission.ACCESS_MEDIA_LOCATION},
                shadowOf(app).getLastRequestedPermission().requestedPermissions);
        // Der Dialog des Hosts: "Zulassen".
        Start.schritt(app);
        assertTrue(Buehne.letztes("ImagicollNative.stand(").contains("\"darfLesen\":true"));

        // Abgelehnt und nicht mehr fragbar: die Einstellungsseite der App.
        shadowOf(app.getApplication()).denyPermissions(Fotos.leseRecht());
        Buehne.rufen(app, "rechte");
        Buehne.warten(() -> true);
        Intent geoeffnet = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, geoeffnet.getAction());
        assertEquals("package:de.soldevio.imagicoll", geoeffnet.getDataString());
    }

    @Test
    public void fehlerStehenInDerMeldung() throws Exception {
        // Eine Datei, die beim Senden nicht mehr zu lesen ist.
        File kaputt = Buehne.jpeg(fotos, "DCIM/Camera/kaputt.jpg", false);
        Sicherung.zuhoeren(() -> {
            if (Sicherung.datei.equals("kaputt.jpg")) kaputt.delete();
        });
        assertTrue(sichern().endsWith("1 Datei nicht gesichert (kaputt.jpg: nicht lesbar)."));
        Sicherung.zuhoeren(null);

        // Zu groß für den Katalog.
        Files.write(new File(fotos, "DCIM/Camera/gross.jpg").toPath(), new byte[(1 << 20) + 1]);
        assertEquals("Alles gesichert, nichts Neues. 1 Datei ist dem Katalog zu groß.", sichern());

        shadowOf(app.getApplication()).denyPermissions(Fotos.leseRecht());
        assertTrue(sichern().startsWith("Die App darf die Fotos nicht lesen."));
        shadowOf(app.getApplication()).grantPermissions(Fotos.leseRecht());

        // Neu gestartet kennt der Katalog das Handy nicht mehr.
        katalog.stoppen();
        katalog = Buehne.katalog(katalog.ordner, 1 << 20);
        Speicher.adresseSetzen(app, "http://" + katalog.adresse());
        assertTrue(sichern().startsWith("Der Katalog am PC kennt dieses Handy nicht (mehr)."));

        katalog.stoppen();
        assertTrue(sichern().startsWith("Der Katalog ist nicht erreichbar."));

        // Ein Katalog, der das Handy erkennt, aber nicht mehr annimmt: 401.
        String kennung = Speicher.kennung(app);
        HttpServer abgemeldet = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        abgemeldet.createContext("/", a -> {
            String nonce = String.valueOf(a.getRequestURI().getQuery()).replaceAll(".*n=", "");
            byte[] antwort;
            try {
                antwort = ("{\"antwort\":\"" + KatalogAttrappe.signieren(kennung, nonce) + "\"}").getBytes(StandardCharsets.UTF_8);
            } catch (Exception fehler) {
                throw new IOException(fehler);
            }
            a.sendResponseHeaders(a.getRequestURI().getPath().equals("/api/hallo") ? 200 : 401, antwort.length);
            a.getResponseBody().write(antwort);
            a.close();
        });
        abgemeldet.start();
        Speicher.adresseSetzen(app, "http://127.0.0.1:" + abgemeldet.getAddress().getPort());
        String meldung = sichern();
        assertTrue(meldung, meldung.startsWith("Dieses Handy ist am Katalog nicht (mehr) gekoppelt."));
        abgemeldet.stop(0);
    }

    @Test
    public void fotosVonDerKamera() throws Exception {
        assertTrue(Fotos.vonDerKamera("DCIM/Camera/"));
        assertTrue(Fotos.vonDerKamera("dcim/100ANDRO/"));
        assertFalse(Fotos.vonDerKamera("DCIM/Screenshots/"));
        assertFalse(Fotos.vonDerKamera("Pictures/"));
        assertFalse(Fotos.vonDerKamera("DCIM"));

        Buehne.jpeg(fotos, "DCIM/Camera/gross.JPG", false);
        Buehne.jpeg(fotos, "DCIM/Camera/.jpg", false);
        Buehne.jpeg(fotos, "DCIM/Camera/jpg", false);
        Buehne.jpeg(fotos, "DCIM/Camera/anders.gif", false);
        new File(fotos, "DCIM/Camera/leer.jpg").createNewFile();
        List<Fotos.Foto> liste = Fotos.liste(app, List.of(".jpg"), false);
        assertEquals(3, liste.size());
        assertTrue(liste.stream().anyMatch(f -> f.name.equals("gross.JPG")));
        assertNull(liste.stream().filter(f -> f.name.startsWith("leer") || f.name.endsWith("gif")).findAny().orElse(null));
    }
}
