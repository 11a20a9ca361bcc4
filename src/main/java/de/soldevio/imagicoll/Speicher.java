/*
 * Keeps the app's state in two places: pairing data, settings and the last backup result live in
 * one private SharedPreferences file, and the keys of photos already sent live in a SQLite table.
 * Pairing and unpairing always clear that table. Every access to the sent list goes through a
 * single, lazily created Gesendet instance.
 */
package de.soldevio.imagicoll;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Was die App behält.
 *
 * Key-Value liegt in den Einstellungen, die Liste dessen, was schon gesendet ist,
 * in einer kleinen SQLite-Datei.
 */
final class Speicher {

    private static final String DATEI = "imagicoll";

    private Speicher() {}

    static SharedPreferences p(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(DATEI, Context.MODE_PRIVATE);
    }

    static boolean gekoppelt(Context ctx) {
        // A device counts as paired exactly when a kennung is stored.
        return !p(ctx).getString("kennung", "").isEmpty();
    }

    static String adresse(Context ctx) {
        return p(ctx).getString("adresse", "");
    }

    static String kennung(Context ctx) {
        return p(ctx).getString("kennung", "");
    }

    static int geraet(Context ctx) {
        // Returns 0 when no pairing is stored.
        return p(ctx).getInt("geraet", 0);
    }

    static String name(Context ctx) {
        return p(ctx).getString("name", "");
    }

    static boolean automatisch(Context ctx) {
        // Automatic backup is on unless it was turned off.
        return p(ctx).getBoolean("automatisch", true);
    }

    /** Ob alle Bilder gesichert werden sollen. */
    static boolean alleBilder(Context ctx) {
        return p(ctx).getBoolean("alle", false);
    }

    /** Adresse, Kennung, Gerät und Name der Kopplung. Alte Sendeliste und alte Meldung fort. */
    static void koppeln(Context ctx, String adresse, String kennung, int geraet, String name) {
        // apply writes in the background. Removing meldung, zuletzt and gesichert makes a new
        // pairing start without the old status.
        p(ctx).edit()
                .putString("adresse", adresse)
                .putString("kennung", kennung)
                .putInt("geraet", geraet)
                .putString("name", name)
                .remove("meldung").remove("zuletzt").remove("gesichert")
                .apply();
        // Keys recorded for the previous catalog would otherwise count as already sent to the new
        // one.
        gesendet(ctx).leeren();
    }

    /** Vergisst die Kopplung und die Sendeliste. */
    static void entkoppeln(Context ctx) {
        // Unlike koppeln, this keeps the last message and timestamps.
        p(ctx).edit().remove("adresse").remove("kennung").remove("geraet").remove("name").apply();
        gesendet(ctx).leeren();
    }

    static void adresseSetzen(Context ctx, String adresse) {
        p(ctx).edit().putString("adresse", adresse).apply();
    }

    static void ergebnis(Context ctx, String meldung, boolean allesGesichert) {
        SharedPreferences.Editor e = p(ctx).edit()
                .putString("meldung", meldung)
                .putLong("zuletzt", System.currentTimeMillis());
        // Nur ein sauberer Durchlauf darf das Datum der letzten vollen Sicherung rücken.
        if (allesGesichert) e.putLong("gesichert", System.currentTimeMillis());
        e.apply();
    }

    // --- was schon angekommen ist ---

    private static Gesendet gesendet;

    /**
     * Synchronized lazy creation keeps a single helper shared by every caller. It holds the
     * application context.
     */
    static synchronized Gesendet gesendet(Context ctx) {
        if (gesendet == null) gesendet = new Gesendet(ctx.getApplicationContext());
        return gesendet;
    }

    /** Die Liste der schon gesendeten Fotos. */
    static final class Gesendet extends SQLiteOpenHelper {

        Gesendet(Context ctx) {
            // Schema version 1; onUpgrade does nothing.
            super(ctx, "gesendet.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The primary key keeps each key unique, which merken relies on.
            db.execSQL("CREATE TABLE gesendet (schluessel TEXT PRIMARY KEY)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int alt, int neu) {
        }

        /**
         * Methods are synchronized on the shared instance, so the backup thread and UI calls do
         * not interleave.
         */
        synchronized boolean hat(String schluessel) {
            try (Cursor c = getReadableDatabase().rawQuery(
                    "SELECT 1 FROM gesendet WHERE schluessel=?", new String[]{schluessel})) {
                return c.moveToFirst();
            }
        }

        synchronized void merken(String schluessel) {
            ContentValues w = new ContentValues();
            w.put("schluessel", schluessel);
            // A key that is already present is ignored, so remembering twice is harmless.
            getWritableDatabase().insertWithOnConflict("gesendet", null, w, SQLiteDatabase.CONFLICT_IGNORE);
        }

        synchronized long anzahl() {
            try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM gesendet", null)) {
                // Returns 0 if the query yields no row.
                return c.moveToFirst() ? c.getLong(0) : 0;
            }
        }

        synchronized void leeren() {
            // Deletes all rows but keeps the table.
            getWritableDatabase().delete("gesendet", null, null);
        }
    }
}
