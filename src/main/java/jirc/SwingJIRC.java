package jirc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Formatter;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * SwingJIRC: Simple demonstration of the jIRC library.
 */
public class SwingJIRC extends IRCAdapter implements ActionListener
{
	private StyledDocument document;
	private IRCManager irc;
	private IRCProfile profile;
	private JTextPane output;
	private JTextField input;
	private JFrame window;
	private JLabel nickLabel;
	private JTabbedPane notebook;

	private SimpleAttributeSet timeStyle, normalStyle, messageStyle, 
					joinStyle, partStyle, kickStyle, 
					quitStyle, noticeStyle, actionStyle;

	private int BASE_FONT_SIZE = 12;
	static final String aboutString = "<HTML><H1>SwingJIRC</H1><P>Simple demonstration of the jIRC library using Swing</P><sub>Copyright (C) 2009 ExampleDev</sub></HTML>";

	/**
	 * Starts a SwingJIRC instance on the AWT Event Dispatch Thread.
	 * @param args Ignored
	 */
	public static void main(String[] args)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				new SwingJIRC().createGUI();
			}
		});
	}
	
	public SwingJIRC()
	{
		/* Use the Nimbus Look and Feel, if found, otherwise keep the default Java Look and Feel. */
		try
		{
			String NIMBUS_LNF = "com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel";
			UIManager.setLookAndFeel(NIMBUS_LNF);
		}
		catch (Exception e)
		{
			// No Nimbus found!
		}
		
		irc = new IRCManager();
		String nicks[] = {"jIRC", "jIRCTest"};
		profile = new IRCProfile("localhost", 6667, "jIRC", "jIRC", nicks, false);
		irc.addIRCListener(this);
	}
	
	public void createGUI()
	{
		window = new JFrame("jIRC Demo");
		window.getContentPane().setLayout(new BorderLayout());
		window.setSize(400, 400);
		createMenus();
		
		JPanel p  = new JPanel();
		p.setLayout(new BorderLayout());
		output = new JCustomTextPane();
		output.setBackground(Color.WHITE);
		document = output.getStyledDocument();
		p.add(new JScrollPane(output), BorderLayout.CENTER);
		
		createStyles();
		
		input = new JTextField("Not connected to any network");
		input.addActionListener(this);
		input.setEnabled(false);
		nickLabel = new JLabel("<HTML><B>&nbsp;&nbsp;jIRC&nbsp;&nbsp;</B><HTML>");
		JPanel p2 = new JPanel();
		p2.setLayout(new BorderLayout());
		p2.add(nickLabel, BorderLayout.WEST);
		p2.add(input, BorderLayout.CENTER);
		p.add(p2, BorderLayout.SOUTH);
		
		notebook = new JTabbedPane();
		notebook.add("#randomz", p);
		
		window.getContentPane().add(notebook, BorderLayout.CENTER);
		window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		window.setVisible(true);
		irc.connect(profile);
	}
	
	private void createMenus()
	{
		JMenuBar bar = new JMenuBar();
		JMenu irc = new JMenu("jIRC");
		JMenu help = new JMenu("Help");
		JMenuItem quit = new JMenuItem("Quit");
		quit.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				SwingJIRC.this.doQuit();
			}	
		});
		JMenuItem about = new JMenuItem("About...");
		about.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				SwingJIRC.this.doAbout();
			}	
		});
		irc.add(quit);
		help.add(about);
		bar.add(irc);
		bar.add(help);
		window.setJMenuBar(bar);
	}
	
	private void createStyles()
	{
		Color c = null;
		try
		{
			c = Color.decode("#777777");
		}
		catch (NumberFormatException e)
		{
			System.err.println("Couldn't parse a colour value o_O");
			c = Color.GRAY;
		}
		timeStyle = new SimpleAttributeSet();
		StyleConstants.setFontFamily(timeStyle, "Monospace");
		StyleConstants.setFontSize(timeStyle, BASE_FONT_SIZE);
		StyleConstants.setForeground(timeStyle, c);
		StyleConstants.setBold(timeStyle, true);
		
		messageStyle = new SimpleAttributeSet();
		StyleConstants.setFontFamily(messageStyle, "Monospace");
		StyleConstants.setFontSize(messageStyle, BASE_FONT_SIZE);
	
		normalStyle = new SimpleAttributeSet();
		StyleConstants.setFontFamily(normalStyle, "Monospace");
		StyleConstants.setFontSize(normalStyle, BASE_FONT_SIZE);
		StyleConstants.setForeground(normalStyle, c);
		
		actionStyle = new SimpleAttributeSet();
		StyleConstants.setFontFamily(actionStyle, "Monospace");
		StyleConstants.setForeground(actionStyle, Color.BLUE);
		StyleConstants.setFontSize(actionStyle, BASE_FONT_SIZE);
		
		noticeStyle = new SimpleAttributeSet();
		StyleConstants.setFontFamily(noticeStyle, "Monospace");
		StyleConstants.setFontSize(noticeStyle, BASE_FONT_SIZE);
		StyleConstants.setBold(noticeStyle, true);
		
		joinStyle = new SimpleAttributeSet();
		StyleConstants.setFontFamily(joinStyle, "Monospace");
		StyleConstants.setFontSize(joinStyle, BASE_FONT_SIZE);
		StyleConstants.setItalic(joinStyle, true);
		StyleConstants.setForeground(joinStyle, Color.GREEN);
		
		partStyle = new SimpleAttributeSet();
		StyleConstants.setFontFamily(partStyle, "Courier");
		StyleConstants.setFontSize(partStyle, BASE_FONT_SIZE);
		StyleConstants.setItalic(partStyle, true);
		StyleConstants.setForeground(partStyle, Color.RED);
	}
	
	
	public void actionPerformed(ActionEvent e)
	{
		String text = input.getText().trim();
		if (text.equals(""))
		{
			return;
		}
		else if (text.toLowerCase().startsWith("/me "))
		{
			// it's an action
			String action = text.substring(4, text.length());
			irc.sendAction(this.profile, "#randomz", action);
			this.append("** jIRC " + action, actionStyle);
			input.setText("");
		}
		else
		{
			// It's a message
			irc.sendMessage(profile, "#randomz", text);
			this.append("<jIRC> " + text, messageStyle);
			input.setText("");
		}
	}
    
    protected String makeTimeString()
    {
		java.text.DateFormat f = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT, java.util.Locale.getDefault());
		java.util.Date d = new java.util.Date(System.currentTimeMillis());
		return "[" + f.format(d) + "] ";
    }
    
    public void append(final String append, final SimpleAttributeSet attributes)
    {
    	SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				try
				{
					document.insertString(document.getLength(), 
						makeTimeString(), 
						timeStyle);
			        
			        document.insertString(document.getLength(), 
			                            append + "\n", 
			                            attributes);
					output.setCaretPosition(document.getLength());
			    }
			    catch (Exception e) 
			    { 
			    	// ignored
			    }
			}	
		});
    }
	
	protected void doQuit()
	{
		irc.quit(profile, "SwingJIRC Demonstration Ended");
		this.window.setVisible(false);
		System.exit(0);
	}

	protected void doAbout() 
	{
		JOptionPane.showMessageDialog(window, aboutString, "SwingJIRC Demo", JOptionPane.INFORMATION_MESSAGE);
	}
	
	public void onConnect(IRCProfile profile, String server)
	{
		append("Connected successfully to " + server, normalStyle);
	}
	
	public void onServerNumeric(IRCProfile profile, int num, String line)
	{
		switch (num) 
		{
			case 5:
	 		{
	 			append(line, normalStyle);
	 		}
	 		break;
	 		case 375:
	 		{
	 			append("Message Of The Day:", normalStyle);
	 		}
	 		break;
	 		case 376:
	 		{
				irc.joinChannel(profile, "#randomz");
				input.setEnabled(true);
				input.setText("");
				this.window.setTitle("jIRC Demo - #randomz");
	 		}
	 		break;
	 		case 372:
	 		{
				StringTokenizer p = new StringTokenizer(line);
				p.nextToken();
				p.nextToken();
				p.nextToken();
				String msgstr = p.nextToken() + " ";
				while(p.hasMoreTokens())
				{
					msgstr += p.nextToken() + " ";
				}
					
				if(msgstr.startsWith(":"))
				{
				    msgstr = msgstr.substring(1, msgstr.length());
				}
				append(msgstr.trim(), normalStyle);
	 		}
	 		break;
	 		default:
	 			break;
		 }
	}
	
	public void onMessage(IRCProfile profile, User user, String target, String message)
	{
		append("<"+user.getNick()+"> "+ message, messageStyle);
	}
    
    public void onNotice(IRCProfile profile, User user, String target, String message)
    {
        if(user.getNick() == null && user.getUserName() == null)
        {
            /* It's from the server */
            append(message, noticeStyle);
        }
    }
	
	public void onJoin(IRCProfile profile, User user, String sChan)
	{
	     Formatter format = new Formatter();
		 String joinstr = format.format("** %s (%s@%s) has joined %s", user.getNick(), user.getUserName(),
											  user.getHostName(), sChan).toString();
		append(joinstr, joinStyle);
	}
	
	public void onPart(IRCProfile profile,  User user, String sChan, String sMessage)
	{
	    Formatter f = new Formatter();
	    String partstr = f.format("** %s (%s@%s) has left %s %s", user.getNick(), user.getUserName(), 
									        user.getHostName(), sChan, (sMessage == null ? "" : "(" + sMessage + ")")).toString();
		append(partstr, partStyle);
	}
	
	public void onCTCP(IRCProfile profile, User user, String target, String ctcpcommand)
	{
		final String request = ctcpcommand;
		ctcpcommand = ctcpcommand.substring(ctcpcommand.indexOf("\u0001") + 2, ctcpcommand.length() - 1);
		if (request.indexOf("PING") != -1)
		{
			append("** You were pinged by " + user.getNick() + "**", noticeStyle);
			irc.sendNotice(profile, user.getNick(), request);
		}
		else if (request.indexOf("VERSION") != -1)
		{
			append("** " + user.getNick() + " requested a CTCP VERSION from you **", noticeStyle);
			irc.sendNotice(profile, user.getNick(), "\u0001VERSION SwingJIRC Demo\u0001");
		}
		else if (request.indexOf("ACTION") != -1)
		{
			append(" ** " + user.getNick() + " " + ctcpcommand.substring(6), actionStyle);
		}
		else
		{
			append(" ** Recieved an unknown CTCP request from " + user.getNick(), noticeStyle);
		}
 	}
}
