/*
 * Bridges two IRC networks with one IRCManager and one nick list. After numeric 376 (end of MOTD)
 * arrives from each network, it joins a channel there. It then copies each message from that
 * channel to the other network's channel as "<nick> text". A "!quit" from one fixed nick
 * disconnects both and exits.
 */
package jirc;

public class TestBot extends IRCAdapter implements IRCConstants
{
    private IRCManager irc;
    private IRCProfile spotchat, silver;
    public static void main(String[] args)
    {
        new TestBot();
    }
    
    public TestBot()
    {
        irc = new IRCManager();
        irc.addIRCListener(this);
        String[] nicks = {"jIRCBot", "SimpleBot", "IHazNoName"};
        silver = new IRCProfile("bridge.example", 6667, "SimpleBot", "SimpleBot", nicks, false);
        spotchat = new IRCProfile("irc.spotchat.org", 6667, "SimpleBot", "SimpleBot", nicks, false);
        irc.connect(spotchat);
        irc.connect(silver);
    }
    
    public void onServerNumeric(IRCProfile server, int code, String line)
    {
        if(code == 376)
        {
            // Networks are told apart only by host name, so any host other than the second
            // profile's takes the else branch.
            if(server.getHostName().equals(silver.getHostName()))
                irc.joinChannel(server, "#randomz");
            else
                irc.joinChannel(server, "#pimpmymint");
        }
    }
    
    public void onMessage(IRCProfile server, User user, String sChan, String msg)
    {
        if(server.getHostName().equals(silver.getHostName()))
        {
            // Lines from nick jIRCBot are skipped, so the bot's own relayed text is not copied
            // back.
            if(sChan.equals("#randomz") && !user.getNick().equals("jIRCBot"))
            {
                String omsg = "<"+user.getNick()+"> " + msg;
                irc.sendMessage(spotchat, "#pimpmymint", omsg);
            }
        }
        else
        {
            if(sChan.equals("#pimpmymint") && !user.getNick().equals("jIRCBot"))
            {
                String omsg = "<"+user.getNick()+"> " + msg;
                irc.sendMessage(silver, "#randomz", omsg);
            }
        }
        
        // This runs after relaying and on either network, so the "!quit" line is itself relayed
        // first.
        if (msg.equals("!quit") && user.getNick().equals("botowner"))
        {
            irc.disconnect(spotchat);
            irc.disconnect(silver);
            System.exit(0);
        }
    }
}
