package biz.dalvetix.unity.bluetoothmediator;

/**
 * The mediator as the managers see it.
 */
interface MediatorHost {
	/**
	 * Called when the running manager has stopped.
	 */
	void onMediatorStopped();

	/**
	 * The managers read the settings when they need them, so they see the latest values.
	 */
	MediatorSettings getSettings();
}
