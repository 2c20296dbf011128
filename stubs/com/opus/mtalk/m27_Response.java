// Stand-in for the vendor's mTalk client library (com.opus.mtalk), which cannot be had here:
// the reply of one WriteRead call.
package com.opus.mtalk;

public class m27_Response
{
	byte[] m_arrStream = new byte[0];

	public byte[] GetStream()
	{
		return m_arrStream;
	}
}
