/*
 * Drives the main screen of a UDP send-and-receive tool. It builds the controls for local and
 * remote address, port and outgoing message, checks what the user typed and hands outgoing bytes
 * to MainController, and lists sent and received messages in a RecyclerView. The activity stores
 * itself in the static Padre field so that PlaceholderFragment, which inflates the layout, can
 * call back into defineElements; the widget fields stay null until that fragment has built its
 * view. Port and address edits pass through ActivityMainViewModel into the shared ConfigAdmin and
 * are saved at once, and whether WifiAdmin's read thread is alive decides if receiving is on. The
 * dialogs for saved remotes, editing one remote and sharing messages are each guarded by a boolean
 * flag, so at most one of each is open at a time.
 */
package com.dorranix.udpmonitor.views;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.udpmonitor.ConfigAdmin;
import com.dorranix.udpmonitor.MainApp;
import com.dorranix.udpmonitor.R;
import com.dorranix.udpmonitor.WifiAdmin;
import com.dorranix.udpmonitor.controllers.MainController;
import com.dorranix.udpmonitor.models.ActivityMainViewModel;
import com.dorranix.udpmonitor.utils.NetworkListener;

public class ActivityMain extends AppCompatActivity implements NetworkListener {

    /**
     * Static handle to the current activity instance, reassigned on every onCreate;
     * PlaceholderFragment reaches the widgets and the startup state through it.
     */
    public static ActivityMain Padre;
    /**
     * Mirrored in MainApp so that a recreated activity reuses the same object, and with it any
     * running read thread, instead of building a new one.
     */
    public static WifiAdmin wifiAdmin;
    /**
     * Mirrored in MainApp the same way; the known remotes, send modes and display flags read
     * throughout this class come from it.
     */
    public static ConfigAdmin configAdmin;
    private static final String VIEW_MODEL_KEY = "viewModel";
    public MainController controller;
    public ActivityMainViewModel viewModel;
    public MessagesAdapter messagesAdapter;
    /**
     * Set in initiateConfigClasses when receiving should begin at launch; PlaceholderFragment
     * reads and clears it once the receive button exists.
     */
    boolean doStartUpReceive = false;
    /**
     * Each of these three flags is true while its dialog is open and is reset in that dialog's
     * dismiss listener, so repeated taps cannot stack duplicate dialogs.
     */
    boolean dialogRemote = false;
    boolean dialogRemoteEdit = false;
    boolean dialogShare = false;
    /**
     * Kept so that row clicks inside RemotesAdapter can close the list dialog after a remote is
     * picked or the last one is deleted.
     */
    AlertDialog remotesDialog;
    RemotesAdapter remotesAdapter;

    TextView local_ip, send_msg_lbl;
    EditText local_port, remote_ip, remote_port, message, message_hex, message_ascii;
    Button btn_receive;
    ImageView btn_send, btn_remote;


    public RecyclerView lst_messages;
    RecyclerView lst_remotes;

    /**
     * Padre, controller and viewModel are set here because defineElements depends on all three
     * when the fragment builds its view. A fresh start creates new WifiAdmin and ConfigAdmin
     * objects. A recreation reuses the instances held in MainApp and passes them the new activity
     * through handleNewPadre, and creates a new one only if MainApp holds null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Padre = this;
        controller = new MainController(this);
        viewModel = new ActivityMainViewModel();

        // Keeps the soft keyboard hidden when the screen opens, even though several EditTexts can
        // take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if (savedInstanceState == null) {
            initiateConfigClasses();
        } else {
            wifiAdmin = MainApp.wifiAdmin;
            if (wifiAdmin == null) {
                wifiAdmin = new WifiAdmin(this);
                MainApp.wifiAdmin = wifiAdmin;
            } else {
                wifiAdmin.handleNewPadre(this);
            }

            configAdmin = MainApp.configAdmin;
            if (configAdmin == null) {
                configAdmin = new ConfigAdmin(this);
                MainApp.configAdmin = configAdmin;
            } else {
                configAdmin.handleNewPadre(this);
            }
        }
    }

    /**
     * Runs only on a fresh start. The fragment is added only here because on recreation the
     * fragment manager restores the one already attached, and adding it again would stack a second
     * copy. Startup receiving is deferred through doStartUpReceive because the receive button does
     * not exist yet, and it is skipped when a read thread is already alive.
     */
    public void initiateConfigClasses() {
        wifiAdmin = new WifiAdmin(this);
        MainApp.wifiAdmin = wifiAdmin;
        configAdmin = new ConfigAdmin(this);
        MainApp.configAdmin = configAdmin;

        getFragmentManager().beginTransaction().add(R.id.container, new PlaceholderFragment()).commit();
        if (configAdmin.startUpReceive) {
            if (wifiAdmin.readThread == null || !wifiAdmin.readThread.isAlive()) {
                doStartUpReceive = true;
            }
        }
    }

    /**
     * Re-reads the network state each time the screen returns, then marks the activity as visible
     * before clearing the controller's notifications.
     */
    @Override
    protected void onResume() {
        super.onResume();
        networkStateChange();
        controller.isActivityInForeground = true;
        controller.cancelNotificacions();
    }

    @Override
    public void onBackPressed() {
        // keep the app running in the background instead of closing it
        moveTaskToBack(true);
    }

    /**
     * isActivityInForeground is cleared here and set again in onResume, so it is true only between
     * those two callbacks.
     */
    @Override
    protected void onPause() {
        super.onPause();
        controller.isActivityInForeground = false;
    }

    /**
     * Only the plain message field is saved; the hex and ASCII fields are not stored here. The
     * message list and view model go in as Parcelables, so their types have to implement
     * Parcelable.
     */
    @Override
    protected void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);
        saveState.putString("MSGSEND", message.getText().toString());
        saveState.putParcelableArrayList("messages", controller.msgList);
        saveState.putParcelable(VIEW_MODEL_KEY, viewModel);
    }

    /**
     * Replaces controller.msgList and viewModel with the saved copies. The message adapter and
     * refreshIPsAndPorts read these references at call time, so later redraws show the restored
     * data.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        message.setText(savedState.getString("MSGSEND"));
        controller.msgList = savedState.getParcelableArrayList("messages");
        viewModel = savedState.getParcelable(VIEW_MODEL_KEY);
    }

    /**
     * Called by PlaceholderFragment with the fragment's root view. It binds every widget, fills
     * the address and port fields from ConfigAdmin, then attaches listeners. The text watchers are
     * attached after refreshIPsAndPorts, so this first fill does not trigger a save. Later
     * refreshes, such as picking a saved remote, do pass through the watchers and are saved.
     */
    public void defineElements(View itemV) {
        local_ip = itemV.findViewById(R.id.local_ip);
        local_port = itemV.findViewById(R.id.local_port);
        remote_ip = itemV.findViewById(R.id.remote_ip);
        remote_port = itemV.findViewById(R.id.remote_port);
        btn_receive = itemV.findViewById(R.id.btn_receive);
        btn_remote = itemV.findViewById(R.id.btn_remote);
        message = itemV.findViewById(R.id.message);
        message_hex = itemV.findViewById(R.id.message_hex);
        message_ascii = itemV.findViewById(R.id.message_ascii);
        btn_send = itemV.findViewById(R.id.btn_send);
        send_msg_lbl = itemV.findViewById(R.id.send_msg_lbl);
        lst_messages = itemV.findViewById(R.id.lst_messages);
        messagesAdapter = new MessagesAdapter();
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        lst_messages.setLayoutManager(layoutManager);
        lst_messages.setAdapter(messagesAdapter);

        viewModel.setLocal_port(configAdmin.local_port);
        viewModel.setRemote_ip(configAdmin.remote_ip);
        viewModel.setRemote_port(configAdmin.remote_port);
        refreshIPsAndPorts();

        // Each keystroke in the local port field is copied into the view model, then into
        // ConfigAdmin, and saved at once; nothing is checked here, so an empty or partial value is
        // stored as typed.
        local_port.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                viewModel.setLocal_port(local_port.getText().toString());
                configAdmin.local_port = viewModel.getLocal_port();
                configAdmin.saveConfiguration();
            }
        });

        // Same write-through path for the remote port; sendMessage later rejects an empty or zero
        // value.
        remote_port.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                viewModel.setRemote_port(remote_port.getText().toString());
                configAdmin.remote_port = viewModel.getRemote_port();
                configAdmin.saveConfiguration();
            }
        });

        // Same write-through path for the remote address; its format is checked only when sending.
        remote_ip.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                viewModel.setRemote_ip(remote_ip.getText().toString());
                configAdmin.remote_ip = viewModel.getRemote_ip();
                configAdmin.saveConfiguration();
            }
        });

        btn_receive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                receiveToogle();
            }
        });

        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });

        btn_remote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDialogKnownRemotes();
            }
        });

        // A long press shows a hint toast instead of opening the dialog, and returning true
        // consumes the press so the normal click does not also fire.
        btn_remote.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showToast(R.string.remote_hint, Toast.LENGTH_SHORT);
                return true;
            }
        });

        // Applies the current send mode to the message fields before the screen is first shown.
        checkSendMsgType();

    }

    /**
     * Shows exactly one of the three message inputs. With neither mode set, the plain field is
     * used and the label is hidden. Otherwise the label is shown and hex wins over ASCII, so with
     * both flags true only the hex field appears.
     */
    public void checkSendMsgType() {
        if (!configAdmin.hex_send && !configAdmin.ascii_send) {
            send_msg_lbl.setVisibility(View.GONE);
            message.setVisibility(View.VISIBLE);
            message_hex.setVisibility(View.GONE);
            message_ascii.setVisibility(View.GONE);
        } else {
            send_msg_lbl.setVisibility(View.VISIBLE);
            message.setVisibility(View.GONE);
            if (configAdmin.hex_send) {
                send_msg_lbl.setText(R.string.txt_hex);
                message_hex.setVisibility(View.VISIBLE);
                message_ascii.setVisibility(View.GONE);
            } else if (configAdmin.ascii_send) {
                send_msg_lbl.setText(R.string.txt_ascii);
                message_hex.setVisibility(View.GONE);
                message_ascii.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Pushes the view model's values into the four fields. Three of them have text watchers, so
     * this also writes the port and remote values back into ConfigAdmin and saves them.
     */
    public void refreshIPsAndPorts() {
        local_ip.setText(viewModel.getLocal_ip());
        local_port.setText(viewModel.getLocal_port());
        remote_ip.setText(viewModel.getRemote_ip());
        remote_port.setText(viewModel.getRemote_port());
    }

    /**
     * duration is passed straight to Toast, either LENGTH_SHORT or LENGTH_LONG.
     */
    public void showToast(String text, int duration) {
        Toast toast = Toast.makeText(this, text, duration);
        toast.show();
    }

    /**
     * Overload that takes a string resource id instead of text.
     */
    public void showToast(int textId, int duration) {
        Toast toast = Toast.makeText(this, textId, duration);
        toast.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    /**
     * Settings and About open their own activities. Close calls finish(), unlike the back key,
     * which only sends the task to the background. Clear empties the controller's message list in
     * place and redraws the list. Share opens the share dialog with position -1, while
     * long-pressing a message passes that message's position.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent i = new Intent(this, ActivityConfiguration.class);
            startActivity(i);

            return true;
        } else if (id == R.id.action_close) {
            finish();
            return true;
        } else if (id == R.id.action_suport) {
            openDialogSupport();
            return true;
        } else if (id == R.id.action_rate) {
            //open the store page of the app
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_about) {
            Intent i = new Intent(this, ActivityAbout.class);
            startActivity(i);
            return true;
        } else if (id == R.id.action_clear) {
            controller.msgList.clear();
            messagesAdapter.notifyData();
            return true;
        } else if (id == R.id.action_share) {
            openDialogShare(getString(R.string.share_messages_title), -1);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing while wifiAdmin is null. Without a connection it shows the no-connection text,
     * stops the read thread and disables receiving. With a connection it stores and shows the
     * local address and enables the controls again.
     */
    public void networkStateChange() {
        if (wifiAdmin != null) {
            if (!wifiAdmin.verifyConn()) {
                local_ip.setText(R.string.no_conn);
                wifiAdmin.stopReadingThread();
                dis_enableElements(false);
                return;
            }

            viewModel.setLocal_ip(wifiAdmin.getLocalIP().toString());
            local_ip.setText(viewModel.getLocal_ip());
            dis_enableElements(true);
        }
    }

    /**
     * The receive button follows b directly, while local_port is first set by verifyReading. When
     * b is false the port is then forced off, so this order makes disabling win over whatever
     * verifyReading chose.
     */
    public void dis_enableElements(boolean b) {
        btn_receive.setEnabled(b);
        verifyReading();
        if (!b) {
            local_port.setEnabled(b);
        }
    }

    /**
     * The button label and the local port lock follow the read thread: while it is alive the
     * button reads stop and the port cannot be edited, so the port in use cannot change
     * mid-receive.
     */
    public void verifyReading() {
        if (wifiAdmin.readThread != null && wifiAdmin.readThread.isAlive()) {
            btn_receive.setText(R.string.stop);
            local_port.setEnabled(false);
        } else {
            btn_receive.setText(R.string.start);
            local_port.setEnabled(true);
        }
    }

    /**
     * Lets the controller start or stop receiving, then sets the button from the thread's actual
     * state rather than assuming the toggle took effect.
     */
    public void receiveToogle() {
        controller.receiveToogle();
        verifyReading();

    }

    /**
     * Checks run in a fixed order and stop at the first failure, which gets focus: the message
     * text for the active mode, then the remote port, then the remote address, then the byte
     * conversion. Only when all pass are the bytes sent, pushed into the message list and the
     * remote stored as known.
     */
    public void sendMessage() {
        if (!configAdmin.hex_send && !configAdmin.ascii_send && message.getText().toString().equals("")) {
            message.requestFocus();
            return;
        }
        if (configAdmin.hex_send && message_hex.getText().toString().equals("")) {
            message_hex.requestFocus();
            return;
        }
        if (configAdmin.ascii_send && message_ascii.getText().toString().equals("")) {
            message_ascii.requestFocus();
            return;
        }

        // The text is parsed only after the trimmed value is known to be non-empty, and a port of
        // zero is rejected.
        if (viewModel.getRemote_port().trim().equals("") || Integer.parseInt(viewModel.getRemote_port().trim()) == 0) {
            remote_port.setError(getResources().getString(R.string.port_error));
            remote_port.requestFocus();
            return;
        } else {
            remote_port.setError(null);
        }

        // A false result from wifiAdmin.defineAddress, called with the label remoteHost, is shown
        // as an invalid address.
        if (viewModel.getRemote_ip().trim().equals("") || !wifiAdmin.defineAddress("remoteHost", viewModel.getRemote_ip())) {
            remote_ip.setError(getResources().getString(R.string.ip_error));
            remote_ip.requestFocus();
            return;
        } else {
            remote_ip.setError(null);
        }

        // Picks the text with the same precedence as checkSendMsgType: plain when no mode is set,
        // otherwise hex before ASCII.
        String msgtosend = "";
        if (!configAdmin.hex_send && !configAdmin.ascii_send) {
            msgtosend = message.getText().toString();
        } else if (configAdmin.hex_send) {
            msgtosend = message_hex.getText().toString();
        } else if (configAdmin.ascii_send) {
            msgtosend = message_ascii.getText().toString();
        }

        // A null result from msgToByte means the text could not be converted, and the matching
        // error goes on whichever field was used.
        byte[] sendBytes = controller.msgToByte(msgtosend);
        if (sendBytes == null) {
            if (!configAdmin.hex_send && !configAdmin.ascii_send) {
                message.setError(getResources().getString(R.string.message_error));
                message.requestFocus();
            } else if (configAdmin.hex_send) {
                message_hex.setError(getResources().getString(R.string.message_error_hex));
                message_hex.requestFocus();
            } else if (configAdmin.ascii_send) {
                message_ascii.setError(getResources().getString(R.string.message_error_ascii));
                message_ascii.requestFocus();
            }
            return;
        }

        // Clears all three errors, because an earlier failure may have been flagged on a field
        // that is now hidden.
        message.setError(null);
        message_hex.setError(null);
        message_ascii.setError(null);

        controller.sendMessage(sendBytes, viewModel.getRemote_ip(), Integer.parseInt(viewModel.getRemote_port().trim()));
        // The list label strips every slash from the address, so a value such as /host with port
        // 5000 is shown as host:5000.
        controller.pushMessage(sendBytes, viewModel.getRemote_ip().replace("/", "") + ":" + viewModel.getRemote_port(), true);
        // With clearMsg set, all three inputs are emptied, not only the visible one.
        if (configAdmin.clearMsg) {
            message.setText("");
            message_hex.setText("");
            message_ascii.setText("");
        }

        // Reached only after a send that passed every check; the address and port are stored
        // trimmed.
        configAdmin.addKnownRemote(viewModel.getRemote_ip().trim(), viewModel.getRemote_port().trim());
    }


    /**
     * Text arrivals are turned into bytes with String.getBytes, which uses the platform default
     * charset, and then follow the same path as byte arrivals.
     */
    @Override
    public void onMessageArrived(String fromAddress, String fromPort, String msg) {
        //convert to byte[]
        controller.receiveMessage(fromAddress, fromPort, msg.getBytes());
    }

    @Override
    public void onMessageArrived(String fromAddress, String fromPort, byte[] msg) {
        controller.receiveMessage(fromAddress, fromPort, msg);
    }

    /**
     * Forces a full redraw of the message list after the controller changes it.
     */
    public void changeMesageView() {
        messagesAdapter.notifyData();
    }

    public void startByIntent() {
        controller.startByIntent();
    }

    /**
     * The positive button opens the app's store page in a new task; the negative one only cancels
     * the dialog.
     */
    public void openDialogSupport() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.action_support);
        dialogBuilder.setMessage(R.string.support_desc);
        dialogBuilder.setPositiveButton(R.string.action_rate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //open the store page of the app
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        dialogBuilder.create().show();
    }

    /**
     * An empty list shows a toast and opens nothing. The adapter and RecyclerView are rebuilt each
     * time the dialog opens, and the dialog is kept in remotesDialog so that rows can close it.
     */
    public void openDialogKnownRemotes() {
        if (configAdmin.knownRemotes.size() <= 0) {
            showToast(this.getResources().getString(R.string.remote_empty), Toast.LENGTH_LONG);
            return;
        }
        if (dialogRemote) {
            return;
        }
        dialogRemote = true;

        // Inflated with a null parent because the dialog supplies the container once the view is
        // set on the builder.
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_remotes, null);

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(layout);
        lst_remotes = layout.findViewById(R.id.lst_remotes);
        remotesAdapter = new RemotesAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        lst_remotes.setLayoutManager(layoutManager);
        lst_remotes.setAdapter(remotesAdapter);
        dialogBuilder.setCancelable(true).setNegativeButton(R.string.close,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        remotesDialog = dialogBuilder.create();
        remotesDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogRemote = false;
            }
        });

        remotesDialog.show();
    }

    /**
     * position is the index into configAdmin.knownRemotes and is passed to editKnownRemote
     * unchanged.
     */
    public void openDialogKnownRemotesEdit(int position, String address, String port, String name) {
        if (dialogRemoteEdit) {
            return;
        }
        dialogRemoteEdit = true;

        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_remote_edit, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(layout);
        final EditText fld_name = layout.findViewById(R.id.fld_name);
        final EditText fld_ip = layout.findViewById(R.id.fld_ip);
        final EditText fld_port = layout.findViewById(R.id.fld_port);


        fld_name.setText(name);
        fld_ip.setText(address);
        fld_port.setText(port);

        // The Save button gets a null listener here, and its real listener is attached after
        // show(). AlertDialog closes itself on any built-in button press, and getButton only
        // returns the button once the dialog is shown, so this lets invalid input keep the form
        // open.
        dialogBuilder.setCancelable(true).setPositiveButton(R.string.save,
                null).setNegativeButton(R.string.close,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }

                });

        final AlertDialog editForm = dialogBuilder.create();
        editForm.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogRemoteEdit = false;
            }
        });

        editForm.show();

        //custom definition so the dialog only closes on valid input
        editForm.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address has to be non-blank and accepted by wifiAdmin.verifyAddress; the
                // check uses the untrimmed text, while the saved value is trimmed.
                if (fld_ip.getText().toString().trim().equals("") || !wifiAdmin.verifyAddress(fld_ip.getText().toString())) {
                    fld_ip.setError(getResources().getString(R.string.ip_error));
                    fld_ip.requestFocus();
                    return;
                } else {
                    fld_ip.setError(null);
                }

                // Same port rule as sendMessage: not empty and not zero.
                if (fld_port.getText().toString().trim().equals("") || Integer.parseInt(fld_port.getText().toString().trim()) == 0) {
                    fld_port.setError(getResources().getString(R.string.port_error));
                    fld_port.requestFocus();
                    return;
                } else {
                    fld_port.setError(null);
                }
                configAdmin.editKnownRemote(position, fld_ip.getText().toString().trim(), fld_port.getText().toString().trim(), fld_name.getText().toString().trim());
                // The whole remote list is redrawn because adding or removing a name changes the
                // row's view type.
                remotesAdapter.notifyData();
                editForm.dismiss();
            }
        });

    }

    /**
     * Serves both the whole list, from the menu with position -1, and a single message, from a
     * long press with its position; the position goes unchanged to controller.getShareMessages.
     * The include-meta switch starts from ConfigAdmin and saves each change at once, and both
     * actions read the switch when clicked.
     */
    public void openDialogShare(final String title, final int position) {
        if (dialogShare) {
            return;
        }
        dialogShare = true;
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_share, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(layout);
        final Switch chk_include_meta = layout.findViewById(R.id.chk_include_meta);
        TextView lbl_share_title = layout.findViewById(R.id.lbl_share_title);
        LinearLayout btn_share = layout.findViewById(R.id.btn_share);
        LinearLayout btn_copy = layout.findViewById(R.id.btn_copy);

        lbl_share_title.setText(title);
        chk_include_meta.setChecked(configAdmin.shareMessagesWithMeta);
        chk_include_meta.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                configAdmin.shareMessagesWithMeta = isChecked;
                configAdmin.saveConfiguration();
            }
        });

        // The dialog has no built-in buttons; the share and copy rows from the layout close it
        // themselves.
        dialogBuilder.setCancelable(true);

        final AlertDialog shareDialog = dialogBuilder.create();
        shareDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogShare = false;
            }
        });

        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String msgToShare = controller.getShareMessages(position, chk_include_meta.isChecked());
                shareMessage(title, msgToShare);
                shareDialog.dismiss();
            }
        });

        btn_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String msgToShare = controller.getShareMessages(position, chk_include_meta.isChecked());
                copyMessage(msgToShare);
                shareDialog.dismiss();
            }
        });

        shareDialog.show();

    }

    /**
     * The chooser is started only when some app can handle a plain-text send, so nothing is
     * launched when no app matches.
     */
    private void shareMessage(String title, String msg) {
        Intent actionIntent = new Intent();
        actionIntent.setAction(Intent.ACTION_SEND);
        actionIntent.setType("text/plain");
        actionIntent.putExtra(Intent.EXTRA_TEXT, msg);
        Intent chooser = Intent.createChooser(actionIntent, title);

        if (actionIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(chooser);
        }
    }

    /**
     * Puts the text on the clipboard as plain text labelled UDP Message and confirms with a short
     * toast.
     */
    private void copyMessage(String msg) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("UDP Message", msg);
        clipboard.setPrimaryClip(clip);

        showToast(R.string.share_copied, Toast.LENGTH_SHORT);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        /**
         * Inflates the main layout and passes it to the activity through the static Padre, because
         * this static nested class holds no reference to its host. A pending startup receive is
         * cleared before toggling, so it runs only once and only after the receive button exists.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_activity_main, container, false);
            Padre.defineElements(rootView);
            if (Padre.doStartUpReceive) {
                Padre.doStartUpReceive = false;
                Padre.receiveToogle();
            }

            return rootView;
        }
    }

    /**
     * Lists configAdmin.knownRemotes, whose entries are string arrays with the address at index 0,
     * the port at index 1 and an optional name at index 2. Rows with a non-blank name use a layout
     * that also shows the name.
     */
    public class RemotesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_ITEM_FULL = 1;

        public RemotesAdapter() {

        }

        /**
         * For example, {addr, "9000"} and {addr, "9000", " "} get the plain row, while {addr,
         * "9000", "Lab"} gets the named row.
         */
        @Override
        public int getItemViewType(int position) {
            if ((configAdmin.knownRemotes.get(position).length > 2)
                    && (configAdmin.knownRemotes.get(position)[2].trim().length() > 0)) {
                return VIEW_TYPE_ITEM_FULL;
            } else {
                return VIEW_TYPE_ITEM;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
            if (viewType == VIEW_TYPE_ITEM) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_remote, parent, false);
                return new ItemViewHolder(v);
            } else if (viewType == VIEW_TYPE_ITEM_FULL) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_remote_full, parent, false);
                return new ItemFullViewHolder(v);
            }
            // Not reached, since getItemViewType only returns the two types handled above.
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof ItemViewHolder) {
                ItemViewHolder itemView = (ItemViewHolder) holder;

                // Rows join address and port with a spaced colon, for example host : 9000.
                itemView.lbl_address.setText(configAdmin.knownRemotes.get(position)[0] + " : " + configAdmin.knownRemotes.get(position)[1]);

                // Tapping a row loads its address and port into the view model and fields, which
                // the text watchers then save, and closes the dialog.
                itemView.lay_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewModel.setRemote_ip(configAdmin.knownRemotes.get(position)[0]);
                        viewModel.setRemote_port(configAdmin.knownRemotes.get(position)[1]);
                        refreshIPsAndPorts();
                        remotesDialog.dismiss();
                    }
                });
                // Unnamed rows open the editor with an empty name.
                itemView.btn_edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openDialogKnownRemotesEdit(
                                position,
                                configAdmin.knownRemotes.get(position)[0],
                                configAdmin.knownRemotes.get(position)[1],
                                "");
                    }
                });
                itemView.btn_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Listeners capture the position they were bound with. After a removal,
                        // the range change rebinds the rows that follow so their listeners get the
                        // shifted indices; without it, a later tap could act on the wrong remote.
                        // The dialog closes once the last remote is gone.
                        if (configAdmin.removeKnownRemote(position)) {
                            notifyItemRemoved(position);
                            notifyItemRangeChanged(position, getItemCount());
                        }
                        if (configAdmin.knownRemotes.size() <= 0) {
                            remotesDialog.dismiss();
                        }

                    }
                });

            } else if (holder instanceof ItemFullViewHolder) {
                ItemFullViewHolder itemView = (ItemFullViewHolder) holder;
                // Named rows show the name from index 2 above the address line.
                itemView.lbl_name.setText(configAdmin.knownRemotes.get(position)[2]);
                itemView.lbl_address.setText(configAdmin.knownRemotes.get(position)[0] + " : " + configAdmin.knownRemotes.get(position)[1]);

                itemView.lay_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewModel.setRemote_ip(configAdmin.knownRemotes.get(position)[0]);
                        viewModel.setRemote_port(configAdmin.knownRemotes.get(position)[1]);
                        refreshIPsAndPorts();
                        remotesDialog.dismiss();
                    }
                });

                itemView.btn_edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Named rows pass their stored name into the editor so it can be changed
                        // or cleared.
                        openDialogKnownRemotesEdit(
                                position,
                                configAdmin.knownRemotes.get(position)[0],
                                configAdmin.knownRemotes.get(position)[1],
                                configAdmin.knownRemotes.get(position)[2]);
                    }
                });

                itemView.btn_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (configAdmin.removeKnownRemote(position)) {
                            notifyItemRemoved(position);
                            notifyItemRangeChanged(position, getItemCount());
                        }
                        if (configAdmin.knownRemotes.size() <= 0) {
                            remotesDialog.dismiss();
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return configAdmin.knownRemotes.size();
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout lay_item;
            public TextView lbl_address;
            public ImageView btn_edit, btn_delete;

            public ItemViewHolder(View view) {
                super(view);
                lay_item = view.findViewById(R.id.lay_item);
                lbl_address = view.findViewById(R.id.lbl_address);
                btn_edit = view.findViewById(R.id.btn_edit);
                btn_delete = view.findViewById(R.id.btn_delete);
            }
        }

        public class ItemFullViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout lay_item;
            public TextView lbl_name, lbl_address;
            public ImageView btn_edit, btn_delete;

            public ItemFullViewHolder(View view) {
                super(view);
                lay_item = view.findViewById(R.id.lay_item);
                lbl_name = view.findViewById(R.id.lbl_name);
                lbl_address = view.findViewById(R.id.lbl_address);
                btn_edit = view.findViewById(R.id.btn_edit);
                btn_delete = view.findViewById(R.id.btn_delete);
            }
        }

        /**
         * Full redraw used after an edit, where a row may change view type.
         */
        public void notifyData() {
            notifyDataSetChanged();
        }

    }

    /**
     * Shows controller.msgList either as plain text rows or, when showAsChat is set, as chat
     * bubbles split by each message's outgoing flag.
     */
    public class MessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int VIEW_TYPE_ITEM_TEXT = 0;
        private final int VIEW_TYPE_ITEM_OUT = 1;
        private final int VIEW_TYPE_ITEM_IN = 2;

        /**
         * Item ids are set equal to positions in getItemId, so an id follows a slot in the list
         * rather than a particular message.
         */
        public MessagesAdapter() {
            setHasStableIds(true);
        }

        @Override
        public int getItemViewType(int position) {
            // The layout is chosen from ConfigAdmin at bind time; rows already bound keep their
            // old type until the list is redrawn.
            if (configAdmin.showAsChat) {
                return (controller.msgList.get(position).outgoing) ? VIEW_TYPE_ITEM_OUT : VIEW_TYPE_ITEM_IN;
            } else {
                return VIEW_TYPE_ITEM_TEXT;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
            if (viewType == VIEW_TYPE_ITEM_TEXT) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.msg_text, parent, false);
                return new ItemTextHolder(v);
            } else if (viewType == VIEW_TYPE_ITEM_OUT) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.msg_outgoing, parent, false);
                return new ItemChatOutHolder(v);
            } else if (viewType == VIEW_TYPE_ITEM_IN) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.msg_incoming, parent, false);
                return new ItemChatInHolder(v);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // Every row type gets its body text from the controller. Plain rows take their header
            // from getStringMessageMeta, and chat rows take theirs from the message's headder and
            // fecha fields.
            String msgData = controller.getFormattedMessage(position);

            if (holder instanceof ItemTextHolder) {
                ItemTextHolder itemView = (ItemTextHolder) holder;
                itemView.lbl_head.setText(controller.getStringMessageMeta(position));
                itemView.lbl_msg.setText(msgData);
                // Long-pressing any row opens the share dialog for that single message, passing
                // its position.
                itemView.msg_layout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        openDialogShare(getString(R.string.share_message_title), position);
                        return true;
                    }
                });
            } else if (holder instanceof ItemChatInHolder) {
                ItemChatInHolder itemView = (ItemChatInHolder) holder;
                itemView.title.setText(controller.msgList.get(position).headder);
                itemView.message.setText(msgData);
                itemView.date.setText(controller.msgList.get(position).fecha);

                itemView.msg_layout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        openDialogShare(getString(R.string.share_message_title), position);
                        return true;
                    }
                });

            } else if (holder instanceof ItemChatOutHolder) {
                ItemChatOutHolder itemView = (ItemChatOutHolder) holder;
                itemView.title.setText(controller.msgList.get(position).headder);
                itemView.message.setText(msgData);
                itemView.date.setText(controller.msgList.get(position).fecha);

                itemView.msg_layout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        openDialogShare(getString(R.string.share_message_title), position);
                        return true;
                    }
                });

            }
            // Runs after the type-specific binding. Both chat holders share the ItemChatHolder
            // fields, and includeMessageMeta shows or hides the title, date and direction icon
            // together. Plain text rows always keep their header.
            if(holder instanceof ItemChatHolder){
                ItemChatHolder itemView = (ItemChatHolder) holder;
                itemView.title.setVisibility(configAdmin.includeMessageMeta ? View.VISIBLE : View.GONE);
                itemView.date.setVisibility(configAdmin.includeMessageMeta ? View.VISIBLE : View.GONE);
                itemView.img_dir.setVisibility(configAdmin.includeMessageMeta ? View.VISIBLE : View.GONE);
            }

        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return controller.msgList.size();
        }

        public class ItemTextHolder extends RecyclerView.ViewHolder {
            /**
             * Field initializers run after super(view), so itemView is already set when this
             * lookup happens.
             */
            public LinearLayout msg_layout = itemView.findViewById(R.id.msg_layout);
            public TextView lbl_head, lbl_msg;

            public ItemTextHolder(View view) {
                super(view);
                lbl_head = view.findViewById(R.id.lbl_head);
                lbl_msg = view.findViewById(R.id.lbl_msg);
            }
        }

        // Inner _base class_ holder to have common fields for both
        // Incoming and Outgoing chat items
        public abstract class ItemChatHolder extends RecyclerView.ViewHolder {

            /**
             * These lookups also run after the base constructor has set itemView; both chat
             * layouts need all five ids, or the fields stay null.
             */
            public LinearLayout msg_layout = itemView.findViewById(R.id.msg_layout);
            public TextView title = itemView.findViewById(R.id.title);
            public TextView message = itemView.findViewById(R.id.message);
            public TextView date = itemView.findViewById(R.id.date);
            public ImageView img_dir = itemView.findViewById(R.id.img_dir);

            public ItemChatHolder(View view) {
                super(view);
            }
        }

        // Incoming/Outgoing holders
        public class ItemChatInHolder extends ItemChatHolder {
            /**
             * The two subclasses add nothing; they let onBindViewHolder tell incoming from
             * outgoing holders by type.
             */
            public ItemChatInHolder(View itemView) {
                super(itemView);
            }
        }

        public class ItemChatOutHolder extends ItemChatHolder {
            public ItemChatOutHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * Full redraw used after the list is cleared and by changeMesageView.
         */
        public void notifyData() {
            notifyDataSetChanged();
        }

    }

}
