package de.soldevio.imagicoll;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Der Speicher mit den Fotos: Rechte, Auflisten und Öffnen. */
final class Fotos {

    private Fotos() {}

    /** Das Recht, mit dem die Fotos gelesen werden. Ab Android 13 sind die Medienrechte aufgesplittet. */
    static String leseRecht() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    static boolean darf(Context context, String recht) {
        return context.checkSelfPermission(recht) == PackageManager.PERMISSION_GRANTED;
    }

    static boolean darfLesen(Context context) {
        return darf(context, leseRecht());
    }

    static boolean darfOrt(Context context) {
        return darf(context, Manifest.permission.ACCESS_MEDIA_LOCATION);
    }

    /** Alle Bilder auf dem externen Speicher. */
    static final Uri SAMMLUNG = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);

    /** Ein Foto, wie es der Speicher kennt. {@code geaendertMs} ist die vom Speicher geführte
     *  Änderungszeit, keine aus der Datei gelesene. */
    static final class Foto {
        final long id;
        final String name;
        final long groesse;
        final long geaendertMs;

        Foto(long id, String name, long groesse, long geaendertMs) {
            this.id = id;
            this.name = name;
            this.groesse = groesse;
            this.geaendertMs = geaendertMs;
        }

        /** Hat sich einer der drei Werte geändert, ist es ein anderes Foto. */
        String schluessel() {
            // Example: id 7, size 2048 and 5000 ms give "7|2048|5000".
            return id + "|" + groesse + "|" + geaendertMs;
        }

        Uri uri() {
            return ContentUris.withAppendedId(SAMMLUNG, id);
        }
    }

    /** Die Fotos mit passender Endung, neueste zuerst; ohne {@code alle} nur die aus dem Kameraordner.
     *  Mit {@code alle} wird nichts nach Ordner ausgesiebt. */
    static List<Foto> liste(Context context, List<String> endungen, boolean alle) {
        List<Foto> aus = new ArrayList<>();
        String[] spalten = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.MediaColumns.RELATIVE_PATH
        };
        try (Cursor cursor = context.getContentResolver().query(
                SAMMLUNG, spalten, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC")) {
            // A null cursor yields an empty list.
            while (cursor != null && cursor.moveToNext()) {
                String name = cursor.getString(1);
                // A missing RELATIVE_PATH becomes "", which never counts as a camera folder.
                String ordner = cursor.isNull(4) ? "" : cursor.getString(4);
                long groesse = cursor.getLong(2);
                // Entries without a name or with size 0 are skipped.
                if (name == null || groesse <= 0) continue;
                int punkt = name.lastIndexOf('.');
                // A position of 0 or less excludes names without a dot and names like ".jpg". The
                // extension is compared lowercase and with its dot, so entries in endungen must
                // look like ".jpg".
                if (punkt <= 0 || !endungen.contains(name.substring(punkt).toLowerCase(Locale.ROOT))) continue;
                if (!alle && !vonDerKamera(ordner)) continue;
                // DATE_MODIFIED is in seconds, so 1500 becomes 1 500 000 ms.
                aus.add(new Foto(cursor.getLong(0), name, groesse,
                        cursor.getLong(3) * 1000));
            }
        }
        return aus;
    }

    static boolean vonDerKamera(String ordner) {
        String klein = ordner.toLowerCase(Locale.ROOT);
        // The check is case-insensitive. "DCIM/Camera/" passes, while "DCIM/Screenshots/",
        // "Pictures/" and a bare "DCIM" do not.
        return klein.startsWith(Environment.DIRECTORY_DCIM.toLowerCase(Locale.ROOT) + "/")
                && !klein.contains("screenshot");
    }

    /** Öffnet ein Foto zum Lesen und holt es dabei, wo das Standortrecht reicht, als Original.
     *  Sonst wird die gewöhnliche Fassung geöffnet. */
    static InputStream oeffnen(Context context, Foto foto) throws IOException {
        // The original with its location metadata requires ACCESS_MEDIA_LOCATION. Any failure or a
        // null stream falls back to the ordinary version.
        if (darfOrt(context)) {
            try {
                InputStream original = context.getContentResolver()
                        .openInputStream(MediaStore.setRequireOriginal(foto.uri()));
                if (original != null) return original;
            } catch (Exception ignoriert) {
                // Kein Original zu haben; die gewöhnliche Fassung genügt.
            }
        }
        InputStream ein = context.getContentResolver().openInputStream(foto.uri());
        // Callers never receive null.
        if (ein == null) throw new IOException("Datei nicht lesbar");
        return ein;
    }
}
