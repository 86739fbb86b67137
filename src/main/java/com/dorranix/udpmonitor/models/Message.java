/*
 * Carries one logged UDP packet (raw bytes, a header string given as from, a date string and a
 * direction flag) so it can cross Android components as a Parcelable. writeToParcel and the Parcel
 * constructor must handle the same fields in the same order.
 */
package com.dorranix.udpmonitor.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Message implements Parcelable{
    public byte[] msg;
    public String headder;
    public String fecha;
    public boolean outgoing;

    public Message(byte[] bytes, String from, String date, boolean is_outgoing){
        msg = bytes;
        headder = from;
        fecha = date;
        outgoing = is_outgoing;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    // write your object's data to the passed-in Parcel
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The length is written first so that the reader can size the array before readByteArray,
        // which needs an array of matching length.
        out.writeInt(msg.length);
        out.writeByteArray(msg);
        out.writeString(headder);
        out.writeString(fecha);
        out.writeInt(outgoing ? 1 : 0);
    }

    // constructor that takes a Parcel and gives you an object populated with its values
    public Message(Parcel in) {
        msg = new byte[in.readInt()];
        in.readByteArray(msg);
        headder = in.readString();
        fecha = in.readString();
        outgoing = in.readInt() == 0 ? false : true;
    }

}
