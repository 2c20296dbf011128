// Stand-in for the vendor's mTalk client library (com.opus.mtalk), which cannot be had here:
// one TCP connection to the gateway (see stubs/gateway), without pooling.
// A request goes out as the service ID (writeUTF), the data length (int) and the data;
// the reply comes back as its length (int) and its bytes.
package com.opus.mtalk;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class m27_MtalkAPI
{
	// Code of a failed connect or of an I/O error in WriteRead
	public static final int IO_ERROR = 2;

	private Socket m_pSocket;

	public int mTalkInit(String szAppName, int nAppNameLen) throws m27_Exception
	{
		return 1;
	}

	//-------------------------------------------------------------------
	// Connects to szIP:nPort; the pool count is not used.
	// Return Code: 1 on success, IO_ERROR when the connection can't be made
	//-------------------------------------------------------------------
	public int mTalkCreateTCP(String szIP, int nIPLen, int nPort, int nPoolCount) throws m27_Exception
	{
		try
		{
			m_pSocket = new Socket(szIP.substring(0, nIPLen), nPort);
			return 1;
		}
		catch (IOException e)
		{
			return IO_ERROR;
		}
	}

	public int WriteRead(String szService, int nServiceLen, short nMode, int nDataLen, String szData,
						 boolean bFlag, m27_Response objResp) throws m27_Exception
	{
		byte[] arrData = szData.substring(0, nDataLen).getBytes();
		return WriteRead(szService, nServiceLen, nMode, arrData.length, arrData, bFlag, objResp);
	}

	//-------------------------------------------------------------------
	// Sends the first nDataLen bytes of arrData to the service and puts the reply in objResp.
	// Return Code: 1; an I/O error throws m27_Exception with IO_ERROR
	//-------------------------------------------------------------------
	public int WriteRead(String szService, int nServiceLen, short nMode, int nDataLen, byte[] arrData,
						 boolean bFlag, m27_Response objResp) throws m27_Exception
	{
		try
		{
			DataOutputStream outDataStream = new DataOutputStream(m_pSocket.getOutputStream());
			outDataStream.writeUTF(szService.substring(0, nServiceLen));
			outDataStream.writeInt(nDataLen);
			outDataStream.write(arrData, 0, nDataLen);
			outDataStream.flush();

			DataInputStream inDataStream = new DataInputStream(m_pSocket.getInputStream());
			byte[] arrReply = new byte[inDataStream.readInt()];
			inDataStream.readFully(arrReply);
			objResp.m_arrStream = arrReply;
			return 1;
		}
		catch (IOException e)
		{
			throw new m27_Exception(IO_ERROR, e.toString());
		}
	}

	public int mTalkUnitialize(String szAppName, int nAppNameLen) throws m27_Exception
	{
		try
		{
			if (m_pSocket != null)
			{
				m_pSocket.close();
			}
			return 1;
		}
		catch (IOException e)
		{
			throw new m27_Exception(IO_ERROR, e.toString());
		}
	}
}
