/*
 * Holds the app's settings as public fields that other classes read directly, and stores them as
 * XML in config.xml in the activity's private file storage. The constructor creates both storage
 * files with current defaults if they are absent and then reads them back, so a missing file
 * leaves the defaults in place. Known remotes are kept in knownRemotes.txt, one "ip:port[:name]"
 * per line, sorted after every load and edit. Autosend entries are started through a callback that
 * routes each firing to enviaAutoSend, which resolves the entry by id and sends it through the
 * static ActivityMain.wifiAdmin.
 */
package com.dorranix.udpmonitor;

import android.app.AlarmManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dorranix.udpmonitor.models.Autoresponse;
import com.dorranix.udpmonitor.models.Autosend;
import com.dorranix.udpmonitor.views.ActivityMain;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ConfigAdmin {

    private static final String TAG = "ConfigAdmin";

    public boolean showNotifications = true;
    public boolean showAsChat = true;
    public boolean includeMessageMeta = true;
    public String local_port = "";
    public String remote_port = "";
    public String remote_ip = "";

    public boolean moveDown = true;
    public boolean clearMsg = false;
    public int msg_limit = 0;
    public boolean startUpReceive = false;
    public boolean forceOutPort = false;
    public boolean intentComunicaction = false;
    public boolean resendIntent = false;
    public boolean hex = false;
    public boolean ascii = false;
    public boolean hex_send = false;
    public boolean ascii_send = false;
    /**
     * Written to and read from config.xml as a plain integer; a non-numeric stored value makes the
     * whole read fail with the generic error toast.
     */
    public int buffer_size = 2048;

    public boolean avoidIps = false;
    public List<String> avoidIps_list = new ArrayList<String>();

    public boolean autoResp = false;
    public List<Autoresponse> autoResp_list = new ArrayList<Autoresponse>();

    public boolean autoRespAvoidIps = false;
    public List<String> autoRespAvoidIps_list = new ArrayList<String>();

    public boolean autoSend = false;
    public List<Autosend> autoSend_list = new ArrayList<Autosend>();

    /**
     * Each entry is {ip, port} or {ip, port, name}; entries read from file may have more parts
     * when a line has extra colons, and only the first three are used.
     */
    public List<String[]> knownRemotes = new ArrayList<>();

    public boolean shareMessagesWithMeta = false;

    /**
     * Static, so ids keep increasing across ConfigAdmin instances in the same process; the first
     * autosend created gets id 1.
     */
    public static int autoSendIndex = 0;

    /**
     * The activity supplies file paths, toasts, resources and the controller; handleNewPadre swaps
     * it when the activity is recreated.
     */
    ActivityMain padre;
    AlarmManager am = null;

    public ConfigAdmin(ActivityMain padre){
        this.padre = padre;
        this.am = (AlarmManager) padre.getSystemService(Context.ALARM_SERVICE);
        // Configuration is loaded before known remotes, and each loader writes its file first if
        // it does not exist.
        verifyConfiguration();
        verifyKnownRemotesFile();
    }

    public void handleNewPadre(ActivityMain padre){
        this.padre = padre;
    }

    //Verifica la existencia del archivo de configuración. Si no existe, lo crea
    public void verifyConfiguration() {
        File validarArchivo = padre.getFileStreamPath("config.xml");
        if (!validarArchivo.exists()) {
            // Writes the current field values, the defaults on first run, so the read that follows
            // always has a file to parse.
            saveConfiguration();
        }
        readConfiguration();
    }

    public void saveConfiguration() {
        File file = padre.getFileStreamPath("config.xml");
        boolean exists = true;
        if (!file.exists()) {
            exists = false;
            try{
                // createNewFile returns false if creation fails, which skips the write below;
                // write errors are ignored, so a failed save leaves the old file unchanged or
                // partly written.
                exists = file.createNewFile();
            }catch (Exception e){
                //No es posible crear el archivo
            }
        }
        if (exists) {
            try (OutputStream miOutPut = new FileOutputStream(file)) {
                miOutPut.write(getConfString().getBytes());

            } catch (IOException e) {
            }
        }

    }

    /**
     * Produces a prev block with the last used ports and IP and a conf block with the options; the
     * lists and the autoSend flag are not part of this text. Booleans are stored as "1" or "0".
     */
    public String getConfString(){
        StringBuilder config = new StringBuilder();
        config.append("<?xml version=\"1.0\"?>\n");

        config.append("<prev>\n");
        config.append("    <local_port>").append(this.local_port).append("</local_port>\n");
        config.append("    <remote_port>").append(this.remote_port).append("</remote_port>\n");
        // Only the IP is entity-encoded; the pull parser decodes entities again when nextText
        // reads it back.
        config.append("    <remote_ip>").append(TextUtils.htmlEncode(this.remote_ip)).append("</remote_ip>\n");
        config.append("</prev>");

        config.append("<conf>\n");
        config.append("    <showNotifications>").append((this.showNotifications?"1":"0")).append("</showNotifications>\n");
        config.append("    <showAsChat>").append((this.showAsChat?"1":"0")).append("</showAsChat>\n");
        config.append("    <includeMessageMeta>").append((this.includeMessageMeta?"1":"0")).append("</includeMessageMeta>\n");
        config.append("    <buffer_size>").append(this.buffer_size).append("</buffer_size>\n");

        config.append("    <moveDown>").append((this.moveDown?"1":"0")).append("</moveDown>\n");
        config.append("    <clearMsg>").append((this.clearMsg?"1":"0")).append("</clearMsg>\n");
        config.append("    <msg_limit>").append(this.msg_limit).append("</msg_limit>\n");
        config.append("    <hex>").append((this.hex?"1":"0")).append("</hex>\n");
        config.append("    <ascii>").append((this.ascii?"1":"0")).append("</ascii>\n");
        config.append("    <hex_send>").append((this.hex_send?"1":"0")).append("</hex_send>\n");
        config.append("    <ascii_send>").append((this.ascii_send?"1":"0")).append("</ascii_send>\n");

        config.append("    <startUpReceive>").append((this.startUpReceive?"1":"0")).append("</startUpReceive>\n");
        config.append("    <forceOutPort>").append((this.forceOutPort?"1":"0")).append("</forceOutPort>\n");
        config.append("    <intentComunicaction>").append((this.intentComunicaction?"1":"0")).append("</intentComunicaction>\n");
        config.append("    <resendIntent>").append((this.resendIntent?"1":"0")).append("</resendIntent>\n");
        config.append("    <shareMessagesWithMeta>").append((this.shareMessagesWithMeta?"1":"0")).append("</shareMessagesWithMeta>\n");
        config.append("</conf>");
        return config.toString();
    }

    //Extrae la configuración desde el archivo para asignarla a las variables altas
    public void readConfiguration(){
        try (FileInputStream in_s = new FileInputStream(padre.getFileStreamPath("config.xml"))) {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();

            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser take it from the XML declaration or its default.
            parser.setInput(in_s, null);

            parseXML(parser);
        } catch (XmlPullParserException e) {
            Log.e(TAG, String.format("Parser Error: %s", e.getMessage()), e);
            padre.showToast("Parser Error: " + e.getMessage(), Toast.LENGTH_LONG);
        } catch (Exception e) {
            Log.e(TAG, String.format("SError: %s", e.getMessage()), e);
            padre.showToast("SError: " + e.getMessage(), Toast.LENGTH_LONG);
        }
    }

    /**
     * Walks the event stream and reacts only to start tags, ignoring nesting, so each known tag is
     * read wherever it sits and unknown tags leave fields untouched. nextText consumes the text up
     * to the matching end tag, and next then moves past it. Any boolean text other than "1" reads
     * as false.
     */
    private void parseXML(XmlPullParser parser) throws XmlPullParserException,IOException {
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT){
            String name = null;
            switch (eventType){
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    if (name.equals("showNotifications")){
                        this.showNotifications = parser.nextText().equals("1");
                    } else if (name.equals("showAsChat")){
                        this.showAsChat = parser.nextText().equals("1");
                    } else if (name.equals("includeMessageMeta")){
                        this.includeMessageMeta = parser.nextText().equals("1");
                    } else if (name.equals("local_port")){
                        this.local_port = parser.nextText();
                    } else if (name.equals("remote_port")){
                        this.remote_port = parser.nextText();
                    } else if (name.equals("remote_ip")){
                        this.remote_ip = parser.nextText();
                    } else if (name.equals("buffer_size")){
                        this.buffer_size = Integer.parseInt(parser.nextText());
                    } else if (name.equals("moveDown")){
                        this.moveDown = parser.nextText().equals("1");
                    } else if (name.equals("clearMsg")){
                        this.clearMsg = parser.nextText().equals("1");
                    } else if (name.equals("msg_limit")){
                        this.msg_limit = Integer.parseInt(parser.nextText());
                    } else if (name.equals("hex")){
                        this.hex = parser.nextText().equals("1");
                    } else if (name.equals("ascii")){
                        this.ascii = parser.nextText().equals("1");
                    } else if (name.equals("hex_send")){
                        this.hex_send = parser.nextText().equals("1");
                    } else if (name.equals("ascii_send")){
                        this.ascii_send = parser.nextText().equals("1");
                    } else if (name.equals("startUpReceive")){
                        this.startUpReceive = parser.nextText().equals("1");
                    } else if (name.equals("forceOutPort")){
                        this.forceOutPort = parser.nextText().equals("1");
                    } else if (name.equals("intentComunicaction")){
                        this.intentComunicaction = parser.nextText().equals("1");
                    } else if (name.equals("resendIntent")){
                        this.resendIntent = parser.nextText().equals("1");
                    } else if (name.equals("shareMessagesWithMeta")){
                        this.shareMessagesWithMeta = parser.nextText().equals("1");
                    }
                    break;
            }
            eventType = parser.next();
        }
    }

    public void activaAutosendAll() {
        for (int i = 0; i < this.autoSend_list.size(); i++) {
            Autosend ase = this.autoSend_list.get(i);
            activaAutoSend(ase);
        }
    }

    public void desactivaAutosendAll() {
        for (int i = 0; i < this.autoSend_list.size(); i++) {
            Autosend ase = this.autoSend_list.get(i);
            desactivaAutoSend(ase);
        }
    }

    public void activaAutoSend(Autosend ase) {
        // The callback sends the entry through enviaAutoSend rather than directly, so the autoSend
        // flag and list membership are checked each time it fires.
        ase.activaAutosend(new AutoSendCallback() {
            @Override
            public void ejecutaAutoSend( Autosend ase ) {
                enviaAutoSend(ase);
            }
        });
    }

    public void desactivaAutoSend(Autosend ase) {
        ase.desactivaAutoSend();
    }

    public void newAutosend( String message, String port, String ip, int secs, Autoresponse.Type type) {
        Autosend newAutosend = new Autosend();
        newAutosend.message = message;
        newAutosend.port = port;
        newAutosend.ip = ip;
        newAutosend.secs = secs;
        newAutosend.type = type;
        // Pre-increment gives a new id before the entry is stored; enviaAutoSend later matches
        // firings to entries by this id.
        autoSendIndex = autoSendIndex+1;
        newAutosend.id = autoSendIndex;
        this.autoSend_list.add(newAutosend);
        // Entries added while autoSend is off are stored but not started; activaAutosendAll starts
        // them later.
        if(this.autoSend)
            activaAutoSend(newAutosend);
    }

    public void removeAutosend(int index) {
        Autosend ase = this.autoSend_list.get(index);
        // Deactivated before removal so its callback stops; an index outside the list makes get
        // throw before anything changes.
        desactivaAutoSend(ase);
        this.autoSend_list.remove(index);
    }

    /**
     * Returns at once while autoSend is off. Otherwise it scans the list for the same id and uses
     * the stored object, so an entry already removed is not sent even if a callback still fires.
     * The packet goes through wifiAdmin and is logged to the controller labelled "ip:port" plus
     * the autosend string.
     */
    public void enviaAutoSend(Autosend ase) {
        if(!this.autoSend)
            return;
        boolean existe = false;
        Autosend entry = ase;
        for (int i = 0; i < this.autoSend_list.size() && !existe; i++) {
            if(this.autoSend_list.get(i).id == entry.id){
                existe = true;
                entry = this.autoSend_list.get(i);
            }
        }
        if(existe){
            ActivityMain.wifiAdmin.defineAddress("remoteHost", entry.ip);
            // getMsgInBytes is called once for the packet and again for the log entry below.
            ActivityMain.wifiAdmin.createSendPaq(entry.getMsgInBytes(), ActivityMain.wifiAdmin.remoteHost, Integer.parseInt( entry.port ) );
            this.padre.controller.pushMessage(entry.getMsgInBytes(), entry.ip.replace("/", "") + ":" + entry.port + " " + this.padre.getResources().getString(R.string.autosend), true);
        }
    }


    /******************************************************************
     * LOS SIGUIENTES METODOS SON PARA LOS ELEMENTOS KNOWN REMOTES
     *****************************************************************/

    public void verifyKnownRemotesFile() {
        File validarArchivo = padre.getFileStreamPath("knownRemotes.txt");
        if (!validarArchivo.exists()) {
            // Creates the file from the current list, empty at construction, before reading it.
            saveKnownRemotes();
        }
        readKnownRemotes();
    }

    public void saveKnownRemotes() {
        File file = padre.getFileStreamPath("knownRemotes.txt");
        boolean exists = true;
        if (!file.exists()) {
            exists = false;
            try{
                exists = file.createNewFile();
            }catch (Exception e){
                //No es posible crear el archivo
            }
        }
        if (exists) {
            try (OutputStream miOutPut = new FileOutputStream(file)) {
                miOutPut.write(getKnownRemotesString().getBytes());

            } catch (IOException e) {
            }
        }

    }

    /**
     * Joins entries with newlines and no trailing one; {"hostA","5000","Lab"} becomes
     * "hostA:5000:Lab", and an unnamed entry gives "hostA:5000".
     */
    public String getKnownRemotesString(){
        StringBuilder remotes = new StringBuilder();
        for (String[] ip : this.knownRemotes){
            remotes.append((remotes.length()>0?"\n":"")).append(ip[0]).append(":").append(ip[1]).append((ip.length>2?":"+ip[2]:""));
        }

        return remotes.toString();
    }

    //Extrae el listado de ips remotas guardadas
    public void readKnownRemotes(){
        try{
            File file = padre.getFileStreamPath("knownRemotes.txt");
            if(!file.exists()){
                Log.e(TAG, "No known remotes file found");
                return;
            }

            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                // Cleared only once the file opens, so rereading replaces the list instead of
                // appending duplicates.
                this.knownRemotes.clear();
                String line;

                while ((line = reader.readLine()) != null) {
                    Log.d(TAG, String.format("Line: %s", line));
                    String[] entry = line.split(":");
                    // Lines with fewer than two parts or an empty host or port are skipped.
                    if(entry.length<2 || entry[0].length()<=0 || entry[1].length()<=0){
                        //Nada que hacer
                    }else {
                        this.knownRemotes.add( entry );
                    }
                }
            }

            this.orderKnownRemotes();
        } catch (Exception e) {
            Log.e(TAG, String.format("KError: %s", e.getMessage()), e);
            padre.showToast("KError: " + e.getMessage(), Toast.LENGTH_LONG);
        }
    }

    /**
     * Duplicates are detected by exact host and port strings; a repeat returns false and leaves
     * the list and file untouched. New entries carry no name.
     */
    public boolean addKnownRemote(String ip, String port) {
        boolean existe = false;
        for (String[] datos: this.knownRemotes){
            if(datos[0].equals(ip) && datos[1].equals(port)){
                existe = true;
                break;
            }
        }
        if(existe)
            return false;
        this.knownRemotes.add(new String[]{ip,port});
        this.orderKnownRemotes();
        saveKnownRemotes();
        return true;
    }

    public boolean editKnownRemote(int position, String ip, String port, String name) {
        if(position >= this.knownRemotes.size())
            return false;
        // A blank or whitespace-only name stores a two-part entry, which sorts among unnamed
        // remotes.
        String[] new_ = name.trim().length()>0?new String[]{ip,port,name.trim()}:new String[]{ip,port};
        this.knownRemotes.set( position, new_);
        // Sorting after the edit can move the entry, so positions held by callers may no longer
        // match.
        orderKnownRemotes();
        saveKnownRemotes();
        return true;
    }

    public boolean removeKnownRemote( int index ){
        if(index >= knownRemotes.size()) {
            return false;
        }
        // Removal keeps the remaining order, so no re-sort is needed before saving.
        this.knownRemotes.remove(index);
        saveKnownRemotes();
        return true;
    }

    //To override the compare method and order list by name
    public void orderKnownRemotes(){
        // Named entries sort before unnamed ones, named ones by name; ties then compare host and
        // finally port. All comparisons are string order, so port "10000" sorts before "9000".
        Collections.sort(this.knownRemotes, new Comparator<String[]>() {
            @Override
            public int compare(String[] object1, String[] object2) {
                int nameCompare = 0;
                if(object1.length>2 || object2.length>2){
                    if(object1.length>2 && object2.length>2){
                        nameCompare = object1[2].compareTo(object2[2]);
                    }else if(object1.length>2){
                        nameCompare = -1;
                    }else{
                        nameCompare = 1;
                    }
                }
                if(nameCompare != 0){
                    return nameCompare;
                }
                int ipCompare = object1[0].compareTo(object2[0]);
                if(ipCompare != 0){
                    return ipCompare;
                }
                return object1[1].compareTo(object2[1]);
            }
        });
    }

    /**
     * Implemented in activaAutoSend and handed to each Autosend, which passes itself back when it
     * fires.
     */
    public interface AutoSendCallback {
        void ejecutaAutoSend(Autosend ase);
    }

}
