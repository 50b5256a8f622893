package jirc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The bots and the console client, each as its main creates it, against fake servers on the
 * addresses the test hosts file gives their fixed host names.
 */
public class ProgramsTest
{
	@Test
	public void copyBotAnswersReversedButNotToBots() throws Exception
	{
		try (FakeServer server = new FakeServer("127.0.0.3", 6667))
		{
			new CopyBot();
			server.accept().expect("NICK CopyBot");
			server.send(":irc.test 001 CopyBot :Welcome");
			assertEquals("JOIN #jIRC", server.read());
			// The bot's next line must answer alice, so any reply to SomeBot would fail the check;
			// "hello" reversed is "olleh".
			server.send(":SomeBot!b@h PRIVMSG #jIRC :hello", ":alice!a@h PRIVMSG #jIRC :hello");
			assertEquals("PRIVMSG #jIRC :olleh", server.read());
		}
	}

	@Test
	public void testBotRelaysBetweenTheTwoNetworks() throws Exception
	{
		// Both fake servers use port 6667 and differ only in their loopback address, so each
		// network's host name reaches its own server.
		try (FakeServer bridge = new FakeServer("127.0.0.3", 6667); FakeServer spotchat = new FakeServer("127.0.0.4", 6667))
		{
			new TestBot();
			bridge.accept().expect("NICK jIRCBot");
			spotchat.accept().expect("NICK jIRCBot");
			// The bot writes no JOIN until each server sends the 376 end-of-MOTD line.
			bridge.send(":irc.test 376 jIRCBot :End of MOTD command");
			spotchat.send(":irc.test 376 jIRCBot :End of MOTD command");
			assertEquals("JOIN #randomz", bridge.read());
			assertEquals("JOIN #pimpmymint", spotchat.read());
			bridge.send(":gina!g@h PRIVMSG #randomz :from the bridge");
			// A relayed line carries the sender's nick in angle brackets and goes to the other
			// network's channel.
			assertEquals("PRIVMSG #pimpmymint :<gina> from the bridge", spotchat.read());
			spotchat.send(":frank!f@h PRIVMSG #pimpmymint :from spotchat");
			assertEquals("PRIVMSG #randomz :<frank> from spotchat", bridge.read());
		}
	}

	@Test
	public void testClientPrintsTheServerInformation() throws Exception
	{
		// The real console is kept here and put back in finally, even when a check throws.
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try (FakeServer server = new FakeServer("127.0.0.3", 6669))
		{
			System.setOut(new PrintStream(printed, true));
			new TestClient();
			server.accept().expect("NICK SampleNick");
			server.send(":irc.test 002 SampleNick :Your host is irc.test, running version ngircd-26.1",
					":irc.test 005 SampleNick NETWORK=TestNet PREFIX=(qaohv)~&@%+ :are supported on this server",
					":irc.test 376 SampleNick :End of MOTD command");
			assertEquals("JOIN #randomz", server.read());
			// The PONG shows the client has read the three lines before it, so their printout is
			// captured before out is read.
			server.send("PING :printed");
			server.expect("PONG");
		}
		finally
		{
			System.setOut(console);
		}
		String out = printed.toString();
		// "q = ~" comes from PREFIX=(qaohv)~&@%+, whose first mode letter pairs with the first
		// prefix character.
		assertTrue(out, out.contains("Network: TestNet") && out.contains("Server Version: ngircd-26.1") && out.contains("q = ~"));
	}
}
