/*
 * Sends and receives UDP datagrams through one static DatagramSocket that every call shares. Each
 * method opens the socket on first use or after it was closed, binding it to localUdpPort. Because
 * the socket is shared, a reply sent to that local port is read by whichever receive comes next.
 * If the port is taken, the port number is raised by one and the whole call is repeated.
 */
package com.jaltatix.car.api.net;

import android.util.Log;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpEngine {

    private static final String TAG = "UdpEngine";

    private static UdpEngine instance = null;

    private static DatagramSocket socket = null;

    /**
     * Starts at 30000 and only grows. After a BindException on 30000, the next socket tries 30001,
     * and that value is kept for every later socket.
     */
    private static int localUdpPort = 30000;

    /**
     * Milliseconds a receive waits. setSoTimeout stays on the shared socket, so once it is set,
     * any later receive on that socket also gives up after 5 s and returns null.
     */
    private static int TIME_OUT = 5000;

    public static UdpEngine getInstance() {
        if (instance == null) {
            instance = new UdpEngine();
        }
        return instance;
    }

    public void sendUdpData(String ipAddr, int port, byte[] sendData) {
        Log.i(TAG, "sendUdpData");
        try {
            if (socket == null || socket.isClosed()) {
                socket = new DatagramSocket(localUdpPort);
            }
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, InetAddress.getByName(ipAddr),
                    port);
            socket.send(sendPacket);
        } catch (BindException e) {
            localUdpPort = localUdpPort + 1;
            // Repeats the whole send on the next port until a bind succeeds.
            sendUdpData(ipAddr, port, sendData);
        } catch (Exception e) {
            Log.e(TAG, "sendUdpData failed");
        }
    }

    public String recvUdpData() {
        Log.i(TAG, " start recvUdpData");
        String recvStr = null;
        try {
            if (socket == null || socket.isClosed()) {
                socket = new DatagramSocket(localUdpPort);
            }
            // Waits no longer, so that a receive loop whose service has ended stops taking pushes.
            socket.setSoTimeout(TIME_OUT);
            // A datagram longer than 1024 bytes is cut to 1024, and the socket drops the rest.
            byte[] recvData = new byte[1024];
            DatagramPacket recvPacket = new DatagramPacket(recvData, recvData.length);
            socket.receive(recvPacket);
            recvStr = new String(recvPacket.getData(), 0, recvPacket.getLength(), "utf-8");
            Log.i(TAG, "recvUdpData:" + recvStr);
        } catch (BindException e) {
            localUdpPort = localUdpPort + 1;
            recvStr = recvUdpData();
        } catch (Exception e) {
            Log.e(TAG, "recvUdpData failed");
        }
        return recvStr;
    }

    public String sendAndRecvUdpData(String ipAddr, int port, byte[] sendData) {
        Log.i(TAG, "sendAndRecvUdpData");
        String recvStr = null;
        try {
            if (socket == null || socket.isClosed()) {
                socket = new DatagramSocket(localUdpPort);
            }
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, InetAddress.getByName(ipAddr),
                    port);
            socket.send(sendPacket);
            socket.setSoTimeout(TIME_OUT);
            byte[] recvData = new byte[1024];
            DatagramPacket recvPacket = new DatagramPacket(recvData, recvData.length);
            socket.receive(recvPacket);
            // Decoded with the platform default charset, unlike recvUdpData, which names UTF-8.
            recvStr = new String(recvPacket.getData(), 0, recvPacket.getLength());
            Log.i(TAG, "sendAndRecvUdpData:" + recvStr);
        } catch (BindException e) {
            localUdpPort = localUdpPort + 1;
            recvStr = sendAndRecvUdpData(ipAddr, port, sendData);
        } catch (Exception e) {
            Log.i(TAG, "sendAndRecvUdpData failed");
        }
        return recvStr;
    }
}
