// Stand-in for the vendor's mTalk gateway and the Tandem host's HT505 service behind it, which are
// not rebuilt here. It speaks the framing of the client stand-in in stubs/com/opus/mtalk, keeps the
// holdings and batches in memory while it runs, and echoes the data of any other service.
// Start: java -cp target/classes gateway.GatewayServer PORT (listens on 127.0.0.1)
package gateway;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GatewayServer implements Runnable
{
	private static final int HEADER_LENGTH = 36;
	private static final int ORDERS_BODY_LENGTH = 32;

	// One holding per account and company
	private static class Holding
	{
		int m_nAcno;
		String m_szCompanyNo;
		char m_cFlag;
		int m_nBought;
		int m_nSold;
	}

	// One applied order, kept so that a cancel can take it back
	private static class Order
	{
		Holding m_pHolding;
		boolean m_bBuy;
		int m_nQty;
	}

	private final ServerSocket m_pServerSocket;
	private final Map<String, Holding> m_mapHoldings = new LinkedHashMap<String, Holding>();
	private final Map<Integer, List<Order>> m_mapBatches = new HashMap<Integer, List<Order>>();
	private int m_nLastBatchNo = 0;
	private int m_nLastOrderNo = 0;

	public GatewayServer(ServerSocket pServerSocket)
	{
		m_pServerSocket = pServerSocket;
	}

	public static void main(String[] args) throws IOException
	{
		ServerSocket pServerSocket = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("Gateway stand-in listening on 127.0.0.1:" + pServerSocket.getLocalPort());
		new GatewayServer(pServerSocket).run();
	}

	//-------------------------------------------------------------------
	// Accepts connections until the server socket is closed; each gets a thread of its own.
	//-------------------------------------------------------------------
	public void run()
	{
		try
		{
			while (true)
			{
				Socket pSocket = m_pServerSocket.accept();
				Thread pThread = new Thread(() -> serve(pSocket));
				pThread.setDaemon(true);
				pThread.start();
			}
		}
		catch (IOException e)
		{
			// Server socket closed
		}
	}

	private void serve(Socket pSocket)
	{
		try (Socket pClosing = pSocket)
		{
			DataInputStream inDataStream = new DataInputStream(pSocket.getInputStream());
			DataOutputStream outDataStream = new DataOutputStream(pSocket.getOutputStream());
			while (true)
			{
				String szService = inDataStream.readUTF();
				byte[] arrRequest = new byte[inDataStream.readInt()];
				inDataStream.readFully(arrRequest);

				byte[] arrReply = szService.equals("HT505") ? answerHT505(arrRequest) : arrRequest;
				outDataStream.writeInt(arrReply.length);
				outDataStream.write(arrReply);
				outDataStream.flush();
			}
		}
		catch (IOException e)
		{
			// Connection closed by the client
		}
	}

	private synchronized byte[] answerHT505(byte[] arrRequest) throws IOException
	{
		DataInputStream inDataStream = new DataInputStream(new ByteArrayInputStream(arrRequest));
		inDataStream.skipBytes(4);
		int nFunctionCode = inDataStream.readShort();
		inDataStream.skipBytes(HEADER_LENGTH - 6);

		ByteArrayOutputStream outByteArray = new ByteArrayOutputStream();
		DataOutputStream outDataStream = new DataOutputStream(outByteArray);
		if (nFunctionCode == 1 || nFunctionCode == 2)
		{
			// 80-byte reply header, then the AP code and the body
			outDataStream.write(new byte[80]);
			if (nFunctionCode == 1)
			{
				outDataStream.writeShort(0);
				answerOrders(arrRequest, inDataStream, outDataStream);
			}
			else
			{
				answerEnquire(arrRequest, outDataStream);
			}
		}
		else
		{
			outDataStream.writeShort(cancelBatch(arrRequest));
		}
		return outByteArray.toByteArray();
	}

	//-------------------------------------------------------------------
	// Applies each order to its holding and answers body_1 (count and batch number)
	// and one record per order: tx seq, result code 0, order number.
	//-------------------------------------------------------------------
	private void answerOrders(byte[] arrRequest, DataInputStream inDataStream, DataOutputStream outDataStream) throws IOException
	{
		int nCount = Integer.parseInt(new String(arrRequest, HEADER_LENGTH, 4));
		char cSourceMark = (char)arrRequest[HEADER_LENGTH + 30];
		inDataStream.skipBytes(ORDERS_BODY_LENGTH);

		List<Order> arrOrders = new ArrayList<Order>();
		m_mapBatches.put(++m_nLastBatchNo, arrOrders);
		outDataStream.writeBytes(String.format("%04d%04d", nCount, m_nLastBatchNo));
		for (int nLoop = 0; nLoop < nCount; nLoop++)
		{
			byte[] arrTxSeq = new byte[17];
			inDataStream.readFully(arrTxSeq);
			inDataStream.readByte();
			int nAcno = inDataStream.readInt();
			byte[] arrCompanyNo = new byte[6];
			inDataStream.readFully(arrCompanyNo);
			Order pOrder = new Order();
			pOrder.m_nQty = inDataStream.readShort();
			inDataStream.readInt();
			inDataStream.readByte();
			pOrder.m_bBuy = inDataStream.readByte() == 'B';

			String szCompanyNo = new String(arrCompanyNo);
			pOrder.m_pHolding = m_mapHoldings.computeIfAbsent(nAcno + "/" + szCompanyNo, szKey -> new Holding());
			pOrder.m_pHolding.m_nAcno = nAcno;
			pOrder.m_pHolding.m_szCompanyNo = szCompanyNo;
			pOrder.m_pHolding.m_cFlag = cSourceMark;
			apply(pOrder, 1);
			arrOrders.add(pOrder);

			outDataStream.write(arrTxSeq);
			outDataStream.writeByte(' ');
			outDataStream.writeShort(0);
			outDataStream.writeByte('A');
			outDataStream.writeByte(' ');
			outDataStream.writeShort(++m_nLastOrderNo);
		}
	}

	//-------------------------------------------------------------------
	// Answers AP code 0, the count and one 28-byte record per holding of the account whose
	// flag matches: '*' all, else the same letter in either case. A flag other than '*', T or L
	// gets AP code 1 alone.
	//-------------------------------------------------------------------
	private void answerEnquire(byte[] arrRequest, DataOutputStream outDataStream) throws IOException
	{
		char cFlag = Character.toUpperCase((char)arrRequest[arrRequest.length - 1]);
		if ("*TL".indexOf(cFlag) < 0)
		{
			outDataStream.writeShort(1);
			return;
		}
		outDataStream.writeShort(0);
		int nAcno = Integer.parseInt(new String(arrRequest, HEADER_LENGTH + 8, arrRequest.length - HEADER_LENGTH - 9).trim());

		List<Holding> arrFound = new ArrayList<Holding>();
		for (Holding pHolding : m_mapHoldings.values())
		{
			if (pHolding.m_nAcno == nAcno && (cFlag == '*' || Character.toUpperCase(pHolding.m_cFlag) == cFlag))
			{
				arrFound.add(pHolding);
			}
		}
		outDataStream.writeBytes(String.format("%04d", arrFound.size()));
		outDataStream.writeBytes("    ");
		outDataStream.writeInt(0);
		for (Holding pHolding : arrFound)
		{
			outDataStream.writeInt(pHolding.m_nAcno);
			outDataStream.writeBytes(pHolding.m_szCompanyNo);
			outDataStream.writeInt(pHolding.m_nBought - pHolding.m_nSold);
			outDataStream.writeInt(pHolding.m_nBought - pHolding.m_nSold);
			outDataStream.writeInt(pHolding.m_nSold);
			outDataStream.writeByte(pHolding.m_cFlag);
			outDataStream.writeByte(' ');
			outDataStream.writeInt(0);
		}
	}

	//-------------------------------------------------------------------
	// Takes back the orders of the batch in the request's last short.
	// Return Code: 0 when the batch was issued and not cancelled yet, else 1
	//-------------------------------------------------------------------
	private int cancelBatch(byte[] arrRequest)
	{
		int nBatchNo = ((arrRequest[arrRequest.length - 2] & 0xff) << 8) | (arrRequest[arrRequest.length - 1] & 0xff);
		List<Order> arrOrders = m_mapBatches.remove(nBatchNo);
		if (arrOrders == null)
		{
			return 1;
		}
		for (Order pOrder : arrOrders)
		{
			apply(pOrder, -1);
			if (pOrder.m_pHolding.m_nBought == 0 && pOrder.m_pHolding.m_nSold == 0)
			{
				m_mapHoldings.values().remove(pOrder.m_pHolding);
			}
		}
		return 0;
	}

	private static void apply(Order pOrder, int nSign)
	{
		if (pOrder.m_bBuy)
		{
			pOrder.m_pHolding.m_nBought += nSign * pOrder.m_nQty;
		}
		else
		{
			pOrder.m_pHolding.m_nSold += nSign * pOrder.m_nQty;
		}
	}
}
