/*
 * Holds one set of monitor settings: receive buffer size, ignored IPs, auto-response rules with
 * their own ignore list, and periodic sends, with an on/off flag beside each list.
 * toReadableString turns them into a multi-line summary using localized string resources from the
 * given Context, and toFileString turns them into an XML document. Both walk the groups in the
 * same order and show message formats through the Normal/Hex/Ascii types that Autoresponse
 * defines.
 */
package com.dorranix.udpmonitor.models;

import android.content.Context;
import android.text.TextUtils;

import com.dorranix.udpmonitor.R;

import java.util.ArrayList;
import java.util.List;

public class Profile {
    // general
    public int buffer_size = 2048;
    /**
     * Each flag is kept apart from its list, so a list can hold entries while its feature is off;
     * both outputs print the flag and all entries either way.
     */
    public boolean avoidIps = false;
    public List<String> avoidIps_list = new ArrayList<>();
    // autorespuestas
    public boolean autoResp = false;
    public List<Autoresponse> autoResp_list = new ArrayList<>();
    public boolean autoRespAvoidIps = false;
    public List<String> autoRespAvoidIps_list = new ArrayList<>();
    // mensaje periódico
    public boolean autoSend = false;
    public List<Autosend> autoSend_list = new ArrayList<>();

    /**
     * Each group is printed as a title, the on or off word, then one line per entry prefixed with
     * " -", or a line wrapped in -- when the list is empty. Groups are separated by a blank line.
     * For example, with no ignored IPs the second group is its title, the off or on word and the
     * none_ignoredIps text between dashes.
     */
    public String toReadableString(Context context){
        String result = "";
        final String SEPARATOR = "\n";
        final String BUFFER = "\n\n";
        final String AUTORESP = "\n\n";

        result += context.getResources().getString(R.string.buffer_size) + SEPARATOR;
        result += buffer_size + " " + context.getResources().getString(R.string.bytes) + BUFFER;

        result += context.getResources().getString(R.string.avoidIp_enable) + SEPARATOR;
        result += context.getResources().getString((avoidIps) ?
                R.string.on : R.string.off);
        if(avoidIps_list.size() > 0){
            for(String ip : avoidIps_list){
                result +=  SEPARATOR + " -" + ip;
            }
        } else {
            result += SEPARATOR + "--" + context.getResources().getString(R.string.none_ignoredIps) + "--";
        }
        result += AUTORESP;

        /* autoresponse */
        result += context.getResources().getString(R.string.autoresponse_messages) + SEPARATOR;
        result += context.getResources().getString((autoResp) ?
                R.string.on : R.string.off);
        if(autoResp_list.size() > 0){
            for(Autoresponse autoresponse : autoResp_list){
                result += SEPARATOR + " -" + context.getResources().getString(R.string.message);
                // Normal adds nothing after the message label. Hex or Ascii adds the localized
                // type name in parentheses before the colon and the text.
                result += ((autoresponse.type == Autoresponse.Type.Normal) ? "" :
                        "(" + ((autoresponse.type == Autoresponse.Type.Hex)?
                                context.getResources().getString(R.string.txt_hex) :
                                context.getResources().getString(R.string.txt_ascii)) + ")")
                        + ": " + autoresponse.message;
                result += SEPARATOR + "  " + context.getResources().getString(R.string.port) + ": " + autoresponse.port;
                result += SEPARATOR + "  " + context.getResources().getString(R.string.trigger);
                result += ((autoresponse.trigger_type == Autoresponse.Type.Normal) ? "" :
                        "(" + ((autoresponse.trigger_type == Autoresponse.Type.Hex)?
                                context.getResources().getString(R.string.txt_hex) :
                                context.getResources().getString(R.string.txt_ascii)) + ")")
                        + ": " + autoresponse.trigger;
            }
        } else {
            result += SEPARATOR + "--" + context.getResources().getString(R.string.none_autoresponse) + "--";
        }
        result += AUTORESP;
        /* Ignored in autoresponse */
        result += context.getResources().getString(R.string.autoresponse_ignoredIps) + SEPARATOR;
        result += context.getResources().getString((autoRespAvoidIps) ?
                R.string.on : R.string.off);
        if(autoRespAvoidIps_list.size() > 0){
            for(String ip : autoRespAvoidIps_list){
                result +=  SEPARATOR + " -" + ip;
            }
        } else {
            result += SEPARATOR + "--" + context.getResources().getString(R.string.none_autoresponse_ignoredIps) + "--";
        }
        result += AUTORESP;
        /* AUTOSEND */
        result += context.getResources().getString(R.string.autosend_messages) + SEPARATOR;
        result += context.getResources().getString((autoSend) ?
                R.string.on : R.string.off);
        if(autoSend_list.size() > 0){
            for(Autosend autosend : autoSend_list){
                // Autosend entries list the ip first, then message, port and seconds; the id is
                // not shown.
                result += SEPARATOR + " -" + context.getResources().getString(R.string.ip) + ": " + autosend.ip;
                result += SEPARATOR + " -" + context.getResources().getString(R.string.message);
                result += ((autosend.type == Autoresponse.Type.Normal) ? "" :
                        "(" + ((autosend.type == Autoresponse.Type.Hex)?
                                context.getResources().getString(R.string.txt_hex) :
                                context.getResources().getString(R.string.txt_ascii)) + ")")
                        + ": " + autosend.message;
                result += SEPARATOR + "  " + context.getResources().getString(R.string.port) + ": " + autosend.port;
                result += SEPARATOR + "  " + context.getResources().getString(R.string.autosend_seconds) + ": " + autosend.secs;
            }
        } else {
            result += SEPARATOR + "--" + context.getResources().getString(R.string.none_autosend) + "--";
        }
        return result;
    }

    /**
     * Types are written as typeToInt codes, so reading them back needs the same 0/1/2 mapping as
     * intToType. Message and trigger text go through TextUtils.htmlEncode, so characters such as
     * <, > and & become entities; ip and port values are written as they are.
     */
    public String toFileString(){
        String xml = "";
        xml += "<?xml version=\"1.0\"?>\n";
        xml += "<profile>";
        xml += "\t<buffer_size>" + String.valueOf(buffer_size) + "</buffer_size>";

        xml += "\t<avoided_ips>";
        xml += "\t\t<avoidIps>" + ((avoidIps)? "1":"0") + "</avoidIps>\n";
        for(String ip : avoidIps_list){
            xml += "\t\t<avoid_ip>" + ip + "</avoid_ip>\n";
        }
        xml += "\t</avoided_ips>";

        xml += "\t<autoresponse>";
        xml += "\t\t<autoResp>" + ((autoResp)? "1":"0") + "</autoResp>\n";
        for(Autoresponse autoresponse : autoResp_list){
            xml += "\t\t<auto_response>";
            xml += "\t\t\t<autoresp_msg_type>" + Autoresponse.typeToInt(autoresponse.type) + "</autoresp_msg_type>\n";
            xml += "\t\t\t<autoresp_msg>" + TextUtils.htmlEncode(autoresponse.message) + "</autoresp_msg>\n";
            xml += "\t\t\t<autoresp_prt>" + autoresponse.port + "</autoresp_prt>\n";
            xml += "\t\t\t<autoresp_trg_type>" + Autoresponse.typeToInt(autoresponse.trigger_type) + "</autoresp_trg_type>\n";
            xml += "\t\t\t<autoresp_trg>" + TextUtils.htmlEncode(autoresponse.trigger) + "</autoresp_trg>\n";
            xml += "\t\t</auto_response>\n";
        }
        xml += "\t</autoresponse>";
        xml += "\t<avoided_ips_autoresp>";
        xml += "\t\t<autoRespAvoidIps>" + ((autoRespAvoidIps)? "1":"0") + "</autoRespAvoidIps>\n";
        for(String ip : autoRespAvoidIps_list){
            xml += "\t\t<avoid_ip_autoresp>" + ip + "</avoid_ip_autoresp>\n";
        }
        xml += "\t</avoided_ips_autoresp>";
        xml += "\t<autosends>";
        xml += "\t\t<autoSend>" + ((autoSend)? "1":"0") + "</autoSend>\n";
        // The Autosend id is not written, so it is not kept through this file format.
        for(Autosend autosend : autoSend_list){
            xml += "\t\t<auto_send>";
            xml += "\t\t\t<autosend_ip>" + autosend.ip + "</autosend_ip>\n";
            xml += "\t\t\t<autosend_msg>" + TextUtils.htmlEncode(autosend.message) + "</autosend_msg>\n";
            xml += "\t\t\t<autosend_prt>" + autosend.port + "</autosend_prt>\n";
            xml += "\t\t\t<autosend_scs>" + autosend.secs + "</autosend_scs>\n";
            xml += "\t\t\t<autosend_msg_type>" + Autoresponse.typeToInt(autosend.type) + "</autosend_msg_type>\n";
            xml += "\t\t</auto_send>\n";
        }
        xml += "\t</autosends>";
        xml += "</profile>";
        return xml;
    }
}
