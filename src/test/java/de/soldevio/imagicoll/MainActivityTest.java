package de.soldevio.imagicoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Die App öffnen: die Seite aus assets/www und die Brücke. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Seite.class)
public class MainActivityTest {

    @After
    public void aufraeumen() throws Exception {
        Buehne.aufraeumen();
    }

    @Test
    public void oeffnetDieSeiteUndGibtDenStand() throws Exception {
        MainActivity app = Buehne.oeffnen(new Intent(Intent.ACTION_MAIN)).get();
        assertEquals(MainActivity.START, shadowOf(Start.ansicht(app)).getLastLoadedUrl());
        assertNotNull(Start.bruecke(app));

        Buehne.rufen(app, "bereit");
        JSONObject stand = new JSONObject((String) Buehne.rufen(app, "stand"));
        assertFalse(stand.getBoolean("gekoppelt"));
        assertTrue(stand.getBoolean("automatisch"));
        assertFalse(stand.getBoolean("laeuft"));
    }

    @Test
    public void liefertNurDieEigenenDateien() throws Exception {
        MainActivity app = Buehne.oeffnen(new Intent(Intent.ACTION_MAIN)).get();
        WebViewClient seiten = shadowOf(Start.ansicht(app)).getWebViewClient();
        String index = new String(app.getAssets().open("www/index.html").readAllBytes(), StandardCharsets.UTF_8);

        for (String adresse : new String[]{MainActivity.START, "https://" + MainActivity.HOST + "/"}) {
            WebResourceResponse r = seiten.shouldInterceptRequest(Start.ansicht(app), anfrage(adresse));
            assertEquals("text/html", r.getMimeType());
            assertEquals(index, new String(r.getData().readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals(404, seiten.shouldInterceptRequest(Start.ansicht(app), anfrage("https://example.org/index.html")).getStatusCode());
        assertEquals(404, seiten.shouldInterceptRequest(Start.ansicht(app),
                anfrage("https://" + MainActivity.HOST + "/x/%2E%2E/index.html")).getStatusCode());
        assertEquals(404, seiten.shouldInterceptRequest(Start.ansicht(app), anfrage("https://" + MainActivity.HOST + "/fehlt.js")).getStatusCode());

        assertTrue(seiten.shouldOverrideUrlLoading(Start.ansicht(app), anfrage("https://example.org/")));
        assertFalse(seiten.shouldOverrideUrlLoading(Start.ansicht(app), anfrage(MainActivity.START)));
    }

    private static WebResourceRequest anfrage(String adresse) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(adresse); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
