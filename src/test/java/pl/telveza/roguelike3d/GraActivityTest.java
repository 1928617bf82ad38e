/*
 * Checks GraActivity's window and lifecycle behaviour under Robolectric: drawing into the display
 * cutout, hidden status and navigation bars that return on swipe, the app label, and a Wi-Fi
 * multicast lock held while the activity lives. Each test gets a fresh activity built through
 * setup(). Helpers read the requested bar visibility from the InsetsController and the active lock
 * count from the WifiManager shadow.
 */
package pl.telveza.roguelike3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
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
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GraActivityTest {

    /**
     * Mask of both bar types; the bars count as hidden only when neither bit is requested visible.
     */
    private static final int PASKI = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();

    private final ActivityController<GraActivity> sterownik =
        Robolectric.buildActivity(GraActivity.class).setup();
    private final GraActivity gra = sterownik.get();

    private boolean paskiSchowane() {
        // The cast gives access to getRequestedVisibleTypes, which reports what was requested
        // rather than what is drawn.
        return (((InsetsController) gra.getWindow().getInsetsController()).getRequestedVisibleTypes() & PASKI) == 0;
    }

    private int blokady() {
        return shadowOf((WifiManager) gra.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
            .getActiveLockCount();
    }

    @Test
    public void startPelnyEkranWycieciePaskiIMulticast() {
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
            gra.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertTrue(paskiSchowane());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            gra.getWindow().getInsetsController().getSystemBarsBehavior());
        assertEquals(R.string.app_name, gra.getApplicationInfo().labelRes);
        assertEquals(gra.getString(R.string.app_name),
            gra.getApplicationInfo().loadLabel(gra.getPackageManager()).toString());
        // Exactly one active lock after setup.
        assertEquals(1, blokady());
    }

    @Test
    public void paskiWracajaSchowanePoPowrocieIFokusie() {
        gra.getWindow().getInsetsController().show(PASKI);
        assertFalse(paskiSchowane());
        // Bars shown by hand must be hidden again after a pause and resume.
        sterownik.pause().resume();
        assertTrue(paskiSchowane());

        gra.getWindow().getInsetsController().show(PASKI);
        sterownik.windowFocusChanged(false);
        // Losing focus leaves the bars as shown; only regaining focus hides them.
        assertFalse(paskiSchowane());
        sterownik.windowFocusChanged(true);
        assertTrue(paskiSchowane());
    }

    @Test
    public void zamkniecieZwalniaBlokadeMulticast() {
        sterownik.pause().stop().destroy();
        // Full teardown must release the lock, which brings the count down to zero.
        assertEquals(0, blokady());
    }

    @Test
    public void zmianaKonfiguracjiBezOdtwarzaniaAktywnosci() {
        Configuration nowa = new Configuration(gra.getResources().getConfiguration());
        nowa.orientation = Configuration.ORIENTATION_LANDSCAPE;
        sterownik.configurationChange(nowa);
        // The same instance after the change means the activity handled it itself instead of being
        // recreated; the log line under tag Roguelike3D shows the callback ran.
        assertSame(gra, sterownik.get());
        assertTrue(ShadowLog.getLogsForTag("Roguelike3D").stream()
            .anyMatch(wpis -> wpis.msg.startsWith("Zmiana konfiguracji")));
    }
}
