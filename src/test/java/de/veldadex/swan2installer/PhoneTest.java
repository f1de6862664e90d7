package de.veldadex.swan2installer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import core.WorkerThread;
import installer.Action;
import installer.InstallViewModel;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.SwanDeviceStandIn;

/**
 * A phone with NFC switched on that runs MainActivity; the device stand-in is held to it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {
    /**
     * Kept so that hold can pause the activity, deliver a new intent and resume it, as the system
     * does for a tag found while the activity is in front.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void setUpPhone() {
        // A static field, so it is shared by all tests in one JVM; each test starts from STANDBY.
        MainActivity.currentState = Action.STANDBY;
        // the ping counter and the click flag are kept by the class across activities
        ReflectionHelpers.setStaticField(MainActivity.class, "pingCount", 0);
        ReflectionHelpers.setStaticField(MainActivity.class, "suppressClick", true);
        SwanDevice.resetCache();
        // NFC present and switched on is the default; tests that need otherwise change the adapter
        // before calling startApp.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
    }

    protected MainActivity startApp() {
        // setup() takes the activity through create, start, resume and visible; idle then runs
        // whatever those steps posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected InstallViewModel viewModel() {
        return new ViewModelProvider(activity).get(InstallViewModel.class);
    }

    /** The phone's NFC delivers the tag of a device just held to it. */
    protected void hold(SwanDeviceStandIn device) throws InterruptedException {
        // The worker is drained first, so the new contact starts with no job left over from the
        // previous one.
        drainWorker();
        controller.pause().newIntent(device.hold()).resume();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds, while the worker thread talks to the device. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Allows 15 s of wall time. Each round moves the looper's scheduled time on by 50 ms, so
        // delayed posts fire, and sleeps 20 ms of real time so the worker thread can run.
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            // the clock that the worker's delayed pings wait for moves on with the main looper
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the loop goes on until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Waits until the worker thread has finished what it is running now. */
    protected static void drainWorker() throws InterruptedException {
        // A marker posted behind everything already in the worker's queue; once it counts down,
        // all earlier work has run. The await result is not checked, so after 10 s without the
        // marker the method returns anyway.
        CountDownLatch done = new CountDownLatch(1);
        WorkerThread.getInstance().handler.post(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        // Runs the results the worker posted to the main thread.
        idle();
    }

    /** Whether a view on the screen (dialogs and snackbars included) shows this text. */
    protected static boolean showsText(String text) {
        // Every root window is searched, which reaches dialogs and snackbars in their own windows;
        // only roots and views that are shown count.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.isShown() && find(root, view -> view instanceof TextView && view.isShown()
                    && text.contentEquals(((TextView) view).getText())) != null) {
                return true;
            }
        }
        return false;
    }

    /** The first view in the tree below root that matches. */
    protected static View find(View root, Predicate<View> match) {
        // Depth-first and pre-order: a matching root wins over its children, and the children are
        // searched in index order. A view that is not a ViewGroup ends the search at itself.
        if (match.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @After
    public void tearDownPhone() throws InterruptedException {
        // Taking the device away makes further tag calls fail. removeCallbacksAndMessages(null)
        // drops everything queued on the worker, and drainWorker waits out the job still running.
        SwanDeviceStandIn.takeAway();
        WorkerThread.getInstance().handler.removeCallbacksAndMessages(null);
        drainWorker();
    }
}
