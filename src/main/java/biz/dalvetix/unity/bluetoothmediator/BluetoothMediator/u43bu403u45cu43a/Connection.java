package biz.dalvetix.unity.bluetoothmediator.BluetoothMediator.u43bu403u45cu43a;

import biz.dalvetix.unity.bluetoothmediator.u43bu404;
import biz.dalvetix.unity.bluetoothmediator.ua4u43bu409;

/**
 * Passes socket events from UdpThread on to the owner.
 */
public class Connection
{
	public ua4u43bu409 owner;
	
	public Connection(ua4u43bu409 owner)
	{
		this.owner = owner;
	}
	
	// The byte argument is ignored
	public Connection(ua4u43bu409 owner, byte unused)
	{
		this(owner);
	}
	
	public void onSocketFailure() { u43bu404.ліґмќґлЉ("Connection - onSocketFailure()", this); owner.cancel(); }
	
	public void onData(byte[] buf, int len, int port)
	{
		// When the owner check passes, replies go back to the port the last packet came from.
		if(ua4u43bu409.ліґмќґлЉ(owner))
			owner.ліґмќґлЉ_2.setPort(port);
		
		owner.ліґмќґлЉ(buf, len);
	}
}
