/*
 * Host-Teil, kein Teil der App: Robolectrics MediaStore ist leer. Dieser ContentProvider für die
 * Autorität "media" ist ein Fotospeicher über einem Ordner mit Bilddateien. Er beantwortet die
 * Abfrage von Fotos.liste (neueste zuerst) und öffnet content://media/external/images/media/ID.
 */
package de.soldevio.imagicoll;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

public class Fotoordner extends ContentProvider {

    private static File ordner;

    /** Den Ordner als Fotospeicher bei Robolectric anmelden. */
    public static void anmelden(File wurzel) {
        ordner = wurzel;
        Robolectric.setupContentProvider(Fotoordner.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] spalten, String auswahl, String[] werte, String ordnung) {
        List<File> dateien = new ArrayList<>();
        sammeln(ordner, dateien);
        // Neueste zuerst, wie DATE_MODIFIED DESC.
        dateien.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        MatrixCursor aus = new MatrixCursor(spalten);
        for (File datei : dateien) {
            String relativ = ordner.toPath().relativize(datei.getParentFile().toPath()).toString();
            Object[] zeile = new Object[spalten.length];
            for (int i = 0; i < spalten.length; i++) {
                switch (spalten[i]) {
                    case MediaStore.MediaColumns._ID: zeile[i] = id(datei); break;
                    case MediaStore.MediaColumns.DISPLAY_NAME: zeile[i] = datei.getName(); break;
                    case MediaStore.MediaColumns.SIZE: zeile[i] = datei.length(); break;
                    case MediaStore.MediaColumns.DATE_MODIFIED: zeile[i] = datei.lastModified() / 1000; break;
                    case MediaStore.MediaColumns.RELATIVE_PATH: zeile[i] = relativ.isEmpty() ? "" : relativ + "/"; break;
                    default: zeile[i] = null;
                }
            }
            aus.addRow(zeile);
        }
        return aus;
    }

    private static void sammeln(File wo, List<File> dateien) {
        File[] inhalt = wo.listFiles();
        if (inhalt == null) return;
        for (File f : inhalt) {
            if (f.isDirectory()) sammeln(f, dateien);
            else dateien.add(f);
        }
    }

    /** Eine feste Nummer je Datei: aus ihrem Pfad unter dem Ordner. */
    private static long id(File datei) {
        return ordner.toPath().relativize(datei.toPath()).toString().hashCode() & 0x7fffffffL;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String modus) throws FileNotFoundException {
        // requireOriginal kommt als Suchteil; die Nummer bleibt das letzte Pfadstück.
        long gesucht = Long.parseLong(uri.getLastPathSegment());
        List<File> dateien = new ArrayList<>();
        sammeln(ordner, dateien);
        for (File datei : dateien) {
            if (id(datei) == gesucht) return ParcelFileDescriptor.open(datei, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }

    @Override
    public Uri insert(Uri uri, ContentValues werte) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String auswahl, String[] werte) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues werte, String auswahl, String[] auswahlWerte) {
        throw new UnsupportedOperationException();
    }
}
