package jirc;

/**
 * A profile used to connect to a specific IRC Network and provide the correct information.
 */
public class IRCProfile
{
	private String hostname, username, realname;
	private String[] nicks;
	private int port;
	boolean ssl = false;
	
	public IRCProfile(String host, int port, String username, String realname, String[] nicks, boolean ssl)
	{
		this.hostname = host;
		this.port = port;
		this.username = username;
		this.realname = realname;
		this.nicks = nicks;
		this.ssl = ssl;
	}
	
	/**
	 * Gets the host name to connect to.
	 * @return The host name.
	 */
	public String getHostName()
	{
		return this.hostname;
	}
	
	/**
	 * Gets the port to connect on.
	 */
	public int getPort()
	{
		return this.port;
	}
	
	/**
	 * Get the username that we should connect with (this is not what other people see on IRC; the identifier (ident) is).
	 */
	public String getUserName()
	{
		return this.username;
	}
	
	/**
	 * Get the "real name" (aka GECOS field) that this profile should use.
	 */
	public String getRealName()
	{
		return this.realname;
	}
	
	/**
	 * Gets the ordered list of nicks to use when connecting.
	 * @return The ordered list of nicks to use.
	 */
	public String[] getNicks()
	{
		return this.nicks;
	}
	
	/**
	 * Whether this profile connects over SSL.
	 */
	public boolean isSSL()
	{
		return this.ssl;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		// Needs at least one nick. An empty array throws ArrayIndexOutOfBoundsException here, and
		// so does hashCode.
		return nicks[0] + "!" + username + "@" + hostname + ":" + port + "=" + realname;
	}
	
	
	public int hashCode()
	{
		// Uses only the first nick and leaves out ssl, which equals also ignores, so equal
		// profiles always hash alike. A null field throws NullPointerException.
		return nicks[0].hashCode() + username.hashCode() + hostname.hashCode() + port + realname.hashCode();
	}
	
	public boolean equals(Object o)
	{
		if (o instanceof IRCProfile)
		{
			IRCProfile p = (IRCProfile)o;
			// Nicks must match one for one in the same order, so the same nicks listed in a
			// different order make the profiles unequal.
			if(this.nicks.length == p.nicks.length)
			{
				for(int i = 0; i < this.nicks.length; i++)
				{
					if (!this.nicks[i].equals(p.nicks[i]))
						return false;
				}
				return p.username.equals(this.username) && p.hostname.equals(this.hostname) && p.port == this.port && p.realname.equals(this.realname);
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}
}
