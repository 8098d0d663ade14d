package th.co.melvidor.TwBoxManager.OpenBox;

import android.content.Intent;

import th.co.melvidor.TwBoxManager.Receiver.ConfirmCancelDeliveryActivity;
import th.co.melvidor.TwBoxManager.Receiver.ConfirmDeliveryActivity;

/**
 * Opens the chosen box (global.LockerCode, global.Locker.boxID, global.LockerPassword) over
 * Bluetooth, as ConfirmCancelDeliveryActivity does, then goes on to confirm the delivery.
 */
public class OpenLockerActivity extends ConfirmCancelDeliveryActivity {

    @Override
    protected Intent AfterOpenIntent() {
        return new Intent(getApplication(), ConfirmDeliveryActivity.class);
    }
}
