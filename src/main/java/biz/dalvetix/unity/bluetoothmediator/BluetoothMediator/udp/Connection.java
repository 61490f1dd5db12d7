/*
 * Passes each received UDP datagram to the owning ConnectionThread for writing. On a client it
 * first records the sender's port so later sends go back there, and a socket failure cancels the
 * owner.
 */
package biz.dalvetix.unity.bluetoothmediator.BluetoothMediator.udp;

import biz.dalvetix.unity.bluetoothmediator.LogUtil;
import biz.dalvetix.unity.bluetoothmediator.ConnectionThread;

public class Connection
{
	public ConnectionThread owner;
	
	public Connection(ConnectionThread owner)
	{
		this.owner = owner;
	}
	
	public void onSocketFailure() { LogUtil.log("Connection - onSocketFailure()", this); owner.cancel(); }
	
	public void onData(byte[] buf, int len, int port)
	{
		if(owner.isClient())
			owner.udpThread.setPort(port);
		
		owner.write(buf, len);
	}
}
