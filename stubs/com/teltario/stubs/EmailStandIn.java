/*
 * Setters store any value and always return true; the strings start empty, the ports at zero, and
 * tests use the public fields directly.
 */
package com.teltario.stubs;

import com.teltario.dm.IManageEMail;

/**
 * Stand-in for the e-mail app's account service (IManageEMail, bound under the action
 * com.teltario.dm.IManageEMail): the account settings held in memory.
 */
public class EmailStandIn extends IManageEMail.Stub {
	public String recvUserName = "", recvPassword = "", recvHost = "", recvProtocol = "", sendHost = "", replyAddr = "";
	public int recvPort, sendPort;

	public String getRecvUserName() {
		return recvUserName;
	}

	public String getRecvPassword() {
		return recvPassword;
	}

	public String getRecvHost() {
		return recvHost;
	}

	public int getRecvPort() {
		return recvPort;
	}

	public String getRecvProtocol() {
		return recvProtocol;
	}

	public String getSendHost() {
		return sendHost;
	}

	public int getSendPort() {
		return sendPort;
	}

	public String getReplyAddr() {
		return replyAddr;
	}

	public boolean setRecvUserName(String value) {
		recvUserName = value;
		return true;
	}

	public boolean setRecvPassword(String value) {
		recvPassword = value;
		return true;
	}

	public boolean setRecvHost(String value) {
		recvHost = value;
		return true;
	}

	public boolean setRecvPort(int value) {
		recvPort = value;
		return true;
	}

	public boolean setRecvProtocol(String value) {
		recvProtocol = value;
		return true;
	}

	public boolean setSendHost(String value) {
		sendHost = value;
		return true;
	}

	public boolean setSendPort(int value) {
		sendPort = value;
		return true;
	}

	public boolean setReplyAddr(String value) {
		replyAddr = value;
		return true;
	}
}
