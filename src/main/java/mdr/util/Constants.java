package mdr.util;

/**
 * Values shared by every app of the family. Extended by the stock commons constants.
 */
public interface Constants {

	String PRIVACY_POLICY_URL = "http://static-host.example/privacy_policy.html";
	String PLAY_STORE_APP_URL = "market://details?id=";
	String PLAY_STORE_WEB_URL = "https://play.google.com/store/apps/details?id=";
}
