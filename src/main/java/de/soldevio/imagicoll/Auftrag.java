package de.soldevio.imagicoll;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * Das automatische Sichern. Drei Aufträge: ein regelmäßiger Lauf im WLAN, ein Marker auf den
 * Fotospeicher, der bei einem neuen Foto einen Lauf nachplant, und dieser nachgeplante Lauf selbst.
 */
public class Auftrag extends JobService {

    /** Der regelmäßige Lauf: nur im nicht getakteten Netz. */
    static final int REGELMAESSIG = 1;
    /** Ein neues Foto im Speicher. */
    static final int NEUES_FOTO = 2;
    /** Der nachgeplante Lauf, wenn ein neues Foto ankam oder ein Lauf nicht alles schaffte. */
    static final int LAUF = 3;

    /** Abstand des regelmäßigen Laufs. */
    private static final long VIERTELSTUNDE = 15L * 60 * 1000;

    /**
     * True only while a backup started by onStartJob is running. The end callback clears it, so
     * onStopJob cancels only a backup that is actually in progress.
     */
    private volatile boolean meinLauf;

    /** Die Aufträge anmelden, solange gekoppelt und automatisch gesichert wird, sonst alle streichen.
     *  Fehlt ein Auftrag, wird er wieder angemeldet; wiederholtes Planen verändert nichts. */
    static void planen(Context context) {
        JobScheduler planer = context.getSystemService(JobScheduler.class);
        if (planer == null) return;
        // Without pairing or automatic backup, all three jobs are cancelled so that none of them
        // fires later.
        if (!Speicher.gekoppelt(context) || !Speicher.automatisch(context)) {
            planer.cancel(REGELMAESSIG);
            planer.cancel(NEUES_FOTO);
            planer.cancel(LAUF);
            return;
        }
        // Schedule only when no job is pending. Scheduling again under the same ID replaces the
        // existing job and would restart the periodic timer.
        if (planer.getPendingJob(REGELMAESSIG) == null) {
            planer.schedule(new JobInfo.Builder(REGELMAESSIG, dienst(context))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                    .setPeriodic(VIERTELSTUNDE)
                    .setPersisted(true)
                    .build());
        }
        if (planer.getPendingJob(NEUES_FOTO) == null) {
            neuesFotoAnmelden(context);
        }
    }

    private static ComponentName dienst(Context context) {
        return new ComponentName(context, Auftrag.class);
    }

    private static void neuesFotoAnmelden(Context context) {
        JobScheduler planer = context.getSystemService(JobScheduler.class);
        if (planer == null) return;
        // A content-trigger job runs once per registration, which is why it is registered again
        // after each trigger. It waits 5 s for further changes but at most 60 s, so a burst of
        // photos leads to one run.
        planer.schedule(new JobInfo.Builder(NEUES_FOTO, dienst(context))
                .addTriggerContentUri(new JobInfo.TriggerContentUri(Fotos.SAMMLUNG,
                        JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
                .setTriggerContentUpdateDelay(5000)
                .setTriggerContentMaxDelay(60000)
                .build());
    }

    /** Den Nachlauf planen, frühestens nach {@code fruehestensMs}, spätestens nach dem Vierfachen davon,
     *  mindestens aber sechs Stunden. */
    private static void laufAnmelden(Context context, long fruehestensMs) {
        JobScheduler planer = context.getSystemService(JobScheduler.class);
        if (planer == null) return;
        // Deadline example: 1000 ms or 30 000 ms both give max(4000 or 120 000, 21 600 000), which
        // is six hours. The fourfold value only wins above 5 400 000 ms.
        planer.schedule(new JobInfo.Builder(LAUF, dienst(context))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                .setMinimumLatency(fruehestensMs)
                .setOverrideDeadline(Math.max(4 * fruehestensMs, 6L * 60 * 60 * 1000))
                .build());
    }

    @Override
    public boolean onStartJob(JobParameters auftrag) {
        // Returning false ends the job at once because there is nothing to do.
        if (!Speicher.gekoppelt(this) || !Speicher.automatisch(this)) return false;
        if (auftrag.getJobId() == NEUES_FOTO) {
            JobScheduler planer = getSystemService(JobScheduler.class);
            // An already pending run is kept, so a stream of new photos never pushes its start
            // further back.
            if (planer != null && planer.getPendingJob(LAUF) == null) laufAnmelden(this, 1000);
            neuesFotoAnmelden(this); // Auftrag aufgebraucht, Trigger verfällt: weiter horchen.
            return false;
        }
        // The returned value tells the system whether the job keeps running. While it is true, the
        // job stays active until jobFinished is called in the callback.
        meinLauf = Sicherung.starten(this, false, ende -> {
            meinLauf = false;
            // Was dieser Lauf nicht schaffte, folgt bald.
            if (ende == Sicherung.Ende.REST) laufAnmelden(this, 30_000);
            // Nothing is rescheduled here; leftover work goes through the separate LAUF job
            // instead.
            jobFinished(auftrag, false);
        });
        return meinLauf;
    }

    @Override
    public boolean onStopJob(JobParameters auftrag) {
        // Returning true asks the system to run the stopped job again.
        if (meinLauf) Sicherung.abbrechen();
        // Nur der Nachlauf wird nach einem Abbruch neu eingeplant.
        return auftrag.getJobId() == LAUF;
    }
}
