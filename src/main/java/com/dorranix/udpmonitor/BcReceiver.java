/*
 * Turns broadcasts into actions on the running main activity, which it reaches through the static
 * ActivityMain.Padre. A connectivity change only asks the activity to refresh its network state.
 * The START, STOP and SEND actions act only when an activity exists and the intentComunicaction
 * setting loaded by ConfigAdmin is on. SEND converts the message extra, sends it through the
 * shared wifiAdmin, logs it to the controller and answers with a SENT or SENTERROR broadcast.
 */
package com.dorranix.udpmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.dorranix.udpmonitor.utils.ByteUtils;
import com.dorranix.udpmonitor.views.ActivityMain;

public class BcReceiver extends BroadcastReceiver {

    private static final String TAG = "BcReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if(intent == null || intent.getAction() == null) {
            return;
        }
        final String action = intent.getAction();
        // Null while no main activity instance is registered; every branch below checks it, so
        // intents arriving then are only logged.
        ActivityMain padre = ActivityMain.Padre;
        Log.d(TAG, String.format("Action received: %s", action));
        // Actions are matched with contains rather than equals, so any action string that includes
        // one of these names takes that branch.
        if (action.contains(ConnectivityManager.CONNECTIVITY_ACTION)) {
            Log.d(TAG, "Connectivity change");
            if(padre != null) {
                padre.networkStateChange();
            }
        } else if (action.contains("com.dorranix.udpmonitor.START")) {
            Log.d(TAG, "Start receiving");
            if(padre == null || !ActivityMain.configAdmin.intentComunicaction) {
                //No hacemos nada o no permitimos ejecutar comandos desde intet
            }else{
                try {
                    // The listening port is replaced only while no read thread is alive, so a
                    // running receiver keeps its current port.
                    if(ActivityMain.wifiAdmin.readThread == null || !ActivityMain.wifiAdmin.readThread.isAlive()) {
                        String port = intent.getStringExtra("port");
                        if(!port.isEmpty()){
                            //Actualizamos el puerto de escucha
                            padre.viewModel.setLocal_port(port);
                            padre.refreshIPsAndPorts();
                        }
                    }
                    // Any exception in this try block, including from the port update above, falls
                    // through to the activity's own startByIntent instead.
                    padre.controller.startByIntent();
                }catch (Exception e){
                    padre.startByIntent();
                }
                // Runs after either start path so the activity re-checks whether reading actually
                // began.
                padre.verifyReading();
            }
        } else if (action.contains("com.dorranix.udpmonitor.STOP")) {
            Log.d(TAG, "Stop receiving");
            if(padre == null || !ActivityMain.configAdmin.intentComunicaction) {

            }else{
                padre.controller.stopByIntent();
                padre.verifyReading();
            }
        } else if (action.contains("com.dorranix.udpmonitor.SEND")) {
            Log.d(TAG, "Iniciando envio de mensaje 1/2");
            if(padre == null || ActivityMain.wifiAdmin == null || !ActivityMain.configAdmin.intentComunicaction) {

            }else{
                Log.d(TAG, "Iniciando envio de mensaje 2/2");
                try {
                    String ip = intent.getStringExtra("ip");
                    String port = intent.getStringExtra("port");
                    String message = intent.getStringExtra("message");
                    String type = intent.getStringExtra("type");
                    Log.d(TAG, String.format("IP: %s, PORT: %s, MESSAGE: %s, TYPE: %s", ip, port, message, type));

                    // A missing or unknown type is treated as N, which asks msgToByte for neither
                    // hex nor ASCII conversion.
                    if(type == null || !(type.equals("A") || type.equals("H") || type.equals("N")) ){
                        type = "N";
                    }
                    byte[] msgBytes = ByteUtils.msgToByte(message, (type.equals("H")), (type.equals("A")));
                    // A null result means conversion failed; the error text picked here reaches
                    // the caller through the SENTERROR broadcast below.
                    if(msgBytes == null){
                        if(type.equals("H") || type.equals("A")) {
                            //No se puede convertir el texto al formato indicado
                            if(type.equals("H")) {
                                throw new Exception(context.getResources().getString(R.string.message_error_hex));
                            }else if(type.equals("A")){
                                throw new Exception(context.getResources().getString(R.string.message_error_ascii));
                            }
                        }else{
                            throw new Exception(context.getResources().getString(R.string.message_error));
                        }
                    }
                    ActivityMain.wifiAdmin.defineAddress("remoteHost", ip.toString());
                    // A port extra that is not a number, such as "abc", makes parseInt throw, and
                    // the catch answers with SENTERROR.
                    ActivityMain.wifiAdmin.createSendPaq(msgBytes, ActivityMain.wifiAdmin.remoteHost, Integer.parseInt(port.trim()));
                    // Slashes are stripped from the IP only for the log label, giving a form such
                    // as "host:5000" followed by the intents descriptor.
                    padre.controller.pushMessage(msgBytes, ip.replace("/", "") + ":" + port.trim() + " " + padre.getResources().getString(R.string.intents_message_descriptor), true);

                    //Enviamos el mensaje de vuelta al usuario, a fin de verificar si fue enviado
                    Intent returnIntent = new Intent();
                    returnIntent.setAction("com.dorranix.udpmonitor.SENT");
                    returnIntent.putExtra("response", "");
                    // The SENT reply carries an empty response; it is sent after the packet has
                    // been handed to wifiAdmin without an exception.
                    padre.sendBroadcast(returnIntent);
                }catch (Exception e){
                    Log.d(TAG, String.format("%s - %s", padre.getResources().getString(R.string.send_error), e.getMessage()));

                    Intent returnIntent = new Intent();
                    returnIntent.setAction("com.dorranix.udpmonitor.SENTERROR");
                    // The response text joins the send_error string and the exception message, so
                    // missing extras also yield an error reply here.
                    returnIntent.putExtra("response", padre.getResources().getString(R.string.send_error) + " - " + e.getMessage());
                    padre.sendBroadcast(returnIntent);
                }
            }
        } else {
            Log.d(TAG, String.format("No action found for %s", action));
        }
    }

}
