/*
 * Stand-in for the RIDS unit, the timed lamp device that the app drives (a device: it is not rebuilt
 * here). A Robolectric shadow of BluetoothDevice, registered in robolectric.properties: each connect
 * gets a fresh socket, and a thread of the unit's own reads the app's frames from it and answers with
 * frames built from what it got. It keeps what it received.
 */
package com.example.sandy.myapplication.stubs;

import static java.nio.charset.StandardCharsets.US_ASCII;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class RidsUnit extends ShadowBluetoothDevice {
    private static final int EOT = 0xFF;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile OutputStream toApp;
    private volatile boolean switchedOn = true;

    /** A unit that is switched off can't be connected to. */
    public void setSwitchedOn(boolean on) {
        switchedOn = on;
    }

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket pipes = Shadow.extract(socket);
        if (!switchedOn) {
            pipes.setConnectException(new IOException("read failed, unit switched off"));
            socket.close();
            return socket;
        }
        PipedInputStream fromApp = new PipedInputStream();
        pipes.setOutputStream(new PipedOutputStream(fromApp) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                super.write(b, off, len);
                flush(); // a pipe wakes its reader on flush, else only a second later
            }
        });
        OutputStream answers = pipes.getInputStreamFeeder();
        toApp = answers;
        Thread unit = new Thread(() -> serve(fromApp, answers), "RIDS unit");
        unit.setDaemon(true);
        unit.start();
        return socket;
    }

    /** Every byte the unit has received, over all its connections, in hex. */
    public synchronized String received() {
        StringBuilder hex = new StringBuilder();
        for (byte b : received.toByteArray()) hex.append(String.format("%02X ", b));
        return hex.toString().trim();
    }

    /** Sends the app one frame: cmd, length low, length high, payload, FF. */
    public void send(int cmd, String payload) throws IOException {
        byte[] data = payload.getBytes(US_ASCII);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(cmd);
        frame.write(data.length & 0xFF);
        frame.write(data.length >> 8);
        frame.write(data);
        frame.write(EOT);
        sendRaw(frame.toByteArray());
    }

    /** Sends the app these bytes as they are. */
    public void sendRaw(byte[] bytes) throws IOException {
        toApp.write(bytes);
        toApp.flush();
    }

    private void serve(InputStream fromApp, OutputStream answers) {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        try (fromApp; answers) {
            for (int b; (b = fromApp.read()) >= 0; ) {
                synchronized (this) {
                    received.write(b);
                }
                if (b != EOT) {
                    command.write(b);
                    continue;
                }
                answer(command.toByteArray());
                command.reset();
            }
        } catch (IOException e) {
            // The app closed its end.
        }
    }

    private void answer(byte[] command) throws IOException {
        if (command.length == 0) return;
        String text = new String(command, 1, command.length - 1, US_ASCII);
        switch (command[0] & 0xFF) {
            case 0xF4: // clean for the seconds given as six ASCII digits, least significant first
                int seconds = Integer.parseInt(new StringBuilder(text).reverse().toString());
                send(0xE5, remaining(seconds));
                send(0xE0, "Cleaning " + seconds + " s");
                break;
            case 0xF1: // stop
                send(0xE5, remaining(0));
                send(0xE0, "Stopped");
                break;
            case 0xF2:
                send(0xE0, "Lamps off");
                break;
            case 0xEF:
                send(0xEF, "");
                break;
            case 0xFA: // "SET BT NAME <name>\r\n"
                send(0xE0, text.replaceFirst("^SET BT NAME ", "").trim());
                break;
        }
    }

    /** Seconds as eight hex digits, least significant first. */
    private static String remaining(int seconds) {
        return new StringBuilder(String.format("%08X", seconds)).reverse().toString();
    }
}
