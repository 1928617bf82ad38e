package pl.telveza.roguelike3d;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.libsdl.app.SDLActivity;

/**
 * Aktywność gry oparta na SDLActivity.
 *
 * MULTICAST: Android domyślnie odfiltrowuje ramki multicast, więc przez całą grę
 * trzymamy blokadę WifiManager.MulticastLock.
 *
 * PASKI: paski systemowe są chowane (tryb pełnoekranowy), a okno rozciąga się
 * na obszar wycięcia ekranu.
 *
 * AKTUALIZACJE APLIKACJI: pobieramy APK ze strony gry, sprawdzamy rozmiar i sumę
 * SHA-256, a potem przekazujemy go do PackageInstaller — system pokazuje okno
 * potwierdzenia instalacji.
 */
public class GraActivity extends SDLActivity {

    private static final String TAG = "Roguelike3D";

    /** Stan aktualizacji odczytywany przez kod gry. */
    static final int OFF = 0, CHECKING = 1, UP_TO_DATE = 2,
                     AVAILABLE = 3, DOWNLOADING = 4, INSTALLING = 5, FAILED = 6;

    /** Adres strony gry (sprawdzanie i pobieranie aktualizacji). Właściwość systemowa
     *  roguelike3d.strona podaje inny adres (np. zastępnik strony na tej maszynie). */
    static final String STRONA = System.getProperty("roguelike3d.strona", "https://updates.example");

    // Wersja zainstalowana, podawana przy sprawdzaniu aktualizacji.
    private static String wersjaGry = "";

    // Stan aktualizacji — zapisywany przez wątek w tle.
    static volatile int stan = OFF;
    static volatile float postep = 0f;
    static volatile String najnowsza = ""; // wersja ze strony — do komunikatu o dostępnej
    private static volatile boolean zajety = false; // odrzuć żądanie, gdy poprzednie trwa
    private static volatile Context kontekst;

    // Multicast na WiFi (patrz opis klasy).
    private WifiManager.MulticastLock multicast;

    @Override
    protected void onCreate(Bundle zapisanyStan) {
        // Stored before super.onCreate as the application context, so the static update methods
        // and their background threads never hold the Activity. Until this runs, every update
        // request is ignored.
        kontekst = getApplicationContext();
        super.onCreate(zapisanyStan);

        // SHORT_EDGES = rysuj także w obszarze wycięcia ekranu (karbu).
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            android.view.WindowManager.LayoutParams parametry = getWindow().getAttributes();
            parametry.layoutInDisplayCutoutMode =
                android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(parametry);
        }

        schowajPaski();

        // Blokada multicast: bez niej Android odfiltrowuje ramki grupy.
        try {
            WifiManager wifi = (WifiManager) kontekst.getSystemService(WIFI_SERVICE);
            if (wifi != null) {
                multicast = wifi.createMulticastLock("roguelike3d");
                // Not reference-counted: repeated acquire calls need only one release.
                multicast.setReferenceCounted(false);
                multicast.acquire();
            }
        } catch (Exception e) {
            Log.w(TAG, "Bez blokady multicast: " + e); // gra działa dalej bez multicastu
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        schowajPaski(); // powrót z innej apki przywraca paski — chowamy je ponownie
    }

    @Override
    public void onWindowFocusChanged(boolean aktywne) {
        super.onWindowFocusChanged(aktywne);
        if (aktywne) schowajPaski(); // po odzyskaniu fokusu — utrzymuj paski schowane
    }

    // Chowa paski Androida. Od Androida 11 przez WindowInsetsController, wcześniej flagami:
    //  - FULLSCREEN: schowaj pasek statusu,
    //  - HIDE_NAVIGATION: schowaj pasek nawigacji,
    //  - IMMERSIVE_STICKY: przesunięcie od krawędzi wysuwa paski tymczasowo,
    //  - LAYOUT_*: układ okna tak, jakby paski były schowane.
    private void schowajPaski() {
        android.view.Window okno = getWindow();
        // The window can be absent, so there is nothing to hide.
        if (okno == null) return;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            okno.setDecorFitsSystemWindows(false);
            android.view.WindowInsetsController kontroler = okno.getInsetsController();
            if (kontroler != null) {
                kontroler.hide(android.view.WindowInsets.Type.statusBars()
                             | android.view.WindowInsets.Type.navigationBars());
                kontroler.setSystemBarsBehavior(
                    android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
            // Returns so that the legacy flags below are applied only before Android 11.
            return;
        }
        okno.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        okno.getDecorView().setSystemUiVisibility(
              android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
            | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    public void onConfigurationChanged(Configuration nowa) {
        Log.v(TAG, "Zmiana konfiguracji: " + nowa);
        super.onConfigurationChanged(nowa);
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy: finishing=" + isFinishing()
            + " zmiana konfiguracji=" + isChangingConfigurations()
            + " (0x" + Integer.toHexString(getChangingConfigurations()) + ")");
        // Released only while held, which covers the case where the lock was never created or
        // acquire failed in onCreate.
        if (multicast != null && multicast.isHeld()) multicast.release();
        super.onDestroy();
    }

    // =====================================================================
    // AKTUALIZACJE — metody statyczne wywoływane z kodu gry.
    // Żądanie w trakcie innego jest odrzucane.
    // =====================================================================

    /** Stan: OFF / CHECKING / UP_TO_DATE / AVAILABLE / DOWNLOADING / INSTALLING / FAILED. */
    public static int aktualizacjeStan() { return stan; }

    /** Postęp pobierania 0..1 (dla paska w menu). */
    public static float aktualizacjePostep() { return postep; }

    /** Najnowsza wersja ze strony. */
    public static String aktualizacjeWersja() { return najnowsza; }

    /** Start sprawdzania nowości (w tle). Odrzuca żądanie, gdy coś już trwa. Podajemy
     *  wersję zainstalowaną do porównania. */
    public static synchronized void aktualizacjeSprawdz(String zainstalowana) {
        // The synchronized method and the zajety flag together allow one background job at a time.
        // A second call while one runs is dropped silently.
        if (zajety || kontekst == null) return;
        wersjaGry = zainstalowana;
        zajety = true;
        stan = CHECKING;
        new Thread(() -> {
            // A failed check ends in OFF, not FAILED, because FAILED is what permits a download
            // retry in aktualizacjePobierz.
            int wynik = OFF;
            try {
                JSONObject info = pobierzInfo();
                // pobierzInfo has just set najnowsza. For example, "3.4.12" against an installed
                // "3.4.9" compares to 1, which gives AVAILABLE.
                if (info != null)
                    wynik = (porownaj(najnowsza, wersjaGry) > 0) ? AVAILABLE : UP_TO_DATE;
                else wynik = OFF; // strona niedostępna
            } catch (Exception e) {
                Log.w(TAG, "Sprawdzanie aktualizacji: " + e);
            }
            // stan is written before zajety is cleared, so a request accepted next already sees
            // the final state.
            stan = wynik;
            zajety = false;
        }, "aktualizacje").start();
    }

    /** Start pobierania i instalowania (w tle) — tylko gdy aktualizacja jest dostępna
     *  albo poprzednia próba się nie udała. Przy błędzie zostaje stan FAILED. */
    public static synchronized void aktualizacjePobierz() {
        if (zajety || kontekst == null) return;
        // Downloading starts only after a check reported AVAILABLE or after a failed attempt.
        if (stan != AVAILABLE && stan != FAILED) return;
        zajety = true;
        // Progress is reset before DOWNLOADING so the menu never shows the previous run's value.
        postep = 0f;
        stan = DOWNLOADING;
        new Thread(() -> {
            boolean ok = false;
            try {
                File plik = pobierzApk();
                if (plik != null) ok = zainstaluj(plik);
            } catch (Exception e) {
                Log.w(TAG, "Pobieranie aktualizacji: " + e);
            }
            // INSTALLING means only that the session was committed. A later failure comes through
            // instalacjaNieudana and sets FAILED.
            stan = ok ? INSTALLING : FAILED;
            zajety = false;
        }, "aktualizacje").start();
    }

    // --- sieć ---

    private static HttpURLConnection otworz(String sciezka, int czytaj) throws Exception {
        // The connection is not opened yet, and callers must disconnect it.
        HttpURLConnection c = (HttpURLConnection) new URL(STRONA + sciezka).openConnection();
        c.setConnectTimeout(8000);
        // czytaj is the read timeout in ms. The connect timeout is fixed at 8 s.
        c.setReadTimeout(czytaj);
        c.setUseCaches(false); // bez pamięci podręcznej — nie chcemy starej odpowiedzi
        c.setRequestProperty("Cache-Control", "no-cache");
        c.setRequestProperty("User-Agent", "Roguelike3D-Android");
        return c;
    }

    /** GET /api/android/wersja → JSON albo null. Ustawiamy `najnowsza`. */
    private static JSONObject pobierzInfo() throws Exception {
        HttpURLConnection c = otworz("/api/android/wersja", 8000);
        try {
            // A non-200 response counts as the site being unavailable, not as an error.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            ByteArrayOutputStream bufor = new ByteArrayOutputStream();
            try (InputStream we = c.getInputStream()) {
                byte[] kawalek = new byte[8192];
                // Reading stops once the buffer holds 65536 bytes, but the last chunk is still
                // written, so up to 73727 bytes are kept. A truncated body makes the JSON parse
                // throw.
                int n;
                while ((n = we.read(kawalek)) > 0 && bufor.size() < 65536) bufor.write(kawalek, 0, n);
            }
            JSONObject info = new JSONObject(bufor.toString("UTF-8"));
            // Przyjmujemy tylko numer w postaci X.Y.Z.
            String numer = info.optString("version", "");
            // Only digits in the form X.Y.Z are accepted, so "3.4" or "v3.4.1" give null and
            // najnowsza keeps its previous value.
            if (!numer.matches("\\d+\\.\\d+\\.\\d+")) return null;
            najnowsza = numer;
            return info;
        } finally {
            c.disconnect();
        }
    }

    /** Pobiera plik APK do cache (z kontrolą SHA-256 i rozmiaru). Zwraca plik albo null. */
    private static File pobierzApk() throws Exception {
        // The info is fetched again here, so the expected size and hash match the file served now.
        // This also refreshes najnowsza.
        JSONObject info = pobierzInfo();
        if (info == null) return null;
        String oczekSha = info.optString("sha256", "");
        // A size of 0 means unknown, and the size check below is then skipped.
        long oczekRozmiar = info.optLong("size", 0);
        File katalog = new File(kontekst.getCacheDir(), "aktualizacja");
        katalog.mkdirs();
        // The name is fixed, so each download overwrites the previous file.
        File plik = new File(katalog, "Roguelike3D.apk");

        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        HttpURLConnection c = otworz("/pobierz/android", 30000);
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            // getContentLength gives -1 when the length is unknown. Without either value, progress
            // stays at 0 until it is set to 1 at the end.
            long calyRozmiar = c.getContentLength() > 0 ? c.getContentLength() : oczekRozmiar;
            long pobrano = 0;
            try (InputStream we = c.getInputStream();
                 OutputStream wy = new FileOutputStream(plik)) {
                byte[] kawalek = new byte[65536];
                int n;
                while ((n = we.read(kawalek)) > 0) {
                    wy.write(kawalek, 0, n);
                    sha.update(kawalek, 0, n);
                    pobrano += n;
                    // For example, 3,000,000 of 12,000,000 bytes gives 0.25. The min caps progress
                    // when more bytes arrive than declared.
                    if (calyRozmiar > 0) postep = Math.min(1f, pobrano / (float) calyRozmiar);
                }
            }
            StringBuilder hex = new StringBuilder();
            // The hex is lowercase with 64 characters. The comparison below ignores case.
            for (byte b : sha.digest()) hex.append(String.format("%02x", b));
            // The 1,000,000-byte minimum always applies. The size and hash checks run only when
            // the server sent those fields.
            String bubel = null;
            // Odrzucamy podejrzanie mały plik, zły rozmiar albo złą sumę SHA-256.
            if (pobrano < 1_000_000)
                bubel = "plik za maly (" + pobrano + " B)";
            else if (oczekRozmiar > 0 && pobrano != oczekRozmiar)
                bubel = "zly rozmiar pliku";
            else if (!oczekSha.isEmpty() && !oczekSha.equalsIgnoreCase(hex.toString()))
                bubel = "zla suma SHA-256";
            if (bubel != null) {
                Log.w(TAG, "Aktualizacja odrzucona: " + bubel);
                // The rejected file is removed so it cannot be installed later.
                plik.delete();
                return null; // nie instalujmy NIGDY wadliwego
            }
            // Progress is set to 1 only after every check has passed.
            postep = 1f;
            return plik;
        } finally {
            c.disconnect();
        }
    }

    /** Podaje APK do instalatora Androida przez PackageInstaller — system pokazuje
     *  okno potwierdzenia instalacji. Zwraca true, gdy sesja została zatwierdzona. */
    private static boolean zainstaluj(File plik) throws Exception {
        PackageInstaller instalator = kontekst.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams parametry =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // This restricts the session to this app's own package, so an APK for another package
        // fails to install.
        parametry.setAppPackageName(kontekst.getPackageName());
        parametry.setSize(plik.length());
        int id = instalator.createSession(parametry);
        try (PackageInstaller.Session sesja = instalator.openSession(id)) {
            // Strumienie muszą być zamknięte przed zatwierdzeniem sesji.
            try (InputStream we = new FileInputStream(plik);
                 OutputStream wy = sesja.openWrite("gra.apk", 0, plik.length())) {
                byte[] kawalek = new byte[65536];
                int n;
                while ((n = we.read(kawalek)) > 0) wy.write(kawalek, 0, n);
                // The data is flushed to the session before the stream closes and before commit.
                sesja.fsync(wy);
            }
            // Odbiornik dostaje status sesji: wymagane potwierdzenie albo wynik instalacji.
            // Od Androida 12 PendingIntent musi być MUTABLE, bo system dopisuje do niego dane.
            Intent powrot = new Intent(kontekst, OdbiornikInstalacji.class);
            powrot.setPackage(kontekst.getPackageName()); // tylko do naszej aplikacji
            int flagi = PendingIntent.FLAG_UPDATE_CURRENT;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) flagi |= PendingIntent.FLAG_MUTABLE;
            // The session id is used as the request code, giving each session its own
            // PendingIntent even with FLAG_UPDATE_CURRENT.
            sesja.commit(PendingIntent.getBroadcast(kontekst, id, powrot, flagi).getIntentSender());
        } catch (Exception e) {
            // Nieudana sesja jest porzucana, żeby dane nie zostawały w instalatorze.
            instalator.abandonSession(id);
            throw e;
        }
        // true means the session was committed, not that the app was installed.
        return true;
    }

    /** Wołane z OdbiornikInstalacji, gdy instalacja się nie powiodła. */
    static void instalacjaNieudana(String powod) {
        Log.w(TAG, "Instalacja aktualizacji: " + powod);
        // FAILED lets the menu offer the download again.
        stan = FAILED;
    }

    /** Porównuje wersje X.Y.Z (np. "3.4.12" vs "3.0.1") — ujemne gdy a < b, zero
     *  gdy równe, dodatnie gdy a > b. Brakujące pole traktujemy jak zero. */
    static int porownaj(String a, String b) {
        // Only the first three fields are compared, and extra fields are ignored. For example,
        // "3.4.12" against "3.0.1" gives 1 because 4 > 0.
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < 3; i++) {
            int ca = i < pa.length ? liczba(pa[i]) : 0;
            int cb = i < pb.length ? liczba(pb[i]) : 0;
            if (ca != cb) return ca < cb ? -1 : 1;
        }
        return 0;
    }

    private static int liczba(String s) {
        // An empty or non-numeric field counts as 0, and surrounding spaces are trimmed.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }
}
