/*
 * Describes one periodic UDP send (message, ip, port, interval, id, format) and runs its timer on
 * an Android Handler. activaAutosend posts a Runnable after secs seconds. Each run calls
 * ejecutaAutoSend, which hands this object to the callback and posts the Runnable again, until
 * desactivaAutoSend removes it and clears the handler. The object also round-trips through a
 * pipe-separated string and through a Parcel; neither carries the timer or the callback.
 */
package com.dorranix.udpmonitor.models;

import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorranix.udpmonitor.ConfigAdmin;

public class Autosend implements Parcelable {

    /**
     * Non-null exactly while the timer is active; activaAutosend and ejecutaAutoSend use it as the
     * on/off flag.
     */
    private Handler timerHandler;
    private Runnable runnable;
    ConfigAdmin.AutoSendCallback autoSendCallback;

    public Autoresponse.Type type = Autoresponse.Type.Normal;
    public int id = 0;
    public String message;
    public String ip;
    public String port;
    public int secs;

    public Autosend() {

    }

    /**
     * Parses the six-field form written by toString. Fewer fields throw
     * ArrayIndexOutOfBoundsException, a non-numeric secs or id throws NumberFormatException, and
     * any type other than 0 or 1 becomes Ascii. Because the string is split on every pipe, none of
     * the values may contain |.
     */
    public Autosend(String config){
        String[] c = config.split("\\|");
        this.message = c[0];
        this.ip = c[1];
        this.port = c[2];
        this.secs = Integer.valueOf(c[3]);
        this.id = Integer.valueOf(c[4]);
        this.type = (c[5].equals("0"))? Autoresponse.Type.Normal :
                (c[5].equals("1"))? Autoresponse.Type.Hex : Autoresponse.Type.Ascii;
    }

    public byte[] getMsgInBytes() {
        return Autoresponse.msgToByte(message, type);
    }

    @Override
    public String toString(){
        String c = "";
        c += message + "|";
        c += ip + "|";
        c += port + "|";
        c += secs + "|";
        c += id + "|";
        c += Autoresponse.typeToInt(type);
        return c;
    }

    /**
     * A second call while active is ignored and keeps the first callback. new Handler() binds to
     * the calling thread's Looper, so this must run on a thread that has one, and every run
     * happens there. The delay is secs*1000 ms, so secs 0 reposts with no pause.
     */
    public void activaAutosend(ConfigAdmin.AutoSendCallback autoSendCallback) {
        if(timerHandler != null)
            return;
        this.autoSendCallback = autoSendCallback;
        timerHandler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                ejecutaAutoSend();
            }
        };
        timerHandler.postDelayed(runnable, secs * 1000);
    }

    /**
     * Does nothing to the timer if never activated. Clearing it stops a pending run from
     * rescheduling and allows activation again.
     */
    public void desactivaAutoSend() {
        if(timerHandler != null)
            timerHandler.removeCallbacks(runnable);
        timerHandler = null;
        autoSendCallback = null;
    }

    /**
     * Called directly while inactive, this does nothing, which avoids calling the callback that
     * deactivation set to null.
     */
    public void ejecutaAutoSend() {
        if(timerHandler != null) {
            autoSendCallback.ejecutaAutoSend(this);
            timerHandler.postDelayed(runnable, secs * 1000);
        }
    }

    /* PARCELABLE */

    @Override
    public int describeContents() {
        return 0;
    }

    // write your object's data to the passed-in Parcel
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Field order here must match the private Parcel constructor exactly.
        out.writeInt(id);
        out.writeString(message);
        out.writeString(ip);
        out.writeString(port);
        out.writeInt(secs);
        out.writeInt(Autoresponse.typeToInt(type));
    }

    public static final Parcelable.Creator<Autosend> CREATOR = new Parcelable.Creator<Autosend>() {
        @Override
        public Autosend createFromParcel(Parcel in) {
            return new Autosend(in);
        }

        @Override
        public Autosend[] newArray(int size) {
            return new Autosend[size];
        }
    };

    // constructor that takes a Parcel and gives you an object populated with its values
    private Autosend(Parcel in) {
        this.id = in.readInt();
        this.message = in.readString();
        this.ip = in.readString();
        this.port = in.readString();
        this.secs = in.readInt();
        int type = in.readInt();
        this.type = (type == 0)? Autoresponse.Type.Normal :
                (type == 1)? Autoresponse.Type.Hex : Autoresponse.Type.Ascii;
    }
}
