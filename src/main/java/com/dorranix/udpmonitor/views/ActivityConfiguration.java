/*
 * Lets the user view and edit the settings held in ActivityMain.configAdmin. Switches and spinners
 * write straight into that object and call saveConfiguration after each change. Some changes also
 * call the main screen through ActivityMain.Padre, so it redraws messages or rechecks the send
 * type. Buttons open dialogs: forms built by openDialogForm, which stay open until their
 * FormAction accepts the input, and list dialogs that show, add and remove entries of the four
 * lists picked by the LIST_ constants. Profiles are files in the profiles folder under
 * getFilesDir(), saved and loaded through ConfigurationController, after which showValues repaints
 * every control.
 */
package com.dorranix.udpmonitor.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.dorranix.udpmonitor.ConfigAdmin;
import com.dorranix.udpmonitor.R;
import com.dorranix.udpmonitor.controllers.ConfigurationController;
import com.dorranix.udpmonitor.models.Autoresponse;
import com.dorranix.udpmonitor.models.Autosend;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Shows and sets every option of ActivityMain.configAdmin. Each change is saved at once and
 * applied to the main screen through ActivityMain.Padre.
 */
public class ActivityConfiguration extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener,
        AdapterView.OnItemSelectedListener, View.OnClickListener {

    // The lists that openDialogList shows, each with its own add and remove.
    private static final int LIST_AVOID_IPS = 0;
    private static final int LIST_AUTORESP = 1;
    private static final int LIST_AUTORESP_AVOID_IPS = 2;
    /**
     * openDialogList and removeFromList test for the first three values and send every other value
     * to the autosend branch.
     */
    private static final int LIST_AUTOSEND = 3;

    /**
     * Built with this activity and ActivityMain.Padre; it handles the buffer size and saving,
     * reading and loading profiles.
     */
    ConfigurationController controller;
    /**
     * Refers to the same object as ActivityMain.configAdmin at creation, so every edit here
     * changes the settings the main screen reads, not a copy.
     */
    ConfigAdmin configAdmin;
    Spinner spn_receive_mode, spn_send_mode, spn_msg_limit;
    Button btn_buffer_size;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration);
        controller = new ConfigurationController(this, ActivityMain.Padre);
        configAdmin = ActivityMain.configAdmin;

        spn_receive_mode = findViewById(R.id.spn_receive_mode);
        spn_send_mode = findViewById(R.id.spn_send_mode);
        spn_msg_limit = findViewById(R.id.spn_msg_limit);
        btn_buffer_size = findViewById(R.id.btn_buffer_size);
        // One listener serves all eight buttons; onClick tells them apart by view id.
        for (int id : new int[]{R.id.btn_buffer_size, R.id.btn_avoid_ips, R.id.btn_autoresp_list,
                R.id.btn_autoresp_avoid_ips, R.id.btn_autosend_list, R.id.btn_profile_save,
                R.id.btn_profiles, R.id.btn_intents_help}) {
            findViewById(id).setOnClickListener(this);
        }
        // The switches get their listener inside setSwitch. The spinners get theirs only after
        // their first positions are set. If a spinner still reports its first position,
        // onItemSelected writes back the values it already holds and saves.
        showValues();
        spn_receive_mode.setOnItemSelectedListener(this);
        spn_send_mode.setOnItemSelectedListener(this);
        spn_msg_limit.setOnItemSelectedListener(this);
    }

    /**
     * Puts configAdmin's values on the screen, also after a profile is loaded. The switches'
     * listener is detached meanwhile, so showing a value does not set it again.
     */
    private void showValues() {
        setSwitch(R.id.sw_notifications, configAdmin.showNotifications);
        setSwitch(R.id.sw_chat, configAdmin.showAsChat);
        setSwitch(R.id.sw_meta, configAdmin.includeMessageMeta);
        setSwitch(R.id.sw_move_down, configAdmin.moveDown);
        setSwitch(R.id.sw_clear_msg, configAdmin.clearMsg);
        setSwitch(R.id.sw_startup, configAdmin.startUpReceive);
        setSwitch(R.id.sw_force_port, configAdmin.forceOutPort);
        setSwitch(R.id.sw_intents, configAdmin.intentComunicaction);
        setSwitch(R.id.sw_resend_intent, configAdmin.resendIntent);
        setSwitch(R.id.sw_avoid_ips, configAdmin.avoidIps);
        setSwitch(R.id.sw_autoresp, configAdmin.autoResp);
        setSwitch(R.id.sw_autoresp_avoid, configAdmin.autoRespAvoidIps);
        setSwitch(R.id.sw_autosend, configAdmin.autoSend);
        // The spinners' positions follow the msg_types and msg_limits arrays: text, hex, decimal
        // and no limit, 10, 20, 50, as msg_limit 0 to 3.
        spn_receive_mode.setSelection(configAdmin.hex ? 1 : (configAdmin.ascii ? 2 : 0));
        // hex is tested before ascii, so if both flags are true the spinner shows position 1, hex.
        spn_send_mode.setSelection(configAdmin.hex_send ? 1 : (configAdmin.ascii_send ? 2 : 0));
        // msg_limit is used as the position as it is, so it must stay within the msg_limits array.
        spn_msg_limit.setSelection(configAdmin.msg_limit);
        // Label is the buffer_size text, a colon, the number and the bytes text, so it changes
        // after openDialogBufferSize calls showValues.
        btn_buffer_size.setText(getString(R.string.buffer_size) + ": " + configAdmin.buffer_size + " " + getString(R.string.bytes));
    }

    private void setSwitch(int id, boolean value) {
        Switch sw = findViewById(id);
        sw.setOnCheckedChangeListener(null);
        sw.setChecked(value);
        // The listener is put back after setChecked, so later taps by the user still reach
        // onCheckedChanged.
        sw.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.sw_notifications:
                configAdmin.showNotifications = isChecked;
                break;
            case R.id.sw_chat:
                configAdmin.showAsChat = isChecked;
                // Chat layout and message meta change how messages are drawn, so the main screen
                // rebuilds its message view at once.
                ActivityMain.Padre.changeMesageView();
                break;
            case R.id.sw_meta:
                configAdmin.includeMessageMeta = isChecked;
                ActivityMain.Padre.changeMesageView();
                break;
            case R.id.sw_move_down:
                configAdmin.moveDown = isChecked;
                break;
            case R.id.sw_clear_msg:
                configAdmin.clearMsg = isChecked;
                break;
            case R.id.sw_startup:
                configAdmin.startUpReceive = isChecked;
                break;
            case R.id.sw_force_port:
                configAdmin.forceOutPort = isChecked;
                break;
            case R.id.sw_intents:
                configAdmin.intentComunicaction = isChecked;
                break;
            case R.id.sw_resend_intent:
                configAdmin.resendIntent = isChecked;
                break;
            case R.id.sw_avoid_ips:
                configAdmin.avoidIps = isChecked;
                break;
            case R.id.sw_autoresp:
                configAdmin.autoResp = isChecked;
                break;
            case R.id.sw_autoresp_avoid:
                configAdmin.autoRespAvoidIps = isChecked;
                break;
            case R.id.sw_autosend:
                configAdmin.autoSend = isChecked;
                // Besides the flag, every autosend entry is started or stopped together.
                if (isChecked) {
                    configAdmin.activaAutosendAll();
                } else {
                    configAdmin.desactivaAutosendAll();
                }
                break;
        }
        // Runs after every switch, including ones whose case only sets a flag, so each tap is
        // saved on its own.
        configAdmin.saveConfiguration();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.spn_receive_mode:
                // Position 0 (text) clears both flags, 1 sets only hex, 2 sets only ascii. For
                // example, picking position 2 gives hex false and ascii true.
                configAdmin.hex = position == 1;
                configAdmin.ascii = position == 2;
                ActivityMain.Padre.changeMesageView();
                break;
            case R.id.spn_send_mode:
                configAdmin.hex_send = position == 1;
                configAdmin.ascii_send = position == 2;
                // The send side has its own flags, and the main screen rechecks its send type from
                // them.
                ActivityMain.Padre.checkSendMsgType();
                break;
            case R.id.spn_msg_limit:
                // Stores the position itself, 0 to 3, which showValues uses again as the spinner
                // position.
                configAdmin.msg_limit = position;
                break;
        }
        configAdmin.saveConfiguration();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_buffer_size:
                openDialogBufferSize();
                break;
            case R.id.btn_avoid_ips:
                openDialogList(LIST_AVOID_IPS);
                break;
            case R.id.btn_autoresp_list:
                openDialogList(LIST_AUTORESP);
                break;
            case R.id.btn_autoresp_avoid_ips:
                openDialogList(LIST_AUTORESP_AVOID_IPS);
                break;
            case R.id.btn_autosend_list:
                openDialogList(LIST_AUTOSEND);
                break;
            case R.id.btn_profile_save:
                openDialogProfileSave();
                break;
            case R.id.btn_profiles:
                openDialogProfiles();
                break;
            case R.id.btn_intents_help:
                startActivity(new Intent(this, ActivityIntentsHelp.class));
                break;
        }
    }

    private void openDialogBufferSize() {
        // Prefilled with the current size. readNumber accepts 1 to 65535, and -1 keeps the form
        // open with the field marked.
        final EditText fld_size = newField(R.string.bytes, InputType.TYPE_CLASS_NUMBER);
        fld_size.setText(String.valueOf(configAdmin.buffer_size));
        openDialogForm(R.string.buffer_size, fld_size, new FormAction() {
            @Override
            public boolean save() {
                int size = readNumber(fld_size, 65535);
                if (size < 0) {
                    return false;
                }
                controller.setBufferSize(size);
                // Repaints the button label with the new size.
                showValues();
                return true;
            }
        });
    }

    /**
     * Lists one of the settings lists. A tap on an entry asks to remove it; Add opens its form.
     */
    private void openDialogList(final int list) {
        String[] labels;
        int title, none;
        // Each branch picks the entry labels, the title and the text shown when the list is empty.
        if (list == LIST_AVOID_IPS) {
            labels = configAdmin.avoidIps_list.toArray(new String[0]);
            title = R.string.avoidIp_enable;
            none = R.string.none_ignoredIps;
        } else if (list == LIST_AUTORESP_AVOID_IPS) {
            labels = configAdmin.autoRespAvoidIps_list.toArray(new String[0]);
            title = R.string.autoresponse_ignoredIps;
            none = R.string.none_autoresponse_ignoredIps;
        } else if (list == LIST_AUTORESP) {
            labels = new String[configAdmin.autoResp_list.size()];
            for (int i = 0; i < labels.length; i++) {
                Autoresponse item = configAdmin.autoResp_list.get(i);
                // Label shape: the trigger text, the quoted trigger, an arrow, the reply and the
                // port in brackets, e.g. trigger "ping" -> pong (port 5000).
                labels[i] = getString(R.string.trigger) + " \"" + item.trigger + "\" -> " + item.message + " (" + getString(R.string.port) + " " + item.port + ")";
            }
            title = R.string.autoresponse_messages;
            none = R.string.none_autoresponse;
        } else {
            labels = new String[configAdmin.autoSend_list.size()];
            for (int i = 0; i < labels.length; i++) {
                Autosend item = configAdmin.autoSend_list.get(i);
                labels[i] = item.message + " -> " + item.ip + ":" + item.port + " (" + item.secs + " s)";
            }
            title = R.string.autosend_messages;
            none = R.string.none_autosend;
        }

        final String[] entries = labels;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(title);
        // With no entries the dialog shows the none text instead of an item list; Add stays
        // available either way.
        if (entries.length == 0) {
            dialogBuilder.setMessage(none);
        } else {
            // Tapping an item closes this list, so after a removal the list is rebuilt the next
            // time it opens. which is the index into labels, which follow the list's own order.
            dialogBuilder.setItems(entries, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, final int which) {
                    new AlertDialog.Builder(ActivityConfiguration.this)
                            .setTitle(R.string.remove)
                            .setMessage(entries[which])
                            .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Removes by the same index the label had when the list was
                                    // opened.
                                    removeFromList(list, which);
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                }
            });
        }
        // Add closes the list dialog and opens the form matching the list.
        dialogBuilder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (list == LIST_AVOID_IPS) {
                    openDialogAddIp(configAdmin.avoidIps_list);
                } else if (list == LIST_AUTORESP_AVOID_IPS) {
                    openDialogAddIp(configAdmin.autoRespAvoidIps_list);
                } else if (list == LIST_AUTORESP) {
                    openDialogAddAutoresponse();
                } else {
                    openDialogAddAutosend();
                }
            }
        });
        dialogBuilder.setNegativeButton(R.string.close, null);
        dialogBuilder.create().show();
    }

    private void removeFromList(int list, int index) {
        if (list == LIST_AVOID_IPS) {
            // Removal by index; the settings are not saved here.
            configAdmin.avoidIps_list.remove(index);
        } else if (list == LIST_AUTORESP_AVOID_IPS) {
            configAdmin.autoRespAvoidIps_list.remove(index);
        } else if (list == LIST_AUTORESP) {
            configAdmin.autoResp_list.remove(index);
        } else {
            // Autosend entries go through configAdmin.removeAutosend rather than a plain remove.
            // AutomationTest checks that a removed entry stops sending.
            configAdmin.removeAutosend(index);
        }
    }

    private void openDialogAddIp(final List<String> ips) {
        final EditText fld_ip = newField(R.string.ip, InputType.TYPE_CLASS_TEXT);
        openDialogForm(R.string.add, fld_ip, new FormAction() {
            @Override
            public boolean save() {
                // Senders are compared as dotted IPv4 text, without the leading "/".
                String ip = fld_ip.getText().toString().trim();
                // Only IPv4 text passes; anything else marks the field and keeps the form open.
                if (!ActivityMain.wifiAdmin.isIpAddressIPV4(ip)) {
                    fld_ip.setError(getString(R.string.ip_error));
                    return false;
                }
                // Appended as it is, so an IP already in the list is added a second time.
                ips.add(ip);
                return true;
            }
        });
    }

    private void openDialogAddAutoresponse() {
        final View layout = LayoutInflater.from(this).inflate(R.layout.dialog_autoresponse, null);
        openDialogForm(R.string.autoresponse_messages, layout, new FormAction() {
            @Override
            public boolean save() {
                EditText fld_message = layout.findViewById(R.id.fld_message);
                Spinner spn_message_type = layout.findViewById(R.id.spn_message_type);
                Spinner spn_trigger_type = layout.findViewById(R.id.spn_trigger_type);
                // The message type comes from the spinner position, converted by
                // Autoresponse.intToType.
                Autoresponse.Type type = Autoresponse.intToType(spn_message_type.getSelectedItemPosition());
                String message = readMessage(fld_message, type);
                int port = readNumber(layout.findViewById(R.id.fld_port), 65535);
                // Both the message and the port are read and marked before this test, so one tap
                // on Save shows both errors at once.
                if (message == null || port < 0) {
                    return false;
                }
                // The trigger is not checked; AutomationTest shows an empty trigger matching every
                // message.
                String trigger = ((EditText) layout.findViewById(R.id.fld_trigger)).getText().toString();
                // The port is stored as the parsed number's text, so a typed "05000" is kept as
                // "5000". The trigger's type comes from the second spinner.
                configAdmin.autoResp_list.add(new Autoresponse(type, message, String.valueOf(port),
                        Autoresponse.intToType(spn_trigger_type.getSelectedItemPosition()), trigger));
                return true;
            }
        });
    }

    private void openDialogAddAutosend() {
        final View layout = LayoutInflater.from(this).inflate(R.layout.dialog_autosend, null);
        openDialogForm(R.string.autosend_messages, layout, new FormAction() {
            @Override
            public boolean save() {
                EditText fld_message = layout.findViewById(R.id.fld_message);
                EditText fld_ip = layout.findViewById(R.id.fld_ip);
                Spinner spn_message_type = layout.findViewById(R.id.spn_message_type);
                Autoresponse.Type type = Autoresponse.intToType(spn_message_type.getSelectedItemPosition());
                String message = readMessage(fld_message, type);
                String ip = fld_ip.getText().toString().trim();
                // The address is checked first and returns at once, so port and seconds are only
                // marked once the address is valid.
                if (ip.equals("") || !ActivityMain.wifiAdmin.verifyAddress(ip)) {
                    fld_ip.setError(getString(R.string.ip_error));
                    return false;
                }
                int port = readNumber(layout.findViewById(R.id.fld_port), 65535);
                // Seconds may be any positive int; port is limited to 1 to 65535.
                int secs = readNumber(layout.findViewById(R.id.fld_secs), Integer.MAX_VALUE);
                if (message == null || port < 0 || secs < 0) {
                    return false;
                }
                configAdmin.newAutosend(message, String.valueOf(port), ip, secs, type);
                return true;
            }
        });
    }

    private void openDialogProfileSave() {
        final EditText fld_name = newField(R.string.name, InputType.TYPE_CLASS_TEXT);
        openDialogForm(R.string.profile_save, fld_name, new FormAction() {
            @Override
            public boolean save() {
                // The name is the file's name in filesDir/profiles.
                String name = fld_name.getText().toString().trim();
                // An empty name or one with a slash is refused, so the name stays a single file
                // inside the profiles folder.
                if (name.equals("") || name.contains("/")) {
                    fld_name.setError(getString(R.string.value_error));
                    return false;
                }
                File file = controller.saveProfile(name);
                // The toast reports success only when a file came back and exists; the form closes
                // in both cases.
                Toast.makeText(ActivityConfiguration.this, (file != null && file.exists()) ? R.string.profile_saved : R.string.profile_error, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    private void openDialogProfiles() {
        // listFiles gives null when the folder is missing, which the check below treats like an
        // empty folder.
        final File[] files = new File(getFilesDir(), "profiles").listFiles();
        if (files == null || files.length == 0) {
            Toast.makeText(this, R.string.profile_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // Sorting the files sorts them by path, so names show in alphabetical order and names[i]
        // matches files[i].
        Arrays.sort(files);
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            // Only a trailing ".xml" is removed: "home.xml" shows as home, "a.xml.bak" stays as it
            // is.
            names[i] = files[i].getName().replaceAll("\\.xml$", "");
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.profile_list)
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openDialogProfile(files[which]);
                    }
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    /**
     * Shows a saved profile's summary, with Load to apply it.
     */
    private void openDialogProfile(final File file) {
        new AlertDialog.Builder(this)
                .setTitle(file.getName().replaceAll("\\.xml$", ""))
                .setMessage(controller.readConfigProfile(file).toReadableString(this))
                .setPositiveButton(R.string.load, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        controller.loadProfile(file);
                        // Loading changes configAdmin's values, so the controls are repainted from
                        // it.
                        showValues();
                        Toast.makeText(ActivityConfiguration.this, R.string.profile_loaded, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    private interface FormAction {
        // Returns false to keep the form open, with the wrong field marked.
        boolean save();
    }

    /**
     * Builds a dialog around one field or an inflated layout and runs action.save on Save.
     */
    private void openDialogForm(int title, View layout, final FormAction action) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(title).setView(layout).setCancelable(true)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.close, null);
        final AlertDialog form = dialogBuilder.create();
        // show must come before getButton, which gives null until the dialog is shown.
        form.show();
        // As in the known remote editor, the form closes only on valid input.
        form.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replacing the button's click listener also replaces the dialog's own dismiss on
                // click, so only a true save closes the form.
                if (action.save()) {
                    form.dismiss();
                }
            }
        });
    }

    private EditText newField(int hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        // TYPE_CLASS_NUMBER asks the keyboard for digits only; parsing is still checked in
        // readNumber.
        field.setInputType(inputType);
        return field;
    }

    /**
     * The field's number from 1 to max, or -1 with the field marked.
     */
    private int readNumber(EditText field, int max) {
        try {
            // Trims first, so " 80 " gives 80. "abc" and values past int range such as
            // "99999999999" throw and end as -1.
            int value = Integer.parseInt(field.getText().toString().trim());
            // Zero and values above max are refused: with max 65535, "0" and "65536" both give -1.
            if (value > 0 && value <= max) {
                return value;
            }
        } catch (NumberFormatException e) {
        }
        field.setError(getString(R.string.value_error));
        return -1;
    }

    /**
     * The field's message when it is not empty and converts in the given type, or null with the
     * field marked.
     */
    private String readMessage(EditText field, Autoresponse.Type type) {
        String message = field.getText().toString();
        // Conversion follows the type, so the same text can pass as plain text and fail as hex.
        byte[] bytes = Autoresponse.msgToByte(message, type);
        if (bytes == null || bytes.length == 0) {
            // The error text names the expected form: hex, decimal (Ascii) or a general message
            // error.
            field.setError(getString(type == Autoresponse.Type.Hex ? R.string.message_error_hex
                    : (type == Autoresponse.Type.Ascii ? R.string.message_error_ascii : R.string.message_error)));
            return null;
        }
        return message;
    }
}
