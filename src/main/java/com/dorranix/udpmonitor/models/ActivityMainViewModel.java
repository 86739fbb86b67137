/*
 * Stores the main screen's four address fields as plain strings, each starting empty, and turns
 * them into a Parcel and back. writeToParcel and the private Parcel constructor must handle the
 * four strings in one order, and Android rebuilds instances through the static CREATOR field.
 */
package com.dorranix.udpmonitor.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The main screen's local IP and the local and remote ports and IP, parcelled so that they
 * survive the activity's recreation.
 */
public class ActivityMainViewModel implements Parcelable {
    /**
     * Every field starts as an empty string, so a new instance returns "" rather than null until a
     * setter or a Parcel supplies another value.
     */
    private String local_ip = "";
    private String local_port = "";
    private String remote_ip = "";
    private String remote_port = "";

    public ActivityMainViewModel() {

    }

    public String getLocal_ip() {
        return local_ip;
    }

    public void setLocal_ip(String local_ip) {
        this.local_ip = local_ip;
    }

    public String getLocal_port() {
        return local_port;
    }

    public void setLocal_port(String local_port) {
        this.local_port = local_port;
    }

    public String getRemote_ip() {
        return remote_ip;
    }

    public void setRemote_ip(String remote_ip) {
        this.remote_ip = remote_ip;
    }

    public String getRemote_port() {
        return remote_port;
    }

    public void setRemote_port(String remote_port) {
        this.remote_port = remote_port;
    }

    /* PARCELABLE */

    @Override
    public int describeContents() {
        // Zero, because the parcel holds only strings and no file descriptors.
        return 0;
    }

    // The Parcel constructor reads in this same order.
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(local_ip);
        out.writeString(local_port);
        out.writeString(remote_ip);
        out.writeString(remote_port);
    }

    /**
     * Android finds this public static field by the name CREATOR to rebuild instances; newArray
     * only allocates an empty array of the asked size.
     */
    public static final Parcelable.Creator<ActivityMainViewModel> CREATOR = new Parcelable.Creator<ActivityMainViewModel>() {
        @Override
        public ActivityMainViewModel createFromParcel(Parcel in) {
            return new ActivityMainViewModel(in);
        }

        @Override
        public ActivityMainViewModel[] newArray(int size) {
            return new ActivityMainViewModel[size];
        }
    };

    /**
     * Mirrors writeToParcel string by string. A field added to one method but not the other would
     * shift every later string into the wrong field.
     */
    private ActivityMainViewModel(Parcel in) {
        this.local_ip = in.readString();
        this.local_port = in.readString();
        this.remote_ip = in.readString();
        this.remote_port = in.readString();
    }
}
