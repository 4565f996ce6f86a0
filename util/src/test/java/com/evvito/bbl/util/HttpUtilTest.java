/*
 * Checks that httpCall answers with an empty string, not an exception, when nothing listens.
 */
package com.evvito.bbl.util;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.Test;

public class HttpUtilTest {

	@Test
	public void closedPortGivesEmptyAnswer() throws Exception {
		// Binding and then closing yields a port with no listener.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		assertEquals("", new HttpUtil().httpCall("http://127.0.0.1:" + port + "/orderApi.jsp", "actionType=Query"));
	}

}
