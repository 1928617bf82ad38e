/*
 * ZASTĘPNIK (stand-in) aktywności SDLActivity z biblioteki SDL. SDL i natywna gra to silnik,
 * którego tu nie budujemy: ta klasa tylko pozwala uruchomić kod GraActivity na Androidzie.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class SDLActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Jak w SDL: widok treści (tu pusty zamiast powierzchni SDL) tworzy dekor okna.
        setContentView(new View(this));
    }
}
