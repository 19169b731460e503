/*
 * Discovers servers over UDP on port 44444. The constructor binds the socket and at once sends a
 * query to the "searchaddress" setting, which defaults to a full broadcast. run clears the shared
 * mServers list, then receives replies in a loop until bRunning turns false or the socket throws.
 * Each matching reply adds an "ip (name)" entry to the list. close clears the flag and closes the
 * socket, which also makes a blocked receive throw and so ends run.
 */
package com.rainy.fretsplayer;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class ServerSearcher implements Runnable {
	DatagramSocket sock;
	boolean bServer = false;
	public boolean bRunning = false;
	String remoteIP;
	Context context;
	
	public ServerSearcher(Context cont) throws SocketException{
		sock = new DatagramSocket(44444);
		context = cont;
		// The query goes out before run starts listening, so any early replies wait in the bound
		// socket's receive buffer.
		SendMessage(FretsOnFirePlayer.MESSAGE_SERVERRESPONSE);
	}
	public void close(){
		bRunning = false;
		sock.close();
	}
	public void run(){
		bRunning = true;
		try {
			FretsOnFirePlayer.mServers.clear();
			byte[] mesgByte = new byte[18];
			DatagramPacket packet = new DatagramPacket(mesgByte, mesgByte.length);
			while(bRunning){
				sock.receive(packet);
				// Only the received bytes are decoded, and datagrams longer than 18 bytes are cut
				// short by receive.
				String msg = new String(mesgByte, 0, packet.getLength());
				if(msg.startsWith(FretsOnFirePlayer.MESSAGE_SERVERRESPONSE + "1"))
					FretsOnFirePlayer.mServers.add(packet.getAddress().getHostAddress() + " (" + msg.substring(2) + ")");
				// receive shrinks the packet length to each datagram's size, so the length is
				// reset here; without it, later replies would be cut to the shortest one seen.
				packet.setLength(mesgByte.length);
			}
		} catch (Exception e) {
			// A close from another thread lands here too, because the blocked receive throws once
			// the socket closes.
			close();
		}
	}
	public void SendMessage(String str){
		try {
			// broadcast to the whole local network, or to the address that the "searchaddress" setting names
			InetAddress address = InetAddress.getByName(FretsOnFirePlayer.settings.getString("searchaddress", "255.255.255.255"));
			int msg_length=str.length();  
			byte[] message = str.getBytes();  
			DatagramPacket p = new DatagramPacket(message, msg_length, address,44444);
			sock.send(p);
		} catch (UnknownHostException e) {
		} catch (IOException e) {
		} 
	}
}
