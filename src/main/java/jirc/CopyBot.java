package jirc;

//example showing you how to use jIRC in your own apps
//in this simple example, we have a client that connects to localhost as CopyBot and joins #jIRC
//
//it will 'listen' and register an action for 'onServerNumeric' and 'onMessage'
//it then sends messages back, reversed, to the channel/nick they were sent to
//
//only messages from nicks without 'bot' in them trigger the bot, so it never answers itself

public class CopyBot extends IRCAdapter {

    /**
     * One manager can hold several profiles; this bot uses only one.
     */
    private IRCManager irc = new IRCManager();
    private IRCProfile profile;


    public static void main(String[] args) {
        new CopyBot();
    }

    public CopyBot() {
        //create some 'nicks' for our copy bot
        String[] nicks = {"CopyBot", "ReverseBot"};
        // The nick array lists nicks in order of preference, but the connection registers only the
        // first one.
        profile = new IRCProfile("localhost", 6667, "CopyBot", "CopyBot", nicks, false);
        irc.addIRCListener(this); //attach this class. all the 'on****" events will trigger in these listener methods
        irc.connect(profile);
    }

    /**
     * Numeric 1 comes after registration is accepted. Joining earlier would send JOIN before the
     * server accepts channel commands.
     */
    public void onServerNumeric(IRCProfile p, int num, String raw) {
        //numeric 1 is the server welcome
        if (num == 1) {
            irc.joinChannel(profile, "#jIRC");
        }
    }

    /**
     * The target is the channel, or our nick for a private message, so a private message is
     * answered to our own nick rather than the sender.
     */
    public void onMessage(IRCProfile pro, User u, String target, String message) {
        // The check ignores case, so any nick containing "bot" is skipped. Without it the bot
        // would keep answering its own echoed replies.
        if (u.getNick().toLowerCase().indexOf("bot") == -1) {
            //this check skips bots, including ourself
            String reverse = new StringBuffer(message).reverse().toString();
            irc.sendMessage(profile, target, reverse);
        }
    }

}
