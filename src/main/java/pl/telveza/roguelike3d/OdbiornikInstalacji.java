/*
 * Handles the status broadcast that GraActivity.zainstaluj attaches to its install session, either
 * opening the system confirmation screen or reporting failure through
 * GraActivity.instalacjaNieudana, which sets the update state to FAILED; success needs no action
 * here.
 */
package pl.telveza.roguelike3d;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/**
 * Odbiera wynik sesji instalacji aktualizacji z PackageInstallera.
 * {@code STATUS_PENDING_USER_ACTION} niesie intent z oknem potwierdzenia
 * instalacji — odpalamy go. Inny kod niż STATUS_SUCCESS oznacza nieudaną instalację.
 */
public class OdbiornikInstalacji extends BroadcastReceiver {

    @Override
    public void onReceive(Context kontekst, Intent wiadomosc) {
        // A broadcast without a status extra counts as STATUS_FAILURE and is reported as failed.
        int status = wiadomosc.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent okno = wiadomosc.getParcelableExtra(Intent.EXTRA_INTENT);
            if (okno == null) {
                GraActivity.instalacjaNieudana("brak okna potwierdzenia");
                return;
            }
            // The receiver's context is not an activity, so starting one needs a new task.
            okno.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                kontekst.startActivity(okno);
            } catch (Exception e) {
                GraActivity.instalacjaNieudana("nie moge otworzyc okna instalacji: " + e);
            }
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            GraActivity.instalacjaNieudana("kod " + status + ": "
                + wiadomosc.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        }
    }
}
