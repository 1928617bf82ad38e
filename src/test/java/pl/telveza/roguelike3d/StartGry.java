/*
 * Runs the game start as a console report. It builds GraActivity under Robolectric the way a
 * launcher would, then prints the app label, cutout mode, bar visibility and swipe behaviour, and
 * whether the multicast lock is held. When the roguelike3d.wersja property is set, it also checks
 * for an update at GraActivity.STRONA, downloads it if one is available and prints each state
 * change. Finally it destroys the activity and prints the lock state again.
 */
package pl.telveza.roguelike3d;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.InsetsController;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Start gry. Na telefonie GraActivity uruchamia launcher Androida, tu gospodarzem jest Robolectric:
 * budujemy aktywność tak jak launcher i wypisujemy, co z niej widać. Z właściwością
 * roguelike3d.wersja (wersja zainstalowana) robimy też to, co menu gry: sprawdzamy aktualizację,
 * a gdy jest dostępna, pobieramy ją.
 *   mvn -q test -Dtest=StartGry [-Droguelike3d.wersja=1.0.0 -Droguelike3d.strona=http://127.0.0.1:8080]
 */
@RunWith(RobolectricTestRunner.class)
public class StartGry {

    /**
     * Indexed by the state value, so this order must follow GraActivity's state constants; a value
     * outside 0..6 throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] STANY =
        {"OFF", "CHECKING", "UP_TO_DATE", "AVAILABLE", "DOWNLOADING", "INSTALLING", "FAILED"};

    @Test
    public void start() throws Exception {
        ActivityController<GraActivity> sterownik = Robolectric.buildActivity(GraActivity.class).setup();
        GraActivity gra = sterownik.get();
        WifiManager wifi = (WifiManager) gra.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int paski = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        InsetsController kontroler = (InsetsController) gra.getWindow().getInsetsController();

        System.out.println("Aplikacja: " + gra.getApplicationInfo().loadLabel(gra.getPackageManager()));
        System.out.println("Wycięcie ekranu: " + (gra.getWindow().getAttributes().layoutInDisplayCutoutMode
            == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES ? "SHORT_EDGES" : "inne"));
        System.out.println("Paski systemowe: " + ((kontroler.getRequestedVisibleTypes() & paski) == 0
            ? "schowane" : "widoczne") + ", przesunięcie od krawędzi wysuwa je: "
            + (kontroler.getSystemBarsBehavior() == WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE));
        System.out.println("Blokada multicast: " + (shadowOf(wifi).getActiveLockCount() > 0 ? "trzymana" : "zwolniona"));

        // Without the property only the start report runs and no update request is made.
        String wersja = System.getProperty("roguelike3d.wersja");
        if (wersja != null) {
            System.out.println("Strona gry: " + GraActivity.STRONA + ", wersja zainstalowana: " + wersja);
            GraActivity.aktualizacjeSprawdz(wersja);
            // Prints states until CHECKING ends.
            sledz(GraActivity.CHECKING);
            System.out.println("Wersja na stronie: " + GraActivity.aktualizacjeWersja());
            // Downloads only when the check found an update; otherwise the final state has already
            // been printed.
            if (GraActivity.aktualizacjeStan() == GraActivity.AVAILABLE) {
                GraActivity.aktualizacjePobierz();
                sledz(GraActivity.DOWNLOADING);
            }
        }

        // Full lifecycle teardown, so the last line shows whether destroy released the lock.
        sterownik.pause().stop().destroy();
        System.out.println("Koniec gry, blokada multicast: "
            + (shadowOf(wifi).getActiveLockCount() > 0 ? "trzymana" : "zwolniona"));
    }

    // Wypisuje każdy stan aktualizacji (i postęp pobierania), aż skończy się stan trwajacy.
    private static void sledz(int trwajacy) throws InterruptedException {
        // Starts empty so that the first state is always printed.
        String ostatni = "";
        while (true) {
            int stan = GraActivity.aktualizacjeStan();
            // Progress is appended for states from DOWNLOADING up to, but not including, FAILED;
            // for example, progress 0.42 prints as "DOWNLOADING 42%".
            String opis = STANY[stan] + (stan >= GraActivity.DOWNLOADING && stan < GraActivity.FAILED
                ? String.format(" %.0f%%", 100 * GraActivity.aktualizacjePostep()) : "");
            // Prints only on change, so a long download prints once per whole percent rather than
            // on every 1 ms poll.
            if (!opis.equals(ostatni)) System.out.println("Aktualizacje: " + (ostatni = opis));
            // Returns on the first state other than the awaited one, after printing it.
            if (stan != trwajacy) return;
            Thread.sleep(1);
        }
    }
}
