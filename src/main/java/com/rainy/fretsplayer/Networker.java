/*
 * Sends game settings as UDP datagrams to a remote address on port 44444. The constructor opens a
 * ServerSocket in server mode and otherwise binds a DatagramSocket to that port. run marks the
 * link connected, then sends the picking and first-player settings. If that fails, it clears the
 * flag and closes the socket. SendMessage resolves the remote host on every call, sends only while
 * bConnected is true, and ignores lookup and I/O errors.
 */
package com.rainy.fretsplayer;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

public class Networker implements Runnable {
	ServerSocket serverSocket = null;
	Socket clientSocket = null;
	DatagramSocket sock;
	BufferedReader sock_in;
	PrintWriter sock_out;
	boolean bServer = false;
	public boolean bConnected = false;
	String remoteIP;
	Context context;
	
	/**
	 * isServer decides which kind of socket binds port 44444, so the constructor throws
	 * IOException if that port is already in use.
	 */
	public Networker(boolean isServer, String remote, Context cont) throws IOException{
		if(isServer) serverSocket = new ServerSocket(44444);
		else sock = new DatagramSocket(44444);
		remoteIP = remote;
		bServer = isServer;
		context = cont;
	}
	public void close() throws Throwable{
		if(bServer) serverSocket.close();
		else sock.close();
		this.finalize();
	}
	public void run(){
		try {
			bConnected = true;
			// Picking is sent with a "1" or "0" suffix and defaults to "1" when the setting is
			// absent.
			SendMessage(FretsOnFirePlayer.MESSAGE_PICKING + (FretsOnFirePlayer.settings.getBoolean("picking", true) ? "1" : "0"));
			SendMessage(FretsOnFirePlayer.MESSAGE_FIRSTPLAYER + (FretsOnFirePlayer.settings.getBoolean("firstplayer", true) ? "1" : "2"));
		} catch (Throwable e) {
			// Any failure marks the link down and closes the socket, and errors from the close
			// itself are ignored.
			try {
				bConnected = false;
				close();
			} catch (Throwable e1) {}
		}
	}
	public void SendMessage(String str){
		try {
			InetAddress address = InetAddress.getByName(remoteIP);
			int msg_length=str.length();  
			byte[] message = str.getBytes();  
			DatagramPacket p = new DatagramPacket(message, msg_length, address,44444);
			// The host is resolved and the packet built on every call, but the packet is sent only
			// while connected.
			if(bConnected)
				sock.send(p);
		} catch (UnknownHostException e) {
		} catch (IOException e) {
		} 
	}
}
