/*
 * Shows the app's web interface, bundled under assets/www, inside a WebView and connects it to
 * native code in both directions. The page is loaded from a fixed host, and every request is
 * answered from the bundled assets. The page calls native methods through the bridge named
 * ImagicollApp. Native code answers by running ImagicollNative functions through
 * evaluateJavascript. Deep links and state reports are held back until the page calls bereit(),
 * and the backup listener is only registered between onResume and onPause.
 */
package de.soldevio.imagicoll;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Die einzige Seite der App: Die Oberfläche liegt in assets/www und läuft in
 * einem WebView, der Datei- und Medienzugriff abgestellt hat. Geladen wird die
 * Seite über eine erfundene Adresse (appassets.androidplatform.net) aus den
 * eigenen Dateien.
 */
public class MainActivity extends Activity {

    /**
     * This is the only host that is served. Requests to any other host get an empty 404, and
     * navigation to other hosts is blocked.
     */
    static final String HOST = "appassets.androidplatform.net";
    static final String START = "https://" + HOST + "/index.html";
    /**
     * Request code that requestPermissions sends out and onRequestPermissionsResult checks, so the
     * state can be refreshed after the dialog closes.
     */
    static final int RECHT_FOTOS = 10;

    private WebView web;
    /**
     * Becomes true only when the page calls bereit(). Until then standMelden sends nothing and
     * incoming links are parked.
     */
    private boolean seiteBereit = false;
    /**
     * Holds at most one parked link, so a newer link replaces an older one that was never
     * delivered.
     */
    private Intent wartenderLink = null;
    /**
     * Time in milliseconds of the last state report, used by standMelden for throttling.
     */
    private long zuletztGemeldet = 0;

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface", "JavascriptInterface"})
    protected void onCreate(Bundle zustand) {
        super.onCreate(zustand);

        // Nur im Test-Aufbau: Die Oberfläche lässt sich dann am PC untersuchen.
        // Im Auslieferungs-Aufbau bleibt das aus (android:debuggable ist dort false).
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        web = new WebView(this);
        setContentView(web);

        WebSettings e = web.getSettings();
        e.setJavaScriptEnabled(true);
        e.setDomStorageEnabled(true);
        e.setAllowFileAccess(false);
        e.setAllowContentAccess(false);
        // Schriftvergrößerung auf höchstens 150 % begrenzen, damit große
        // Systemschrift die Oberfläche nicht sprengt.
        e.setTextZoom(Math.min(e.getTextZoom(), 150));

        // Bridge methods run on a WebView background thread, not the UI thread, so methods that
        // touch views or the ready flag post their work with runOnUiThread.
        web.addJavascriptInterface(new Bruecke(), "ImagicollApp");
        web.setWebViewClient(new Seiten());
        web.setWebChromeClient(new WebChromeClient());

        // A launch link cannot reach the page before the page has loaded, so it is parked until
        // bereit().
        if (istLink(getIntent())) wartenderLink = getIntent();
        web.loadUrl(START);

        Auftrag.planen(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Backup change events use the throttled path, while resuming forces one immediate report.
        // The listener is cleared in onPause.
        Sicherung.zuhoeren(new Sicherung.Zuhoerer() {
            public void geaendert() {
                standMelden(false);
            }
        });
        standMelden(true);
    }

    @Override
    protected void onPause() {
        Sicherung.zuhoeren(null);
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent laufend) {
        super.onNewIntent(laufend);
        if (!istLink(laufend)) return;
        // Runs on the UI thread, the same thread bereit() uses, so the check and the parking
        // cannot interleave with the flag being set.
        if (seiteBereit) linkAnnehmen(laufend);
        else wartenderLink = laufend;
    }

    /* ---------- Dateiausgabe aus den eigenen Dateien ---------- */

    private class Seiten extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView ansicht, WebResourceRequest anfrage) {
            Uri adresse = anfrage.getUrl();
            if (!HOST.equals(adresse.getHost())) return fehlt();
            String pfad = adresse.getPath() == null ? "/" : adresse.getPath();
            // Paths ending in a slash get index.html, e.g. "/" becomes "/index.html".
            if (pfad.endsWith("/")) pfad += "index.html";
            // A path containing ".." is refused before it is joined to the www folder.
            if (pfad.contains("..")) return fehlt();
            try {
                // For example, "/app.js" opens the asset "www/app.js". A missing asset throws
                // IOException and results in a 404.
                InputStream ein = getAssets().open("www" + pfad);
                String art = artVon(pfad);
                // PNG responses get no charset. Every other type, SVG included, is labelled utf-8.
                WebResourceResponse r = new WebResourceResponse(art, art.startsWith("image/png") ? null : "utf-8", ein);
                Map<String,String> kopf = new HashMap<>();
                kopf.put("Cache-Control", "no-cache");
                r.setResponseHeaders(kopf);
                return r;
            } catch (IOException fehler) {
                return fehlt();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView ansicht, WebResourceRequest anfrage) {
            // Returning true keeps the WebView from loading the target, so only links within HOST
            // are followed.
            return !HOST.equals(anfrage.getUrl().getHost());
        }
    }

    /**
     * An empty text/plain 404, shared by unknown hosts, paths containing "..", and missing assets.
     */
    private static WebResourceResponse fehlt() {
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
            new HashMap<String,String>(), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Takes the text after the last dot, lowercased: "STYLE.CSS" gives "text/css". Unknown
     * extensions such as "json", and paths with no dot, fall back to "text/plain".
     */
    static String artVon(String pfad) {
        switch (pfad.substring(pfad.lastIndexOf('.') + 1).toLowerCase()) {
            case "html": return "text/html";
            case "js": return "text/javascript";
            case "css": return "text/css";
            case "svg": return "image/svg+xml";
            case "png": return "image/png";
            default: return "text/plain";
        }
    }

    /* ---------- Brücke zur Oberfläche ---------- */

    private class Bruecke {

        @JavascriptInterface
        public String stand() { return MainActivity.this.stand(); }

        @JavascriptInterface
        public void bereit() {
            runOnUiThread(new Runnable() { public void run() {
                seiteBereit = true;
                if (wartenderLink != null) {
                    linkAnnehmen(wartenderLink);
                    wartenderLink = null;
                }
            }});
        }

        @JavascriptInterface
        public void koppeln(final String adresse, final String code, final String name) {
            // Pairing does network work, so it runs on its own thread. The result reaches the page
            // through rufe, which posts to the UI thread.
            new Thread(new Runnable() { public void run() {
                String wo = Katalog.ordnen(adresse);
                boolean ok = false;
                String meldung = "";
                // An empty result from Katalog.ordnen is treated as an unusable address, and no
                // request is sent.
                if (wo.isEmpty()) {
                    meldung = "Bitte die Adresse vom PC eintragen, z. B. 192.168.178.20:8771.";
                } else try {
                    // The code is trimmed and uppercased and the name is trimmed before they are
                    // sent, so " ab12 " becomes "AB12".
                    JSONObject ant = Katalog.koppeln(wo, code.trim().toUpperCase(), name.trim());
                    // A reply without a positive id throws with the message "alt". The generic
                    // catch below uses that message to pick the text asking the user to update the
                    // catalog.
                    if (ant.optInt("id") <= 0) throw new IOException("alt");
                    Speicher.koppeln(MainActivity.this, wo, ant.getString("kennung"),
                        ant.getInt("id"), ant.optString("name", name));
                    Auftrag.planen(MainActivity.this);
                    ok = true;
                } catch (Katalog.Fehler fehler) {
                    meldung = fehler.getMessage();
                } catch (Exception fehler) {
                    meldung = "alt".equals(fehler.getMessage())
                        ? "Der Katalog am PC ist zu alt für die App. Bitte den Katalog aktualisieren und neu starten."
                        : "Der Katalog ist unter dieser Adresse nicht erreichbar. Ist das Handy im selben WLAN wie der PC und der Empfang eingeschaltet?";
                }
                // The page is always told the outcome. The message is empty on success and is
                // quoted so it forms a valid JavaScript string.
                rufe("ImagicollNative.gekoppelt(" + ok + "," + JSONObject.quote(meldung) + ")");
                if (ok) standMelden(true);
            }}).start();
        }

        @JavascriptInterface
        public void entkoppeln() {
            // The running backup is cancelled before the pairing data is removed.
            Sicherung.abbrechen();
            Speicher.entkoppeln(MainActivity.this);
            Auftrag.planen(MainActivity.this);
            standMelden(true);
        }

        @JavascriptInterface
        public void sichern() { Sicherung.starten(MainActivity.this, true, null); }

        @JavascriptInterface
        public void abbrechen() { Sicherung.abbrechen(); }

        @JavascriptInterface
        public void einstellen(String was, boolean an) {
            // Only the keys "automatisch" and "alle" are stored. Any other key is ignored.
            if (!"automatisch".equals(was) && !"alle".equals(was)) return;
            Speicher.p(MainActivity.this).edit().putBoolean(was, an).apply();
            Auftrag.planen(MainActivity.this);
            standMelden(true);
        }

        /** Lesefreigabe erbitten oder, wenn nicht mehr gefragt werden kann, die App-Einstellungen öffnen. */
        @JavascriptInterface
        public void rechte() {
            runOnUiThread(new Runnable() { public void run() {
                String lesen = Fotos.leseRecht();
                boolean fragbar = true;
                // Asking is skipped only if the user was asked before, no rationale is offered for
                // the read permission, and either reading is still denied or no rationale is
                // offered for media location. In that case the settings page opens instead.
                if (Speicher.p(MainActivity.this).getBoolean("gefragt", false)
                    && !shouldShowRequestPermissionRationale(lesen)
                    && (!Fotos.darfLesen(MainActivity.this)
                        || !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_MEDIA_LOCATION))) {
                    fragbar = false; // schon gefragt und abgelehnt: nur noch die Einstellungsseite
                }
                // The flag is set on every call, so the first call always shows the system dialog.
                Speicher.p(MainActivity.this).edit().putBoolean("gefragt", true).apply();
                if (fragbar) {
                    requestPermissions(new String[]{lesen, Manifest.permission.ACCESS_MEDIA_LOCATION}, RECHT_FOTOS);
                } else try {
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())));
                } catch (Exception fehler) {
                    // Einstellungsseite nicht verfügbar: nichts weiter tun.
                }
            }});
        }
    }

    /* ---------- Zustand der Oberfläche ---------- */

    private String stand() {
        // Builds the JSON snapshot that the page renders. Any exception yields "{}".
        try {
            JSONObject s = new JSONObject();
            boolean gekoppelt = Speicher.gekoppelt(this);
            s.put("gekoppelt", gekoppelt);
            s.put("name", Speicher.name(this));
            s.put("adresse", Speicher.adresse(this));
            s.put("automatisch", Speicher.automatisch(this));
            s.put("alle", Speicher.alleBilder(this));
            s.put("darfLesen", Fotos.darfLesen(this));
            s.put("darfOrt", Fotos.darfOrt(this));
            s.put("laeuft", Sicherung.laeuft);
            s.put("gesamt", Sicherung.gesamt);
            s.put("erledigt", Sicherung.erledigt);
            s.put("datei", Sicherung.datei);
            s.put("phase", Sicherung.phase);
            s.put("meldung", Speicher.p(this).getString("meldung", ""));
            s.put("zuletzt", Speicher.p(this).getLong("zuletzt", 0));
            s.put("gesichert", Speicher.p(this).getLong("gesichert", 0));
            // The sent count is only read while the device is paired; otherwise it is 0.
            s.put("anzahl", gekoppelt ? Speicher.gesendet(this).anzahl() : 0L);
            // The manufacturer's first letter is capitalized, so "samsung" and "SM-A515F" give
            // "Samsung SM-A515F". An empty manufacturer gives the model alone.
            s.put("geraet", (Build.MANUFACTURER.isEmpty() ? "" : Build.MANUFACTURER.substring(0,1).toUpperCase() + Build.MANUFACTURER.substring(1) + " ")
                + Build.MODEL);
            return s.toString();
        } catch (Exception fehler) {
            return "{}";
        }
    }

    private void standMelden(boolean sofort) {
        // Fortschrittsmeldungen bremsen, damit die Oberfläche ruhig bleibt.
        long jetzt = System.currentTimeMillis();
        // Only unforced reports during a running backup are skipped within 200 ms. With reports at
        // 1000 ms and 1150 ms, the second is dropped, and one at 1210 ms is sent. The timestamp
        // advances even when the page is not ready.
        if (!sofort && Sicherung.laeuft && jetzt - zuletztGemeldet < 200) return;
        zuletztGemeldet = jetzt;
        if (seiteBereit) rufe("ImagicollNative.stand(" + stand() + ")");
    }

    private void rufe(final String js) {
        runOnUiThread(new Runnable() { public void run() {
            // Errors from the called script, such as a missing ImagicollNative function, are
            // logged to the console instead of surfacing in the page.
            web.evaluateJavascript("try{" + js + "}catch(e){console.error(e)}", null);
        }});
    }

    private void linkAnnehmen(Intent laufend) {
        Uri link = laufend.getData();
        if (link == null) return;
        // The link carries the catalog address in "a" and the code in "k". A missing code is
        // passed to the page as an empty string.
        String adresse = link.getQueryParameter("a");
        String code = link.getQueryParameter("k");
        rufe("ImagicollNative.link(" + JSONObject.quote(Katalog.ordnen(adresse))
            + "," + JSONObject.quote(code == null ? "" : code) + ")");
    }

    private static boolean istLink(Intent laufend) {
        // Accepts only VIEW intents whose data uses the imagicoll scheme.
        return laufend != null && Intent.ACTION_VIEW.equals(laufend.getAction())
            && laufend.getData() != null
            && "imagicoll".equals(laufend.getData().getScheme());
    }

    @Override
    public void onRequestPermissionsResult(int anfrage, String[] rechte, int[] ergebnis) {
        super.onRequestPermissionsResult(anfrage, rechte, ergebnis);
        // Refreshes the page after the permission dialog, whether or not the permission was
        // granted.
        if (anfrage == RECHT_FOTOS) standMelden(true);
    }
}
