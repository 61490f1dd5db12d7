package biz.dalvetix.unity.bluetoothmediator;

/**
 * What the game has asked for: the service to offer or join and the Unity side's UDP ports.
 */
public final class MediatorSettings {
	/** The game's RFCOMM service UUID. */
	public String uuid;
	/** The address of the device to join. */
	public String serverAddress;
	/** The loopback UDP port of the Unity server. */
	public int serverChannel;
	/** The loopback UDP port that the Unity client sends to. */
	public int clientChannel;
}
