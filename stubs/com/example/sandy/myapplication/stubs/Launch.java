/*
 * The start: runs MainActivity the way its Android host does (Robolectric here), with the stand-in
 * units bonded, and does each step of -Dsteps, printing the screen after each:
 *   mvn -q test -Dtest=Launch -Dsteps=btnConnect,key_1,key_3,key_0,btnClean
 * A step is a menu item's or a view's id name (the view is clicked in the open dialog or the
 * activity), text=... (types into the dialog's edit field), ok, cancel, or pick=<name> (taps that
 * row of the device list).
 */
package com.example.sandy.myapplication.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.example.sandy.myapplication.MainActivity;
import com.example.sandy.myapplication.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    private MainActivity activity;

    @Test
    public void run() {
        Host.setUp();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The options menu here is a PopupMenu's menu filled by calling onCreateOptionsMenu
        // directly, unlike Android, where the framework creates the activity's menu itself and
        // calls that method when it prepares the options menu.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.tvCountDown)).getMenu();
        activity.onCreateOptionsMenu(menu);
        show("start");
        for (String step : System.getProperty("steps", "").split(",")) {
            if (step.isEmpty()) continue;
            Dialog dialog = openDialog();
            if (step.startsWith("text=")) {
                ((EditText) dialog.findViewById(R.id.edittext)).setText(step.substring(5));
            } else if (step.equals("ok") || step.equals("cancel")) {
                ((AlertDialog) dialog).getButton(step.equals("ok")
                        ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            } else if (step.startsWith("pick=")) {
                ListView devices = dialog.findViewById(R.id.lvPairedDevices);
                shadowOf(devices).performItemClick(rows(devices.getAdapter()).indexOf(step.substring(5)));
            } else {
                int id = activity.getResources().getIdentifier(step, "id", activity.getPackageName());
                MenuItem item = id == 0 ? null : menu.findItem(id);
                View view = dialog == null ? null : dialog.findViewById(id);
                // Menu steps call onOptionsItemSelected directly, unlike Android, where the
                // framework calls it only when a user selects the item in the shown menu.
                if (item != null) activity.onOptionsItemSelected(item);
                else if (view != null) view.performClick();
                else if (activity.findViewById(id) != null) activity.findViewById(id).performClick();
                else throw new IllegalArgumentException("no menu item or view " + step);
            }
            Host.idleUntil(300, () -> false);
            show(step);
        }
    }

    private void show(String step) {
        System.out.println("== " + step);
        System.out.println("countdown: " + text(R.id.tvCountDown));
        System.out.println("status:    " + text(R.id.tvBtStat));
        System.out.println("message:   " + text(R.id.tvRxMsg));
        System.out.println("button:    " + text(R.id.btnConnect));
        System.out.println("toast:     " + ShadowToast.getTextOfLatestToast());
        Dialog dialog = openDialog();
        String shown = dialog == null ? "" : String.join(" | ", texts(dialog.getWindow().getDecorView()));
        System.out.println("dialog:    " + shown.replaceAll("[\r\n]+", " / "));
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("url:       " + (started == null ? "" : started.getDataString()));
        for (String[] unit : Host.UNITS) {
            System.out.println(unit[0] + " got: " + Host.unit(unit[0]).received());
        }
        System.out.println("player:    " + (Host.player == null ? "" : Host.player.getState()));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof ListView) {
            texts.addAll(rows(((ListView) view).getAdapter()));
        } else if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            if (!text.isEmpty()) texts.add(text);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static List<String> rows(ListAdapter adapter) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) rows.add(String.valueOf(adapter.getItem(i)));
        return rows;
    }
}
