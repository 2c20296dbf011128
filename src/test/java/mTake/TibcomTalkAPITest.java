/*
 * Each test gets its own gateway on a port the OS picks and a fresh TibcomTalkAPI, since JUnit 4
 * builds a new instance per test method, so every test starts unconnected. A caller must
 * Initialize before writeRead or the HT505 sends, and @After always calls unInitialize. Results
 * are checked as codes: 1 for success, 999 for a repeated Initialize or unInitialize, 666 and 888
 * for failed connects, and 9901, 9001 and 0001 for the HT505 error cases.
 */
package mTake;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gateway.GatewayServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives TibcomTalkAPI as a caller would, against the gateway stand-in on a free loopback port.
 */
public class TibcomTalkAPITest
{
	private static final String IP = "127.0.0.1";
	// Two orders of 46 chars for account 123, company 2330: buy 1000, sell 300
	private static final String ORDERS = "00001232330   B0 00050001000TX000000000000001 "
									   + "00001232330   S0 00051000300TX000000000000002 ";

	private ServerSocket m_pServerSocket;
	private int m_nPort;
	private TibcomTalkAPI m_pAPI = new TibcomTalkAPI();

	@Before
	public void startServer() throws IOException
	{
		m_pServerSocket = startGateway();
		m_nPort = m_pServerSocket.getLocalPort();
	}

	@After
	public void stopServer() throws IOException
	{
		// This gives 999 when the test never connected, and that result is ignored, so this
		// teardown suits every test.
		m_pAPI.unInitialize();
		m_pServerSocket.close();
	}

	private static ServerSocket startGateway() throws IOException
	{
		ServerSocket pServerSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread pThread = new Thread(new GatewayServer(pServerSocket));
		// The daemon thread does not hold the JVM open, and closing the socket in stopServer makes
		// accept throw, which ends the gateway's loop.
		pThread.setDaemon(true);
		pThread.start();
		return pServerSocket;
	}

	// A peer that accepts each connection and closes it at once
	private static ServerSocket startDroppingPeer() throws IOException
	{
		ServerSocket pServerSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread pThread = new Thread(() ->
		{
			try
			{
				while (true)
				{
					// Accepting lets Initialize succeed while every later send or read on that
					// connection fails.
					pServerSocket.accept().close();
				}
			}
			catch (IOException e)
			{
				// closed
			}
		});
		pThread.setDaemon(true);
		pThread.start();
		return pServerSocket;
	}

	private static int closedPort() throws IOException
	{
		// The socket closes when the try block ends, so nothing listens on the returned port and a
		// connect to it is refused.
		try (ServerSocket pServerSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
		{
			return pServerSocket.getLocalPort();
		}
	}

	@Test
	public void getVersion()
	{
		assertEquals("1.11 94.11.26", m_pAPI.getVersion());
	}

	@Test
	public void initializeConnectsOnceAndReportsFailures() throws IOException
	{
		assertEquals(1, m_pAPI.Initialize(IP, m_nPort, 1));
		assertTrue(m_pAPI.isInitialized());
		assertEquals("", m_pAPI.getErrorMsg());
		// A second Initialize on a connected API answers 999 and keeps the connection.
		assertEquals(999, m_pAPI.Initialize(IP, m_nPort, 1));
		assertTrue(m_pAPI.isInitialized());

		TibcomTalkAPI pOther = new TibcomTalkAPI();
		// 666 is the refused connect, and 888 below is a port above 65535, with a message that
		// names it.
		assertEquals(666, pOther.Initialize(IP, closedPort(), 1));
		assertFalse(pOther.isInitialized());
		assertEquals(888, pOther.Initialize(IP, 70000, 1));
		assertFalse(pOther.isInitialized());
		assertTrue(pOther.getErrorMsg().contains("70000"));
	}

	@Test
	public void reInitializeMovesTheConnection() throws IOException
	{
		try (ServerSocket pDropping = startDroppingPeer())
		{
			// The first connection goes to a peer that drops it, so the echo works only if
			// reInitialize moves to the gateway.
			assertEquals(1, m_pAPI.Initialize(IP, pDropping.getLocalPort(), 1));
			assertEquals(1, m_pAPI.reInitialize(IP, m_nPort, 1));
			// Replies start with the status code right-aligned in 10 chars, here 1, and the echoed
			// data follows.
			assertEquals("         1ping", m_pAPI.writeRead("ECHO", "ping"));
		}
	}

	@Test
	public void unInitializeOnlyWhenConnected()
	{
		m_pAPI.Initialize(IP, m_nPort, 1);
		assertEquals(1, m_pAPI.unInitialize());
		assertFalse(m_pAPI.isInitialized());
		assertEquals(999, m_pAPI.unInitialize());
	}

	@Test
	public void writeReadString()
	{
		assertEquals("       999", m_pAPI.writeRead("ECHO", "Hello"));
		m_pAPI.Initialize(IP, m_nPort, 1);
		assertEquals("         1Hello", m_pAPI.writeRead("ECHO", "Hello"));
	}

	@Test
	public void writeReadBytes()
	{
		// Unconnected, the byte form returns null instead of a status.
		assertNull(m_pAPI.writeRead("ECHO", new byte[] { 0, 1, 2 }));
		m_pAPI.Initialize(IP, m_nPort, 1);
		assertArrayEquals(new byte[] { ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', '1', 0, 1, 2 },
						  m_pAPI.writeRead("ECHO", new byte[] { 0, 1, 2 }));
	}

	@Test
	public void wrtibco() throws IOException
	{
		// A failed connect inside wrtibco gives 666 padded to 10 chars, followed by the message.
		assertEquals("       666Initialize Failed!!", new TibcomTalkAPI().wrtibco(IP, closedPort(), 1, "ECHO", "Hello"));
		assertEquals("         1Hello", m_pAPI.wrtibco(IP, m_nPort, 1, "ECHO", "Hello"));
		assertTrue(m_pAPI.isInitialized());
	}

	@Test
	public void sendHT505Orders()
	{
		m_pAPI.Initialize(IP, m_nPort, 1);
		String szReply = m_pAPI.SendHT505Orders("HT505", "9200", "123", " ", "T", "0001", 2, ORDERS);
		// AP code, order count, batch number, then 42 chars per order: result code, "2", order
		// number, tx seq, yyyymmdd and hhmmss, "|"
		assertTrue(szReply, szReply.matches("000000020001"
			+ "00002A0001TX000000000000001\\d{14}\\|"
			+ "00002A0002TX000000000000002\\d{14}\\|"));
		// A count of 3 with only two orders in the data gets 9001, and an unconnected API gets
		// 9901.
		assertEquals("9001", m_pAPI.SendHT505Orders("HT505", "9200", "123", " ", "T", "0001", 3, ORDERS));
		assertEquals("9901", new TibcomTalkAPI().SendHT505Orders("HT505", "9200", "123", " ", "T", "0001", 2, ORDERS));
	}

	@Test
	public void sendHT505Enquire() throws IOException
	{
		m_pAPI.Initialize(IP, m_nPort, 1);
		m_pAPI.SendHT505Orders("HT505", "9200", "123", " ", "T", "0001", 2, ORDERS);
		// After buying 1000 and selling 300 of 2330, the holding shows 700 twice and 300 sold; the
		// reply starts with AP code 0000 and count 0001, and lower-case t still finds flag T.
		assertEquals("00000001" + "00001232330  000070000007000000300T|",
					 m_pAPI.SendHT505Enquire("HT505", "9200", "0000123", "t"));
		assertEquals("00000000", m_pAPI.SendHT505Enquire("HT505", "9200", "0000123", "L"));
		// A flag other than *, T or L gets AP code 0001 with no count.
		assertEquals("0001", m_pAPI.SendHT505Enquire("HT505", "9200", "0000123", "X"));
		assertEquals("9901", new TibcomTalkAPI().SendHT505Enquire("HT505", "9200", "0000123", "*"));
		// The gateway echoes any service but HT505, and that reply gives 9001.
		assertEquals("9001", m_pAPI.SendHT505Enquire("ECHO", "9200", "0000123", "*"));

		try (ServerSocket pDropping = startDroppingPeer())
		{
			TibcomTalkAPI pOther = new TibcomTalkAPI();
			assertEquals(1, pOther.Initialize(IP, pDropping.getLocalPort(), 1));
			// A connection that fails on use gives 9901, the same as no connection.
			assertEquals("9901", pOther.SendHT505Enquire("HT505", "9200", "0000123", "*"));
		}
	}

	@Test
	public void sendHT505Cancel()
	{
		m_pAPI.Initialize(IP, m_nPort, 1);
		String szReply = m_pAPI.SendHT505Orders("HT505", "9200", "123", " ", "T", "0001", 2, ORDERS);
		int nBatchNo = Integer.parseInt(szReply.substring(8, 12));
		assertEquals("0000", m_pAPI.SendHT505Cancel("HT505", 1, 3, "9200", nBatchNo));
		// Both orders were on one holding, and it fell back to zero, so it is gone and the count
		// is 0.
		assertEquals("00000000", m_pAPI.SendHT505Enquire("HT505", "9200", "0000123", "*"));
		// A batch number never issued gets 0001.
		assertEquals("0001", m_pAPI.SendHT505Cancel("HT505", 1, 3, "9200", nBatchNo + 1));
	}
}
