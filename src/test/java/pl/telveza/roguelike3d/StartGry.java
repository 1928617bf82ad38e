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
 * budujemy aktywność tak jak launcher i wypisujemy, co z niej widać.
 *   mvn -q test -Dtest=StartGry
 */
@RunWith(RobolectricTestRunner.class)
public class StartGry {

    @Test
    public void start() {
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

        sterownik.pause().stop().destroy();
        System.out.println("Koniec gry, blokada multicast: "
            + (shadowOf(wifi).getActiveLockCount() > 0 ? "trzymana" : "zwolniona"));
    }
}
