package pl.telveza.roguelike3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.PackageInstaller;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import strona.StronaAktualizacji;

/** Aktualizacje przez GraActivity wobec zastępnika strony gry na 127.0.0.1 (port z pom.xml). */
@RunWith(RobolectricTestRunner.class)
public class AktualizacjeTest {

    private final Context aplikacja = RuntimeEnvironment.getApplication();
    /**
     * Where the test expects the downloaded update to land in the cache directory; tests check
     * that it exists after a good download and is gone after a rejected one.
     */
    private final File pobrany = new File(aplikacja.getCacheDir(), "aktualizacja/Roguelike3D.apk");
    private File apk;
    private HttpServer strona;

    @Before
    public void start() throws Exception {
        Robolectric.buildActivity(GraActivity.class).setup();
        // Reset after setup because stan is static: otherwise the previous test's end state would
        // leak in, and both check and download depend on the starting state.
        GraActivity.stan = GraActivity.OFF;
        apk = File.createTempFile("gra", ".apk");
    }

    @After
    public void koniec() {
        if (strona != null) strona.stop(0);
        apk.delete();
    }

    /**
     * Restarts the server with a new version and a fresh APK of the given length. Seeding Random
     * with the length makes the bytes repeatable, so two calls with 1_500_000 write the same file.
     */
    private void strona(String wersja, int bajtow) throws Exception {
        // The old server must stop first to free the port, since the new one binds the same
        // strona.port.
        if (strona != null) strona.stop(0);
        byte[] dane = new byte[bajtow];
        new Random(bajtow).nextBytes(dane);
        Files.write(apk.toPath(), dane);
        strona = StronaAktualizacji.uruchom(Integer.getInteger("strona.port"), wersja, apk);
    }

    // Strona podaje w informacji o wersji to, co dostanie, zamiast danych z pliku.
    private void info(String json) {
        // HttpServer picks the longest matching context, so this path overrides the server's "/"
        // handler only for version info, while /pobierz/android still serves the file.
        strona.createContext("/api/android/wersja", wymiana -> {
            byte[] dane = json.getBytes(StandardCharsets.UTF_8);
            wymiana.sendResponseHeaders(200, dane.length);
            wymiana.getResponseBody().write(dane);
            wymiana.close();
        });
    }

    /**
     * Polls every 5 ms while a check or download runs; there is no timeout, so a state stuck in
     * CHECKING or DOWNLOADING hangs the test.
     */
    private static int czekaj() throws InterruptedException {
        while (GraActivity.stan == GraActivity.CHECKING || GraActivity.stan == GraActivity.DOWNLOADING)
            Thread.sleep(5);
        return GraActivity.stan;
    }

    private static int sprawdz(String zainstalowana) throws InterruptedException {
        GraActivity.aktualizacjeSprawdz(zainstalowana);
        return czekaj();
    }

    private static int pobierz() throws InterruptedException {
        GraActivity.aktualizacjePobierz();
        return czekaj();
    }

    @Test
    public void sprawdzaniePorownujeWersjeZeStrony() throws Exception {
        strona("3.4.12", 10);
        // Compared numerically, 3.4.9 is older than 3.4.12 (9 < 12), so an update is available; a
        // plain string comparison would rank 3.4.9 higher.
        assertEquals(GraActivity.AVAILABLE, sprawdz("3.4.9"));
        assertEquals("3.4.12", GraActivity.aktualizacjeWersja());
        // Both an equal and a newer installed version give UP_TO_DATE.
        assertEquals(GraActivity.UP_TO_DATE, sprawdz("3.4.12"));
        assertEquals(GraActivity.UP_TO_DATE, sprawdz("4.0.0"));

        GraActivity.aktualizacjeSprawdz("1.0.0");
        assertEquals(GraActivity.CHECKING, GraActivity.stan);
        // Expected result: the call made while CHECKING is ignored, so the outcome stays the one
        // for 1.0.0 (AVAILABLE) and not UP_TO_DATE for 9.0.0.
        GraActivity.aktualizacjeSprawdz("9.0.0"); // odrzucone: sprawdzanie trwa
        assertEquals(GraActivity.AVAILABLE, czekaj());
    }

    @Test
    public void sprawdzanieBezStronyAlboZeZlaOdpowiedziaDajeOff() throws Exception {
        assertEquals(GraActivity.OFF, sprawdz("1.0.0")); // nikt nie słucha
        strona("3.4.12", 10);
        // With the file gone, the server answers 404 on every path.
        apk.delete();
        assertEquals(GraActivity.OFF, sprawdz("1.0.0")); // 404
        // A site version with only two fields is expected to give OFF, even though porownaj itself
        // accepts such strings.
        strona("3.4", 10);
        assertEquals(GraActivity.OFF, sprawdz("1.0.0"));
        info("<html>");
        assertEquals(GraActivity.OFF, sprawdz("1.0.0"));
    }

    @Test
    public void porownajLiczbowoZBrakujacymPolemJakZero() {
        assertTrue(GraActivity.porownaj("3.4.12", "3.4.9") > 0);
        assertTrue(GraActivity.porownaj("3.0.1", "3.4.12") < 0);
        // A missing third field counts as zero: 3.4 against 3.4.0 gives 0.
        assertEquals(0, GraActivity.porownaj("3.4", "3.4.0"));
    }

    @Test
    public void pobieranieKonczySieZatwierdzonaSesjaInstalacji() throws Exception {
        strona("3.5.0", 1_500_000);
        // A download started from UP_TO_DATE is expected to do nothing and leave the state as it
        // is.
        GraActivity.stan = GraActivity.UP_TO_DATE;
        assertEquals(GraActivity.UP_TO_DATE, pobierz()); // nic do pobrania

        assertEquals(GraActivity.AVAILABLE, sprawdz("3.4.0"));
        // 1_500_000 served bytes pass the size and hash checks, so the download ends in INSTALLING
        // with progress 1.
        assertEquals(GraActivity.INSTALLING, pobierz());
        assertEquals(1f, GraActivity.aktualizacjePostep(), 0f);
        assertTrue(pobrany.exists());
        List<PackageInstaller.SessionInfo> sesje =
            aplikacja.getPackageManager().getPackageInstaller().getAllSessions();
        // Exactly one package installer session must exist, and it must be for this app's own
        // package.
        assertEquals(1, sesje.size());
        assertEquals(aplikacja.getPackageName(), sesje.get(0).getAppPackageName());
    }

    @Test
    public void wadliwyPlikOdrzuconyIUsuniety() throws Exception {
        // A 999_999-byte file is expected to fail where 1_500_000 bytes pass; the rejected file
        // must not stay in the cache.
        strona("3.5.0", 999_999);
        assertEquals(GraActivity.AVAILABLE, sprawdz("3.4.0"));
        assertEquals(GraActivity.FAILED, pobierz());
        assertFalse(pobrany.exists());

        strona("3.5.0", 1_500_000);
        // The declared size 1500001 differs by one byte from the 1_500_000 actually served.
        info("{\"version\":\"3.5.0\",\"size\":1500001}");
        assertEquals(GraActivity.FAILED, pobierz()); // ponowna próba po FAILED
        assertFalse(pobrany.exists());

        strona("3.5.0", 1_500_000);
        // The size matches, but the sha256 is set by the test instead of computed from the file,
        // so the digest check must reject the download.
        info("{\"version\":\"3.5.0\",\"size\":1500000,\"sha256\":\"" + "0".repeat(64) + "\"}");
        assertEquals(GraActivity.FAILED, pobierz());
        assertFalse(pobrany.exists());
    }
}
