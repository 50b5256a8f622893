/*
 * Gives all fifteen listener events empty bodies. IRCManager calls them on its connection threads
 * while it holds its listener lock. An override that blocks therefore stalls reading for that
 * connection and holds up event dispatch on every other connection.
 */
package jirc;

//this class just implements the IRCListener interface so you only have to define the events you want to listen for

public class IRCAdapter implements IRCListener {

    public void onConnect(IRCProfile profile, String server) {
    }

    public void onDisconnect(IRCProfile profile) {
    }

    public void onRawLine(IRCProfile profile, String line) {
    }

    public void onServerNumeric(IRCProfile profile, int numeric, String line) {
    }

    /**
     * Gets the target and the message text exactly as spaced in the received line.
     */
    public void onMessage(IRCProfile profile, User nick, String target, String message) {
    }

    public void onJoin(IRCProfile profile, User nick, String channel) {
    }

    public void onPart(IRCProfile profile, User nick, String channel, String reason) {
    }

    public void onQuit(IRCProfile profile, User nick, String message) {
    }

    public void onKick(IRCProfile profile, User nick, String channel, String kicked, String reason) {
    }

    public void onNickChange(IRCProfile profile, User oldnick, String newnick) {
    }

    public void onModeChange(IRCProfile profile, User user, String target, String mode) {
    }

    public void onInvite(IRCProfile profile, User whoinvited, String target, String channel) {
    }

    public void onTopicChange(IRCProfile profile, User user, String channel, String topic) {
    }

    public void onNotice(IRCProfile profile, User whosent, String target, String notice) {
    }

    /**
     * Gets PRIVMSG text wrapped in character 1, with the markers kept; such text never reaches
     * onMessage.
     */
    public void onCTCP(IRCProfile profile, User whosent, String target, String msg) {
    }


}
