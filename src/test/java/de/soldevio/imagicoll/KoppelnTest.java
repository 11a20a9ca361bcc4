package de.soldevio.imagicoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Koppeln per Code und per Link, Entkoppeln, gegen die Attrappe des Katalogs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Seite.class)
public class KoppelnTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private KatalogAttrappe katalog;
    private String wo;

    @Before
    public void katalogStarten() throws Exception {
        katalog = Buehne.katalog(tmp.newFolder("katalog"), 1 << 20);
        wo = "http://" + katalog.adresse();
    }

    @After
    public void aufraeumen() throws Exception {
        katalog.stoppen();
        Buehne.aufraeumen();
    }

    private static JobScheduler planer(MainActivity app) {
        return app.getSystemService(JobScheduler.class);
    }

    @Test
    public void koppeltPerCode() throws Exception {
        MainActivity app = Buehne.oeffnen(new Intent(Intent.ACTION_MAIN)).get();
        Buehne.koppeln(app, katalog.adresse(), " " + katalog.code.toLowerCase() + " ");

        assertEquals("try{ImagicollNative.gekoppelt(true,\"\")}catch(e){console.error(e)}",
                Buehne.letztes("ImagicollNative.gekoppelt("));
        Buehne.warten(() -> Buehne.letztes("ImagicollNative.stand(") != null);
        assertTrue(Buehne.letztes("ImagicollNative.stand(").contains("\"gekoppelt\":true"));
        assertEquals(wo, Speicher.adresse(app));
        assertFalse(Speicher.kennung(app).isEmpty());
        assertTrue(Speicher.geraet(app) > 0);
        assertTrue(Speicher.name(app).startsWith("Katalog auf "));
        assertNotNull(planer(app).getPendingJob(Auftrag.REGELMAESSIG));
        assertNotNull(planer(app).getPendingJob(Auftrag.NEUES_FOTO));
    }

    @Test
    public void koppelnScheitertMitMeldung() throws Exception {
        // Ein alter Katalog antwortet ohne Nummer.
        HttpServer alt = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        alt.createContext("/", a -> {
            a.sendResponseHeaders(200, 2);
            a.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            a.close();
        });
        alt.start();
        String[][] faelle = {
                {"  ", katalog.code, "Bitte die Adresse vom PC eintragen"},
                {katalog.adresse(), "FALSCH", "Der Code stimmt nicht."},
                {"127.0.0.1:" + alt.getAddress().getPort(), katalog.code, "zu alt für die App"},
                {"127.0.0.1:1", katalog.code, "nicht erreichbar"},
        };
        try {
            for (String[] fall : faelle) {
                MainActivity app = Buehne.oeffnen(new Intent(Intent.ACTION_MAIN)).get();
                Buehne.koppeln(app, fall[0], fall[1]);
                String antwort = Buehne.letztes("ImagicollNative.gekoppelt(");
                assertTrue(antwort, antwort.startsWith("try{ImagicollNative.gekoppelt(false,") && antwort.contains(fall[2]));
                assertFalse(Speicher.gekoppelt(app));
            }
        } finally {
            alt.stop(0);
        }
    }

    @Test
    public void koppeltPerLink() throws Exception {
        ActivityController<MainActivity> steuerung = Buehne.oeffnen(
                new Intent(Intent.ACTION_VIEW, Uri.parse(katalog.link())));
        Buehne.warten(() -> true);
        // Vor bereit() kann die Seite den Link nicht annehmen.
        assertNull(Buehne.letztes("ImagicollNative.link("));
        Buehne.rufen(steuerung.get(), "bereit");
        Buehne.warten(() -> Buehne.letztes("ImagicollNative.link(") != null);
        assertEquals("try{ImagicollNative.link(" + JSONObject.quote(wo) + ",\"" + katalog.code + "\")}catch(e){console.error(e)}",
                Buehne.letztes("ImagicollNative.link("));

        steuerung.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("imagicoll://koppeln?a=pc.fritz.box&k=ZZ9")));
        assertTrue(Buehne.letztes("ImagicollNative.link(").contains("(" + JSONObject.quote("http://pc.fritz.box:8771") + ",\"ZZ9\")"));
    }

    @Test
    public void entkoppeltUndVergisst() throws Exception {
        MainActivity app = Buehne.oeffnen(new Intent(Intent.ACTION_MAIN)).get();
        Buehne.koppeln(app, katalog.adresse(), katalog.code);
        Speicher.gesendet(app).merken("1|2|3");

        Buehne.rufen(app, "entkoppeln");
        Buehne.warten(() -> true);
        assertTrue(Buehne.letztes("ImagicollNative.stand(").contains("\"gekoppelt\":false"));
        assertEquals(0, Speicher.gesendet(app).anzahl());
        assertTrue(planer(app).getAllPendingJobs().isEmpty());
    }

    @Test
    public void ordnetAdressen() {
        assertEquals("http://192.168.1.5:8771", Katalog.ordnen(" 192.168.1.5 "));
        assertEquals("http://pc:9000", Katalog.ordnen("http://pc:9000/api/?x=1"));
        assertEquals("http://pc:8771", Katalog.ordnen("pc///"));
        assertEquals("", Katalog.ordnen("https://pc:9000"));
        assertEquals("", Katalog.ordnen(null));
    }

    @Test
    public void erkenntDenEchtenKatalog() throws Exception {
        JSONObject gekoppelt = Katalog.koppeln(wo, katalog.code, "Testhandy");
        Katalog echt = new Katalog(wo, gekoppelt.getString("kennung"), gekoppelt.getInt("id"));
        assertTrue(echt.echt(4000));
        assertFalse(echt.fremd);

        Katalog falsch = new Katalog(wo, "andere-kennung", gekoppelt.getInt("id"));
        assertFalse(falsch.echt(4000));
        assertTrue(falsch.fremd);
    }
}
