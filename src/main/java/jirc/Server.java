package jirc;

import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Handles the Server-specific information that is sent at connect.
 */
public class Server
{
	private HashMap<Character, Character> prefix;/* Maps a mode character to its nick prefix character. */
	private String creationTime = null;
	private String version = null;
	private String network = null;
	private String server = null;
	
	public Server()
	{
		// These defaults apply until a 005 PREFIX token arrives. That token adds or overwrites
		// entries but never removes modes the server leaves out.
		prefix = new HashMap<Character, Character>();
		prefix.put('q',	'*');
		prefix.put('a',	'!');
		prefix.put('o',	'@');
		prefix.put('h',	'%');
		prefix.put('v',	'+');
	}
	
	public void populate(String line)
	{
		StringTokenizer p = new StringTokenizer(line);
		// Lines with three or fewer tokens are skipped. The rest must hold a source, a command, a
		// nick and at least one more token.
		if (p.countTokens() > 3)
		{
			if (server == null)
			{
				String sv = p.nextToken();
				// The server name comes from the first line that passes the check above and is
				// never updated afterwards. substring(1) drops the leading colon.
				server = sv.substring(1, sv.length());
			}
			else
			{
				p.nextToken(); // skip the server name
			}
			String _code = p.nextToken();
			int code = 0;
			try
			{
				code = Integer.parseInt(_code);
			}
			catch (NumberFormatException nfe)
			{
				// Non-numeric commands become 0 and fall through to default.
				code = 0;
			}
			p.nextToken(); // skip the nick
			String extra = "";
			switch(code)
			{
				case 2: /* Issued at 002, Text from the server is formatted as this: 
		         * 		"<nickname> :Your host is <servername>, running version <version>"
		         * We are after the version, so we take everything after "running version ".
		         */
				{
					extra = "running version ";
			        // If the marker is missing, indexOf gives -1 and the copy starts at index 15
			        // (-1 + 16) of the line.
			        this.version = line.substring(line.indexOf(extra) + extra.length(), line.length());
				}
				break;
				
				case 3: /* Issued at 003, Text from the server is formatted as this:
				 * 		":This server was created <date>"
				 */
			    {
			            extra = "created ";
			            // If "created " is missing, the copy starts at index 7 (-1 + 8).
			            this.creationTime = line.substring((line.indexOf(extra) + extra.length()), line.length());
			    }
				break;
		        
				case 5: /* Issued at 005, Text from the server is formatted as this:
		         * 		"<nickname> <token1> ... <tokenN> :<msg>"
		         */
			    {
			    	while (p.hasMoreTokens()) 
			    	{
			    		String token = p.nextToken();
			    		if (token.startsWith("NETWORK=")) 
			    		{
			    			// 8 is the length of "NETWORK=".
			    			this.network = token.substring(8, token.length());
			    		}
			    		else if (token.startsWith("PREFIX=")) 
			    		{
			    			int	openBrace = token.indexOf("("), 
			    				closeBrace = token.indexOf(")");
			    			// Modes and symbols pair by position. For example "PREFIX=(ov)@+" maps
			    			// o to @ and v to +. Fewer symbols than modes throws
			    			// StringIndexOutOfBoundsException.
			    			String modes = token.substring(openBrace + 1, closeBrace);
			    			String symbols = token.substring(closeBrace + 1, token.length());
			    			for (int i = 0; i < modes.length(); i++) 
			    			{
			    				char	mode = modes.charAt(i), 
			    					symbol = symbols.charAt(i);
			    				this.prefix.put(mode, symbol);
			    			}
			    		}
			    	}
			    }
				break;
		        
				default:
					break;
		    }
		}
	}
	
	/**
	 * Gets the server's creation time.
	 * This might be null!
	 * @return Returns the server's creation time, or <code>null</code> if this information is unknown.
	 */
	public String getCreationTime()
	{
		return creationTime;
	}
	/**
	 * Gets the version string of the server.
	 * @return Returns the version string of the server, or <code>null</code> if this information is unknown.
	 */
	public String getVersionString()
	{
		return version;
	}
	
	/**
	 * Gets the network name
	 * @return Returns the network name, or <code>null</code> if this information is unknown.
	 */
	public String getNetworkName()
	{
		return network;
	}
	
	/**
	 * Gets the name of the server to which a connection is currently connected.
	 * @return Returns the server name, or <code>null</code> it hasn't been found yet.
	 */
	public String getServerName()
	{
		return server;
	}
	
	/**
	 * Gets the prefix mapping for <code>n</code>.
	 * @param n Mode whose prefix you want to look up.
	 * @return The prefix for the mode specified, or 0 if the server has no prefix for <code>n</code>.
	 */
	public char getPrefix(char n)
	{
		return prefix.getOrDefault(n, (char) 0);
	}
	
	/**
	 * <p>Gets the prefix mapping HashMap.</p>
	 * 
	 * <p>NOTE: Modifying this HashMap will, in general, result in undefined behaviour.</p>
	 * @return Returns the prefix mapping HashMap
	 */
	public HashMap<Character, Character> getPrefixMap()
	{
		return this.prefix;
	}
}
