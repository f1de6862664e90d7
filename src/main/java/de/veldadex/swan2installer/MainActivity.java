/*
 * Runs an NFC installer screen whose device work happens on a shared worker thread. Each onResume
 * and each new action from InstallViewModel calls restartPolling, which posts connectRunnable.
 * That runnable opens the device from the latest tag intent, runs installRunnable when an action
 * is pending, and then starts the ping loop. installRunnable authenticates, carries out the step
 * chosen by the static currentState, and hands dialog, view model and navigation updates to the
 * main thread through runOnUiThread. The device field and the static state fields are shared
 * between the worker and the UI thread.
 */
package de.veldadex.swan2installer;

import static app.device.DeviceConfig.ConfigOption.COLLECT_DATA;
import static app.device.DeviceConfig.ConfigOption.CONNECT_SERVER;
import static app.device.DeviceConfig.ConfigOption.SET_DEVICE_TIME_VIA_NTP;
import static app.device.DeviceConfig.ConfigOption.UPLOAD_DATA;
import static installer.Action.STANDBY;
import static de.veldadex.swan2installer.StatusDialog.Status.BUSY;
import static de.veldadex.swan2installer.StatusDialog.Status.DISCONNECTD;
import static de.veldadex.swan2installer.StatusDialog.Status.DONE;
import static de.veldadex.swan2installer.StatusDialog.Status.ERROR;
import static de.veldadex.swan2installer.StatusDialog.Status.MUST_BREAK;
import static de.veldadex.swan2installer.StatusDialog.Status.UPDATE;
import static de.veldadex.swan2installer.StatusDialog.Status.WAITING;

import util.ListUtils;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;
import androidx.preference.PreferenceManager;

import app.device.DeviceConfig;
import app.nfc.GateListener;
import app.nfc.NfcTag;

import com.google.android.material.snackbar.Snackbar;

import app.nfc.error.CommandException;
import app.nfc.error.DeviceOffException;
import app.nfc.error.DeviceTimeoutException;
import app.nfc.error.NfcException;

import device.protocol.MessageType;

import ui.PasswordDialog;
import app.nfc.session.Session;

import installer.Action;
import installer.InstallViewModel;
import core.WorkerThread;

import java.io.IOException;
import java.util.List;

/**
 * Implements View.OnClickListener so the status dialog can route its button clicks to onClick.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Stays null on hardware without NFC, so every later use checks for null first.
     */
    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private IntentFilter[] intentFilters;

    /**
     * Static, so the pending action is shared by every instance of this activity. STANDBY means no
     * operation is pending, and installRunnable then does nothing.
     */
    public static Action currentState = STANDBY;
    /**
     * Written by connectRunnable on the worker thread and set to null by closeSession on the UI
     * thread.
     */
    SwanDevice device;
    /**
     * True while a click on the status dialog should cancel the pending action. The ping loop sets
     * it to false when it shows MUST_BREAK, so the next click only closes the dialog.
     */
    private static boolean suppressClick = true;
    /**
     * Counts consecutive successful ping ticks. It goes back to 0 when the device stops answering
     * and on every status dialog click.
     */
    private static int pingCount = 0;
    /**
     * Overwritten by buildInstallOptions from preferences (default 30) before it is passed to
     * DeviceCheckResult.
     */
    private static int validationTimeout = 30;

    NavController navController;

    PasswordDialog passwordDialog;
    InstallViewModel viewModel;
    StatusDialog statusDialog;
    /**
     * A process-wide singleton from WorkerThread.getInstance. Its handler serialises the connect,
     * install and ping runnables, so two of them never run at the same time.
     */
    protected WorkerThread workerThread;

    /**
     * Keeps polling a tag that is still in the field, so the user is told to take the phone away
     * once an operation has finished.
     */
    private final Runnable pingRunnable = new Runnable() {
        private void showMustBreak() {
            statusDialog.updateState(MUST_BREAK, 0, 0);
            suppressClick = false;
        }

        private void dismissIfStandby() {
            if (currentState == STANDBY) {
                statusDialog.dismiss();
            }
        }

        // Before API 26 (O) only the deprecated duration overload exists, so the amplitude-based
        // VibrationEffect is used only from O onwards.
        private void vibrate(int milliseconds) {
            Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(milliseconds);
            }
        }

        @Override
        public void run() {
            // closeSession drops the device of the old session; its loop ends here. The tick keeps
            // the device it started with, as closeSession may run on the UI thread meanwhile.
            SwanDevice device = MainActivity.this.device;
            // Once closeSession has cleared the device, the loop stops here without posting
            // another tick.
            if (device == null) return;
            try {
                if (!device.isConnected()) {
                    device.connect();
                }
                // A successful flush counts as proof that the tag is still in the field; any
                // listed exception ends the loop in the catch below.
                device.flush();
                Log.i("ping", "device ON");
                pingCount++;

                // Ticks run 250 ms apart and the first one runs at once, so tick 4 (at about 750
                // ms) shows MUST_BREAK, ticks 5 and 6 repeat it, and from tick 7 (about 1.5 s)
                // each tick vibrates for 225 ms.
                if (pingCount > 6) {
                    vibrate(225);
                } else if (pingCount > 3) {
                    runOnUiThread(this::showMustBreak);
                }

            } catch (IOException | DeviceOffException | SecurityException e) {
                // The tag has left the field, so the count resets and the loop ends. The status
                // dialog is closed only when no action is pending, because a pending action must
                // still show its waiting or error state.
                Log.i("ping", "device off");
                runOnUiThread(this::dismissIfStandby);
                pingCount = 0;
                return;
            }
            // Re-posts itself only after a successful tick, which is what keeps the loop running.
            workerThread.handler.postDelayed(this, 250);
        }
    };


    //main Runnable to run long time operation in background throw handler
    private final Runnable installRunnable = new Runnable() {

        // Forwards transfer progress from the list reads and writes to the status dialog as
        // UPDATE, switching to the UI thread because the callbacks come from the worker.
        private final GateListener gateListener = new GateListener() {
            @Override
            public void onMessage(String message) {

            }

            @Override
            public void onProgress(int progress, int total) {
                runOnUiThread(() -> sendProgress(progress, total));
            }
            
            private void sendProgress(int progress, int total){
                statusDialog.updateState(UPDATE, progress, total);
            }

            @Override
            public void onError(int error) {

            }
        };

        private void showDone() {
            statusDialog.updateState(DONE, 0, 0);
        }

        private void showDoneAfterWrite() {
            statusDialog.updateState(DONE, 0, 0);
        }

        private void showOverflowError() {
            statusDialog.updateState(ERROR, 0, 0);
            showSnackbar(R.string.wl_overflow);
        }

        // Always runs on the UI thread, and after any show call posted before it, so the dialog
        // changes before the state changes and any navigation happens.
        private void postState(Action newState, int nextPage) {
            runOnUiThread(() -> applyState(newState, nextPage));
        }

        // A null state leaves currentState as it is, and a page of 0 means stay on the current
        // destination.
        private void applyState(Action newState, int page) {
            if (newState != null) {
                currentState = newState;
            }
            if (page != 0) {
                // noinspection DataFlowIssue
                navController.navigate(page);
            }
        }

        private void showWaiting() {
            statusDialog.updateState(WAITING, 0, 0);
        }

        private void showError() {
            statusDialog.updateState(ERROR, 0, 0);
            showSnackbar(R.string.error_happened);
        }

        private void showResult(DeviceCheckResult.Builder result) {
            viewModel.setResult(result.build());
            statusDialog.updateState(DONE, 0, 0);
        }

        private void showTimeout() {
            Toast.makeText(MainActivity.this, R.string.timout, Toast.LENGTH_LONG).show();
        }

        private void showBusy() {
            statusDialog.updateState(BUSY, 0, 0);
        }

        private void showPasswordDialog() {
            passwordDialog.show();
            statusDialog.dismiss();
        }

        private void showWrongPassword() {
            Toast.makeText(getApplicationContext(), R.string.wrong_password, Toast.LENGTH_LONG).show();
            passwordDialog.show();
            statusDialog.dismiss();
        }

        private void updateConnectedFlag() {
            viewModel.setConnected(device.isAccessGranted());
        }

        // An ack moves the user from the start screen to the wait screen. Any other reply shows an
        // error and stays where it is. Both paths return to STANDBY.
        private void handleWriteResult(MessageType result) {
            if (result == MessageType.ack) {
                statusDialog.updateState(DONE, 0, 0);
                postState(STANDBY, R.id.action_startFragment_to_waitFragment);
            } else {
                showSnackbar(R.string.error_happened);
                statusDialog.updateState(ERROR, 0, 0);
                postState(STANDBY, 0);
            }
        }

        private void saveLists(List rsl, List whitelist, List merged) {
            viewModel.setRsl(rsl);
            viewModel.setWhitelist(whitelist);
            viewModel.setListEntries(merged);
        }

        // Runs once per connect pass, called directly from connectRunnable and never posted on its
        // own. Any exception that is not caught below reaches connectRunnable's handlers.
        @Override
        public void run() {
            // No tag intent yields a device yet, so the dialog waits for the user to present a
            // tag.
            if (device == null) {
                runOnUiThread(this::showWaiting);
                return;
            }


            // Cleared at the start of every pass so that isAccessGranted below reflects only the
            // authentication done in this pass.
            device.setAccessGranted(false);
            try {
                // Stops before authenticating when the firmware is too old. The state goes back to
                // STANDBY so the ping loop does not retry the action.
                if (!device.hasRequiredFirmware()) {
                    showSnackbar(R.string.update_swan2);
                    postState(STANDBY, 0);
                    return;
                }
                // When a password is needed, a stored key is used without asking. A missing key
                // opens the password dialog, and the next pass (started by onPasswordEntered)
                // authenticates with the key typed there. While the dialog is already open nothing
                // is tried.
                if (device.isPermissionDenied()) {
                    if (!passwordDialog.isShowing()) {
                        if (NfcTag.key == null) {
                            runOnUiThread(this::showPasswordDialog);
                        } else {
                            // A failed attempt clears the key, so the next pass asks for a
                            // password again instead of repeating the wrong one.
                            if (device.authenticate(NfcTag.key)) {
                                device.setAccessGranted(true);
                            } else {
                                NfcTag.key = null;
                                runOnUiThread(this::showWrongPassword);
                            }
                        }
                    }
                } else {
                    // The tag has no password, so any key left from an earlier tag is dropped.
                    device.setAccessGranted(true);
                    NfcTag.key = null;
                }
                runOnUiThread(this::updateConnectedFlag);

                // Covers the cases where the password dialog was shown, where authentication
                // failed, and where the dialog was already open. The pending action stays set and
                // runs on a later pass.
                if (!device.isAccessGranted()) {
                    return;
                }

                // Must come before the DeviceCheckResult builder below, because this call also
                // refreshes validationTimeout from preferences.
                DeviceConfig config = buildInstallOptions();
                // INSTALL, WITH_WHITLIST on a non-replaceable device, and WHITOUTWHITLIST on a
                // replaceable device each finish inside the switch. Confirm_inputs, and
                // WHITOUTWHITLIST on a non-replaceable device, break out to the validation steps
                // below. Any other state returns without doing anything.
                switch (currentState) {

                    case INSTALL: {
                        MessageType result = device.setup(config.toBytes());
                        runOnUiThread(() -> handleWriteResult(result));
                        return;
                    }

                    // Reads both lists from the tag and stores them and their merge in the view
                    // model, so the whitelist screen and a later whitelist write can use them.
                    case WITH_WHITLIST:
                        List rsl = device.readRslEntries(gateListener);
                        List whitelist = device.readWhitelistEntries(gateListener);

                        List merged = ListUtils.merge(rsl, whitelist);
                        runOnUiThread(() -> saveLists(rsl, whitelist, merged));
                        if (SwanDevice.deviceType != SwanDevice.DeviceType.SWAN2_REPLACEABLE) {
                            postState(STANDBY, R.id.action_global_whitelistFragment);
                            runOnUiThread(this::showDone);
                            return;
                        }
                        // replaceable devices continue like the case without whitelist
                    case WHITOUTWHITLIST:
                        // A non-replaceable device goes straight to validation. A replaceable one
                        // is first sent to the battery replacement screen.
                        if (SwanDevice.deviceType != SwanDevice.DeviceType.SWAN2_REPLACEABLE) {
                            break;
                        }
                        postState(STANDBY, R.id.action_global_replaceBatFragment);
                        runOnUiThread(this::showDoneAfterWrite);
                        return;

                    case Confirm_inputs:
                        break;
                    // Covers STANDBY and any other action this pass has no step for.
                    default:
                        return;
                }

                // Collects what the result screen shows, starting with the device's current date
                // and time and the validation period.
                DeviceCheckResult.Builder resultBuilder = new DeviceCheckResult.Builder(device.readDateTime(), validationTimeout);

                // The whitelist is written only when a whitelist has been loaded and the
                // whitelist update preference is on.
                if (viewModel.getWhitelist().getValue() != null && config.getUpdateWhitelist()) {
                    MessageType result = device.writeWhitelist(ListUtils.toBuffer(viewModel.getWhitelist().getValue()).array(), gateListener);
                    // invalid_data is reported as a whitelist overflow, and any other reply that
                    // is not an ack as a general error. Both stop before validation and reset the
                    // state to STANDBY.
                    if (result == MessageType.invalid_data) {
                        runOnUiThread(this::showOverflowError);
                        postState(STANDBY, 0);
                        return;
                    }
                    if (result != MessageType.ack) {
                        runOnUiThread(this::showError);
                        postState(STANDBY, 0);
                        return;
                    }
                }

                // Only replaceable devices report a battery level. The battery update is sent
                // first, and only when the view model marks the battery as replaced, so the level
                // read next can reflect it.
                if (SwanDevice.deviceType == SwanDevice.DeviceType.SWAN2_REPLACEABLE) {
                    if (viewModel.isBatteryReplaced()) {
                        device.sendBatteryUpdate();
                    }
                    resultBuilder.setBatteryLevel(device.getBatteryLevel());
                }

                // RSL and whitelist entries are attached only when data collection is on. They are
                // the view model's values, so they stay null if no list has been loaded in this
                // session.
                if (config.hasOption(DeviceConfig.ConfigOption.COLLECT_DATA)) {
                    resultBuilder
                            .setRsl(viewModel.getRsl().getValue())
                            .setWhitelist(viewModel.getWhitelist().getValue());
                }
                // Device status is read only when a later NTP time sync or data upload is
                // configured.
                if (config.hasOption(DeviceConfig.ConfigOption.SET_DEVICE_TIME_VIA_NTP)
                        || config.hasOption(DeviceConfig.ConfigOption.UPLOAD_DATA)) {

                    resultBuilder.setDeviceInfo(device.readDeviceStatus(gateListener));
                }

                // A successful check always ends with STANDBY and the result screen.
                runOnUiThread(() -> showResult(resultBuilder));
                postState(STANDBY, R.id.action_global_resultFragment);

            } catch (IOException | SecurityException e) {
                // The tag was lost during the operation. The action stays pending, and the status
                // dialog shows DISCONNECTD or WAITING so the user can present the tag again.
                scheduleStatusUpdate();

            } catch (DeviceTimeoutException e) {
                // A timeout only shows a toast and leaves currentState unchanged, so the action
                // runs again on the next connect.
                runOnUiThread(this::showTimeout);

            } catch (CommandException e) {
                // The device refused the command, so the action is dropped and the user is told
                // the device is busy.
                runOnUiThread(this::showBusy);
                postState(STANDBY, 0);
                showSnackbar(R.string.device_busy);
            }
        }
    };


    private final Runnable connectRunnable = new Runnable() {

        // Only NOT_WEP_DEVICE and NOT_SUPPORTED get their own toast. Every other failure type is
        // treated like a lost connection.
        private void showConnectError(NfcException e) {
            int errorMessageId;
            switch (e.getType()) {
                case NOT_WEP_DEVICE:
                    errorMessageId = R.string.use_veldadex;
                    break;
                case NOT_SUPPORTED:
                    errorMessageId = R.string.notSupported;
                    break;
                default:
                    scheduleStatusUpdate();
                    return;
            }
            Toast.makeText(MainActivity.this, errorMessageId, Toast.LENGTH_LONG).show();
        }

        @Override
        public void run() {
            try {
                // Always rebuilds the device from the newest tag intent that onNewIntent stored,
                // replacing whatever the last pass used.
                device = SwanDevice.fromIntent(getIntent());
                // The install pass runs first on this thread, so the ping loop starts only after
                // it has finished with the device.
                if (currentState != STANDBY) {
                    installRunnable.run();
                }
                // The first tick runs synchronously, and later ticks come from the handler every
                // 250 ms.
                pingRunnable.run();
                // Closes the connection this pass opened. The next ping tick reconnects when
                // isConnected reports false.
                if (device != null) device.close();

            } catch (IOException | SecurityException e) {
                scheduleStatusUpdate();
            } catch (NfcException e) {
                runOnUiThread(() -> showConnectError(e));
            }
        }
    };

    /**
     * hides or shows Password dialog
     *
     * @param show = boolean
     */
    private void togglePasswordDialog(Boolean show) {
        if (show) {
            passwordDialog.show();
        } else {
            passwordDialog.dismiss();
        }
    }

    /**
     * update status dialog if it is not standby
     */
    private void updateStatusDialog() {
        // When no action is pending the dialog is left alone. An open dialog shows that the tag
        // was lost; a closed one is updated to ask for the tag again.
        if (statusDialog != null && currentState != STANDBY) {
            if (statusDialog.isShowing()) {
                statusDialog.updateState(DISCONNECTD, 0, 0);
            } else {
                statusDialog.updateState(WAITING, 0, 0);
            }
        }
    }

    /**
     * if snackbar pressed ok button
     *
     * @param snackbar = builded snackbar
     * @param view     -
     */
    private static void dismissSnackbar(Snackbar snackbar, View view) {
        snackbar.dismiss();
    }

    /**
     * cancel the dialog
     *
     * @param dialog - dialog interface
     * @param which  = clicked button
     */
    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * exit from app after pressed yes (dismiss dialog)
     *
     * @param dialog - = dialog interface
     * @param which  = clicked button
     */
    private void confirmExit(DialogInterface dialog, int which) {
        closeSession(true);
    }

    /**
     * stops pinging and connects to the tag again
     */
    private void restartPolling() {
        // Drops the pending ping tick first, so the old loop cannot run against the device that
        // the new connect pass replaces.
        workerThread.handler.removeCallbacks(pingRunnable);
        workerThread.handler.post(connectRunnable);
    }

    /**
     * gets the nfc adapter and prepares the pending intent and intent filters for foreground dispatch
     */
    private void initNfc() {
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        //To be able to read from the tag .
        int flag = 0;
        // From Android 12 (S) a PendingIntent must state its mutability. It has to be mutable here
        // so the system can add the tag extras to the intent. The two flags are separate bits, so
        // adding them works like OR-ing them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flag += PendingIntent.FLAG_UPDATE_CURRENT + PendingIntent.FLAG_MUTABLE;
        else flag += PendingIntent.FLAG_UPDATE_CURRENT;
        // SINGLE_TOP makes a tag intent go to this running activity through onNewIntent instead of
        // starting a new instance.
        pendingIntent = PendingIntent.getActivity(
                this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                flag);
        /**
         * Because we work with enabledForegroundDispatch
         * we need the intent filter parameter
         */
        IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        // Foreground dispatch only while this activity is in front; the filter limits it to the
        // generic tag-discovered action.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        intentFilters = new IntentFilter[]{
                filter
        };

    }

    /**
     * posts a status dialog update to the ui thread
     */
    private void scheduleStatusUpdate() {
        runOnUiThread(this::updateStatusDialog);
    }

    /**
     * Creates and shows snackbar on main place.
     *
     * @param error - error message resource (string). Use R.string for send
     */
    private void showSnackbar(int error) {
        // 8000 is a custom duration in milliseconds, and the OK action dismisses the snackbar
        // earlier.
        Snackbar snackbar = Snackbar.make(
                findViewById(R.id.fragments_place),
                error,
                8000
        );
        snackbar.setBackgroundTint(ContextCompat.getColor(this.getApplicationContext(), R.color.deactivate));
        snackbar.setTextColor(ContextCompat.getColor(this.getApplicationContext(), R.color.black));
        snackbar.setAction(R.string.ok, view -> dismissSnackbar(snackbar, view)).show();
    }

    /**
     * closes the installation session.
     *
     * @param finish - boolean (true - finish this activity)
     */
    public void closeSession(boolean finish) {
        // finish() only schedules the activity to close, so the cleanup below still runs in both
        // cases.
        if (finish) {
            finish();
        }
        viewModel.setConnected(false);
        viewModel.setActive(false);
        // Clears the static device type and other cached tag data, so the next tag is detected
        // from scratch.
        SwanDevice.resetCache();
        device = null;
    }

    /**
     * checks nfc adapter enabled mode and show dialog if nfc is disabled
     */
    private void checkNfcEnabled() {
        // A missing adapter means the hardware has no NFC, and the app then closes after OK. An
        // adapter that is present but switched off gets a dialog that cannot be cancelled,
        // offering NFC settings or leaving.
        if (nfcAdapter != null) {
            if (!nfcAdapter.isEnabled()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.nfcDisabled));
                builder.setMessage(getString(R.string.nfcDisabledMessage));
                builder.setPositiveButton(getString(R.string.settings), this::openNfcSettings);
                builder.setNegativeButton(getString(R.string.closeApp), this::goBack);
                builder.setCancelable(false);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.nfc_supported)
                    .setNeutralButton(R.string.ok, MainActivity::exitApp)
                    .show();
        }
    }

    /**
     * Reads the install preferences and turns them into a DeviceConfig, with every boolean
     * defaulting to on. NfcTag.session must already hold the tag's firmware version for the
     * version check.
     */
    private DeviceConfig buildInstallOptions() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean collectData = sp.getBoolean(getString(R.string.collect_data_key), true);
        boolean setDeviceTime = sp.getBoolean(getString(R.string.sync_time_key), true);
        boolean uploadData = sp.getBoolean(getString(R.string.upload_data_key), true);
        boolean updateWhitelist = sp.getBoolean(getString(R.string.update_wl_key), true);
        // Stored in the field so the following install pass can pass it to DeviceCheckResult.
        validationTimeout = sp.getInt(getString(R.string.validation_key), 30);
        boolean activateTimeout = sp.getBoolean(getString(R.string.activate_limitation_key), true);
        // Default of 10 minutes, used only when the limitation switch is on. Otherwise the timeout
        // is written as 0.
        int stationTimeout = sp.getInt(getString(R.string.max_duration_key), 10);

        DeviceConfig config = new DeviceConfig();
        // enable or disable "collect data" option
        if (collectData) {
            config.addOption(COLLECT_DATA);
        } else {
            config.removeOption(COLLECT_DATA);
        }
        // enable or disable automatic date-time change via NTP
        if (setDeviceTime) {
            config.addOption(SET_DEVICE_TIME_VIA_NTP);
        } else {
            config.removeOption(SET_DEVICE_TIME_VIA_NTP);
        }
        // firmware version of the tag compared with 3.14.0
        boolean uploadDataSupported = NfcTag.session.getVersion() >=
                new Session("3.14.0").getVersion();
        // enable or disable "upload data" option
        if (uploadDataSupported && uploadData && collectData || !uploadDataSupported && uploadData) {
            // Firmware at 3.14.0 or later with upload and collect both on gets UPLOAD_DATA. Older
            // firmware gets UPLOAD_DATA whenever upload is on, whatever the collect setting.
            config.addOption(UPLOAD_DATA);
        } else if (uploadDataSupported && uploadData) {
            // Firmware at 3.14.0 or later with upload on but collect off gets CONNECT_SERVER
            // instead of UPLOAD_DATA. With upload off, both options are removed.
            config.addOption(CONNECT_SERVER);
        } else {
            config.removeOption(CONNECT_SERVER);
            config.removeOption(UPLOAD_DATA);
        }
        // limit the station duration only if the limitation is activated
        if (activateTimeout) {
            config.setTimeoutMinutes(stationTimeout);
        } else {
            config.setTimeoutMinutes(0);
        }
        // enable or disable whitelist update
        config.setUpdateWhitelist(updateWhitelist);
        return config;
    }

    /**
     * Called through the view model's action observer. It restarts polling so the new action runs
     * at once against the tag intent already held, without waiting for a new tag contact.
     */
    private void setCurrentState(Action newState) {
        currentState = newState;
        restartPolling();
    }

    //handles the up button like the back button
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * onBackPressed method
     * <p>
     * Checks if navController has started fragment
     * if it has, shows exit dialog on starter fragment
     */
    @Override
    public void onBackPressed() {
        // Only on the start destination does back ask before leaving, because confirming closes
        // the session and finishes the activity. Elsewhere, back follows the normal back stack.
        NavDestination currentFragment = navController.getCurrentDestination();
        if (currentFragment != null) {
            if (currentFragment.getId() == R.id.startFragment) {
                showExitDialog();
                return;
            }
        }
        super.onBackPressed();
    }

    private void openNfcSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
        startActivity(intent);
    }

    private void goBack(DialogInterface dialog, int which) {
        onBackPressed();
    }

    private static void exitApp(DialogInterface dialog, int which) {
        // Ends the whole process, not only this activity.
        System.exit(0);
    }

    /**
     * shows the exit confirmation dialog
     */
    protected void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog);
        builder.setTitle(this.getString(R.string.exit));
        builder.setCancelable(true);
        builder.setNegativeButton(this.getString(R.string.no), MainActivity::cancelDialog);
        builder.setPositiveButton(this.getString(R.string.yes), this::confirmExit);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    //hides the status dialog
    @Override
    public void onClick(View view) {
        statusDialog.dismiss();
        // A click while suppressClick is true cancels the pending action. A click after MUST_BREAK
        // only closes the dialog and re-arms the flag, so the completed action's state is kept.
        if (suppressClick) {
            currentState = STANDBY;
        } else {
            suppressClick = true;
        }
        // Restarts the must-break count, so the escalation begins again from tick 1.
        pingCount = 0;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        workerThread = WorkerThread.getInstance();

        // The worker thread is a singleton that can outlive this activity, and a Thread can be
        // started only once, so it is started only if it is not running yet.
        if (!workerThread.isAlive()) {
            workerThread.start();
        }

        viewModel = new ViewModelProvider(this).get(InstallViewModel.class);
        statusDialog = new StatusDialog(this);

        passwordDialog = new PasswordDialog(this, R.style.dialog, new PasswordDialog.Listener() {
            @Override
            public void onPasswordEntered(byte[] key) {
                // The key is kept statically for the next install pass, and polling restarts so
                // that pass authenticates with it at once.
                NfcTag.key = key;
                passwordDialog.dismiss();
                restartPolling();
            }

            @Override
            public void onCancel() {
                // Cancelling drops any stored key, so a later pass opens the dialog again instead
                // of trying an old key.
                NfcTag.key = null;
            }
        });

        // Each new action from the fragments becomes currentState and starts a connect pass
        // through setCurrentState.
        viewModel.getAction().observe(this, this::setCurrentState);
        viewModel.getPasswordRequest().observe(this, this::togglePasswordDialog);

        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_content_main);
        navController = navHostFragment.getNavController();

        AppBarConfiguration mAppBarConfiguration = new AppBarConfiguration.Builder(navController.getGraph()).build();
        NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);

        initNfc();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents with an action other than MAIN replace the stored intent, so the launcher
        // intent never hides the last tag that connectRunnable reads.
        if (intent.getAction() != null && !Intent.ACTION_MAIN.equals(intent.getAction())) {
            setIntent(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes all pending work on the shared worker handler, including the ping loop and any
        // connect pass that has not started yet. A pass that is already running finishes.
        workerThread.handler.removeCallbacksAndMessages(null);
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkNfcEnabled();

        if (nfcAdapter != null) {
            // Tag intents reach this activity only between here and onPause, where dispatch is
            // turned off again.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, null);
        }
        // Each resume, including the one after a new tag intent, starts a fresh connect pass.
        restartPolling();
    }
}
