/*
 * The contract for one social platform: it is set up from a string map, then told of pause, resume
 * and destroy.
 */
package me.gall.skuld.adapter;

import java.util.Map;

/**
 * One social platform, started by SNSPlatformManager.init and driven by the host activity's
 * lifecycle.
 */
public interface SNSPlatformAdapter {

	public void init(Map<String, String> map);

	public void onPause();

	public void onResume();

	public void onDestroy();
}
