/*
 * Robolectric tests of the settings screen, checking four things. Its switches, spinners and
 * dialogs change the shared ActivityMain.configAdmin and the saved file at once. Its list editors
 * accept only valid entries. Profiles save to XML files and load back. The intents help screen
 * opens. Each test starts from open(), which reaches the screen from the main activity's menu, so
 * both activities share one config. The save, add and removeFirst helpers drive whichever
 * AlertDialog is the latest, and the idle() calls sit between steps whose effects the next step
 * reads.
 */
package com.dorranix.udpmonitor.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorranix.udpmonitor.AppTest;
import com.dorranix.udpmonitor.ConfigAdmin;
import com.dorranix.udpmonitor.R;
import com.dorranix.udpmonitor.WifiAdmin;
import com.dorranix.udpmonitor.models.Autoresponse;
import com.dorranix.udpmonitor.models.Autosend;
import com.dorranix.udpmonitor.models.Profile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.DatagramSocket;

public class ActivityConfigurationTest extends AppTest {

    /**
     * Set by open(), so that tests can watch the main screen's views and receiver react to
     * settings changes.
     */
    private ActivityMain main;

    /** Opens the settings screen from the main screen's menu. */
    private ActivityConfiguration open() {
        // Building the settings screen from the intent that the menu click started mirrors how a
        // user reaches it.
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ActivityConfiguration.class, settings).setup().get();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types into the latest dialog's field (or its only field) and presses Save. */
    private static void save(String... idsAndTexts) {
        AlertDialog form = dialog();
        // With one argument, the dialog's whole view is taken to be the EditText. Otherwise the
        // arguments are pairs of a view id written as a decimal string and the text to type. The
        // loop condition skips a lone argument and any unpaired last element.
        if (idsAndTexts.length == 1) {
            ((EditText) shadowOf(form).getView()).setText(idsAndTexts[0]);
        }
        for (int i = 0; i + 1 < idsAndTexts.length; i += 2) {
            ((EditText) form.findViewById(Integer.parseInt(idsAndTexts[i]))).setText(idsAndTexts[i + 1]);
        }
        // Pressing Save on a form that is refused leaves the same dialog as the latest one, so a
        // following save call corrects that form.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static void add(ActivityConfiguration c, int listButton) {
        // The list's dialog opens first, and its positive button opens the entry form that save
        // then fills.
        c.findViewById(listButton).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void removeFirst(ActivityConfiguration c, int listButton) {
        c.findViewById(listButton).performClick();
        // Tapping the first item opens a confirmation dialog, and the positive button then removes
        // the entry.
        shadowOf(dialog()).clickOnItem(0);
        idle();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void settingsAreAppliedAndSavedAtOnce() throws Exception {
        ActivityConfiguration c = open();
        // The main screen starts listening first, so that changing the buffer size has a running
        // read thread to restart. That thread is kept for comparison.
        int port = freePort();
        main.local_port.setText(String.valueOf(port));
        main.btn_receive.performClick();
        WifiAdmin.ReadingThread before = ActivityMain.wifiAdmin.readThread;

        // Each switch is clicked once, and the values saved below are the results. The spinners
        // below then move to position 1, which selects hex receive and hex send mode as the saved
        // flags show, and to limit index 2.
        for (int id : new int[]{R.id.sw_notifications, R.id.sw_chat, R.id.sw_meta, R.id.sw_move_down, R.id.sw_clear_msg,
                R.id.sw_startup, R.id.sw_force_port, R.id.sw_intents, R.id.sw_resend_intent}) {
            c.findViewById(id).performClick();
        }
        ((Spinner) c.findViewById(R.id.spn_receive_mode)).setSelection(1);
        ((Spinner) c.findViewById(R.id.spn_send_mode)).setSelection(1);
        ((Spinner) c.findViewById(R.id.spn_msg_limit)).setSelection(2);
        idle();
        // The main screen's hex send editor appears at once, so the change reached the other
        // activity without a restart.
        assertEquals(View.VISIBLE, main.message_hex.getVisibility());

        c.findViewById(R.id.btn_buffer_size).performClick();
        save("0");
        // A buffer size of 0 is refused with value_error on the dialog's field, and the dialog
        // stays open for the next save.
        assertEquals(c.getString(R.string.value_error), ((EditText) shadowOf(dialog()).getView()).getError().toString());
        save("512");
        assertEquals(main.getString(R.string.set_buffer_size_restarted), ShadowToast.getTextOfLatestToast());
        // A new read thread object is alive, so a change of buffer size restarts listening.
        assertNotSame(before, ActivityMain.wifiAdmin.readThread);
        assertTrue(ActivityMain.wifiAdmin.readThread.isAlive());

        // A new ConfigAdmin reads the saved file, so these checks prove the settings were written
        // and not only held in memory.
        ConfigAdmin saved = new ConfigAdmin(main);
        assertTrue(!saved.showNotifications && !saved.showAsChat && !saved.includeMessageMeta && !saved.moveDown);
        assertTrue(saved.clearMsg && saved.startUpReceive && saved.forceOutPort && saved.intentComunicaction && saved.resendIntent);
        assertTrue(saved.hex && !saved.ascii && saved.hex_send && !saved.ascii_send);
        assertEquals(2, saved.msg_limit);
        assertEquals(512, saved.buffer_size);

        // In hex receive mode, an arriving datagram shows as 0x-prefixed hex in the row's label.
        try (DatagramSocket peer = socket()) {
            send(peer, new byte[]{0x05, 0x1f}, port);
            waitFor(() -> main.controller.msgList.size() == 1);
            idle();
            assertEquals("0x05 0x1f", text(main.lst_messages.getChildAt(0), R.id.lbl_msg));
        }
    }

    @Test
    public void listsTakeValidEntriesAndLetThemBeRemoved() {
        ActivityConfiguration c = open();
        ConfigAdmin config = ActivityMain.configAdmin;
        // The port field's id as a string, for the id and text pairs of save.
        String id = String.valueOf(R.id.fld_port);

        add(c, R.id.btn_avoid_ips);
        // Text that is not an ip keeps the form showing, and the next save types into the same
        // form.
        save("not an ip");
        assertTrue(dialog().isShowing());
        save("127.0.0.2");
        add(c, R.id.btn_autoresp_avoid_ips);
        save("127.0.0.3");
        assertEquals("127.0.0.2", config.avoidIps_list.get(0));
        assertEquals("127.0.0.3", config.autoRespAvoidIps_list.get(0));

        // Position 1 of the message-type spinner is Hex, as the stored reply type below confirms.
        // The form is then corrected one field at a time: "zz" is not hex, and port 70000 is out
        // of range. Fields that are not retyped keep their earlier text.
        add(c, R.id.btn_autoresp_list);
        ((Spinner) dialog().findViewById(R.id.spn_message_type)).setSelection(1);
        save(String.valueOf(R.id.fld_message), "zz", id, "7000", String.valueOf(R.id.fld_trigger), "ping");
        assertEquals(c.getString(R.string.message_error_hex), ((EditText) dialog().findViewById(R.id.fld_message)).getError().toString());
        save(String.valueOf(R.id.fld_message), "0x6f 6b", id, "70000");
        assertEquals(c.getString(R.string.value_error), ((EditText) dialog().findViewById(R.id.fld_port)).getError().toString());
        save(id, "7000");
        Autoresponse reply = config.autoResp_list.get(0);
        assertEquals(Autoresponse.Type.Hex, reply.type);
        assertEquals("7000", reply.port);
        assertEquals("ping", reply.trigger);

        add(c, R.id.btn_autosend_list);
        // Zero seconds is refused and nothing is added. The next save changes only the seconds.
        save(String.valueOf(R.id.fld_message), "tick", String.valueOf(R.id.fld_ip), "127.0.0.1", id, "7001", String.valueOf(R.id.fld_secs), "0");
        assertTrue(config.autoSend_list.isEmpty());
        save(String.valueOf(R.id.fld_secs), "2");
        // toString joins message, ip, port, seconds, id and a last field with '|'. The last field
        // is 0 for this default-typed entry, and 1 in the Hex entry built in the profile test.
        assertEquals("tick|127.0.0.1|7001|2|" + config.autoSend_list.get(0).id + "|0", config.autoSend_list.get(0).toString());

        removeFirst(c, R.id.btn_autosend_list);
        assertTrue(config.autoSend_list.isEmpty());
        removeFirst(c, R.id.btn_avoid_ips);
        assertTrue(config.avoidIps_list.isEmpty());
        c.findViewById(R.id.btn_avoid_ips).performClick();
        // An empty list shows the none_ignoredIps message instead of items.
        assertEquals(c.getString(R.string.none_ignoredIps), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void aSavedProfileIsListedShownAndLoadedBack() {
        ActivityConfiguration c = open();
        ConfigAdmin config = ActivityMain.configAdmin;
        c.findViewById(R.id.btn_profiles).performClick();
        // With no profiles saved yet, opening the list only shows a toast.
        assertEquals(c.getString(R.string.profile_empty), ShadowToast.getTextOfLatestToast());

        c.findViewById(R.id.sw_autoresp).performClick();
        // The message and trigger hold XML-special characters and quotes, to check that they
        // survive the profile file.
        config.autoResp_list.add(new Autoresponse(Autoresponse.Type.Normal, "<pong> & \"", "7000", Autoresponse.Type.Normal, "ping's"));
        config.avoidIps_list.add("127.0.0.2");
        config.newAutosend("0x41", "7001", "127.0.0.1", 5, Autoresponse.Type.Hex);
        c.findViewById(R.id.btn_profile_save).performClick();
        // The name "lab" becomes profiles/lab.xml under the files directory.
        save("lab");
        assertEquals(c.getString(R.string.profile_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(c.getFilesDir(), "profiles/lab.xml").exists());

        // Every profile setting is undone, so that only loading the profile can bring the values
        // back.
        c.findViewById(R.id.sw_autoresp).performClick();
        config.autoResp_list = new java.util.ArrayList<>();
        config.avoidIps_list = new java.util.ArrayList<>();
        config.removeAutosend(0);
        c.findViewById(R.id.btn_profiles).performClick();
        // Picking the first profile shows a preview. The expected Profile, rendered by the same
        // toReadableString, must give the identical text.
        shadowOf(dialog()).clickOnItem(0);
        idle();
        Profile profile = new Profile();
        profile.autoResp = true;
        profile.autoResp_list.add(new Autoresponse(Autoresponse.Type.Normal, "<pong> & \"", "7000", Autoresponse.Type.Normal, "ping's"));
        profile.avoidIps_list.add("127.0.0.2");
        profile.autoSend_list.add(new Autosend("0x41|127.0.0.1|7001|5|0|1"));
        assertEquals(profile.toReadableString(c), shadowOf(dialog()).getMessage().toString());

        // Confirming loads the profile into the live config and also re-checks the switch on
        // screen.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(config.autoResp);
        assertEquals("<pong> & \"", config.autoResp_list.get(0).message);
        assertEquals("ping's", config.autoResp_list.get(0).trigger);
        assertEquals("127.0.0.2", config.avoidIps_list.get(0));
        assertEquals(Autoresponse.Type.Hex, config.autoSend_list.get(0).type);
        assertEquals(5, config.autoSend_list.get(0).secs);
        assertTrue(((android.widget.Switch) c.findViewById(R.id.sw_autoresp)).isChecked());
    }

    @Test
    public void helpTellsOtherAppsTheIntents() {
        ActivityConfiguration c = open();
        c.findViewById(R.id.btn_intents_help).performClick();
        Intent help = shadowOf(c).getNextStartedActivity();
        ActivityIntentsHelp screen = Robolectric.buildActivity(ActivityIntentsHelp.class, help).setup().get();
        TextView link = screen.findViewById(R.id.intents_link);
        assertTrue(link.getMovementMethod() instanceof LinkMovementMethod);
        // The help text holds exactly one link, and its movement method makes that link tappable.
        assertEquals(1, link.getUrls().length);
        assertTrue(screen.getString(R.string.intents_help_text).contains("com.dorranix.udpmonitor.SEND"));
    }
}
