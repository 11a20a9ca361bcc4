/*
 * Host-Teil, kein Teil der App: Robolectric zeigt keine Seite an. Diese Attrappe des WebViews
 * behält jedes Skript, das die App der Seite schickt (jeden ImagicollNative-Aufruf), und druckt
 * es für den Start auf die Standardausgabe.
 */
package de.soldevio.imagicoll;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Unlike WebView, which runs each script, this only stores it in skripte, printing it if drucken.
 */
@Implements(WebView.class)
public class Seite extends ShadowWebView {

    /** Alle Skripte, die die App der Seite geschickt hat, in ihrer Reihenfolge. */
    public static final List<String> skripte = new CopyOnWriteArrayList<>();
    static volatile boolean drucken = false;

    @Implementation
    protected void evaluateJavascript(String skript, ValueCallback<String> danach) {
        super.evaluateJavascript(skript, danach);
        skripte.add(skript);
        if (drucken) System.out.println(skript);
    }
}
