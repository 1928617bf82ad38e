/*
 * Sends the broadcasts the package installer sends about an install session straight to the
 * manifest's OdbiornikInstalacji, then checks how GraActivity's update state and the started
 * activities follow each status. Before every broadcast the helper forces stan to INSTALLING, then
 * drains the main looper so the receiver has run before anything is asserted.
 */
package pl.telveza.roguelike3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Wynik sesji instalacji: broadcast do OdbiornikInstalacji z manifestu, jak wysyła go system. */
@RunWith(RobolectricTestRunner.class)
public class OdbiornikInstalacjiTest {

    private final Application aplikacja = RuntimeEnvironment.getApplication();

    private void status(int status, Intent okno, String komunikat) {
        // Set before each broadcast so that each status is judged from INSTALLING.
        GraActivity.stan = GraActivity.INSTALLING;
        Intent wiadomosc = new Intent().setPackage(aplikacja.getPackageName())
            .putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, komunikat);
        if (okno != null) wiadomosc.putExtra(Intent.EXTRA_INTENT, okno);
        // The explicit class name targets this receiver directly rather than relying on an intent
        // filter.
        aplikacja.sendBroadcast(wiadomosc.setClassName(aplikacja, OdbiornikInstalacji.class.getName()));
        // Robolectric delivers broadcasts on the main looper; idling it runs onReceive before
        // state is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusySesjiInstalacji() throws Exception {
        Robolectric.buildActivity(GraActivity.class).setup();

        Intent okno = new Intent(PackageInstaller.ACTION_SESSION_DETAILS);
        // Pending user action with a confirmation intent: the receiver must start that intent with
        // FLAG_ACTIVITY_NEW_TASK, since it starts from a non-activity context, and must keep
        // INSTALLING.
        status(PackageInstaller.STATUS_PENDING_USER_ACTION, okno, null);
        Intent uruchomione = shadowOf(aplikacja).getNextStartedActivity();
        assertEquals(PackageInstaller.ACTION_SESSION_DETAILS, uruchomione.getAction());
        assertTrue((uruchomione.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(GraActivity.INSTALLING, GraActivity.aktualizacjeStan());

        // The same status without an intent gives FAILED and starts nothing.
        status(PackageInstaller.STATUS_PENDING_USER_ACTION, null, null);
        assertEquals(GraActivity.FAILED, GraActivity.aktualizacjeStan());
        assertNull(shadowOf(aplikacja).getNextStartedActivity());

        status(PackageInstaller.STATUS_FAILURE_CONFLICT, null, "konflikt");
        assertEquals(GraActivity.FAILED, GraActivity.aktualizacjeStan());
        // The log line must end with the numeric status code followed by the message.
        assertTrue(ShadowLog.getLogsForTag("Roguelike3D").stream()
            .anyMatch(wpis -> wpis.msg.endsWith("kod " + PackageInstaller.STATUS_FAILURE_CONFLICT + ": konflikt")));
        // Leftover progress of 0.5; a download accepted after FAILED must restart at 0.
        GraActivity.postep = 0.5f;
        GraActivity.aktualizacjePobierz(); // przyjęte: DOWNLOADING od postępu 0
        assertEquals(0f, GraActivity.aktualizacjePostep(), 0f);
        while (GraActivity.aktualizacjeStan() == GraActivity.DOWNLOADING) Thread.sleep(5);

        // STATUS_SUCCESS leaves the state at the INSTALLING the helper set.
        status(PackageInstaller.STATUS_SUCCESS, null, null);
        assertEquals(GraActivity.INSTALLING, GraActivity.aktualizacjeStan());
    }
}
