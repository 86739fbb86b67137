/*
 * Applies and persists settings held in the static ActivityMain.configAdmin for the configuration
 * screen. setBufferSize stores the new size, saves the configuration and, only if a reading thread
 * is alive, restarts that thread so the listener is rebound. saveProfile copies the current
 * settings into a Profile and writes its toFileString XML to profiles/<name>.xml under the app's
 * files directory, replacing any file of that name. loadProfile goes the other way:
 * readConfigProfile parses such a file into a Profile with an XmlPullParser, and its values are
 * then copied back into configAdmin.
 */
package com.dorranix.udpmonitor.controllers;

import android.widget.Toast;

import com.dorranix.udpmonitor.R;
import com.dorranix.udpmonitor.models.Autoresponse;
import com.dorranix.udpmonitor.models.Autosend;
import com.dorranix.udpmonitor.models.Profile;
import com.dorranix.udpmonitor.views.ActivityConfiguration;
import com.dorranix.udpmonitor.views.ActivityMain;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 *
 * This class  manage pre-sessions, you can load config profiles from here
 * also save actual settings when necessary
 *
 */
public class ConfigurationController {
    /**
     * view supplies resource strings; padre shows toasts and provides the files directory.
     */
    ActivityConfiguration view;
    ActivityMain padre;

    public ConfigurationController(ActivityConfiguration view, ActivityMain parent) {
        this.view = view;
        this.padre = parent;
    }

    public void setBufferSize(int size) {
        ActivityMain.configAdmin.buffer_size = size;

        ActivityMain.configAdmin.saveConfiguration();
        padre.showToast(view.getResources().getString(R.string.set_buffer_size_set), Toast.LENGTH_SHORT);

        // The restart happens only when a thread is running. Stopping closes the listener, and
        // starting binds a new one to the local port taken from the view model; then verifyReading
        // runs and the user is told of the restart.
        if(ActivityMain.wifiAdmin.readThread != null && ActivityMain.wifiAdmin.readThread.isAlive()) {
            ActivityMain.wifiAdmin.stopReadingThread();
            ActivityMain.wifiAdmin.startReadingThread();

            padre.verifyReading();

            padre.showToast(view.getResources().getString(R.string.set_buffer_size_restarted), Toast.LENGTH_SHORT);
        }
    }

    public File saveProfile(String profileName) {
        // For example, profileName "lab" gives files/profiles/lab.xml; mkdirs changes nothing when
        // the directory already exists.
        File dir = new File(padre.getFilesDir(), "profiles");
        dir.mkdirs();
        File file = new File(dir, profileName+".xml");

        // si existe el perfil con ese nombre eliminalo
        if(file.exists()) {
            file.delete();
        }

        // en todo caso cargar el perfil en un nuevo perfil
        Profile newProfile = new Profile();

        // Fields are copied by assignment, so the lists in newProfile are the same objects
        // configAdmin holds, not copies.
        newProfile.buffer_size = ActivityMain.configAdmin.buffer_size;
        newProfile.avoidIps = ActivityMain.configAdmin.avoidIps;
        newProfile.avoidIps_list = ActivityMain.configAdmin.avoidIps_list;
        newProfile.autoResp = ActivityMain.configAdmin.autoResp;
        newProfile.autoResp_list = ActivityMain.configAdmin.autoResp_list;
        newProfile.autoRespAvoidIps = ActivityMain.configAdmin.autoRespAvoidIps;
        newProfile.autoRespAvoidIps_list = ActivityMain.configAdmin.autoRespAvoidIps_list;
        newProfile.autoSend = ActivityMain.configAdmin.autoSend;
        newProfile.autoSend_list = ActivityMain.configAdmin.autoSend_list;

        // generar el xml según la estructura del perfil
        String profile = newProfile.toFileString();
        // The file was deleted above, so createNewFile normally runs here; the method returns null
        // only when writing fails.
        boolean exists = (file.exists()) ? true : false;
        if (!exists) {
            try{
                exists = file.createNewFile();
            } catch( Exception e) {}
        }
        // escribir el contenido al archivo
        if (exists){
            // try-with-resources closes the stream; getBytes uses the platform default charset.
            try (OutputStream output = new FileOutputStream(file)) {
                output.write(profile.getBytes());
            } catch (IOException e) {
                return null;
            }
        }

        return file;
    }

    /**
     * desactivaAutosendAll runs before autoSend_list is cleared, while the old entries are still
     * in it. The buffer size goes through setBufferSize, which also saves the configuration and
     * may restart the reader. Autosends are re-created through newAutosend rather than assigned,
     * so each entry passes through configAdmin's own creation path.
     */
    public void loadProfile(File profile) {
        Profile loadProfile = readConfigProfile(profile);

        // cargar
        ActivityMain.configAdmin.desactivaAutosendAll();

        setBufferSize(loadProfile.buffer_size);
        // Each clear() empties the existing list object before the field is pointed at the
        // profile's list.
        ActivityMain.configAdmin.avoidIps_list.clear();
        ActivityMain.configAdmin.avoidIps = loadProfile.avoidIps;
        ActivityMain.configAdmin.avoidIps_list = loadProfile.avoidIps_list;
        ActivityMain.configAdmin.autoResp_list.clear();
        ActivityMain.configAdmin.autoResp = loadProfile.autoResp;
        ActivityMain.configAdmin.autoResp_list = loadProfile.autoResp_list;
        ActivityMain.configAdmin.autoRespAvoidIps_list.clear();
        ActivityMain.configAdmin.autoRespAvoidIps = loadProfile.autoRespAvoidIps;
        ActivityMain.configAdmin.autoRespAvoidIps_list = loadProfile.autoRespAvoidIps_list;
        ActivityMain.configAdmin.autoSend_list.clear();
        ActivityMain.configAdmin.autoSend = loadProfile.autoSend;

        for(Autosend item : loadProfile.autoSend_list) {
            ActivityMain.configAdmin.newAutosend(item.message, item.port, item.ip, item.secs, item.type);
        }
    }

    /**
     * Any failure shows a toast and returns the Profile built here; a parse error is thrown before
     * the assignment, so the caller receives that default Profile.
     */
    public Profile readConfigProfile(File configProfile) {
        Profile profile = new Profile();

        try (FileInputStream inStream = new FileInputStream(configProfile)) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();

            // With namespaces off, getName returns tag names exactly as written, prefixes
            // included.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

            // A null encoding lets the parser detect it from the XML declaration.
            parser.setInput(inStream, null);

            profile = parseXML(parser);
        } catch (XmlPullParserException e) {
            padre.showToast("Parser Error: "+e.getMessage(), Toast.LENGTH_LONG);
        } catch (Exception e) {
            padre.showToast("SError: "+e.getMessage(), Toast.LENGTH_LONG);
        }

        return profile;
    }

    // metodo principal de analizacion de xml
    private Profile parseXML(XmlPullParser parser) throws XmlPullParserException,IOException {
        // Works in a single pass over parser events. Scalar tags are read with nextText, which
        // leaves the parser on their own END_TAG, so the next() below steps past it. Only the
        // container tags auto_response and auto_send reach the END_TAG case, where the item filled
        // from their children is appended. A value that fails parseInt throws a
        // NumberFormatException out to readConfigProfile.
        int eventType = parser.getEventType();
        Profile item = new Profile();
        // auxiliar que almacenara cada autorespuesta individual (la cual se insertara posteriormente al item)
        Autoresponse autoRespItem = new Autoresponse(Autoresponse.Type.Normal,"",
                "",Autoresponse.Type.Normal,"");
        // de la misma manera almacena cada autoenvio individual
        Autosend autoSendItem = new Autosend();

        while (eventType != XmlPullParser.END_DOCUMENT){
            String name = null;
            switch (eventType){
                case XmlPullParser.START_TAG:
                    name = parser.getName();

                    if (name.equals("buffer_size")) {
                        item.buffer_size = Integer.parseInt(parser.nextText());
                    } else if (name.equals("avoidIps")) {
                        // A flag is true only for the exact text "1"; "true" and "0" both give
                        // false.
                        item.avoidIps = parser.nextText().equals("1") ? true : false;
                    } else if (name.equals("avoid_ip")) {
                        item.avoidIps_list.add(parser.nextText());
                    } else if (name.equals("autoResp")) {
                        item.autoResp = parser.nextText().equals("1") ? true : false;
                    } else if (name.equals("auto_response")) {
                        // Making a new object at each auto_response start keeps the children of
                        // one entry from overwriting the previous entry already added to the list.
                        autoRespItem = new Autoresponse(Autoresponse.Type.Normal,"",
                                "",Autoresponse.Type.Normal,"");
                    } else if (name.equals("autoresp_msg_type")) {
                        String msgType = parser.nextText();
                        // Type codes: "0" is Normal, "1" is Hex, and any other text, including "2"
                        // or an empty value, becomes Ascii.
                        autoRespItem.type = (msgType.equals("0") ? Autoresponse.Type.Normal
                                : (msgType.equals("1") ? Autoresponse.Type.Hex : Autoresponse.Type.Ascii));
                    } else if (name.equals("autoresp_msg")) {
                        autoRespItem.message = parser.nextText();
                    } else if (name.equals("autoresp_prt")) {
                        autoRespItem.port = parser.nextText();
                    } else if (name.equals("autoresp_trg_type")) {
                        String trgType = parser.nextText();
                        autoRespItem.trigger_type = (trgType.equals("0") ? Autoresponse.Type.Normal
                                : (trgType.equals("1") ? Autoresponse.Type.Hex : Autoresponse.Type.Ascii));
                    } else if (name.equals("autoresp_trg")) {
                        autoRespItem.trigger = parser.nextText();
                    } else if (name.equals("autoRespAvoidIps")) {
                        item.autoRespAvoidIps = parser.nextText().equals("1") ? true : false;
                    } else if (name.equals("avoid_ip_autoresp")) {
                        item.autoRespAvoidIps_list.add(parser.nextText());
                    } else if (name.equals("autoSend")) {
                        item.autoSend = parser.nextText().equals("1") ? true : false;
                    } else if (name.equals("auto_send")) {
                        autoSendItem = new Autosend();
                    } else if (name.equals("autosend_ip")) {
                        autoSendItem.ip = parser.nextText();
                    } else if (name.equals("autosend_msg")) {
                        autoSendItem.message = parser.nextText();
                    } else if (name.equals("autosend_prt")) {
                        autoSendItem.port = parser.nextText();
                    } else if (name.equals("autosend_scs")) {
                        autoSendItem.secs = Integer.parseInt(parser.nextText());
                    } else if (name.equals("autosend_msg_type")) {
                        // Unlike the autoresponse types, this code goes through parseInt and then
                        // Autoresponse.intToType, so a non-numeric value throws.
                        autoSendItem.type = Autoresponse.intToType(Integer.parseInt(parser.nextText()));
                    }
                    break;

                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    if (name.equals("auto_response")) {
                        item.autoResp_list.add(autoRespItem);
                    } else if (name.equals("auto_send")) {
                        item.autoSend_list.add(autoSendItem);
                    }
                    break;
            }
            eventType = parser.next();
        }

        return item;
    }
}
