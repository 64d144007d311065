/*
 * Checks the codes that DataParsing.setOPXMLData returns, against an operator server started fresh
 * for each test and stopped after it. Each test first provisions user 1001 so the static fields
 * hold values. It then expects a failing call to return its code and to empty those fields again.
 */
package com.galveto.app.Iconstants;

import static org.junit.Assert.assertEquals;

import com.galveto.app.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;

import operator.OperatorServer;

@RunWith(RobolectricTestRunner.class)
public class DataParsingTest {
	private OperatorServer op;

	@Before
	public void setUp() throws Exception {
		op = TestSupport.startOperator();
	}

	@After
	public void tearDown() {
		op.stop();
	}

	@Test
	public void unknownUserIs1AndLeavesFieldsEmpty() {
		// This first call fills the fields, so the empty values checked below show they were
		// cleared, not merely never set.
		DataParsing.setOPXMLData(op.url(), "1001", "1001", "secret");
		assertEquals(1, DataParsing.setOPXMLData(op.url(), "<9&9>", "<9&9>", null));
		assertEquals("", DataParsing.registrarIp);
		assertEquals("", DataParsing.balance);
	}

	@Test
	public void noAnswerIs3AndFieldsEmpty() throws Exception {
		DataParsing.setOPXMLData(op.url(), "1001", "1001", "secret");
		// Port 0 picks a free loopback port. Closing the socket before the call leaves that port
		// with no listener, so the connection is refused and the call is expected to return 3.
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + s.getLocalPort() + "/";
		s.close();
		assertEquals(3, DataParsing.setOPXMLData(url, "1001", "1001", "secret"));
		assertEquals("", DataParsing.balance);
		assertEquals("", DataParsing.rereg);
	}
}
