/*
 * Console client that connects one profile, passes each raw line to a Server parser, and prints
 * channel, user and notice events to standard output. When numeric 376 arrives, it joins a channel
 * and prints what the parser gathered: host, server name, network, version, creation time and the
 * mode-to-prefix map.
 */
package jirc;

import java.util.HashMap;

/**
 * Simple console test client for the jIRC library.
 */
public class TestClient extends IRCAdapter implements IRCConstants
{
	private IRCManager irc;
	/**
	 * Filled line by line in onRawLine and read only at numeric 376; any field the parser has not
	 * seen prints as null.
	 */
	private Server server;
	
	public static void main(String[] args)
	{
		new TestClient();	
	}
	
	
	public TestClient()
	{
		String nicks[] = {"SampleNick", "AltNick", "testuser"};
		IRCProfile profile = new IRCProfile("irc.testnet.example", 6669, "testuser", "testuser", nicks, false);
		
		irc = new IRCManager();
		irc.addIRCListener(this);
		irc.connect(profile);
		server = new Server();
	}
	
	/**
	 * populate takes the server name from the first line of more than three tokens and otherwise
	 * acts only on numerics 2, 3 and 5, so other lines leave it unchanged.
	 */
	public void onRawLine(IRCProfile profile, String line)
	{
		server.populate(line);
	}
	
	/**
	 * The parameter named server is the profile, while the Server parser is the field, hence
	 * this.server below.
	 */
	public void onServerNumeric(IRCProfile server, int code, String line)
	{
		switch (code) 
		{
			case 376:
			{
				irc.joinChannel(server, "#randomz");
				System.out.printf("Host: %s:%d%n", server.getHostName(), server.getPort());
				System.out.printf("Server name: %s%n", this.server.getServerName());
				System.out.printf("Network: %s%n", this.server.getNetworkName()); 
				System.out.printf("Server Version: %s%n", this.server.getVersionString());
				System.out.printf("Server created: %s%n", this.server.getCreationTime());
				// Holds the five built-in modes q, a, o, h and v plus any from a 005 PREFIX token,
				// which overwrite or add entries; HashMap order means the print order is not
				// fixed.
				HashMap<Character, Character> prefixMap = this.server.getPrefixMap();
				for (Character c : prefixMap.keySet()) 
				{
					System.out.printf("%c = %c%n", c, prefixMap.get(c));
				}
			}
			break;
			default:
				break;
		 }
	}
	
	public void onMessage(IRCProfile profile, User user, String channel, String message)
	{
		System.out.printf("%s(%s@%s) to %s: %s\n", user.getNick(), user.getUserName(), user.getHostName(), channel, message);
	}
	
	public void onJoin(IRCProfile profile, User user, String channel)
	{
		System.out.printf("** %s(%s@%s) has joined %s\n", user.getNick(), user.getUserName(), user.getHostName(), channel);
	}
	
	public void onPart(IRCProfile profile, User user, String channel, String message)
	{
		// A null part message prints nothing after the channel; otherwise it is wrapped, so bye
		// becomes "(bye)".
		System.out.printf("** %s(%s@%s) has left %s %s\n", user.getNick(), user.getUserName(), user.getHostName(), channel, message == null ? "" : "(" + message + ")");
	}
	
	public void onQuit(IRCProfile profile,  User user, String message)
	{
		System.out.printf("** %s(%s@%s) has quit %s\n", user.getNick(), user.getUserName(), user.getHostName(), message == null ? "" : "(" + message + ")");
	}
	
	public void onKick(IRCProfile profile, User user, String channel, String kicked, String message)
	{
		System.out.printf("** %s(%s@%s) has kicked %s from %s %s\n", user.getNick(), user.getUserName(), user.getHostName(), 
										kicked, channel, message == null ? "" : "(" + message + ")");
									
	}
	
	public void onNickChange(IRCProfile profile, User user, String newNick)
	{
		System.out.printf("-> %s is now known as %s\n", user.getNick(), newNick);
	}
	
	public void onModeChange(IRCProfile profile, User user, String channel, String mode)
	{
		System.out.printf("-> %s(%s@%s) sets mode %s on %s\n", user.getNick(), user.getUserName(), user.getHostName(), mode, channel);
	}
	
	public void onInvite(IRCProfile profile, User user, String us, String sChan)
	{
		System.out.printf("-> %s(%s@%s) invites %s to %s\n", user.getNick(), user.getUserName(), user.getHostName(), us, sChan);
	}
	
	public void onTopicChange(IRCProfile profile, User user, String channel, String newTopic)
	{
		System.out.printf("-> %s(%s@%s) changed the topic for %s to: %s\n", user.getNick(), user.getUserName(), user.getHostName(), channel, newTopic);
	}
    
    public void onNotice(IRCProfile profile, User user, String target, String message)
    {
        // A sender lacking either a nick or a user name is treated as the server, and only the
        // text is printed.
        if(user.getUserName() == null || user.getNick() == null)
        {
            /* It's from the server */
            System.out.println(message);
        }
        else
        {
            System.out.printf("Notice from %s(%s@%s) to %s: %s\n", user.getNick(), user.getUserName(), user.getHostName(), target, message);
        }
    }
}
