/*
 * Stand-in for what the phone around the app provides (not rebuilt here): the Bluetooth adapter with
 * two RIDS units bonded, and a media player that plays R.raw.beep2k_2. Robolectric's own shadows do
 * the work; this sets them up, and waits on the main looper for the unit's answers.
 */
package com.example.sandy.myapplication.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

public final class Host {
    /** The bonded units: name and address. */
    public static final String[][] UNITS = {
            {"Sample Device-0000", "00:80:25:00:00:01"},
            {"Sample Device-0001", "00:80:25:00:00:02"}};
    private static final int BEEP_MILLIS = 200;
    /** The media player created last, or null. */
    public static volatile ShadowMediaPlayer player;

    private Host() {
    }

    /** Switches Bluetooth on, bonds the units and lets the media player play. */
    public static void setUp() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        shadowAdapter.setEnabled(true);
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        for (String[] unit : UNITS) {
            BluetoothDevice device = adapter.getRemoteDevice(unit[1]);
            shadowOf(device).setName(unit[0]);
            bonded.add(device);
        }
        shadowAdapter.setBondedDevices(bonded);
        player = null;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(BEEP_MILLIS, 0));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = shadow);
    }

    /** The bonded unit of that name. */
    public static RidsUnit unit(String name) {
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            if (device.getName().equals(name)) return Shadow.extract(device);
        }
        throw new IllegalArgumentException("no bonded unit " + name);
    }

    /** Runs what is posted to the main looper until the condition holds or the time is up. */
    public static boolean idleUntil(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
