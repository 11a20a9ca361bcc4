package de.soldevio.imagicoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Das automatische Sichern: Auftrag, wie der JobScheduler ihn ruft. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Seite.class)
public class AuftragTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private KatalogAttrappe katalog;
    private MainActivity app;
    private JobScheduler planer;

    @Before
    public void vorbereiten() throws Exception {
        File fotos = tmp.newFolder("fotos");
        Buehne.jpeg(fotos, "DCIM/Camera/eins.jpg", false);
        Buehne.jpeg(fotos, "DCIM/Camera/zwei.jpg", true);
        Fotoordner.anmelden(fotos);
        katalog = Buehne.katalog(tmp.newFolder("katalog"), 1 << 20);
        app = Buehne.gekoppelt(katalog);
        planer = app.getSystemService(JobScheduler.class);
    }

    @After
    public void aufraeumen() throws Exception {
        katalog.stoppen();
        Buehne.aufraeumen();
    }

    private static Auftrag dienst() {
        return Robolectric.buildService(Auftrag.class).create().get();
    }

    @Test
    public void neuesFotoPlantDenLaufUndDerLaufSichert() throws Exception {
        JobInfo regelmaessig = planer.getPendingJob(Auftrag.REGELMAESSIG);
        assertTrue(regelmaessig.isPeriodic() && regelmaessig.isPersisted());
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, regelmaessig.getNetworkType());
        assertEquals(Fotos.SAMMLUNG, planer.getPendingJob(Auftrag.NEUES_FOTO).getTriggerContentUris()[0].getUri());

        // Ein neues Foto: der Auslöser ist verbraucht, wird neu angemeldet und plant den Lauf.
        planer.cancel(Auftrag.NEUES_FOTO);
        assertFalse(dienst().onStartJob(Start.parameter(Auftrag.NEUES_FOTO)));
        assertNotNull(planer.getPendingJob(Auftrag.NEUES_FOTO));
        JobInfo lauf = planer.getPendingJob(Auftrag.LAUF);
        assertEquals(1000, lauf.getMinLatencyMillis());
        assertEquals(6L * 60 * 60 * 1000, lauf.getMaxExecutionDelayMillis());

        planer.cancel(Auftrag.LAUF);
        Auftrag dienst = dienst();
        assertTrue(dienst.onStartJob(Start.parameter(Auftrag.LAUF)));
        Buehne.warten(() -> shadowOf(dienst).getIsJobFinished());
        assertTrue(new File(katalog.ordner, "eins.jpg").exists() && new File(katalog.ordner, "zwei.jpg").exists());
        assertTrue(Speicher.p(app).getString("meldung", "").startsWith("2 Fotos neu im Katalog."));
        assertNull(planer.getPendingJob(Auftrag.LAUF));
    }

    @Test
    public void gestoppterLaufWirdNachgeplant() throws Exception {
        Auftrag dienst = dienst();
        JobParameters lauf = Start.parameter(Auftrag.LAUF);
        boolean[] nochmal = new boolean[1];
        // Das System stoppt den Auftrag, während die erste Datei unterwegs ist.
        Sicherung.zuhoeren(() -> {
            if (!Sicherung.datei.isEmpty() && !nochmal[0]) nochmal[0] = dienst.onStopJob(lauf);
        });
        assertTrue(dienst.onStartJob(lauf));
        Buehne.warten(() -> shadowOf(dienst).getIsJobFinished());
        assertTrue(nochmal[0]);
        assertTrue(Speicher.p(app).getString("meldung", "").endsWith("Der Rest folgt beim nächsten Mal."));
        assertEquals(30_000, planer.getPendingJob(Auftrag.LAUF).getMinLatencyMillis());
        assertFalse(dienst().onStopJob(Start.parameter(Auftrag.REGELMAESSIG)));
    }

    @Test
    public void ohneKatalogOderAutomatikNichts() throws Exception {
        katalog.stoppen();
        Auftrag dienst = dienst();
        assertTrue(dienst.onStartJob(Start.parameter(Auftrag.REGELMAESSIG)));
        Buehne.warten(() -> shadowOf(dienst).getIsJobFinished());
        // Automatisch gibt es keine Meldung, wenn der Katalog fort ist.
        assertEquals("", Speicher.p(app).getString("meldung", ""));

        Speicher.p(app).edit().putBoolean("automatisch", false).apply();
        assertFalse(dienst().onStartJob(Start.parameter(Auftrag.LAUF)));
        Speicher.p(app).edit().putBoolean("automatisch", true).apply();
        Speicher.entkoppeln(app);
        assertFalse(dienst().onStartJob(Start.parameter(Auftrag.NEUES_FOTO)));
        assertNull(planer.getPendingJob(Auftrag.LAUF));
    }
}
