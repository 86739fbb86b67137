/*
 * Manages the UDP side of the monitor for one ActivityMain. An unbound, broadcast-enabled
 * "speaker" socket sends packets, and a "listener" socket bound to the local port from the
 * activity's view model feeds a ReadingThread. That thread loops on receiveDato and posts each
 * received Pack to the UI thread, where the NetworkListener (the activity itself) gets the sender
 * IP, the port and the exact payload bytes. Sends are handed to an AsyncTask so network I/O stays
 * off the main thread. Buffer size and the hex, ascii and forceOutPort switches are read from
 * padre.configAdmin on every call, so a change applies to the next receive or send.
 */
package com.dorranix.udpmonitor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dorranix.udpmonitor.utils.NetworkListener;
import com.dorranix.udpmonitor.views.ActivityMain;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.regex.Pattern;

public class WifiAdmin {
	ActivityMain padre;
	NetworkListener networkListener;
	
	/**
	 * localPORT is filled by startReadingThread from the view model; remoteHost and localHost
	 * change only through defineAddress.
	 */
	public int localPORT = 0;
	public int remotePORT = 0;
	public InetAddress remoteHost = null;
	public InetAddress localHost = null;
	
	/**
	 * speaker is used for sending and listener for receiving; readThread is the only code shown
	 * that reads from listener.
	 */
	public DatagramSocket speaker;
	public DatagramSocket listener;
	public ReadingThread readThread;
	
	/**
	 * Repoints both the activity reference and the message callback at the given activity, so
	 * later toasts, configuration reads and arrived messages go to it.
	 */
	public void handleNewPadre(ActivityMain padre){
		this.padre = padre;
		this.networkListener = padre;
	}
	
    /**
     * The speaker is created unbound (null address), so its first send binds it to an ephemeral
     * local port. Any exception during setup is swallowed.
     */
    public WifiAdmin(ActivityMain parent) {
    	this.padre = parent;
    	this.networkListener = parent;
    	try {
    		speaker = new DatagramSocket(null);
    		speaker.setBroadcast(true);
			speaker.setReuseAddress(true);
		} catch (Exception e) {}
	}
    
    /**
     * Returns true unless InetAddress.getByName throws; a host name rather than a literal may
     * cause a DNS lookup here.
     */
    public boolean defineAddress(String type, String ipname){
		boolean ret = false;
		try{			
			if(type == "remoteHost")
				this.remoteHost = InetAddress.getByName(ipname);
			else if(type == "localHost")
				this.localHost = InetAddress.getByName(ipname);
			ret = true;
		} catch(Exception e){}
		
		return ret;
	}
    
    public boolean verifyAddress(String ipname){
    	boolean ret = false;
		try{
			InetAddress.getByName(ipname);
			ret = true;
		} catch(Exception e){}
		return ret;
	}
    
    /**
     * Same test as verifyAddress: any string that getByName resolves counts, host names included.
     */
    public boolean isIpAddress(String value) {
        try { 
            InetAddress.getByName(value); 
            return true; 
        } catch(Exception e) {
        	return false;
        }
    }
    
    public boolean isIpAddressIPV4(String value){
    	return Pattern.compile("^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$").matcher(value).matches();
    }

    /**
     * Walks every interface and returns the first non-loopback address whose text passes the IPv4
     * pattern, so IPv6 addresses are skipped. Returns null if none is found, and enumeration
     * failures surface as a RuntimeException.
     */
    public InetAddress getLocalIP(){
    	try {
    		  for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
    		    NetworkInterface intf = en.nextElement();
    		    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
    		      InetAddress inetAddress = enumIpAddr.nextElement();
    		      
    		      if (!inetAddress.isLoopbackAddress() && isIpAddress(inetAddress.getHostAddress()) && isIpAddressIPV4(inetAddress.getHostAddress())) {
    		        return inetAddress;
    		      }
    		    } 
    		  }
    		  } catch (Exception ex) {
    			  throw new RuntimeException(ex);
    		}	
    		return null;
    }
    	
    public boolean verifiWifi(){
    	return ((WifiManager) padre.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();   
    }
    
    /**
     * Tries three signals in turn: the active network, then the Wi-Fi network info, and finally
     * whether any interface holds a non-loopback IPv4 address. An exception from getLocalIP counts
     * as not connected.
     */
    public boolean verifyConn(){
    	ConnectivityManager connection = (ConnectivityManager)padre.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    	if (connection.getActiveNetworkInfo() != null && connection.getActiveNetworkInfo().isConnectedOrConnecting()) {
    		return true;
    	}else if (connection.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null &&
    			connection.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting()) {
    		return true;
    	}else{
        	try{
        		if(getLocalIP() != null)
        			return true;
        	}catch(Exception e){}
        	return false;
        }
    }
    
    // Parte principal, lee del socket UDP y de aqui se hacen las llamadas (en segundo plano)
    // para la informacion
    public String startReadingThread() {
    	
    	// An alive thread means the listener is already bound, so starting again does nothing and
    	// reports success with "".
    	if(readThread != null && readThread.isAlive()){
    		return "";
    	}else{
	    	try {
                //VALIDA Y OBTIENE EL PUERTO LOCAL
	        	listener = new DatagramSocket(null);
	    		listener.setBroadcast(true);
	    		listener.setReuseAddress(true);
	            if(padre.viewModel.getLocal_port().trim().equals("")){
	            	throw new Exception(padre.getResources().getString(R.string.port_local_empty));
	            }else{
	            	localPORT = Integer.parseInt(padre.viewModel.getLocal_port());
	            	listener.bind(new InetSocketAddress(localPORT));
	            }
	    		readThread = new ReadingThread();
	    		readThread.start();
	            return "";
	        } catch (Exception e) {
	        	System.out.println(e.toString());
	        	if(listener != null)
	        		listener.close();
	        	return e.getMessage();
	        }
    	}
    }
    
    public void stopReadingThread(){
    	// detener only clears the flag, and the thread is usually blocked in receive. Closing
    	// listener below makes that receive fail, so the loop ends at its next check of the flag.
    	if(readThread != null && readThread.isAlive()){
    		readThread.detener();
    		readThread = null;
    		padre.showToast(padre.getResources().getString(R.string.stop_tst), Toast.LENGTH_SHORT);
    	}
    	if(listener != null){
    		listener.close();
    		listener.disconnect();
    	}
    }
    
    // Recibir datagrama
    public String[] receiveDato(DatagramSocket socket, String type) {
    	try {
	        int tamIn = padre.configAdmin.buffer_size;
	        byte[] recepcion = new byte[tamIn];
        	DatagramPacket inPaket = new DatagramPacket(recepcion, recepcion.length);
            socket.receive(inPaket);
            
            String opcion = "";
            
            // In plain mode the whole buffer is decoded, and trim() removes the trailing zero
            // bytes left after a short datagram.
            if(!padre.configAdmin.hex && !padre.configAdmin.ascii){
	            opcion = new String(inPaket.getData());
	    		return new String[]{opcion.trim(), String.valueOf(inPaket.getPort()), inPaket.getAddress().toString()};
            }else{
            	// Zero bytes are skipped anywhere in the buffer, so zeros inside the payload
            	// vanish too. Example: bytes 0x0A and 0xFF give "0x0a 0xff", because
            	// Integer.toString(10, 16) is "a", which is padded to " a" and then has its space
            	// turned into "0".
            	if(padre.configAdmin.hex){
	            	for (int i = 0; i < recepcion.length; i++){
	            		if(recepcion[i] != 0)
	            			opcion += (opcion.length() > 0 ? " " : "")+"0x" + String.format("%2s",Integer.toString(recepcion[i] & 0xFF, 16)).replace(" ", "0");
	            	}
            	}else if(padre.configAdmin.ascii){
            		// Bytes are printed as signed decimals, so 0x41 gives "65" but 0xFF gives
            		// "-1".
            		for (int i = 0; i < recepcion.length; i++){
	            		if(recepcion[i] != 0)
	            			opcion += (opcion.length() > 0 ? " " : "")+String.valueOf(recepcion[i]);
	            	}
            	}
	    		return new String[]{opcion.trim(), String.valueOf(inPaket.getPort()), inPaket.getAddress().toString()};
            }
    	} catch (SocketTimeoutException e) {
    		return null;
    	} catch (IOException e2) {
    		return new String[]{"IOError: "+e2.getMessage()};
    	} catch (Exception e3) {
    		return new String[]{"ExError: "+e3.getMessage()};
    	}
    }
    
 // Recibir datagrama
    public Pack receiveDato(DatagramSocket socket) {
    	try {
	        int tamIn = padre.configAdmin.buffer_size;
	        byte[] recepcion = new byte[tamIn];
        	DatagramPacket inPaket = new DatagramPacket(recepcion, recepcion.length);
            socket.receive(inPaket);
            
    		return new Pack(Arrays.copyOf(inPaket.getData(), inPaket.getLength()), inPaket.getAddress().toString(), String.valueOf(inPaket.getPort()));
    	} catch (SocketTimeoutException e) {
    		return null;
    	} catch (IOException e2) {
    		return new Pack(null, "IOError: "+e2.getMessage(), "");
    	} catch (Exception e3) {
    		return new Pack(null, "ExError: "+e3.getMessage(), "");
    	}
    }
    
    /* Esta estructura permite recibir los tres objetos en un solo retorno */
    public class Pack{
    	byte[] data;
    	String ip;
    	String port;
    	public Pack(byte[] data2, String ip2, String port2){
    		this.data = data2;
        	this.ip = ip2;
        	this.port = port2;
    	}
    }
        
    /* Hilo de recepción */
    public class ReadingThread extends Thread {

    	/**
    	 * volatile so that the flag cleared by detener from another thread is seen by this loop.
    	 */
    	public volatile boolean continua = true;

        @Override
        public void run() {
            while(continua){
            	try{
	            	// read must be final to be captured by the anonymous Runnable; the callback
	            	// runs on the UI thread, so the listener may touch views directly.
	            	final Pack read = receiveDato(listener);
	            	if (read != null) {
	        			padre.runOnUiThread(new Runnable() {

	        				public void run() {
	        					if (read.data != null) {
	        						networkListener.onMessageArrived(read.ip, read.port, read.data);
	        					}
	        				}
	        			});

	        		}
            	}catch (Exception e){
                }
            }
        }
        public void detener(){
            continua = false;
        }
    }
    
    /**
     * Sends off the main thread, since Android forbids network I/O there. The arguments must
     * arrive in order: byte[], DatagramSocket, InetAddress, Integer port, and the DatagramSocket
     * that the send replaced or null. That one is closed after the sends queued before it.
     */
    class doAsyncSend extends AsyncTask<Object, Void, Void> {

        private Exception exception;

        @Override
        protected Void doInBackground(Object... pack) {
            try {
            	enviaPaq((byte[])pack[0], (DatagramSocket)pack[1], (InetAddress)pack[2], (Integer)pack[3]);
            	if(pack[4] != null)
            		((DatagramSocket)pack[4]).close();
            } catch (Exception e) {
            	exception = e;
            }
			return null;
        }

        protected void onPostExecute() {
        }
    }
    
    /**
     * With forceOutPort off, every packet goes out through the shared speaker. With it on, a fresh
     * speaker is bound to the destination port number as its local port, so the packet leaves from
     * the same port it targets. The previous speaker is passed as replaced and is closed by the
     * task after its send.
     */
    public void createSendPaq(byte[] paquete,InetAddress direccion, int puerto){
    	try{
    		DatagramSocket sender = speaker;
    		DatagramSocket replaced = null;
    		if(padre.configAdmin.forceOutPort){
    			try{
    				replaced = speaker;
	    			speaker = new DatagramSocket(null);
	    			speaker.setBroadcast(true);
	    			speaker.setReuseAddress(true);
		    		speaker.bind(new InetSocketAddress(puerto));
		    		sender = speaker;
    			}catch(Exception e){
    				// If binding fails and the listener is bound to that very port, the listener
    				// sends instead, so the source port still matches the destination port.
    				if(listener != null && listener.getLocalPort() == puerto)
    					sender = listener;
    			}
    		}
    		// AsyncTask.execute queues tasks on one background thread, which gives the ordering
    		// that the close of the replaced socket relies on.
    		new doAsyncSend().execute(paquete, sender, direccion, puerto, replaced);
    	}catch(Exception e){
    		System.out.println(e.toString());
    	}
    }
    
    
    //funcion basica de envio donde se le asigna paquete, direccion y puerto de salida
    public void enviaPaq(byte[] paquete,DatagramSocket socket, InetAddress direccion, int puerto){
    	try{
			DatagramPacket envPaket = new DatagramPacket(paquete, paquete.length, direccion, puerto);
			socket.send(envPaket);
    	}catch (Exception e) {
		}
    }
	
}
