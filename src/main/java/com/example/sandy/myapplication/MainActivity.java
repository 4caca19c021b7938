/*
 * Drives a remote device over a Bluetooth RFCOMM serial link. Keypad buttons build an hh:mm:ss run
 * time in tvCountDown, and the other buttons send short framed commands through txData to the
 * socket's output stream. connectBT closes any old link, looks up a bonded device whose name
 * equals actDevice with findBT, and opens the socket on a separate thread. openBT then starts a
 * worker thread that collects incoming bytes into frames and posts each decoded frame to the UI
 * thread for doRxCmd. Streams, socket and the stopWorker flag are shared by the UI, connect and
 * worker threads; closeBT tears them down before each new connection and on destroy.
 */
package com.example.sandy.myapplication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {
    private TextView tvCountDown, tvBtStat, tvRxMsg;
    private Button btnConnect;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothSocket mmSocket;
    private BluetoothDevice mmDevice;
    private OutputStream mmOutputStream;
    private InputStream mmInputStream;
    private Thread workerThread;
    /**
     * Kept as bytes so they can be case labels in doRxCmd's switch, matching the signed first byte
     * of a received frame.
     */
    private final byte rxCmdMsg = (byte)0xE0;//224
    private final byte rxCmdRemain = (byte)0xE5;//229
    private final byte rxCmdBeep = (byte)0xEF;//239
    /**
     * The only frame delimiter in both directions: the receiver processes a frame as soon as it
     * sees this byte anywhere in the stream.
     */
    private final byte eot = (byte)0xFF; //end of tx msg
    private final byte[] txCmdBeep = {(byte)0xEF, eot}; //EF<eot>
    private final byte[] txCmdStop = {(byte)0xF1, eot}; //F1<eot>
    private final byte[] txCmdOff = {(byte)0xF2, eot}; //F2<eot>
    /**
     * Only the command byte; onClickClean appends six digit characters and eot to it.
     */
    private final byte txCmdClean = (byte)0xF4; // F4,.....
    /**
     * Write index into the worker's frame buffer. It is reset to 0 when a frame is processed or
     * discarded, and when a new worker starts.
     */
    private int rxDtaPtr;
    private AlertDialog alertPairedDevices;
    /**
     * Matched exactly against bonded device names in findBT. loadPrefs replaces it in onCreate,
     * and a click in the paired-devices list replaces it later.
     */
    private String actDevice = "Sample Device-0000"; // default name of bt device

    /**
     * Volatile so the worker thread sees the value written by closeBT on the UI thread without
     * locking.
     */
    private volatile boolean stopWorker;
    private Set<BluetoothDevice> pairedDevices;


    /**
     * Backing list of adapter. list() refills it with bonded device names, and ListClickHandler
     * reads it by row position.
     */
    List<String> ListElementsArrayList;
    private ArrayAdapter<String> BTArrayAdapter;
    ArrayAdapter<String> adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// keep screen on

        tvBtStat = findViewById(R.id.tvBtStat);
        tvCountDown = findViewById(R.id.tvCountDown);
        tvRxMsg = findViewById(R.id.tvRxMsg);
        btnConnect = findViewById(R.id.btnConnect);


        // Starts with a single entry so the adapter has a row before list() is first called.
        ListElementsArrayList = new ArrayList<String>(Arrays.asList("Empty"));
        adapter = new ArrayAdapter<String>(MainActivity.this,
                android.R.layout.simple_list_item_1, ListElementsArrayList);
        debugMsg(ListElementsArrayList.get(0));

        // Must run before the button label is set, so the label shows the saved name rather than
        // the field's default.
        loadPrefs();
        btnConnect.setText("Connect to: " + actDevice);


    }

    @Override
    protected void onDestroy() {
        // Stops the worker loop and closes the streams and socket before the activity goes away.
        closeBT();
        super.onDestroy();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my, menu);
        return true;
    }




    //================================ UI onClicks =============================
    public void onClickKeypad(View v){
        // based on formate on tvCountDown, update and display
        // formate = "00:00:00"
        Resources r = v.getResources();
        // The digit is the part of the pressed view's resource entry name after the first
        // underscore; an id named key_7 would give "7".
        String  vName = r.getResourceEntryName(v.getId());
        String vStr = vName.split("_")[1];
        // With the colons removed there are six digits; substring(1,6) drops the leftmost one and
        // the new digit is appended, shifting the time left. Example: "00:12:34" becomes "001234",
        // then "01234" + "5" gives "012345", shown as "01:23:45".
        String s = tvCountDown.getText().toString().replace(":", "");
        s = s.substring(1,6) + vStr;
        s = s.substring(0,2) + ":" +  s.substring(2,4) + ":" + s.substring(4,6);
        tvCountDown.setText(s);

    }
    public void onClickOpenBt(View v){
        connectBT();
    }

    public void connectBT(){
        // closeBT and findBT touch views, so they stay on the calling UI thread; only the blocking
        // openBT moves to the new thread.
        closeBT();
        findBT();
        // connect() blocks until it connects or throws, so openBT runs on a thread of its own.
        new Thread(new Runnable() {
            public void run() {
                openBT();
            }
        }).start();
    }

    public void onClickClean(View v){
        debugMsg("clean");


        String tvS = tvCountDown.getText().toString();
        // Without a run time only the toast shows, and nothing is sent.
        if ("00:00:00".equals(tvS)){dspMsg("Select Run Time"); return;}
        String[] splitS;
        splitS = tvCountDown.getText().toString().split(":");
        // Converts hh:mm:ss to total seconds; "01:02:03" gives 3600 + 120 + 3 = 3723.
        int sec  = Integer.parseInt(splitS[0])*3600; // hh
        sec = sec +  Integer.parseInt(splitS[1])*60;    // mm
        sec = sec +  Integer.parseInt(splitS[2]);    // ss
        // limit to 99:59:59
        if (sec > 359999) {
            tvCountDown.setText(sec2HMS(359999));
            sec = 359999;
        }


        // Zero-padded to six ASCII digit characters; 3723 becomes "003723".
        String strSec = String.format("%06d", sec);
        byte[] msg = strSec.getBytes();
        // The digits are sent least significant first. For "003723" the frame is F4,
        // '3','2','7','3','0','0', eot: eight bytes.
        byte[] txCmd = {txCmdClean, msg[5], msg[4], msg[3], msg[2], msg[1], msg[0], eot};
        txData(txCmd);
    }
    public void onClickClrCountDown(View v){
        debugMsg("clear count");
        tvCountDown.setText("00:00:00");
    }
    public void onClickStop(View v){
        debugMsg("stop");
        txData(txCmdStop);
        // The display is reset at once, without waiting for any reply from the device.
        tvCountDown.setText("00:00:00");
    }
    public void onClickLampsOff(View v){
        debugMsg("off");
        txData(txCmdOff);
    }
    public void onClickBeep(View v){
        debugMsg("beep");
        txData(txCmdBeep);
    }


    private void beep() {
        // Each beep gets its own MediaPlayer, released in its completion listener, so overlapping
        // beeps do not share a player.
        MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.beep2k_2);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mediaPlayer.start();
    }

    //================================ Utils ===================================
    void dspMsg(String m){
        //show toast msg
        Toast.makeText(getBaseContext(), m, Toast.LENGTH_SHORT).show();
    }
    void debugMsg(String m){
        //write debug log msg
        Log.d("debug", m);
    }
    void goUrl(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
    }
    //================================ BT ======================================
    void findBT() {
        // getDefaultAdapter returns null on hardware without Bluetooth, and the lookup stops
        // there.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(mBluetoothAdapter == null){
            tvBtStat.setText("No bluetooth adapter available");
            return;
        }
        if(!mBluetoothAdapter.isEnabled()) {
            // The enable request is asynchronous; the bonded-device lookup below runs without
            // waiting for its result.
            Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBluetooth, 0);
        }
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if(pairedDevices.size() > 0)
        {
            for(BluetoothDevice device : pairedDevices)
            {
                // Case-sensitive exact match on the name, and the first match wins.
                if(device.getName().equals(actDevice))
                {
                    mmDevice = device;
                    debugMsg("Found "+mmDevice.getName() + " " + mmDevice.getAddress());
                    break;
                }
            }
        }
        tvBtStat.setText("Bluetooth Device Found");
    }

    void openBT() {
        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); //Standard Serial ID
        String txtBtStat;
        String txtMsg;
        try {
            // With no adapter or no bonded device of the saved name there is nothing to connect to.
            if (mmDevice == null) throw new IOException("Bluetooth device not found");
            // Uses the serial-port service UUID above; the socket is only created here, and
            // nothing is sent yet.
            mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
            // connect() blocks the calling thread, connectBT's own, until it connects or throws.
            mmSocket.connect();
            mmOutputStream = mmSocket.getOutputStream();
            mmInputStream = mmSocket.getInputStream();
            // Started only after both streams are assigned, because getRx reads mmInputStream.
            beginListenForData();
            txtMsg = "Connected to: " + mmDevice.getName() + " - " + mmDevice.getAddress();
            txtBtStat = "Connected";
        } catch (IOException e) {
            debugMsg("Open BT failed, " + e.toString());
            txtBtStat = "BT open error";
            txtMsg = e.toString() + ", catch-1";

        }
        // Final copies let the Runnable capture the results; openBT runs on the connect thread, so
        // the view updates are posted to the UI thread.
        final String stat = txtBtStat, msg = txtMsg;
        runOnUiThread(new Runnable() {
            public void run() {
                dspMsg(stat);
                tvBtStat.setText(msg);
            }
        });
    }

    void closeBT() {
        String txtMsg;
        // Set the flag first so the worker stops looping. Closing the input stream also ends a
        // blocked read with IOException, which ends that worker's loop too.
        stopWorker = true;
        txtMsg = "BT Closed";

        // Each close is tried on its own, so a failure in one does not skip the others, and the
        // last failure's text is the one logged.
        if(mmOutputStream != null)
            try {
                mmOutputStream.close();
            } catch (IOException e) {
                txtMsg = "Close output stream failed";
            }
        if(mmInputStream != null)
            try {
                mmInputStream.close();
            } catch (IOException e) {
                txtMsg = "Close input stream failed";
            }
        // The fields keep their references after closing; txData's isConnected check is what stops
        // writes to a closed socket.
        if(mmSocket != null)
            try {
                mmSocket.close();
            } catch (IOException e) {
                txtMsg = "Close socket failed";
            }
        // Sets view text directly, so closeBT must be called on the UI thread, as each caller here
        // does.
        tvRxMsg.setText("");
        tvBtStat.setText("Off Line");
        debugMsg(txtMsg);
    }

    void beginListenForData() {
        // The Handler binds to the UI thread, so doRxCmd can update views.
        final Handler handler = new Handler(Looper.getMainLooper());
        rxDtaPtr=0;  //clear rx buffer
        // Holds one frame: a command byte, a two-byte length with the low byte first, then the
        // payload. Each frame ends at the next eot.
        final byte[] rxDta = new byte[512];
        // Cleared here, after the earlier closeBT set it, so the new worker's loop can run.
        stopWorker = false;


        workerThread = new Thread(new Runnable() {
            public void run() {
                while(!Thread.currentThread().isInterrupted() && !stopWorker) {
                    try {
                        // getRx blocks until at least one byte arrives, and returns only the bytes
                        // actually read.
                        byte[] readBuffer = getRx();

                        if (readBuffer != null)
                            for (byte b : readBuffer) {
                                if (b == eot) {// if eot then process else build rx msg
                                    final byte cmd = rxDta[0];
                                    // Bytes are signed, so the low byte is masked to 0 to 255.
                                    // Example: 0x05, 0x01 gives 5 + 256 = 261.
                                    int dataLength = (rxDta[1] & 0xFF) | rxDta[2] * 256;
                                    // The payload must fit in the 509 bytes after the three-byte
                                    // header; a frame failing this check is dropped and the buffer
                                    // restarts at 0.
                                    if (dataLength < 0 || dataLength > rxDta.length - 3) {
                                        rxDtaPtr = 0; // discard malformed rx msg
                                        continue;
                                    }

                                    final byte[] msg = new byte[dataLength];
                                    System.arraycopy(rxDta, 3, msg, 0, dataLength);
                                    // Payload bytes become text as US-ASCII for doRxCmd.
                                    final String strData = new String(msg, "US-ASCII");
                                    // Reset before posting, so the next frame fills the buffer
                                    // from index 0; cmd and strData are separate copies, so later
                                    // writes into rxDta do not change the posted work.
                                    rxDtaPtr = 0;
                                    handler.post(new Runnable() {
                                        public void run() {
                                            doRxCmd(cmd, strData);
                                        }
                                    });
                                } else if (rxDtaPtr < rxDta.length) rxDta[rxDtaPtr++] = b;
                            }

                    } catch (IOException ex) {
                        // Only this worker ends: a new one may already have reset stopWorker.
                        break;
                    }
                }
            }
        });
        workerThread.start();
    }

    byte[] getRx() throws IOException{
        if (mmInputStream == null) return null;

        // Reads at most 256 bytes per call and returns a copy trimmed to the count read, so the
        // worker sees only real bytes.
        byte[] readBuffer = new byte[256];
        int i =  mmInputStream.read(readBuffer);
        if (i<0)return null;
        byte[] buff = new byte[i];
        System.arraycopy(readBuffer, 0, buff, 0, i);
        return buff;
    }

    /**
     * Runs on the UI thread through the worker's Handler. Command bytes with no case are ignored.
     */
    void doRxCmd(byte cmd, String strData){
        switch (cmd){
            case rxCmdMsg:
                tvRxMsg.setText(strData);
                break;
            case rxCmdRemain: //update count down timer
                // The remaining-time payload is hex text handled by the String overload of
                // sec2HMS.
                tvCountDown.setText(sec2HMS(strData));
                break;
            case rxCmdBeep:
                beep();
        }
    }

    /**
     * Uses only the first eight characters and reverses them, since the host sends hex digits
     * lowest first. Example: "A0E00000" becomes "0x00000E0A", which is 3594 seconds, shown as
     * "00:59:54". Shorter input gives "00:00:00".
     */
    private String sec2HMS(String hexInt){
        // reverse hex digit order from host

        if (hexInt.length()<8)return "00:00:00";

        StringBuilder sb = new StringBuilder();
        sb.append("0x");
        for (byte i = 7; i>=0;i--)sb.append(hexInt.charAt(i));
        return sec2HMS(Integer.decode(sb.toString()));

    }

    private String sec2HMS(int s){
        // 3723 gives h = 1, m = 123/60 = 2, sec = 3, so "01:02:03". Hours are not capped here.
        int h = s/3600;
        int m = (s%3600)/60;
        int sec = s%60;
        return String.format("%02d:%02d:%02d", h, m, sec);
    }

    private void txFriendlyName(String ssid){
        // setup data packet
        String newName = "%SET BT NAME "+ssid.trim()+"\r\n%";
        byte[] txByte = newName.getBytes();
        txByte[0]=(byte)0xFA;
        txByte[txByte.length-1]=eot;
        debugMsg(ssid);
        debugMsg(toHex(txByte));
        txData(txByte);
    }

    private String toHex(String s){
        return toHex(s.getBytes());
    }

    private String toHex(byte[] dta){
        StringBuilder sb = new StringBuilder();
        for(byte b:dta){
            // b>>4 sign-extends, but nibble2hex keeps only the low four bits, so 0xFA still gives
            // "FA".
            sb.append(nibble2hex((byte)(b>>4)));
            sb.append(nibble2hex(b));
            sb.append(" ");
        }
        return sb.toString().trim();
    }

    private void txData(String s){
        txData(s.getBytes());

    }

    private void txData(byte[] dta) {
            // The null check covers a link that was never opened. Writes run on the calling
            // thread, which for every caller here is a UI handler.
            if (mmOutputStream == null){
                tvBtStat.setText("output stream null");
                return;
            }
            if(!mmSocket.isConnected()){
                tvBtStat.setText("socket closed");
                return;
            }

            try {
                mmOutputStream.write(dta);
            } catch (IOException e) {
                tvBtStat.setText("tx error");
                debugMsg( "tx error, "+ e.getMessage());
                dspMsg( "tx error, "+ e.getMessage());
            }

    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_Disconnect:
                closeBT();
                return true;
            case R.id.action_settings:
                return true;
            case R.id.miManual:
                // open url to operation manual
                goUrl("http://www.downloads.example/docs/rids.pdf");
                return true;
            case R.id.miUpdates:
                goUrl("http://www.downloads.example/downloads/RIDS/app-release.apk");
                return true;
            case R.id.miDownloads:
                goUrl("http://www.downloads.example");
                return true;
            case R.id.action_about:
                showAbout();
                return true;
            case R.id.miChangeFriendlyName:
                // Argument 0 selects the friendly-name dialog and 1 the PIN dialog in
                // showInputDialog.
                showInputDialog(0);
                return true;
            case R.id.miChangeBtPsw:
                showInputDialog(1);

                return true;
            case R.id.miChangeDevice:
                showPairedDevices();
                return true;
            case R.id.action_gosterilaire:
                goUrl("http://www.vendor.example/");
                return true;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);

        }
    }
    public void showAbout(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("RIDS Remote Control")
                .setMessage("Vendor Co\n\r100 Example Street\n\rAnytown, State, 00000\n\r(555) 555-0100\n\rsales@vendor.example\n\rwww.vendor.example\n\r08/07/2018 REV 1.10")
                .setIcon(R.drawable.sa_logo_white_edge)
                .create();
        builder.show();

    }

    protected void showInputDialog(final int mnu) {
            String title="";
            String hint="";
            // mnu selects only the prompt and hint texts; what OK sends is decided in the button
            // handler.
            switch (mnu){
                case 1: //change pin number
                    title = "Enter New PIN number";
                    hint="0-9";
                    break;
                case 0: //change friendly name
                    title = "Enter New Friendly Name";
                    hint="A-Z, a-z, 0-9, Space,\n\r!@#$%^&_,.?`~=+-*/|\\()<>{}[]:;'\"";
                    break;
            }
            // inflate input dialog view
            LayoutInflater layoutViewer=  LayoutInflater.from(MainActivity.this);
            View promptView = layoutViewer.inflate(R.layout.input_dialog, null);
            //setup alert builder
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.this);
            alertBuilder.setView(promptView);

            // set prompt text
            final TextView tvEnterName = promptView.findViewById(R.id.tvEnterName);
            tvEnterName.setText(title);

            final TextView tvHint = promptView.findViewById(R.id.tvHint);
            tvHint.setText("Hint: \n\r" + hint);
            final  EditText editText = promptView.findViewById(R.id.edittext);
            // set dialog message
            alertBuilder.setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // get user input and set it to result
                            // edit text
                            if (mnu==0)txFriendlyName(editText.getText().toString());
                            tvRxMsg.setText(editText.getText());
                        }
                    })
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

            // create an alert dialog
            AlertDialog alert = alertBuilder.create();
            alert.show();






    }
    void showPairedDevices(){
        // Refreshes the bonded-name list before the dialog binds the shared adapter.
        list();
        LayoutInflater layoutViewer=  LayoutInflater.from(MainActivity.this);
        View promptView = layoutViewer.inflate(R.layout.paired_devices, null);
        //setup alert builder
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.this);
        alertBuilder.setView(promptView);

        alertBuilder.setCancelable(true);
        ListView lvPairedDevices = promptView.findViewById(R.id.lvPairedDevices);
        lvPairedDevices.setAdapter(adapter);
        lvPairedDevices.setOnItemClickListener(new ListClickHandler());

        // Kept in a field so ListClickHandler can close the dialog after a choice.
        alertPairedDevices = alertBuilder.create();
        alertPairedDevices.show();


    }

    public class ListClickHandler implements AdapterView.OnItemClickListener {

        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            // The position indexes the same list the adapter shows, so the row picked gives the
            // exact bonded name findBT will match.
            actDevice = ListElementsArrayList.get(position);
            debugMsg(actDevice);
            alertPairedDevices.cancel();
            btnConnect.setText("Connect to: " + actDevice);
            // Connects with the new name and then stores it, so it is loaded again by the next
            // onCreate.
            connectBT();

            savePrefs();
        }
    }

    public void list(){

        // Cleared before the adapter check, so without Bluetooth the list ends up empty.
        ListElementsArrayList.clear();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) return;
        pairedDevices = mBluetoothAdapter.getBondedDevices();

        if(pairedDevices.size() > 0) {

            for (BluetoothDevice bt : pairedDevices) {

                ListElementsArrayList.add(bt.getName());
                adapter.notifyDataSetChanged();
            }
        }

    }


    public void loadPrefs(){
        Context ctx = getApplicationContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sp.edit();
        // The fallback name equals the field's initial value, so a first run behaves the same with
        // or without saved preferences.
        actDevice = sp.getString("devName", "Sample Device-0000" );
        editor.apply();

    }

    public void savePrefs(){
        Context ctx = getApplicationContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("devName", actDevice);
        // apply() saves asynchronously; the new value is readable from the same preferences at
        // once.
        editor.apply();

    }

    private char nibble2hex( byte b){
        // Masks to 0 to 15 and adds 48, the code of '0'. Values above '9' get 7 more and land on
        // 'A' to 'F'; for example 10 becomes 58, then 65, which is 'A'.
        b = (byte)(b&0x0f);
        b+=48;
        if(b>57)b+=7;
        return (char)b;
    }




}
