package mTake;

import com.opus.mtalk.m27_Exception;
import com.opus.mtalk.m27_MtalkAPI;
import com.opus.mtalk.m27_Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

/**
 * Wraps one m27_MtalkAPI connection. m_bInitialized gates every call, and the address and port are
 * kept so a call with a different target reconnects. No method is synchronized.
 */
public class TibcomTalkAPI
{
	private m27_MtalkAPI m_pmTalkObj;
	private boolean m_bInitialized = false;
	private String m_szErrorMsg = "";
	private String m_szIP = "";
	private int m_nPort = 0;
	


	public String getVersion()
	{
		return "1.11 94.11.26";
	}
		
	public String getErrorMsg()
	{
		return m_szErrorMsg;
	}
	
	public boolean isInitialized()
	{
		return m_bInitialized;
	}
	
	//-------------------------------------------------------------------
	// Parameters: [String]: IP Address, string format, ex: 10.1.0.20
	//			   [int]: PortNo, server port number
	//			   [int]: Pool Count
	// Return Code: [int] 1   -> mTALK Success
	//					  666 -> Create TCP Connection Failed
	//					  777 -> mTALK Init Failed
	//					  888 -> Java Exception
	//					  999 -> Not Initialized 
	//					  other -> mTalk exception error code
	//-------------------------------------------------------------------
	public int Initialize(String szIP, int nPort, int nPoolCount)
	{
		int nRep = 999;
		
		// getErrorMsg reports only the last Initialize, reInitialize or unInitialize call.
		// writeRead puts its errors in the returned value instead.
		m_szErrorMsg = "";

		// When already connected, no mTalk call is made. Only the IP (ignoring case) and the port
		// are compared to decide on reconnecting; the pool count is not compared.
		if ( !m_bInitialized )
		{
			try
			{
				m_pmTalkObj = new m27_MtalkAPI();
			
				// Initialize
				nRep = m_pmTalkObj.mTalkInit("TIBCOAP", 7);
				if (nRep == 1)
				{
					// Create Connection
					nRep = m_pmTalkObj.mTalkCreateTCP(szIP, szIP.length(), nPort, nPoolCount);
					if (nRep == 1)
					{
						// State is set only after both calls return 1, so a failed connect leaves
						// the instance uninitialized and the next call starts from scratch.
						m_bInitialized = true;
						m_szIP = szIP;
						m_nPort = nPort;
						System.out.println("Has initialized!!");
					}
					else
					{
						nRep = 666;
					}
				}
				else
				{
					nRep = 777;
				}
			}
			catch (m27_Exception e)
			{
				nRep = e.GetErrorCode();
				m_szErrorMsg = e.GetErrorMessage();
			}
			catch (Exception e)
			{
				nRep = 888;
				m_szErrorMsg = e.getMessage();
			}
		}
		else
		{
			// If new IP address or port are different, need to reinitialize
			if (!m_szIP.equalsIgnoreCase(szIP) || m_nPort != nPort)
			{
				// This branch returns what reInitialize reports, and getErrorMsg holds any message
				// reInitialize left.
				nRep = reInitialize(szIP, nPort, nPoolCount);
			}
		}

		return nRep;
	}


	//-------------------------------------------------------------------
	// Parameters: [String]: IP Address, string format, ex: 10.1.0.20
	//			   [int]: PortNo, server port number
	//			   [int]: Pool Count
	// Return Code: [int] 1   -> mTALK Success
	//					  666 -> Create TCP Connection Failed
	//					  777 -> mTALK Init Failed
	//					  888 -> Java Exception
	//					  999 -> Not Initialized 
	//					  other -> mTalk exception error code
	//-------------------------------------------------------------------
	public int reInitialize(String szIP, int nPort, int nPoolCount)
	{
		int nRep = 999;
		
		m_szErrorMsg = "";
		if (m_bInitialized)
		{
			// unInitialize must run first so m_bInitialized is false. Otherwise Initialize would
			// only compare the address and return 999 without connecting, or call back here for a
			// new target; so when unInitialize fails, its code is returned.
			nRep = unInitialize();
			if (!m_bInitialized)
				nRep = Initialize(szIP, nPort, nPoolCount);
		}
		else
		{
			nRep = Initialize(szIP, nPort, nPoolCount);
		}
		return nRep;
	}
	
	//-------------------------------------------------------------------
	// Parameters: [String]: Service Name
	//			   [String]: Input Stream
	// Return Code: 10 chars mTalk return code (right-aligned)
	//				+ reply data or error message
	//-------------------------------------------------------------------
	public String writeRead(String szServiceID, String szInputStream)
	{
		String szRep = "";
		int nRep = 999;

		if (isInitialized())
		{
			try
			{
				m27_Response objResp = new m27_Response();
				nRep = m_pmTalkObj.WriteRead (	szServiceID, 
												szServiceID.length(), 
												(short)0, 
												szInputStream.length(), 
												szInputStream, 
												false, 
												objResp);

				if (nRep == 1)
				{
					byte[] arrRep = objResp.GetStream();
					// Decoded with the platform default charset.
					szRep = new String(arrRep);
				}
			}
			catch (m27_Exception e)
			{
				nRep = e.GetErrorCode();
				szRep = e.GetErrorMessage();
			}
			catch (Exception e)
			{
				nRep = 888;
				szRep = e.getMessage();
			}
		}	
		// Right-aligns the code in 10 chars: 1 gives "         1" and 666 gives "       666". When
		// not initialized, the result is "       999" with nothing after it.
		String szTmp = "          " + nRep;
		szTmp = szTmp.substring(szTmp.length() - 10, szTmp.length());
		szRep =  szTmp + szRep;
		
		return szRep;
	}
	
	//-------------------------------------------------------------------
	// Parameters: [String]: Service Name
	//			   [byte[]]: Input Stream
	// Return Code: byte[10] mTalk return code (right-aligned)
	//				+ reply data or error message;
	//				null if not initialized
	//-------------------------------------------------------------------
	public byte[] writeRead(String szServiceID, byte[] arrInputStream)
	{
		// Stays null when not initialized, and also when WriteRead returns a code other than 1
		// without throwing. Only exceptions get the 10-byte code prefix.
		byte[] arrRep = null;
		String szRep = "";
		int nRep = 999;

		if (isInitialized())
		{
			try
			{
				m27_Response objResp = new m27_Response();
				nRep = m_pmTalkObj.WriteRead (	szServiceID, 
												szServiceID.length(), 
												(short)0, 
												arrInputStream.length, 
												arrInputStream, 
												false, 
												objResp);

				if (nRep == 1)
				{
					// Prefix 10 byte mTalk return code
					ByteArrayOutputStream outByteArray = new ByteArrayOutputStream();
					DataOutputStream outDataStream = new DataOutputStream(outByteArray);
					// Nine spaces and "1" make the same prefix the String overload builds for code
					// 1.
					outDataStream.writeBytes("         1");	// length 10
					outDataStream.write(objResp.GetStream());
					arrRep = outByteArray.toByteArray();
				}
			}
			catch (m27_Exception e)
			{
				nRep = e.GetErrorCode();
				szRep = e.GetErrorMessage();
				String szTmp = "          " + nRep;
				szTmp = szTmp.substring(szTmp.length() - 10, szTmp.length());
				szRep =  szTmp + szRep;
				arrRep = szRep.getBytes(); 
			}
			catch (Exception e)
			{
				nRep = 888;
				szRep = e.getMessage();
				String szTmp = "          " + nRep;
				szTmp = szTmp.substring(szTmp.length() - 10, szTmp.length());
				szRep =  szTmp + szRep;
				arrRep = szRep.getBytes(); 
			}
		}	
		
		return 	arrRep;
	}
	
	/**
	 * uninitialize mTALK
	 * @return result of mTalkUnitialize
	 * <pre>
	 * 999 connection hasn't been initialized
	 * 888 Java exception
	 * mTalk exception: error code of the exception
	 * </pre>
	 */
	public int unInitialize()
	{
		int nRep = 999;
		
		m_szErrorMsg = "";
		if ( isInitialized() )
		{
			try
			{
				// "TIBCOAP" is passed with its length, 7, as in Initialize, so change both
				// together. The object is dropped and the flag cleared only if this call does not
				// throw; after an exception the instance still counts as initialized.
				nRep = m_pmTalkObj.mTalkUnitialize("TIBCOAP", 7);	
				m_pmTalkObj = null;
				m_bInitialized = false;
			}
			catch (m27_Exception e)
			{
				nRep = e.GetErrorCode();
				m_szErrorMsg = e.GetErrorMessage();
			}
			catch (Exception e)
			{
				nRep = 888;
				m_szErrorMsg = e.getMessage();
			}
		}
		System.gc();
		return nRep;
	}

	//-------------------------------------------------------------------
	// Parameters:  [String] servername: Tibco server IP Address, string format, ex: 10.1.0.20
	//				[int] port:		Tibco port number	
	//				[int] poolCnt:	number of connection
	//				[String] service: Tibco service ID
	//				[String] message: Tibco compose message.
	// Return Code: Tibco message. The first 10 bytes: the return code from mTalk API,
	//				followed by the reply message.
	//                              message type: String
	//-------------------------------------------------------------------
	public String wrtibco(String servername, int port, int poolCnt, 
						  String service, String message)
	{
		String szRep = "       999Not Initialized!!";
		// Initialize returns 1 after a fresh connect and 999 when the instance was already
		// connected to that target, so both mean ready here. Any other code stops before
		// writeRead; for 666 the reply is "       666Initialize Failed!!".
		int result = Initialize(servername, port, poolCnt);  
		// If result is success, It can be call WriteRead
		if (result != 1 && result != 999)
		{
			String szTmp = "          " + result;
			szRep = szTmp.substring(szTmp.length() - 10, szTmp.length()) 
					+ "Initialize Failed!!";
		}
		else
		{
			szRep = writeRead( service, message);
		}
		return szRep;
	}
	  	
	//----------------------------------------------------------------
	// Description :Send the message to Tibco enquiry service.
	// Parameters :
	//		szServiceID Tibco Service ID
	//		szBrokerID  Broker ID
	//		szAcno			Account number
	//		szFlag			Exchange Flag, '*' - all,  'T'/'t' - TDCC, 'L'/'l' - Broker
	// Return Type : 
	//		AP_error_code[4] + count[4] + 
	//		(Acno[7] + Company_no[6] + Qty1[7] + Qty2[7] + Qty3[7] + Exchange_flag[1] + "|") per record
	//		"9901" on mTalk error or when not initialized, "9001" on parse error or unusable input
	//----------------------------------------------------------------
	public String SendHT505Enquire(String szServiceID, String szBrokerID, String szAcno, String szFlag)
	{
		// Render Tandem Send Area
		byte[] arrSendArea = RenderHTT505DEnquire(1, 2, szBrokerID, szAcno, szFlag);
		if ( arrSendArea == null)
			return "9001";
		System.out.println("Send:" + new String(arrSendArea));
		byte[] arrmTalkReply = writeRead(szServiceID, arrSendArea);
		// writeRead returns null when not initialized or when mTalk returns a code other than 1.
		if ( arrmTalkReply == null)
			return "9901";

	
		//////////////////////////////////////////////
		//Get mTalk return code
		byte[] arrmTalkError = new byte[10];
		// The first 10 bytes are the right-aligned code from writeRead, e.g. "         1".
		// Trimmed, it must parse as an int; a NumberFormatException is not caught in this method.
		for ( int nLoop=0; nLoop<arrmTalkError.length; nLoop++)
		{
			arrmTalkError[nLoop] = arrmTalkReply[nLoop];
		}
		String szErrorCode = new String(arrmTalkError);
		int nErrorCode = Integer.parseInt( szErrorCode.trim() );
		if ( nErrorCode!= 1)
		{
			return "9901";
		}
	
		//////////////////////////////////////////////
		//Parse Tandem Reply
		//remove mTalk error code info.
		byte[] arrTandemReply = new byte[arrmTalkReply.length-10];
		// Drops the 10-byte prefix so the parser sees the Tandem reply from its first byte.
		for ( int nLoop=0; nLoop<arrTandemReply.length; nLoop++)
		{
			arrTandemReply[nLoop] = arrmTalkReply[10+nLoop];
		}
		String szReply= ParseHTT505DEnquire(arrTandemReply);	
		return szReply;
	}
	  
	//----------------------------------------------------------------
	// Description : Send the message to Tibco orders service.
	// Parameter :
	//		szServiceID  Tibco service ID
	//		szBrokerID  Broker ID
	//		szMainAcno			Main trading account, 
	//		szReservedMark	Reserved Mark, ' '- No special , *- Special request
	//		szSourceMark		Source mark, ' ', T, L, * 
	//		szSellerID			Seller ID
	//		nCount				Number of orders
	//		szOrders      Orders, 46 chars each (Acno + Company_no + Buy/Sell + Data_flag + Price + Qty +  txSeq )
	// Return Type : 
	//		AP_error_code[4] + body_1[8] +
	//		(Result_code[4] + "2" + order_no[5] + txSeq[17] + transaction_date[8] + transaction_time[6] + "|") per order
	//		"9901" on mTalk error or when not initialized, "9001" on parse error or unusable input
	//----------------------------------------------------------------
	public String SendHT505Orders(String szServiceID, String szBrokerID, String szMainAcno, String szReservedMark, String szSourceMark, String szSellerID, int nCount, String szOrders)
	{
		// Render Tandem Send Area
		byte[] arrSendArea = RenderHTT505DOrders(1, 1, szBrokerID, szMainAcno, szReservedMark, szSourceMark, szSellerID, nCount, szOrders);
		if ( arrSendArea == null)
			return "9001";
		System.out.println("Send:" + new String(arrSendArea));
		byte[] arrmTalkReply = writeRead(szServiceID, arrSendArea);
		if ( arrmTalkReply == null)
			return "9901";

	
		//////////////////////////////////////////////
		//Get mTalk return code
		byte[] arrmTalkError = new byte[10];
		for ( int nLoop=0; nLoop<arrmTalkError.length; nLoop++)
		{
			arrmTalkError[nLoop] = arrmTalkReply[nLoop];
		}
		String szErrorCode = new String(arrmTalkError);
		int nErrorCode = Integer.parseInt( szErrorCode.trim() );
		if ( nErrorCode!= 1)
		{
			return "9901";
		}
	
		//////////////////////////////////////////////
		//Parse Tandem Reply
		//remove mTalk error code info.
		byte[] arrTandemReply = new byte[arrmTalkReply.length-10];
		for ( int nLoop=0; nLoop<arrTandemReply.length; nLoop++)
		{
			arrTandemReply[nLoop] = arrmTalkReply[10+nLoop];
		}
		String szReply= ParseHTT505DOrders(arrTandemReply);	
		if ( szReply == null)
			szReply =  "9001";
		return szReply;
	}
	
	//////////////////////////////////////////////
	// Cancel method
	//////////////////////////////////////////////
	public String SendHT505Cancel( String szServiceID, int nTransCode,int nFunctionCode, 
									String szBrokerID, int nBatchNo)
	{
	
		//////////////////////////////////////////////
		//Render Tandem Send Area
		byte[] arrSendArea = RenderHTT505DCancel( nTransCode, nFunctionCode, szBrokerID, nBatchNo);
		System.out.println("Send:" + new String(arrSendArea));
		//////////////////////////////////////////////
		//Send Send Area to Tandem
		byte[] arrmTalkReply = writeRead(szServiceID, arrSendArea);
		if ( arrmTalkReply == null)
			return "9901";

		try
		{
			//////////////////////////////////////////////
			//Open Input Stream
			ByteArrayInputStream inByteArray = new ByteArrayInputStream(arrmTalkReply);
			DataInputStream inDataStream = new DataInputStream(inByteArray);
			
			//////////////////////////////////////////////
			//Get mTalk Error Code
			byte[] arrmTalkError = new byte[10];
			inDataStream.read(arrmTalkError);
			
			//////////////////////////////////////////////
			//Parse mTalk Reply
			String szErrorCode = new String(arrmTalkError);
			int nErrorCode = Integer.parseInt( szErrorCode.trim() );
			if ( nErrorCode != 1)
			{
				//////////////////////////////////////////////
				// mTalk Error
				System.out.println("mTalk Error:" + nErrorCode);
				return "9901";
			}
			else
			{
				//////////////////////////////////////////////
				//Get AP Error Code
				int nAPErrorCode = inDataStream.readShort();
				
				// The AP code is the short right after the 10-byte prefix, with no 80-byte skip as
				// in the other parsers. For example, 7 gives "0007". Any exception, including a
				// short reply, returns "9001".
				String szTmp = "0000"+nAPErrorCode;
				return szTmp.substring(szTmp.length()-4, szTmp.length() );
			}
		}
		catch ( Exception E)
		{
			return "9001";
		}
	}
	
	//////////////////////////////////////////////
	// Transfer cancel request into byte array code.
	//////////////////////////////////////////////
	static private byte[] RenderHTT505DCancel( int nTransCode, int nFunctionCode, String szBrokerID,int nBatchNo)
	{
		try
		{
			//////////////////////////////////////////////
			//New Out Stream Area
			ByteArrayOutputStream outByteArray = new ByteArrayOutputStream();
			// The header is 5 shorts (10 bytes), 18 ASCII bytes and 2 ints (8 bytes), 36 bytes in
			// all. It is the same in all three renderers.
			DataOutputStream outDataStream = new DataOutputStream(outByteArray);			

			//////////////////////////////////////////////
			//Render Header 36 byte 
			outDataStream.writeShort( 0 );
			outDataStream.writeShort( nTransCode );
			outDataStream.writeShort( nFunctionCode );
			outDataStream.writeShort( 0 );
			outDataStream.writeShort( 0 ); 
			// writeBytes keeps only the low byte of each char, so each ASCII literal takes one
			// byte per char.
			outDataStream.writeBytes( "    ");
			outDataStream.writeBytes(" ");
			outDataStream.writeBytes("0");
			outDataStream.writeBytes("        ");
			outDataStream.writeBytes("  ");
			outDataStream.writeBytes("0");
			outDataStream.writeBytes(" ");
			outDataStream.writeInt( 0 );
			outDataStream.writeInt( 0 );

			//////////////////////////////////////////////
			//Pad broker id with spaces and cut to 4 chars
			String szTmp = szBrokerID+"    ";
			// "AB" becomes "AB  " and "ABCDE" becomes "ABCD".
			outDataStream.writeBytes(szTmp.substring(0,4));

			// After the header come 2 spaces, 2 shorts, 6 spaces, an int and the batch short: 22
			// body bytes with the broker ID, 58 in total. Only the low 16 bits of nBatchNo go out.
			outDataStream.writeByte (' ');
			outDataStream.writeByte (' ');
			outDataStream.writeShort( 0 );
			outDataStream.writeShort( 0 );
			outDataStream.writeBytes("      ");
			outDataStream.writeInt( 0 );
			outDataStream.writeShort( nBatchNo);
			
			return outByteArray.toByteArray();
		}
		catch ( Exception e)
		{
			return null;
		}			
	}
	
	static private byte[] RenderHTT505DEnquire( int nTransCode, int nFunctionCode, String szBrokerID,String szAcno, String szFlag)
	{
		try
		{
			//////////////////////////////////////////////
			//New Out Stream Area
			ByteArrayOutputStream outByteArray = new ByteArrayOutputStream();
			DataOutputStream outDataStream = new DataOutputStream(outByteArray);			

			//////////////////////////////////////////////
			//Render Header 36 byte 
			outDataStream.writeShort( 0 );
			outDataStream.writeShort( nTransCode );
			outDataStream.writeShort( nFunctionCode );
			outDataStream.writeShort( 0 );
			outDataStream.writeShort( 0 ); 
			outDataStream.writeBytes("    ");
			outDataStream.writeBytes(" ");
			outDataStream.writeBytes("0");
			outDataStream.writeBytes("        ");
			outDataStream.writeBytes("  ");
			outDataStream.writeBytes("0");
			outDataStream.writeBytes(" ");
			outDataStream.writeInt( 0 );
			outDataStream.writeInt( 0 );

			//////////////////////////////////////////////
			//Render Service Data
			//Prepare Zone (4byte)
			outDataStream.writeBytes("0000");
			
			//////////////////////////////////////////////
			//broker id
			outDataStream.write(szBrokerID.getBytes());

			//////////////////////////////////////////////
			//Acno
			outDataStream.write(szAcno.getBytes());

			//////////////////////////////////////////////
			//Flag 
			outDataStream.writeByte(szFlag.charAt(0));

			// After the header come "0000", then the broker ID and account as given, with no
			// padding or cut, then one flag byte. The length therefore depends on the inputs. An
			// empty szFlag or a null argument ends in the catch and returns null.
			return outByteArray.toByteArray();
		}
		catch ( Exception e)
		{
			return null;
		}			
	}

	static private String ParseHTT505DEnquire(byte[] arrReply)
	{
		System.out.println(new String(arrReply));
		
		try
		{
			//////////////////////////////////////////////
			//Open Input Stream
			ByteArrayInputStream inByteArray = new ByteArrayInputStream(arrReply);
			DataInputStream inDataStream = new DataInputStream(inByteArray);
		
			//////////////////////////////////////////////
			//Get 80-Byte Reply
			byte[] arrTmp = new byte[80];
			// Skips the 80-byte reply header. On a byte array, read returns fewer bytes without
			// failing, so a short reply fails only at the next readShort or readInt, which returns
			// "9001".
			inDataStream.read( arrTmp);
	
		
			//////////////////////////////////////////////
			//Get Error #
			int nAPErrorCode = inDataStream.readShort();
			if ( nAPErrorCode> 0)
			{
				System.out.println("錯誤："+nAPErrorCode);
				String szTmp = "0000"+nAPErrorCode;
				return szTmp.substring(szTmp.length()-4, szTmp.length() );
			}
			else
			{
				//////////////////////////////////////////////
				//Get Number of account
				arrTmp = new byte[4];
				inDataStream.read(arrTmp);
				String szTmp = new String(arrTmp);
				// The count is 4 ASCII digits; anything else throws and returns "9001". The next
				// read reuses this 4-byte buffer to skip 4 more bytes.
				int nCount= Integer.parseInt(szTmp);
			
				//////////////////////////////////////////////
				//Get Zone,
				inDataStream.read(arrTmp);
			
				System.out.println("筆數:"+nCount );

				//////////////////////////////////////////////
				//Get Data
				String szData="";
			
				//Skip NULL information
				inDataStream.readInt();

				// Each record is 28 bytes: an int account, a 6-byte company, three int quantities,
				// a 2-byte flag and a 4-byte skip. Only the first flag char is kept.
				for ( int nLoop=0; nLoop<nCount; nLoop++)
				{
					
					int nAcno = inDataStream.readInt();
					arrTmp = new byte[6];
					inDataStream.read(arrTmp);
					String szCompanyNo = new String(arrTmp);
					int nQty1 = inDataStream.readInt();
					int nQty2 = inDataStream.readInt();
					int nQty3 = inDataStream.readInt();
					arrTmp = new byte[2];
					inDataStream.read(arrTmp);
					String szFlag = new String(arrTmp);				
								
					//Skip NULL information
					inDataStream.readInt();
											
					//acno
					szTmp = "0000000"+nAcno;
					// Left-pads to 7 digits: 123 gives "0000123", and a value of 8 or more digits
					// keeps only its last 7.
					szData += szTmp.substring(szTmp.length()-7, szTmp.length() );
										
					//company_no
					szData += szCompanyNo;
												
					//balance
					szTmp = "0000000"+nQty1;
					szData += szTmp.substring(szTmp.length()-7, szTmp.length() );
 
					//available balance
					szTmp = "0000000"+nQty2;
					szData += szTmp.substring(szTmp.length()-7, szTmp.length() );
 											
					//matching_balance
					szTmp = "0000000"+nQty3;
					szData += szTmp.substring(szTmp.length()-7, szTmp.length() );
											
					//flag
					szData += szFlag.charAt(0);
	   				// Each record adds 36 chars: 7+6+7+7+7+1 plus "|".
	   				szData += "|";	
				}
				
				// Output starts with the 4-digit code and the 4-digit count; a count of 3 gives
				// "0003".
				szTmp = "0000"+nAPErrorCode;
				String szMsg = szTmp.substring(szTmp.length()-4, szTmp.length() );
				szTmp = "0000"+nCount;
				szMsg += szTmp.substring(szTmp.length()-4, szTmp.length() );
				szMsg += szData;
				return szMsg;
			}
		}
		catch( Exception e)
		{
			return "9001";
		}
	}
	  
	static private byte[] RenderHTT505DOrders( int nTransCode, int nFunctionCode, String szBrokerID,String szMainAcno, String szReservedMark, String szSourceMark, String szSellerID, int nCount, String szOrders)
	{
		try
		{
			//////////////////////////////////////////////
			//New Out Stream Area
			ByteArrayOutputStream outByteArray = new ByteArrayOutputStream();
			DataOutputStream outDataStream = new DataOutputStream(outByteArray);			

			//////////////////////////////////////////////
			//Render Header 36 byte 
			outDataStream.writeShort( 0 );
			outDataStream.writeShort( nTransCode );
			outDataStream.writeShort( nFunctionCode );
			outDataStream.writeShort( 0 );
			outDataStream.writeShort( 0 ); 
			outDataStream.writeBytes( "    ");
			outDataStream.writeBytes(" ");
			outDataStream.writeBytes("0");
			outDataStream.writeBytes("        ");
			outDataStream.writeBytes("  ");
			outDataStream.writeBytes("0");
			outDataStream.writeBytes(" ");
			outDataStream.writeInt( 0 );
			outDataStream.writeInt( 0 );

			//////////////////////////////////////////////
			//Render Body 25 byte
			//Number of accounts(4byte)
			String szTmp = "0000"+nCount;
			// 12 gives "0012". The count must match the number of records in szOrders.
			outDataStream.writeBytes(szTmp.substring(szTmp.length()-4, szTmp.length() ));

			//////////////////////////////////////////////
			//broker id(4byte)
			szTmp = szBrokerID+"    ";
			outDataStream.writeBytes(szTmp.substring(0,4));

			//////////////////////////////////////////////
			//Main trading acc
			szTmp = "0000000"+szMainAcno;
			// Pads szMainAcno as text: "123" gives "0000123", and a longer value keeps its last 7
			// chars.
			outDataStream.writeBytes(szTmp.substring(szTmp.length()-7, szTmp.length() ));

			//////////////////////////////////////////////
			//Special handling, ' '-no special request, '*'-special request
			szTmp = szReservedMark+" ";
			// The appended space makes an empty mark write ' ' instead of throwing. Only the first
			// char is sent, and the same holds for the source mark.
			outDataStream.writeByte (szTmp.charAt(0));

			//////////////////////////////////////////////
			//Request fomat, 1-normal
			outDataStream.writeByte ('1');
			
			//////////////////////////////////////////////
			//Reserved(4byte)
			outDataStream.writeBytes( "0000" );
			
			//////////////////////////////////////////////
			//Seller Information
			szTmp = "0000"+szSellerID;
			// The seller ID is left-padded with zeros to 4 chars, keeping the last 4.
			outDataStream.writeBytes(szTmp.substring(szTmp.length()-4, szTmp.length() ));

			//////////////////////////////////////////////
			//Render Body 3 byte
			//Pass word info, 'P'-encrypted, 'X'-unencrypted
			outDataStream.writeByte ('P');
			// With 'P' before it and 'T' and "00" after, this block writes five bytes.
			outDataStream.writeByte (' ');	

			//////////////////////////////////////////////
			//Pass word type, 'T'-TPIN, 'R'-Related data, ' '-No passwd
			outDataStream.writeByte ('T');							
			//////////////////////////////////////////////
			//Password info length
			outDataStream.writeBytes("00");
			
			//////////////////////////////////////////////
			//Source Mark, 'T'-TDCC, 'L'-Broker, 'S'-Scannedin_of_credit, ' '-LIR
			szTmp = szSourceMark+" ";
			outDataStream.writeByte (szTmp.charAt(0));	

			//////////////////////////////////////////////
			//Free Area
				outDataStream.writeByte (' ');	

			//////////////////////////////////////////////
			//Render Service Data
			//Orders (46 chars each) - Acno(0-7)+Company_No(7-13)+Buy/Sell_Flag(14)+Data_Count_Flag(15)
			//Price(17-24)+Qty(24-28)+Tx_Seq(28-45)
			int nRecordLength = 46;
            // szOrders needs at least nCount*46 chars; a shorter string throws, and the method
            // returns null. Chars 13, 16 and 45 of each record are never read.
            for ( int nLoop=0; nLoop<nCount; nLoop++)
            {
                // For nLoop=1 this takes chars 46 to 91.
                String szRecord = szOrders.substring(nLoop*nRecordLength,(nLoop+1)*nRecordLength);
                String szAcno = szRecord.substring(0,7);
                String szCompanyNo = szRecord.substring(7,13);
				String szBuySell = szRecord.substring( 14, 15 );
                String szOrderType = szRecord.substring( 15, 16 );
                String szPrice = szRecord.substring( 17, 24 );
                // The quantity is parsed as a short, so a value above 32767 fails and the method
                // returns null.
                String szQty = szRecord.substring( 24, 28 );
                // Each record goes out as 36 bytes in an order unlike the input: tx seq 17, a
                // space, int account, company 6, short quantity, int price, order type, then
                // buy/sell.
                String szTxSeq = szRecord.substring( 28, 45 );                
                
				//使用交易序號
                outDataStream.writeBytes(szTxSeq);
				outDataStream.writeByte (' ');
				
				//帳號
				outDataStream.writeInt( Integer.parseInt(szAcno) );

                //company no[6] char
    			outDataStream.writeBytes(szCompanyNo);

                //quantity short
    			outDataStream.writeShort(Short.parseShort(szQty));

                //price int
				outDataStream.writeInt(Integer.parseInt(szPrice));

                //order type[1] flag
    			outDataStream.writeBytes(szOrderType );

                //buy or sell[1] char
    			outDataStream.writeBytes(szBuySell);

            }
			return outByteArray.toByteArray();
		}
		catch ( Exception e)
		{
			return null;
		}			
	}
	
	static private String ParseHTT505DOrders(byte[] arrReply)
	{
		int nCount = 0;
		try
		{
			//////////////////////////////////////////////
			//Open Input Stream
			ByteArrayInputStream inByteArray = new ByteArrayInputStream(arrReply);
			DataInputStream inDataStream = new DataInputStream(inByteArray);
		
			String szMsg = "";
			
			//////////////////////////////////////////////
			//Get 80-Byte Reply
			System.out.println( "Tandem Reply:"+new String(arrReply));
			System.out.println( "Tandem Reply Length:"+arrReply.length);
			byte[] arrTmp = new byte[80];
			inDataStream.read( arrTmp);

			
			//////////////////////////////////////////////
			//Get Error #
			int nAPErrorCode = inDataStream.readShort();
			// A positive AP code returns only that code in 4 digits, e.g. "0012". Zero or negative
			// goes on to decode the records.
			if ( nAPErrorCode> 0)
			{
				System.out.println("錯誤："+nAPErrorCode);
				String szTmp = "0000"+nAPErrorCode;
				return szTmp.substring(szTmp.length()-4, szTmp.length() );
			}
			else
			{
				//解body_1
				arrTmp = new byte[8];
				inDataStream.read(arrTmp);
							
				String szBody1 = new String(arrTmp);
				// The first 4 chars of the 8-byte body_1 hold the record count; body_1 is copied
				// to the output whole.
				nCount = Integer.parseInt(szBody1.substring(0,4));


				// Each reply record is 24 bytes: a 17-byte tx seq, a skip byte, a short error
				// code, one order-number char, a skip byte and a short number.
				for ( int nLoop=0; nLoop< nCount; nLoop++)
				{
					//////////////////////////////////////////////
					//Get Reply Message
					//////////////////////////////////////////////

					//解body_2
					arrTmp = new byte[17];
					inDataStream.read(arrTmp);	
					String szTxSeq = new String(arrTmp);
					inDataStream.readByte();								

					//解body_3
					int nErrorCode = inDataStream.readShort();
					arrTmp = new byte[1];
					inDataStream.read(arrTmp);	
					String szOrderNo = new String(arrTmp);
					inDataStream.readByte();				
					int nNof = inDataStream.readShort();


					//order no: 1 char + 4 digits
					String szTmp = "0000"+nNof;
					// The order number is that char plus the number in 4 digits; 'A' and 12 give
					// "A0012".
					szOrderNo += szTmp.substring(szTmp.length()-4, szTmp.length() );

					//////////////////////////////////////////////
					//Encoding
					szTmp = "0000"+nErrorCode;					
					szMsg += szTmp.substring(szTmp.length()-4, szTmp.length() );		
					szMsg += "2";	//Exchange Flag	
					//Order NO(5)
	                szMsg += szOrderNo; 
					szMsg +=szTxSeq;
	
					
					//transaction-date(年月日)
					Date today = new Date();
					// Date and time come from the local clock when parsing, not from the reply.
					// getYear counts from 1900 and getMonth from 0, hence the offsets, giving
					// yyyymmdd.
					int nDate = (today.getYear()+1900)*10000+(today.getMonth()+1)*100+today.getDate();
					szMsg += Integer.toString(nDate);
					
					//transaction-time(時分秒)
					int nTime = 1000000 +today.getHours()*10000+today.getMinutes()*100+today.getSeconds(); 
					// Adding 1000000 keeps a leading zero: 9:05:07 gives 1090507, and the last 6
					// chars are "090507".
					szTmp = Integer.toString(nTime);

					szMsg += szTmp.substring(szTmp.length()-6,szTmp.length());
					// Each record adds 42 chars: 4+1+5+17+8+6 plus "|".
					szMsg += "|";
				}
				szMsg = szBody1 + szMsg;
				String szTmp = "0000"+nAPErrorCode;
				// The result is the 4-digit AP code, then body_1 (8 chars), then the records.
				return szTmp.substring(szTmp.length()-4, szTmp.length() )+ szMsg;
			}
		}
		catch ( Exception E)
		{			
			System.out.println(E.toString());
			return "9001";
		}
	}
	
}
