package com.example.sandy.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.example.sandy.myapplication.stubs.Host;
import com.example.sandy.myapplication.stubs.RidsUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * These are the names of the two bonded units in Host.UNITS, and FIRST is the one the activity
     * offers on start.
     */
    private static final String FIRST = "Sample Device-0000";
    private static final String SECOND = "Sample Device-0001";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // This runs before the activity is built, so the adapter is enabled with both units
        // bonded, and it clears Host.player so that a test sees only a player created during it.
        Host.setUp();
        // setup() takes the activity through create, start and resume, so its views can be read at
        // once.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void startShowsEmptyCountdownAndSavedDevice() {
        assertEquals("00:00:00", text(R.id.tvCountDown));
        assertEquals("Off Line", text(R.id.tvBtStat));
        assertEquals("", text(R.id.tvRxMsg));
        assertEquals("Connect to: " + FIRST, text(R.id.btnConnect));
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void keypadShiftsDigitsIn() {
        // Each key shifts the display one digit left and enters its digit at the right, so 1 then
        // 2 gives 00:00:12.
        click(R.id.key_1, R.id.key_2);
        assertEquals("00:00:12", text(R.id.tvCountDown));
        // Only the last six digits remain, so after 1234567 the leading 1 has been shifted out,
        // giving 23:45:67.
        click(R.id.key_3, R.id.key_4, R.id.key_5, R.id.key_6, R.id.key_7);
        assertEquals("23:45:67", text(R.id.tvCountDown));
    }

    @Test
    public void clearEmptiesCountdown() {
        click(R.id.key_5, R.id.btnClrCountDown);
        assertEquals("00:00:00", text(R.id.tvCountDown));
    }

    @Test
    public void connectOpensSavedUnit() throws IOException {
        // The click returns before connect() does, as that runs off the UI thread.
        activity.findViewById(R.id.btnConnect).performClick();
        // This is checked right after the click, before the background connect has finished.
        assertEquals("Bluetooth Device Found", text(R.id.tvBtStat));
        await(R.id.tvBtStat, "Connected to: " + FIRST + " - " + Host.UNITS[0][1]);
        assertEquals("Connected", ShadowToast.getTextOfLatestToast());
        // Closing the activity closes the connection.
        controller.destroy();
        // Once the activity is destroyed, the unit's write to the app must fail.
        assertThrows(IOException.class, () -> Host.unit(FIRST).send(0xE0, "Hello"));
    }

    @Test
    public void failedConnectShowsError() {
        // No adapter, then no bonded unit of the saved name, then a unit that is switched off.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // With Bluetooth unsupported there is no adapter, and only the toast reports it.
        click(R.id.btnConnect);
        assertEquals("BT open error", ShadowToast.getTextOfLatestToast());
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        // An empty bonded set means no unit has the saved name.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>());
        click(R.id.btnConnect);
        assertEquals("java.io.IOException: Bluetooth device not found, catch-1", text(R.id.tvBtStat));
        // This rebonds both units, so the next case fails only because the first unit refuses the
        // connect.
        Host.setUp();
        Host.unit(FIRST).setSwitchedOn(false);
        click(R.id.btnConnect);
        assertEquals("BT open error", ShadowToast.getTextOfLatestToast());
        // The message of the exception the switched-off unit sets as its connect exception reaches
        // the status line.
        assertEquals("java.io.IOException: read failed, unit switched off, catch-1", text(R.id.tvBtStat));
    }

    @Test
    public void cleanSendsSecondsAndShowsUnitsCountdown() {
        click(R.id.btnConnect, R.id.key_1, R.id.key_3, R.id.key_0, R.id.btnClean, R.id.btnClrCountDown);
        // Keys 1, 3, 0 make 00:01:30, which is 90 seconds. The F4 frame carries this as six ASCII
        // digits least significant first: 30 39 30 30 30 30 read backwards is 000090. FF ends the
        // frame.
        awaitReceived("F4 30 39 30 30 30 30 FF");
        // The display was cleared after Clean, so 00:01:30 can only come back from the unit's E5
        // answer of 90 seconds remaining.
        await(R.id.tvCountDown, "00:01:30");
    }

    @Test
    public void cleanCapsRunTime() {
        click(R.id.btnConnect, R.id.key_9, R.id.key_9, R.id.key_9, R.id.key_9, R.id.key_9, R.id.key_9,
                R.id.btnClean);
        // Six 9s would read 99:99:99, but Clean caps the display at 99:59:59. The frame's digits 9
        // 9 9 9 5 3 reversed give 359999 s, which is 99 × 3600 + 59 × 60 + 59.
        assertEquals("99:59:59", text(R.id.tvCountDown));
        awaitReceived("F4 39 39 39 39 35 33 FF");
    }

    @Test
    public void cleanWithoutRunTimeSendsNothing() {
        click(R.id.btnConnect, R.id.btnClean);
        assertEquals("Select Run Time", ShadowToast.getTextOfLatestToast());
        // The beep shows the connection still works, and since EF FF is all the unit received,
        // Clean sent nothing.
        click(R.id.btnBeep);
        awaitReceived("EF FF");
    }

    @Test
    public void cleanWhileNotConnectedSaysSo() {
        click(R.id.key_1, R.id.btnClean);
        // Without a connection, Clean reports the missing output stream in the status line.
        assertEquals("output stream null", text(R.id.tvBtStat));
    }

    @Test
    public void stopSendsStopAndEmptiesCountdown() {
        click(R.id.btnConnect, R.id.key_5, R.id.btnStop);
        assertEquals("00:00:00", text(R.id.tvCountDown));
        awaitReceived("F1 FF");
    }

    @Test
    public void lampsOffSendsOff() {
        click(R.id.btnConnect, R.id.btnLampsOff);
        awaitReceived("F2 FF");
    }

    @Test
    public void beepIsAnsweredWithSound() {
        click(R.id.btnConnect, R.id.btnBeep);
        awaitReceived("EF FF");
        // The unit answers EF with an empty EF frame. The app then creates a media player, which
        // Host records through its create listener.
        Host.idleUntil(5000, () -> Host.player != null);
        assertEquals(ShadowMediaPlayer.State.STARTED, Host.player.getState());
    }

    @Test
    public void receivedFramesShowAndMisfitsAreDropped() throws IOException {
        click(R.id.btnConnect);
        RidsUnit unit = Host.unit(FIRST);
        unit.send(0xE0, "Hello");
        await(R.id.tvRxMsg, "Hello");
        // A 200-byte payload gives a length low byte of 0xC8, above the signed byte range, and a
        // high byte of 0.
        String longText = "A".repeat(200);
        unit.send(0xE0, longText);
        await(R.id.tvRxMsg, longText);
        // This E5 frame's length field says 2, while eight payload bytes come before FF. The app
        // must drop it without touching the countdown and still take the next frame.
        unit.sendRaw(new byte[] {(byte) 0xE5, 0x00, 0x02, '1', '0', '0', '0', '0', '0', '0', '0', (byte) 0xFF});
        unit.send(0xE0, "after");
        await(R.id.tvRxMsg, "after");
        assertEquals("00:00:00", text(R.id.tvCountDown));
    }

    @Test
    public void disconnectGoesOffLine() throws IOException {
        click(R.id.btnConnect);
        Host.unit(FIRST).send(0xE0, "Hello");
        await(R.id.tvRxMsg, "Hello");
        select(R.id.action_Disconnect);
        assertEquals("Off Line", text(R.id.tvBtStat));
        assertEquals("", text(R.id.tvRxMsg));
        click(R.id.btnBeep);
        // A beep after disconnecting finds the socket closed instead of sending.
        assertEquals("socket closed", text(R.id.tvBtStat));
    }

    @Test
    public void settingsHoldsTheChangeItems() {
        MenuItem settings = menu().findItem(R.id.action_settings);
        Menu sub = settings.getSubMenu();
        assertEquals(Arrays.asList(R.id.miChangeDevice, R.id.miChangeFriendlyName, R.id.miChangeBtPsw),
                Arrays.asList(sub.getItem(0).getItemId(), sub.getItem(1).getItemId(), sub.getItem(2).getItemId()));
        // Selecting the parent item is handled and returns true, but it opens no dialog.
        assertTrue(activity.onOptionsItemSelected(settings));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void changeDeviceConnectsAndIsKept() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        select(R.id.miChangeDevice);
        // With no adapter, the device list opens empty.
        assertEquals(0, ((ListView) dialog().findViewById(R.id.lvPairedDevices)).getAdapter().getCount());
        dialog().cancel();
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        select(R.id.miChangeDevice);
        ListView devices = dialog().findViewById(R.id.lvPairedDevices);
        int second = -1;
        // The row of SECOND is found by name, since the list order is not relied on.
        for (int i = 0; i < devices.getAdapter().getCount(); i++) {
            if (SECOND.equals(devices.getAdapter().getItem(i))) second = i;
        }
        assertEquals(2, devices.getAdapter().getCount());
        assertNotEquals(-1, second);
        shadowOf(devices).performItemClick(second);
        assertEquals("Connect to: " + SECOND, text(R.id.btnConnect));
        // Picking a row also starts a connect to that unit, which is finished once its toast
        // appears.
        Host.idleUntil(5000, () -> ShadowToast.shownToastCount() > 0);
        assertEquals("Connected to: " + SECOND + " - " + Host.UNITS[1][1], text(R.id.tvBtStat));
        // A freshly built activity still offers SECOND, so the choice outlives the activity.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Connect to: " + SECOND, text(R.id.btnConnect));
    }

    @Test
    public void friendlyNameIsSentOnOkOnly() {
        click(R.id.btnConnect);
        select(R.id.miChangeFriendlyName);
        // Cancel must send nothing: before OK, the beep's EF FF is all the unit has received.
        press(DialogInterface.BUTTON_NEGATIVE);
        click(R.id.btnBeep);
        awaitReceived("EF FF");
        select(R.id.miChangeFriendlyName);
        ((EditText) dialog().findViewById(R.id.edittext)).setText("Lamp 7");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Lamp 7", text(R.id.tvRxMsg));
        // Received bytes build up over the connection, so the beep's EF FF comes first. Then comes
        // FA, the ASCII of SET BT NAME Lamp 7, CR LF and FF.
        awaitReceived("EF FF FA 53 45 54 20 42 54 20 4E 41 4D 45 20 4C 61 6D 70 20 37 0D 0A FF");
    }

    @Test
    public void pinIsShownNotSent() {
        select(R.id.miChangeBtPsw);
        assertEquals("Enter New PIN number", ((TextView) dialog().findViewById(R.id.tvEnterName)).getText().toString());
        ((EditText) dialog().findViewById(R.id.edittext)).setText("1234");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1234", text(R.id.tvRxMsg));
        // The PIN only appears in the message line, and no connect is started, so the status stays
        // Off Line.
        assertEquals("Off Line", text(R.id.tvBtStat));
    }

    @Test
    public void aboutShowsTitleAndLogo() {
        select(R.id.action_about);
        TextView title = dialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("RIDS Remote Control", title.getText().toString());
        ImageView icon = dialog().findViewById(android.R.id.icon);
        // The icon's drawable is compared by the resource it was created from.
        assertEquals(R.drawable.sa_logo_white_edge, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void linksOpenTheirPages() {
        int[] items = {R.id.miManual, R.id.miUpdates, R.id.miDownloads, R.id.action_gosterilaire};
        String[] urls = {"http://www.downloads.example/docs/rids.pdf",
                "http://www.downloads.example/downloads/RIDS/app-release.apk",
                "http://www.downloads.example", "http://www.vendor.example/"};
        for (int i = 0; i < items.length; i++) {
            select(items[i]);
            // getNextStartedActivity removes the intent it returns, so each pass sees only the one
            // its own item started.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(urls[i], started.getDataString());
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks each view; after Connect, waits for the toast of its result. */
    private void click(int... ids) {
        for (int id : ids) {
            // The count is taken before the click, so a toast left from an earlier step cannot end
            // the wait. If no toast comes within 5 s, the loop goes on and later asserts fail.
            int toasts = ShadowToast.shownToastCount();
            activity.findViewById(id).performClick();
            if (id == R.id.btnConnect) Host.idleUntil(5000, () -> ShadowToast.shownToastCount() > toasts);
        }
    }

    /** Inflates the options menu through the activity and selects the item there. */
    private void select(int id) {
        activity.onOptionsItemSelected(menu().findItem(id));
    }

    private Menu menu() {
        // A PopupMenu supplies a real, empty Menu for onCreateOptionsMenu to inflate into, and its
        // anchor only needs to be an existing view. A new menu is built on each call.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.tvCountDown)).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(int button) {
        dialog().getButton(button).performClick();
        // This runs what the click posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(int id, String expected) {
        // The polling result is ignored here, and on a timeout the assert below fails with both
        // values.
        Host.idleUntil(5000, () -> text(id).equals(expected));
        assertEquals(expected, text(id));
    }

    private void awaitReceived(String hex) {
        RidsUnit unit = Host.unit(FIRST);
        // The expected hex covers every byte the first unit received over all its connections, so
        // it must include earlier frames.
        Host.idleUntil(5000, () -> unit.received().equals(hex));
        assertEquals(hex, unit.received());
    }
}
