// Stand-in for the vendor's mTalk client library (com.opus.mtalk), which cannot be had here:
// the error that its calls throw, with an mTalk error code and a message.
package com.opus.mtalk;

public class m27_Exception extends Exception
{
	private int m_nErrorCode;

	public m27_Exception(int nErrorCode, String szErrorMsg)
	{
		super(szErrorMsg);
		m_nErrorCode = nErrorCode;
	}

	public int GetErrorCode()
	{
		return m_nErrorCode;
	}

	public String GetErrorMessage()
	{
		return getMessage();
	}
}
