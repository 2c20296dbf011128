// Example caller of mTake.TibcomTalkAPI against the gateway stand-in (see README.md).
// Run: java -cp target/classes example/Example.java 127.0.0.1 PORT
import mTake.TibcomTalkAPI;

public class Example
{
	public static void main(String[] args)
	{
		String szIP = args[0];
		int nPort = Integer.parseInt(args[1]);
		TibcomTalkAPI pAPI = new TibcomTalkAPI();

		// wrtibco connects first when not yet connected and then sends, and the connection stays
		// open for the HT505 calls below.
		System.out.println("wrtibco: " + pAPI.wrtibco(szIP, nPort, 1, "ECHO", "Hello, Tandem"));

		// Two orders of 46 chars: Acno, Company_no, -, Buy/Sell, Data_flag, -, Price, Qty, Tx_Seq, -
		String szOrders = "00001232330   B0 00050001000TX000000000000001 "
						+ "00001232330   S0 00051000300TX000000000000002 ";
		// The count, 2, must equal the number of 46-char orders in szOrders; a count of 3 with
		// these two orders gets 9001.
		String szReply = pAPI.SendHT505Orders("HT505", "9200", "123", " ", "T", "0001", 2, szOrders);
		System.out.println("SendHT505Orders: " + szReply);

		System.out.println("SendHT505Enquire: " + pAPI.SendHT505Enquire("HT505", "9200", "0000123", "*"));

		// Chars 8 to 12 of the reply are the batch number, after the 4-char AP code and the 4-char
		// order count.
		int nBatchNo = Integer.parseInt(szReply.substring(8, 12));
		System.out.println("SendHT505Cancel: " + pAPI.SendHT505Cancel("HT505", 1, 3, "9200", nBatchNo));

		System.out.println("unInitialize: " + pAPI.unInitialize());
	}
}
