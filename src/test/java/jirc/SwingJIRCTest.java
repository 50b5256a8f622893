package jirc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;

import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * SwingJIRC as its main starts it, in a real window (under Xvfb), against a fake server on the
 * address the test hosts file gives localhost.
 */
public class SwingJIRCTest
{
	private static <T> T find(Container parent, Class<T> type)
	{
		for (Component c : parent.getComponents())
		{
			if (type.isInstance(c))
				return type.cast(c);
			T inner = c instanceof Container ? find((Container) c, type) : null;
			if (inner != null)
				return inner;
		}
		return null;
	}

	@Test
	public void joinsAnswersVersionAndSendsTheInput() throws Exception
	{
		try (FakeServer server = new FakeServer("127.0.0.3", 6667))
		{
			SwingJIRC.main(new String[0]);
			server.accept().expect("NICK jIRC");
			server.send(":irc.test 001 jIRC :Welcome", ":irc.test 372 jIRC :- \"Local IRC server\"",
					":irc.test 376 jIRC :End of MOTD command");
			assertEquals("JOIN #randomz", server.read());
			server.send(":dave!d@h PRIVMSG jIRC :\u0001VERSION\u0001");
			assertEquals("NOTICE dave :\u0001VERSION SwingJIRC Demo\u0001", server.read());

			Frame window = null;
			for (Frame f : Frame.getFrames())
				if (f.getTitle().startsWith("jIRC Demo"))
					window = f;
			JTextField input = find(window, JTextField.class);
			JTextPane output = find(window, JTextPane.class);
			String[] shown = new String[1];
			SwingUtilities.invokeAndWait(() ->
			{
				input.setText("hello channel");
				input.postActionEvent();
				shown[0] = output.getText();
			});
			assertEquals("PRIVMSG #randomz :hello channel", server.read());
			assertTrue(shown[0], shown[0].contains("- \"Local IRC server\""));
		}
	}
}
