/*
 * Callback for an arriving message, given from and via, as text or bytes.
 */
package com.dorranix.udpmonitor.utils;

public interface NetworkListener {
    void onMessageArrived(String from, String via, String data);
    void onMessageArrived(String from, String via, byte[] data);
}
