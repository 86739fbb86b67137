/*
 * Holds one auto-reply rule and the codecs that turn bytes into display text and typed text back
 * into bytes. isTrigered renders an incoming packet with byteToMsg in the trigger's format and
 * matches that text against the trigger, which may contain * wildcards. getMsgInBytes turns the
 * reply text into bytes with msgToByte in the reply's format. typeToInt and intToType give each
 * Type an integer code that Autosend and Profile use when storing types.
 */
package com.dorranix.udpmonitor.models;

import java.util.ArrayList;

public class Autoresponse {

    /**
     * Format of message: Normal is raw text, while Hex and Ascii are byte values separated by
     * spaces, in base 16 or base 10.
     */
    public Type type = Type.Normal;
    public String message;
    public String port;
    /**
     * Format used to render incoming bytes before they are compared with trigger; an empty trigger
     * matches every packet.
     */
    public Type trigger_type = Type.Normal;
    public String trigger;

    public Autoresponse(Type type, String message, String port, Type trigger_type, String trigger) {
        this.type = type;
        this.message = message;
        this.port = port;
        this.trigger_type = trigger_type;
        this.trigger = trigger;
    }

    /**
     * The codes are Normal 0, Hex 1 and Ascii 2. They appear in Autosend strings, parcels and
     * profile XML, so they must stay in step with intToType and the readers in Autosend.
     */
    public static int typeToInt(Type type){
        if(type != Type.Normal){
            if(type == Type.Hex){
                return 1;
            } else {
                return 2;
            }
        }
        return 0;
    }
    /**
     * Any code other than 0 or 1, including negative or unknown values, falls back to Ascii.
     */
    public static Type intToType(int type){
        if(type == 0){
            return Type.Normal;
        } else if(type == 1){
            return Type.Hex;
        } else {
            return Type.Ascii;
        }
    }


    /**
     * Zero bytes are skipped in Hex and Ascii output. In Hex, {0x0A, 0x00, 0xFF} gives "0a ff":
     * digits are lower case, and %2s pads "a" to " a" before the space becomes 0. In Ascii the
     * same bytes give "10 255". Normal decodes the whole array with the platform default charset,
     * and the final trim then drops leading and trailing zero and whitespace characters.
     */
    public static String byteToMsg(byte[] data, Type type) {
        String msg = "";
        if (type == Type.Normal)
            msg = new String(data);
        else if (type == Type.Hex) {
            for (int i = 0; i < data.length; i++) {
                if (data[i] != 0)
                    msg += ((msg.length() > 0) ? " " : "")
                            + String.format("%2s", Integer.toString(data[i] & 0xFF, 16))
                            .replace(" ", "0");
            }
        }else if (type == Type.Ascii) {
            for (int i = 0; i < data.length; i++) {
                if (data[i] != 0)
                    msg += ((msg.length() > 0) ? " " : "")
                            + String.valueOf(data[i] & 0xFF);
            }
        }
        return msg.trim();
    }

    /**
     * Returns null instead of throwing when parsing fails, for example on a non-numeric Ascii
     * token, so callers get null for unparseable text.
     */
    public static byte[] msgToByte(String msg, Type type){
        byte[] b = null;
        try {
            if(type == Type.Normal){
                b = msg.getBytes();
            } else {
                String[] tokens;
                // Strips 0x prefixes and collapses runs of spaces, so that splitting on a single
                // space yields the byte tokens.
                msg = msg.toUpperCase().replace("0X", "");
                while (msg.contains("  "))
                    msg = msg.replace("  ", " ");
                // Removes every character that is not a digit or a space; for Hex, A-F is also
                // kept.
                msg = msg.replaceAll("[^0-9" + ((type == Type.Hex)? "A-F" : "") + " ]", "");
                // Token width is two hex digits or three decimal digits per byte. Longer tokens
                // separated by spaces are cut down to this width.
                int step = ((type == Type.Hex)? 2 : 3);
                if (msg.contains(" ")) {
                    tokens = msg.split(" ");
                    for (int i = 0; i < tokens.length; i++) {
                        if (tokens[i].length() > (step)) {
                            tokens[i] = tokens[i].substring(0, (step));
                        }
                    }
                } else {
                    // Without spaces the text is cut into fixed-width chunks. For example, Hex
                    // "1F2A3" becomes "1F", "2A" and "3", giving 0x1F, 0x2A and 0x03.
                    ArrayList<String> trozos = new ArrayList<>();
                    for (int i = 0; i < msg.length(); i += (step)) {
                        if (msg.substring(i).length() > (step)) {
                            trozos.add(msg.substring(i, i + (step)));
                        } else {
                            trozos.add(msg.substring(i));
                        }
                    }
                    tokens = trozos.toArray(new String[0]);
                }

                b = new byte[tokens.length];
                for (int i = 0; i < tokens.length; i++) {
                    if(type == Type.Hex) {
                        // A one-digit token takes that digit's value alone, so "A" becomes 0x0A.
                        if (tokens[i].length() > 1) {
                            b[i] = (byte) ((Character.digit(tokens[i].charAt(0), 16) << 4)
                                    + Character.digit(tokens[i].charAt(1), 16));
                        } else {
                            b[i] = (byte) Character.digit(tokens[i].charAt(0), 16);
                        }
                    } else if(type == Type.Ascii){
                        // The cast keeps only the low eight bits, so "300" becomes 44. An empty
                        // token makes valueOf throw, which turns the whole result into null.
                        b[i] = (byte) Integer.valueOf(tokens[i]).intValue();
                    }
                }
            }
        } catch (Exception e) {
            b = null;
        }
        return b;
    }

    /**
     * The packet is rendered with trigger_type and compared as case-sensitive text. A Hex trigger
     * must therefore match byteToMsg's lower-case form, such as "0a ff".
     */
    public boolean isTrigered(byte[] incoming_msg) {
        if(trigger.equals("")){
            return true;
        } else {
            String msg = byteToMsg(incoming_msg, trigger_type);
            // Si coincide exactamente
            if(trigger.equals(msg))
                return true;
            // Si contiene * se busca por partes
            else if (trigger.contains("*")) {
                // Partimos en función de los *
                String[] partsPlus = trigger.split("\\*");
                // Comprobar si hay que buscar los principios
                boolean auto_start = (!(trigger.substring(0,1).equals("*")))? true : false;
                // Comprobar si hay que buscar los finales
                boolean auto_end = (!(trigger.
                        substring(trigger.length() - 1,trigger.length()).equals("*")))? true : false;
                // Recorremos la lista
                int pos_pointer = 0;
                // pos_pointer is where the last matched part starts and plus_pointer is that
                // part's length, so the next search begins right after it.
                int plus_pointer = 0;
                // For example, trigger "A*B*C" on "AxBxC" splits into A, B and C. A must sit at
                // index 0, B is found at 2 after it, and the last part C is checked with endsWith,
                // so the rule fires. split drops trailing empty parts, which is why a trailing *
                // is detected from the trigger text instead; a lone "*" yields no parts and falls
                // through to true.
                for(int i = 0; i < partsPlus.length; i++){
                    // Si es el primero y hay que exigir que empiece por él
                    if(i == 0 && auto_start && msg.indexOf(partsPlus[i]) != 0){
                        // si no empieza por el primero abandonamos
                        return false;
                    }
                    // Si es el último y hay que comprobar que termina por él
                    if(i == partsPlus.length - 1 && auto_end){
                        if(msg.endsWith(partsPlus[i])){
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        // si la parte no está vacía
                        if(!(partsPlus[i].equals(""))) {
                            // Buscamos la subcadena
                            if (msg.substring(pos_pointer + plus_pointer).contains(partsPlus[i])) {
                                // movemos el puntero
                                pos_pointer = msg.substring(pos_pointer + plus_pointer).indexOf(partsPlus[i]) + pos_pointer + plus_pointer;
                                // Y el plus a la longitud del grupo
                                plus_pointer = partsPlus[i].length();
                            } else {
                                return false;
                            }
                        }
                    }
                }
            } else {
                return false;
            }
        }
        // Reached when every part was found in order and there was no anchored end to check, such
        // as with a trigger ending in *.
        return true;
    }

    /**
     * Returns null when message does not parse under type.
     */
    public byte[] getMsgInBytes() {
        return msgToByte(message, type);
    }

    public enum Type {
        Normal, Hex, Ascii
    }
}
