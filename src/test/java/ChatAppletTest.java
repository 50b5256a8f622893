/*
 * Starts ChatApplet through its main and plays a server through the welcome, an ISUPPORT PREFIX
 * line, the join, topic and names replies and two messages, then takes the applet out of its
 * window and checks what it shows. The checks cover the ranks in the channel's nick list and the
 * text filed under the channel and under a private sender.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.text.Document;

import jirc.FakeServer;

import org.junit.Test;

/**
 * ChatApplet as its main starts it, in a real window (under Xvfb), against a fake server on the
 * address the test hosts file gives irc.spotchat.org.
 */
public class ChatAppletTest
{
	private static String text(Document doc) throws Exception
	{
		return doc.getText(0, doc.getLength());
	}

	@Test
	public void joinsListsRanksAndFilesMessages() throws Exception
	{
		String channel = "#linuxmint-community";
		try (FakeServer server = new FakeServer("127.0.0.4", 6667))
		{
			ChatApplet.main(new String[0]);
			// Expect skips any earlier lines the applet sends and stops at its NICK.
			server.accept().expect("NICK mintChat");
			server.send(":irc.test 001 mintChat :Welcome",
					":irc.test 005 mintChat PREFIX=(qaohv)~&@%+ :are supported on this server");
			assertEquals("JOIN " + channel, server.read());
			server.send(":mintChat!m@h JOIN :" + channel,
					":irc.test 332 mintChat " + channel + " :hello world",
					":irc.test 353 mintChat = " + channel + " :@op +voiced plain",
					":bob!b@h PRIVMSG " + channel + " :hi all",
					":carol!c@h PRIVMSG mintChat :psst",
					"PING :done");
			// The PONG shows the client has read every line before the PING before the server
			// closes.
			server.expect("PONG");
		}
		ChatApplet applet = null;
		// If no frame has this title, applet stays null and getModel below throws a
		// NullPointerException.
		for (Frame f : Frame.getFrames())
			if (f.getTitle().equals("mintChat"))
				applet = (ChatApplet) ((JFrame) f).getContentPane().getComponent(0);

		DefaultListModel nicks = applet.getModel(channel);
		assertEquals(3, nicks.size());
		// The 353 reply "@op +voiced plain" gives three users in the order sent, and the checks
		// below show each user's text drops its prefix character.
		IRCUser op = (IRCUser) nicks.get(0), voiced = (IRCUser) nicks.get(1), plain = (IRCUser) nicks.get(2);
		assertEquals("op voiced plain", op + " " + voiced + " " + plain);
		assertTrue(op.isOp() && !op.isVoiced() && voiced.isVoiced() && !voiced.isOp());
		assertTrue(!plain.isFounder() && !plain.isAdmin() && !plain.isOp() && !plain.isHop() && !plain.isVoiced());

		String shown = text(applet.getDocument(channel));
		assertTrue(shown, shown.contains("You have joined " + channel) && shown.contains("hello world") && shown.contains("<bob> hi all"));
		// A private message is filed under the sender's nick, carol, not under mintChat.
		assertTrue(text(applet.getDocument("carol")).contains("<carol> psst"));
	}
}
