/*
 * Held as LiveData in InstallViewModel; tests also read it from MainActivity.currentState.
 */
package installer;

/**
 * What the next tag contact does.
 */
public enum Action {
    STANDBY,
    INSTALL,
    WITH_WHITLIST,
    WHITOUTWHITLIST,
    Confirm_inputs
}
