/*
 * Holds one installation session's state so that it outlives configuration changes. The action,
 * RSL, whitelist, shown entries, check result, lock state and password request are LiveData that
 * screens observe. The connected, active and battery-replaced flags are plain fields that notify
 * no one. Every setter uses setValue, so it must run on the main thread.
 */
package installer;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import de.veldadex.swan2installer.DeviceCheckResult;

import java.util.List;

/**
 * State of one installation session, shared by the activity and its screens.
 */
public class InstallViewModel extends ViewModel {
    private final MutableLiveData<Action> action = new MutableLiveData<>();
    private final MutableLiveData<List<String>> rsl = new MutableLiveData<>();
    private final MutableLiveData<List<String>> whitelist = new MutableLiveData<>();
    /**
     * Kept apart from whitelist: the list screen edits these entries, and activating there writes
     * the kept ones into whitelist, as the lists tests check.
     */
    private final MutableLiveData<List<String>> listEntries = new MutableLiveData<>();
    private final MutableLiveData<DeviceCheckResult> result = new MutableLiveData<>();
    /**
     * The only LiveData with a starting value; the others stay null until set, which the tests
     * rely on when they expect no action yet.
     */
    private final MutableLiveData<Boolean> lockState = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> passwordRequest = new MutableLiveData<>();
    private boolean connected;
    private boolean active;
    /**
     * Set from the battery screen's radio buttons, as the lists tests show.
     */
    private boolean batteryReplaced;

    public LiveData<Action> getAction() {
        return action;
    }

    public void setAction(Action newAction) {
        action.setValue(newAction);
    }

    public LiveData<List<String>> getRsl() {
        return rsl;
    }

    public void setRsl(List<String> list) {
        rsl.setValue(list);
    }

    public LiveData<List<String>> getWhitelist() {
        return whitelist;
    }

    public void setWhitelist(List<String> list) {
        whitelist.setValue(list);
    }

    /**
     * The merged list that the whitelist screen offers.
     */
    public LiveData<List<String>> getListEntries() {
        return listEntries;
    }

    public void setListEntries(List<String> list) {
        listEntries.setValue(list);
    }

    public LiveData<DeviceCheckResult> getResult() {
        return result;
    }

    public void setResult(DeviceCheckResult checkResult) {
        result.setValue(checkResult);
    }

    public LiveData<Boolean> getLockState() {
        return lockState;
    }

    public void setLocked(boolean locked) {
        lockState.setValue(locked);
    }

    public LiveData<Boolean> getPasswordRequest() {
        return passwordRequest;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isBatteryReplaced() {
        return batteryReplaced;
    }

    public void setBatteryReplaced(boolean batteryReplaced) {
        this.batteryReplaced = batteryReplaced;
    }
}
