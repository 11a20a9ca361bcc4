/*
 * Der Start, Host-Teil, kein Teil der App: Er öffnet MainActivity unter Robolectric, wie Android
 * sie startet (ein imagicoll:-Link als Argument kommt als Start-Intent an), und tut, was sonst der
 * Host tut: Der Fotospeicher ist ein Ordner (Fotoordner), jede Zeile der Standardeingabe ist ein
 * Aufruf der Seite an die Brücke ImagicollApp, was die App der Seite schickt, steht auf der
 * Standardausgabe (Seite), der Rechte-Dialog sagt "Zulassen", und die Zeile "auftrag" lässt die
 * anstehenden Aufträge laufen wie Androids JobScheduler.
 *
 * Aufruf: stubs/start FOTOORDNER [imagicoll://koppeln?a=…&k=…]
 * Zeilen: bereit | stand | koppeln ADRESSE CODE NAME | entkoppeln | sichern | abbrechen
 *         | einstellen automatisch|alle an|aus | rechte | link LINK | auftrag
 */
package de.soldevio.imagicoll;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * Drives MainActivity under Robolectric from standard input lines in place of Android's host:
 * permission requests are always granted, and pending jobs run only when an auftrag line arrives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Seite.class)
public class Start {

    /** Das Ende der Eingabe; erkannt an der Identität, nicht am Text. */
    private static final String ENDE = new String("ende");

    public static void main(String[] args) {
        System.setProperty("imagicoll.fotos", args.length > 0 ? args[0] : "fotos");
        System.setProperty("imagicoll.link", args.length > 1 ? args[1] : "");
        Result ergebnis = new JUnitCore().run(Start.class);
        for (Failure f : ergebnis.getFailures()) System.err.println(f.getTrace());
        System.exit(ergebnis.wasSuccessful() ? 0 : 1);
    }

    private ActivityController<MainActivity> steuerung;

    @Test
    public void laufen() throws Exception {
        Fotoordner.anmelden(new File(System.getProperty("imagicoll.fotos")));
        Seite.drucken = true;
        String link = System.getProperty("imagicoll.link", "");
        steuerung = Robolectric.buildActivity(MainActivity.class, link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        Set<Thread> vorher = new HashSet<>(Thread.getAllStackTraces().keySet());

        BlockingQueue<String> zeilen = new LinkedBlockingQueue<>();
        Thread leser = new Thread(() -> {
            try (BufferedReader ein = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String zeile = ein.readLine(); zeile != null; zeile = ein.readLine()) zeilen.add(zeile);
            } catch (IOException fehler) {
                // Eingabe zu Ende.
            }
            zeilen.add(ENDE);
        }, "eingabe");
        leser.setDaemon(true);
        leser.start();

        for (String zeile = ""; zeile != ENDE; zeile = zeilen.poll(20, TimeUnit.MILLISECONDS)) {
            if (zeile != null) {
                try {
                    ausfuehren(zeile.trim());
                } catch (Exception fehler) {
                    System.out.println("# Fehler: " + fehler);
                }
            }
            schritt(steuerung.get());
        }
        // Was noch läuft, zu Ende gehen lassen: die Sicherung und jeder Faden der App.
        warten(() -> {
            if (Sicherung.laeuft) return false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // Ein HandlerThread wartet nur auf Nachrichten; er ist keine Arbeit der App.
                if (t.isAlive() && !t.isDaemon() && !(t instanceof HandlerThread) && !vorher.contains(t)) return false;
            }
            return true;
        }, 600_000);
        schritt(steuerung.get());
    }

    private void ausfuehren(String zeile) throws Exception {
        Object bruecke = bruecke(steuerung.get());
        String[] w = zeile.split("\\s+", 4);
        switch (w[0]) {
            case "":
                break;
            case "stand":
                System.out.println("stand() = " + rufen(bruecke, "stand"));
                break;
            case "koppeln":
                rufen(bruecke, "koppeln", w[1], w[2], w.length > 3 ? w[3] : "");
                break;
            case "einstellen":
                rufen(bruecke, "einstellen", w[1], "an".equals(w[2]));
                break;
            case "link":
                steuerung.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(w[1])));
                break;
            case "auftrag":
                auftraege();
                break;
            default:
                rufen(bruecke, w[0]);
        }
    }

    /* ---------- Hilfen des Hosts, auch für die Tests ---------- */

    /** Der WebView, den MainActivity zeigt. */
    static WebView ansicht(Activity aktivitaet) {
        return (WebView) ((ViewGroup) aktivitaet.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Das Objekt, das MainActivity der Seite als ImagicollApp gibt. */
    static Object bruecke(Activity aktivitaet) {
        return shadowOf(ansicht(aktivitaet)).getJavascriptInterface("ImagicollApp");
    }

    /** Ein Aufruf der Seite an die Brücke, wie JavaScript ihn macht. */
    static Object rufen(Object bruecke, String name, Object... werte) throws Exception {
        for (Method m : bruecke.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == werte.length) {
                m.setAccessible(true);
                return m.invoke(bruecke, werte);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Was Android zwischendurch tut: die Nachrichten an den Hauptfaden ausführen und den
     *  Rechte-Dialog beantworten. */
    static void schritt(Activity aktivitaet) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity schatten = shadowOf(aktivitaet);
        ShadowActivity.PermissionsRequest frage = schatten.getLastRequestedPermission();
        if (frage != null && frage != beantwortet) {
            beantwortet = frage;
            // Der Nutzer tippt auf "Zulassen".
            System.out.println("# Dialog: zugelassen " + String.join(", ", frage.requestedPermissions));
            // Unlike Android, where the user chooses, every requested permission is granted, and
            // the all-zero result array means PERMISSION_GRANTED for each.
            shadowOf(aktivitaet.getApplication()).grantPermissions(frage.requestedPermissions);
            aktivitaet.onRequestPermissionsResult(frage.requestCode, frage.requestedPermissions,
                    new int[frage.requestedPermissions.length]);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent gestartet = schatten.getNextStartedActivity();
        // Der Dialog selbst ist oben beantwortet; gezeigt wird nur, was die App sonst öffnet.
        if (gestartet != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(gestartet.getAction())) System.out.println("# Geöffnet: " + gestartet.getAction() + " " + gestartet.getData());
    }

    private static ShadowActivity.PermissionsRequest beantwortet;

    /** Wartet, bis die Bedingung gilt, und lässt dabei den Hauptfaden arbeiten. */
    static boolean warten(BooleanSupplier bedingung, long hoechstensMs) throws InterruptedException {
        long bis = System.currentTimeMillis() + hoechstensMs;
        while (!bedingung.getAsBoolean()) {
            if (System.currentTimeMillis() > bis) return false;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** Die Angaben, mit denen das System einen Auftrag startet. */
    static JobParameters parameter(int id) {
        // Unlike the JobParameters the system passes, only the job id is filled in; every other
        // argument is null, zero or false.
        return new JobParameters(null, null, id, null, null, null, 0, false, false, false, null, null, null);
    }

    /** Jeden anstehenden Auftrag laufen lassen wie Androids JobScheduler. */
    private static void auftraege() throws InterruptedException {
        JobScheduler planer = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        // Unlike JobScheduler, which waits for each job's constraints and timing, every pending
        // job runs at once, one after another, whenever this is called.
        for (JobInfo job : new ArrayList<>(planer.getAllPendingJobs())) {
            // Ein einmaliger Auftrag ist fort, sobald er läuft.
            if (!job.isPeriodic()) planer.cancel(job.getId());
            Auftrag dienst = Robolectric.buildService(Auftrag.class).create().get();
            boolean laeuft = dienst.onStartJob(parameter(job.getId()));
            System.out.println("# Auftrag " + job.getId() + ": onStartJob = " + laeuft);
            // A requested reschedule is only printed; this does not put the job back in the queue.
            if (laeuft && warten(() -> shadowOf(dienst).getIsJobFinished(), 600_000)) {
                System.out.println("# Auftrag " + job.getId() + ": jobFinished, neu planen = "
                        + shadowOf(dienst).getIsRescheduleNeeded());
            }
        }
    }
}
