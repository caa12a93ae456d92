/*
 * Sends one UDP datagram and waits for a reply, or fetches a URL body as text over HTTP GET.
 */
package com.synodor.library.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

public class NetUtil {

	public static byte[] udp(String ipString, int port, byte[] sendData, byte[] receiveData) throws IOException {
		InetAddress serverAddress = InetAddress.getByName(ipString);
		DatagramSocket socket = new DatagramSocket();
		try {
			// A reply that takes longer than 3 seconds throws SocketTimeoutException, an
			// IOException, to the caller after the socket closes.
			socket.setSoTimeout(3000);
			DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, serverAddress, port);
			socket.send(sendPacket);
			DatagramPacket receivePacket = new DatagramPacket(receiveData,receiveData.length);
			// The reply is written into receiveData from index 0; a shorter reply leaves the
			// remaining bytes as they were.
			socket.receive(receivePacket);
		} finally {
			socket.close();
		}
		// Returns the caller's own buffer, without the received length.
		return receiveData;
	}

	public static String openHtml(String url){
		try {
			URL u = new URL(url);
			HttpURLConnection cn = (HttpURLConnection)u.openConnection();    
			cn.setConnectTimeout(5000);   
			cn.setRequestMethod("GET");    
			// Decodes with the platform default charset.
			try (BufferedReader buff = new BufferedReader(new InputStreamReader(cn.getInputStream()))) {
				String line;
				StringBuffer strs = new StringBuffer();
				while((line = buff.readLine()) != null){
					strs.append(line);
					// Every line, including the last, ends with '\n', whatever terminators the
					// server sent.
					strs.append('\n');
				}
				return strs.toString();
			} finally {
				cn.disconnect();
			}
		}catch (Exception e) {    
			e.printStackTrace();    
		}    
		return null;
	}
}
