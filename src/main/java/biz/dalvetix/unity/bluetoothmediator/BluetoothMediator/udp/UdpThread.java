/*
 * Runs a blocking receive loop on a DatagramSocket set up by other code and passes each datagram
 * to a Connection; send() goes to the public address and the current port. close() is the shared
 * shutdown for receive and send errors, and when asked to, it reports failure so the Connection
 * cancels its owner.
 */
package biz.dalvetix.unity.bluetoothmediator.BluetoothMediator.udp;

import biz.dalvetix.unity.bluetoothmediator.MediatorCore;
import biz.dalvetix.unity.bluetoothmediator.LogUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public final class UdpThread extends Thread
{
	private final Connection connection;

	public DatagramSocket socket = null;
	public String host;
	public InetAddress address;
	private int port;

	private boolean running = false;

	public int id;
	public boolean closing = false;
	public boolean idle = true;

	public UdpThread(Connection owner, String hostname, int port, int id)
	{
		host = hostname;
		this.port = port;

		this.id = id;

		connection = owner;
	}

	@Override
	public final void run() {
		// run() returns at once, without marking itself running, unless the socket was assigned
		// and bound before start().
		if(socket == null || !socket.isBound())
			return;

		if(MediatorCore.isVerboseLog())
			LogUtil.log("UDP - Entering run() loop", this);

		try
		{
			running = true;

			// A single 32768-byte buffer is reused for every packet, so onData must use the bytes
			// before the next receive overwrites them. Longer datagrams are cut to this size.
			byte[] buf = new byte[32768];

			while(running && !closing && connection != null)
			{
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);

				connection.onData(packet.getData(), packet.getLength(), packet.getPort());
			}
		}
		catch(Exception e)
		{
			if(MediatorCore.isVerboseLog())
				LogUtil.log("UDP - Exited run() loop", this);

			try {
				// An exception that comes after running was cleared or closing was set counts as a
				// deliberate stop, so failure is reported only for unexpected receive errors.
				if(running && !closing)
					close(true);
			} catch(Exception e2) { e2.printStackTrace(); }
		}
		finally
		{
			running = false;
		}
	}

	public final void close(boolean reportFailure)
	{
		closing = true;

		if(socket != null)
			if(!socket.isClosed())
				socket.close();
		socket = null;

		running = false;
		closing = false;
		idle = true;

		if(reportFailure)
			connection.onSocketFailure();
	}

	public final void setPort(int p) { port = p; }

	public final boolean send(byte[] data, int length)
	{
		boolean result = true;
		// When the loop is not running, nothing is sent and false is returned; an I/O error also
		// returns false after closing the socket.
		if(running && !closing)
			try
			{
				DatagramPacket packet = new DatagramPacket(data, length, address, port);
				socket.send(packet);
			}
			catch(IOException e)
			{
				close(true);
				e.printStackTrace();
				result = false;
			}
		else
			result = false;

		return result;
	}
}
