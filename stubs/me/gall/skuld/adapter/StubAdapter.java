package me.gall.skuld.adapter;

/**
 * STAND-IN for a social platform's sign-in service, whose SDK is not available here. Chosen by the
 * manifest's SKULD_ADAPTER_NAME "Stub". It signs nobody in and contacts nothing; it only takes the
 * manifest settings through BaseSNSPlatformAdapter.init and follows the host activity's lifecycle,
 * so SNSPlatformManager's code can run.
 */
public class StubAdapter extends BaseSNSPlatformAdapter {

	private String state = "created";

	public void onPause() {
		state = "paused";
	}

	public void onResume() {
		state = "resumed";
	}

	public void onDestroy() {
		state = "destroyed";
	}

	/** The last lifecycle call that reached this adapter. */
	public String getState() {
		return state;
	}
}
