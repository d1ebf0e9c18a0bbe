/*
 * Tests the framing reader and the reply parsers in isolation, without a socket. read feeds bytes
 * to a ReceiverThread built with the clients' framing: start byte 2, end byte 3 and ':' as the
 * separator. reply wraps a payload in a ServerMessage and hands it to a fresh ReplyHandler, whose
 * boolean result tells whether the reply was accepted. Accepted replies reach the activity through
 * the handler, so idle runs before the state is checked.
 */
package de.pelnera.lp5printtool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static de.pelnera.lp5printtool.Screen.idle;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import app.printtool.events.ServerResponseException;
import support.LayoutVariable;

@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest
{
	/**
	 * Only readMessage is exercised, reading an in-memory stream of Latin-1 bytes so that each
	 * char becomes one byte.
	 */
	static TcpClientBase.ServerMessage read(String bytes) throws Exception
	{
		TcpClientBase.ReceiverThread receiver = new TcpClientBase.ReceiverThread(null,
				new TcpClientBase.Framing((byte) 2, (byte) 3, (byte) ':'), null);
		return receiver.readMessage(new ByteArrayInputStream(bytes.getBytes(StandardCharsets.ISO_8859_1)));
	}
	
	@Test
	public void readMessageSkipsZerosGrowsItsBufferAndRejectsBrokenFrames() throws Exception
	{
		// Zero bytes before and inside the frame are skipped, and a type with no separator yields
		// an empty body.
		TcpClientBase.ServerMessage empty = read("\0\2\0L\0\3");
		assertEquals('L', empty.type);
		assertEquals(0, empty.body.remaining());
		
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < 3000; ++i)
			body.append((char) ('a' + i % 26));
		// A 3000-byte body must come back whole, so the read buffer has to grow while reading.
		TcpClientBase.ServerMessage large = read("\2V:" + body + "\3");
		byte[] bytes = new byte[large.body.remaining()];
		large.body.get(bytes);
		assertEquals(body.toString(), new String(bytes, StandardCharsets.ISO_8859_1));
		
		// Empty input, bytes before the start, a lone start byte, a missing end, a wrong separator
		// and a body with no end byte must all throw ServerResponseException.
		for (String broken : new String[]{ "", "x\2L\3", "\2", "\2L", "\2L;x\3", "\2L:abc" })
			try
			{
				read(broken);
				fail("accepted " + broken);
			}
			catch (ServerResponseException expected)
			{
			}
	}
	
	/**
	 * encode uses the client's current encoding, so the payload bytes match what that client would
	 * decode.
	 */
	static boolean reply(Lp5TcpClient client, char type, String payload)
	{
		ByteBuffer body = ByteBuffer.wrap(client.encode(payload));
		return client.new ReplyHandler().onMessage(
				new TcpClientBase.ReadResult.MessageResult(new TcpClientBase.ServerMessage(type, body)));
	}
	
	@Test
	public void replyParsersRejectMalformedRepliesAndDeliverWellFormedOnes()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Lp5TcpClient client = new Lp5TcpClient(activity.callback, "127.0.0.1", 1);
		
		// Printer lines are split on '\r', empty lines are skipped, and each line needs at least
		// three tab fields with a numeric second; extra fields are ignored.
		assertFalse(reply(client, 'E', "Office\t0"));
		assertFalse(reply(client, 'E', "Office\tx\t2"));
		assertTrue(reply(client, 'E', "Office\t0\t2\r\rLab\t1\t2\tmore\r"));
		idle();
		assertEquals(2, activity.state.printers.size());
		assertEquals("Lab", activity.state.printers.get(1).key);
		
		// pendingLayout is set so that the variable reply counts as the awaited one.
		activity.pendingLayout = "Address label";
		// An empty line or a bare type letter rejects the whole reply.
		assertFalse(reply(client, 'V', "Address label\r\rXName"));
		assertFalse(reply(client, 'V', "Address label\rX"));
		// Each line is a type letter plus a name, with '§' starting the description and a tab the
		// default value. An empty description becomes null, and the unknown type '?' is dropped. A
		// '§' right after the type letter stays in the name, as with "§Lead".
		assertTrue(reply(client, 'V', "Address label\rXName§Recipient\r?skipped\rICountry§\tDE\rX§Lead"));
		idle();
		LayoutVariable name = activity.state.selectedLayout.variables.get(0);
		LayoutVariable country = activity.state.selectedLayout.variables.get(1);
		LayoutVariable lead = activity.state.selectedLayout.variables.get(2);
		assertEquals(3, activity.state.selectedLayout.variables.size());
		assertArrayEquals(new Object[]{ 2, "Name", "Recipient", null },
				new Object[]{ name.type, name.name, name.description, name.value });
		assertArrayEquals(new Object[]{ 1, "Country", null, "DE" },
				new Object[]{ country.type, country.name, country.description, country.value });
		assertEquals("§Lead", lead.name);
		
		// Print, status and 'O' replies are rejected for too few fields, a non-numeric field or a
		// missing tab.
		assertFalse(reply(client, 'P', "Office"));
		assertFalse(reply(client, 'P', "Office\tERR\tx"));
		assertFalse(reply(client, 'S', "Office\t1\t0"));
		assertFalse(reply(client, 'O', "2OK"));
		assertFalse(reply(client, 'O', "x\tOK"));
	}
	
	@Test
	public void utf8IsUsedOnlyOnceTheServerAcceptsIt()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Lp5TcpClient client = new Lp5TcpClient(activity.callback, "127.0.0.1", 1);
		// Before any 'O' reply the client encodes in Latin-1, one byte for this letter. An OK
		// switches it to UTF-8, two bytes for the letter, and an ERR switches it back.
		assertEquals(1, client.encode("Ü").length);
		assertTrue(reply(client, 'O', "2\tOK"));
		assertEquals(2, client.encode("Ü").length);
		assertTrue(reply(client, 'O', "2\tERR"));
		assertEquals("ISO-8859-1", client.encoding);
	}
}
