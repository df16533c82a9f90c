/*
 * Feeds a fixed password to JSch: password and passphrase prompts are answered only until
 * getPassword has been called once, after which they are declined; every yes/no prompt is accepted
 * and messages are dropped.
 */
package com.telvoto.test.sftp;

import com.jcraft.jsch.UserInfo;

public class SFTPUserInfo implements UserInfo {

	private final String password;
	private boolean secretDelivered = false;

	public SFTPUserInfo(String password) {
		this.password = password;
	}

	public SFTPUserInfo(String rsaKeyFileName, String passphrase) {
		this.password = null;
	}

	public String getPassphrase() {
		return null;
	}

	public String getPassword() {
		secretDelivered = true;
		return password;
	}

	public boolean promptPassphrase(String message) {
		return !secretDelivered;
	}

	public boolean promptPassword(String message) {
		return !secretDelivered;
	}

	public boolean promptYesNo(String message) {
		return true;
	}

	public void showMessage(String message) {}

}
