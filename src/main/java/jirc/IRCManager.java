/*
 * Runs one reader thread for each connected IRCProfile, opening a plain or TLS socket, logging in
 * and turning each server line into listener calls. Callers connect a profile and then use the
 * command methods. Each command method looks up that profile's thread and writes one
 * CRLF-terminated line, and does nothing when the profile has no connection. A reader thread
 * parses lines while holding the listener list's lock, answers PING, tracks its own nick and fires
 * the parsed event before onRawLine. A connection ends when its stream closes, reading fails, the
 * server reports our own quit, or a caller quits or disconnects; the map entry is then removed and
 * onDisconnect fires.
 */
package jirc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

//the IRCManager manages connections for 'profiles' and fires events from any of the established connections

public class IRCManager {

    /**
     * The map is keyed by profile, so a profile has one connection at a time. It is concurrent,
     * because the connection threads remove their own profiles while callers connect and quit.
     */
    private ConcurrentHashMap<IRCProfile, IRCConnectionThread> connections;
    /**
     * Every loop over this list, here and in the connection threads, holds its lock, so adding or
     * removing a listener waits until the event being dispatched has finished.
     */
    private List<IRCListener> listeners;
    /**
     * Built on the first TLS connect and reused by every later one.
     */
    private SSLSocketFactory factory;

    public IRCManager() {
        connections = new ConcurrentHashMap<IRCProfile, IRCConnectionThread>();
        listeners = Collections.synchronizedList(new ArrayList<IRCListener>());
    }

    public void addIRCListener(IRCListener listen) {
        synchronized (listeners) {
            // The contains check stops a listener being added twice, so it receives each event
            // once.
            if (!listeners.contains(listen)) listeners.add(listen);
        }
    }

    public void removeIRCListener(IRCListener listen) {
        synchronized (listeners) {
            // Removes one equal entry; because add refuses duplicates, there is at most one.
            if (listeners.contains(listen)) listeners.remove(listen);
        }
    }

    public IRCListener[] getIRCListeners() {
        // Returns a copy, so callers can loop over it without the lock while listeners change.
        return listeners.toArray(new IRCListener[0]);
    }

    public IRCProfile[] getProfiles() {
        // An entry appears at connect, before the socket opens, and goes when the connection ends,
        // so this also lists profiles that are still connecting.
        return connections.keySet().toArray(new IRCProfile[0]);
    }

    public void connect(IRCProfile profile) {
        if (profile == null) throw new IllegalArgumentException("No profile selected!");
        // putIfAbsent checks and inserts in one atomic step, so two callers connecting the same
        // profile start only one thread; the unused thread is never started.
        IRCConnectionThread thread = new IRCConnectionThread(profile);
        // A profile that is already connected is not connected again.
        if (connections.putIfAbsent(profile, thread) == null)
            thread.start();
    }

    public void disconnect(IRCProfile profile) {
        if (profile == null) throw new IllegalArgumentException("Cannot disconnect a null profile!");
        // Compares keys with equals and stops after the first match; a profile not in the map is
        // ignored.
        for (IRCProfile pro : connections.keySet()) {
            if (pro.equals(profile)) {
                // Whoever removes the thread disconnects it, so a connection thread ending while a
                // caller quits disconnects it once.
                IRCConnectionThread thread = connections.remove(pro);
                if (thread != null) thread.disconnect();
                return;
            }
        }
    }

    /**
     * Creates the TLS factory on the first call and returns the same factory afterwards.
     */
    private SSLSocketFactory getSocketFactory() {
        if (factory == null) {
            try {
                //no key managers; the default trust managers verify the server certificate
                KeyManager[] km = new KeyManager[0];
                SSLContext ctx = SSLContext.getInstance("SSL");
                ctx.init(km, null, new SecureRandom());
                factory = ctx.getSocketFactory();
            } catch (KeyManagementException e) {
            } catch (NoSuchAlgorithmException e) {
            }

        }
        return factory;
    }


    /**
     * The channel is sent as given, so the caller includes its prefix; joinChannel(p, "#jIRC")
     * sends "JOIN #jIRC".
     */
    public void joinChannel(IRCProfile profile, String channel) {
        if (connections.get(profile) != null)
            connections.get(profile).send("JOIN " + channel);
    }

    /**
     * The key follows the channel after one space, for example "JOIN #room k1".
     */
    public void joinChannel(IRCProfile profile, String channel, String key) {
        if (connections.get(profile) != null)
            connections.get(profile).send("JOIN " + channel + " " + key);
    }

    /**
     * Text after " :" is one trailing parameter and may contain spaces; target "#jIRC" with "hi
     * there" sends "PRIVMSG #jIRC :hi there".
     */
    public void sendMessage(IRCProfile profile, String target, String action) {
        if (connections.get(profile) != null)
            connections.get(profile).send("PRIVMSG " + target + " :" + action);
    }

    public void partChannel(IRCProfile profile, String channel) {
        if (connections.get(profile) != null)
            connections.get(profile).send("PART " + channel);
    }

    /**
     * The reason goes after " :" so it may contain spaces.
     */
    public void partChannel(IRCProfile profile, String channel, String reason) {
        if (connections.get(profile) != null)
            connections.get(profile).send("PART " + channel + " :" + reason);
    }

    /**
     * mode is the whole parameter list, target included, for example "#jIRC +m".
     */
    public void setMode(IRCProfile profile, String mode) {
        if (connections.get(profile) != null)
            connections.get(profile).send("MODE " + mode);
    }

    /**
     * Target and mode are joined by one space; "#jIRC" with "+o bob" sends "MODE #jIRC +o bob".
     */
    public void setMode(IRCProfile profile, String target, String mode) {
        if (connections.get(profile) != null)
            connections.get(profile).send("MODE " + target + " " + mode);
    }

    /**
     * Same layout as sendMessage, but NOTICE lines arrive through onNotice rather than onMessage.
     */
    public void sendNotice(IRCProfile profile, String target, String notice) {
        if (connections.get(profile) != null)
            connections.get(profile).send("NOTICE " + target + " :" + notice);
    }

    public void kick(IRCProfile profile, String channel, String target) {
        if (connections.get(profile) != null)
            connections.get(profile).send("KICK " + channel + " " + target);
    }

    /**
     * Wraps the text in character 1 markers around "ACTION ", so "waves" is sent as a PRIVMSG
     * whose text starts and ends with character 1; a receiving manager passes such text to onCTCP.
     */
    public void sendAction(IRCProfile profile, String target, String action) {
        if (connections.get(profile) != null)
            sendMessage(profile, target, (char) 1 + "ACTION " + action + (char) 1);
    }

    /**
     * The line is written unchanged with CRLF appended, so it must be a complete IRC command.
     */
    public void sendRawLine(IRCProfile profile, String line) {
        if (connections.get(profile) != null)
            connections.get(profile).send(line);
    }

    public void kick(IRCProfile profile, String channel, String target, String reason) {
        if (connections.get(profile) != null)
            connections.get(profile).send("KICK " + channel + " " + target + " :" + reason);
    }

    /**
     * The parser here fires onInvite only when an INVITE line has exactly two words after the
     * command, as this format gives.
     */
    public void invite(IRCProfile profile, String target, String channel) {
        if (connections.get(profile) != null)
            connections.get(profile).send("INVITE " + target + " :" + channel);
    }

    /**
     * QUIT is written first, then the connection is closed on the calling thread. The reader
     * thread's read then ends or fails, and its own disconnect call finds the entry gone and does
     * nothing more.
     */
    public void quit(IRCProfile profile) {
        if (connections.get(profile) != null) {
            connections.get(profile).send("QUIT");
            disconnect(profile);
        }
    }

    /**
     * Sent as a command named NickServ, not as a PRIVMSG to that nick.
     */
    public void identify(IRCProfile profile, String pass) {
        if (connections.get(profile) != null)
            connections.get(profile).send("NickServ IDENTIFY " + pass);
    }

    public void quit(IRCProfile profile, String reason) {
        if (connections.get(profile) != null) {
            connections.get(profile).send("QUIT :" + reason);
            disconnect(profile);
        }
    }

    /**
     * Only requests the change; the stored nick changes when the server echoes a NICK line whose
     * prefix is our old nick.
     */
    public void setNick(IRCProfile profile, String nick) {
        if (connections.get(profile) != null)
            connections.get(profile).send("NICK " + nick);
    }

    public String getNick(IRCProfile profile) { //current nick, or the profile's first nick when not connected
        if (connections.get(profile) != null)
            return connections.get(profile).nick;
        // The profile must hold at least one nick; a profile with no connection reports its first
        // choice, not the nick it last used.
        return profile.getNicks()[0];
    }


    /**
     * Returns null both when the profile has no connection and when no ERROR line has come yet;
     * once disconnected, the entry and its error are gone.
     */
    public String getLastError(IRCProfile profile) {
        if (connections.get(profile) != null)
            return connections.get(profile).lastError;
        return null;
    }


    /**
     * Owns one profile's socket and streams. Only run reads from the socket, while send may be
     * called from any caller's thread.
     */
    class IRCConnectionThread extends Thread {
        private IRCProfile profile;
        /**
         * This tracks our current nick. It is updated at the welcome, which names the nick the
         * server accepted, and when a NICK line shows our own nick changing.
         */
        public String nick;

        private Socket socket;

        private PrintWriter output;
        private BufferedReader input;
        /**
         * Becomes true only when the socket and both streams exist; disconnect clears it so that
         * run leaves its loop.
         */
        private boolean connected = false;

        /**
         * Holds the text after "ERROR :" from the latest ERROR line; each new line replaces the
         * last.
         */
        public String lastError = null;

        public IRCConnectionThread(IRCProfile profile) {
            this.profile = profile;
            // Starts as the first preferred nick until the welcome numeric names the nick that was
            // accepted.
            nick = profile.getNicks()[0];
        }

        public void run() {
            //setup
            try {
                // The handshake is started here so that certificate or host-name failures surface
                // as an IOException during setup, before any login is sent.
                if (profile.isSSL()) {
                    socket = getSocketFactory().createSocket(profile.getHostName(), profile.getPort());
                    // The certificate must also name the host we connect to, as for HTTPS.
                    SSLParameters params = ((SSLSocket) socket).getSSLParameters();
                    params.setEndpointIdentificationAlgorithm("HTTPS");
                    ((SSLSocket) socket).setSSLParameters(params);
                    ((SSLSocket) socket).startHandshake();
                    // Both branches use the platform's default charset for reading and writing.
                    output = new PrintWriter(socket.getOutputStream());
                    input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                } else {
                    socket = new Socket(profile.getHostName(), profile.getPort());
                    output = new PrintWriter(socket.getOutputStream());
                    input = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                }
            } catch (UnknownHostException e) {
                // A setup failure leaves connected false, so run skips login and the loop; its
                // final disconnect still removes the entry and fires onDisconnect.
                connected = false;
                e.printStackTrace();
            } catch (IOException e) {
                connected = false;
                System.out.println(e.getMessage());
            }
            // Checks the fields rather than relying on the try block, because a socket can exist
            // without streams when a later setup step throws.
            if (socket == null || input == null || output == null)
                connected = false;
            else
                connected = true;

            //send user details
            if (connected) {
                // USER goes first, with mode 0 and an unused *, then NICK with the first preferred
                // nick; the welcome numeric later reports which nick was accepted.
                output.printf("USER %s 0 * :%s\r\n", profile.getUserName(), profile.getRealName());
                output.printf("NICK %s\r\n", profile.getNicks()[0]);
                output.flush();
            }
            // Reading goes on until end of stream or an error. Each exit path then asks the
            // manager to disconnect this profile, and break or the cleared flag ends the loop.
            while (connected) {
                try {
                    if (socket.isConnected()) {
                        String linein = null;
                        while ((linein = input.readLine()) != null) {
                            // Holding the listener lock for each line keeps a line's parsed event
                            // and its onRawLine together and stops listeners changing
                            // mid-dispatch; other connections wait for the lock meanwhile.
                            synchronized (listeners) {
                                parseServerLine(linein);
                                for (IRCListener l : listeners)
                                    l.onRawLine(profile, linein);
                            }
                        }
                        IRCManager.this.disconnect(profile);
                        continue;
                    } else IRCManager.this.disconnect(profile);
                } catch (IOException e) {
                    IRCManager.this.disconnect(profile);
                }
                break;
            }
            // Reached also after a failed setup, so listeners can get onDisconnect without an
            // earlier onConnect.
            IRCManager.this.disconnect(profile);

        }

        /**
         * This runs once for a connection, from whichever of run and quit removes it from the map,
         * and fires onDisconnect.
         */
        public void disconnect() {
            // Clearing the flag first lets run's loop stop once its blocked read returns after the
            // close below.
            connected = false;
            if (output != null) {
                output.flush();
                output.close();
            }
            // A failed setup may leave the socket open without its streams.
            try {
                if (input != null) input.close();
                if (socket != null) socket.close();
            } catch (IOException e) {
            }
            // Fires once per removal, including for connections that never got past setup.
            synchronized (listeners) {
                for (IRCListener l : listeners)
                    l.onDisconnect(profile);
            }

        }

        /**
         * Splits on spaces and treats the first word as the prefix even when the line has none, so
         * for "PING :x" the prefix is "PING" and the command is ":x", which matches nothing below.
         */
        private void parseServerLine(String line) {
            StringTokenizer tk = new StringTokenizer(line, " ");
            if (!tk.hasMoreTokens()) {
                return;
            }
            // Over-long lines are dropped before pingPong, so they are not even answered, though
            // onRawLine still gets them.
            if (line.length() > 512) {
                return; //too long. just ignore
            }
            // clean strips the leading colon, so ":bob!b@h" becomes "bob!b@h".
            String prefix = clean(tk.nextToken());

            pingPong(prefix, line);
            if (tk.hasMoreTokens()) {
                String cmd = tk.nextToken();
                // Only a nick!user@host prefix fires onJoin; a server prefix gives a null nick and
                // is skipped.
                if (cmd.equals("JOIN")) {
                    if (tk.hasMoreTokens()) {
                        User u = createUser(prefix);
                        if (u.getNick() != null) {
                            String channel = clean(tk.nextToken());
                            for (IRCListener l : listeners)
                                l.onJoin(profile, u, channel);
                        }
                    }
                } else if (cmd.equals("PART")) {
                    // Words after the channel are rejoined with single spaces as the reason; "PART
                    // #a :see  you" gives "see you" after clean, and the reason stays null when
                    // there are none.
                    if (tk.countTokens() >= 1) {
                        User u = createUser(prefix);
                        if (u.getNick() != null) {
                            String channel = clean(tk.nextToken());
                            String reason = null;
                            if (tk.hasMoreTokens()) {
                                String r = "";
                                while (tk.hasMoreTokens())
                                    r += tk.nextToken() + " ";
                                reason = r.trim();
                            }
                            for (IRCListener l : listeners)
                                l.onPart(profile, u, channel, clean(reason));
                        }
                    }
                } else if (cmd.equals("KICK")) {
                    // Needs the channel and the kicked nick; ":op!u@h KICK #a bob :bye" gives
                    // channel "#a", kicked "bob" and reason "bye".
                    if (tk.countTokens() >= 2) {
                        User u = createUser(prefix);
                        if (u.getNick() != null) {
                            String channel = clean(tk.nextToken());
                            String kicked = clean(tk.nextToken());
                            String reason = null;
                            if (tk.hasMoreTokens()) {
                                String r = "";
                                while (tk.hasMoreTokens())
                                    r += tk.nextToken() + " ";
                                reason = r.trim();
                            }
                            for (IRCListener l : listeners)
                                l.onKick(profile, u, channel, kicked, clean(reason));
                        }


                    }
                } else if (cmd.equals("INVITE")) {
                    // Fires only for exactly two words after INVITE. There is no nick check here,
                    // so a server prefix gives a User with a null nick.
                    if (tk.countTokens() == 2) {
                        String target = tk.nextToken();
                        String channel = tk.nextToken();
                        for (IRCListener l : listeners)
                            l.onInvite(profile, createUser(prefix), clean(target), clean(channel));
                    }
                } else if (cmd.equals("QUIT")) {
                    String reason = null;
                    if (tk.hasMoreTokens()) {
                        String r = "";
                        while (tk.hasMoreTokens())
                            r += tk.nextToken() + " ";
                        reason = r.trim();
                    }
                    // Each listener gets onQuit before the nick comparison; a quit of our own
                    // current nick makes the manager remove and close this connection.
                    for (IRCListener l : listeners) {
                        //did the user quit, OR was it us?
                        User u = createUser(prefix);
                        l.onQuit(profile, createUser(prefix), clean(reason));
                        if (u.getNick().equals(getNick(profile)))
                            IRCManager.this.disconnect(profile);
                    }
                } else if (cmd.equals("MODE")) {
                    // The word after the target is the mode, and any further words are appended;
                    // "MODE #a +o bob" gives target "#a" and mode "+o bob".
                    if (tk.countTokens() >= 2) {
                        String target = tk.nextToken();
                        String mode = tk.nextToken();
                        if (tk.hasMoreTokens()) {
                            String m = mode + " ";
                            while (tk.hasMoreTokens())
                                m += tk.nextToken() + " ";
                            mode = m.trim();
                        }
                        for (IRCListener l : listeners)
                            l.onModeChange(profile, createUser(prefix), clean(target), clean(mode));
                    }
                } else if (cmd.equals("TOPIC")) {
                    // Words after the channel form the topic; "TOPIC #a :" gives the topic ":",
                    // which clean turns into an empty string.
                    if (tk.countTokens() >= 2) {
                        String channel = tk.nextToken();
                        String t = "";
                        while (tk.hasMoreTokens())
                            t += tk.nextToken() + " ";
                        String topic = t.trim();
                        for (IRCListener l : listeners)
                            l.onTopicChange(profile, createUser(prefix), clean(channel), clean(topic));
                    }

                } else if (cmd.equals("NOTICE")) {
                    // Words after the target are rejoined with single spaces, so repeated spaces
                    // in a notice collapse to one.
                    if (tk.countTokens() >= 2) {
                        String target = tk.nextToken();
                        String n = "";
                        while (tk.hasMoreTokens())
                            n += tk.nextToken() + " ";
                        String notice = n.trim();

                        for (IRCListener l : listeners)
                            l.onNotice(profile, createUser(prefix), clean(target), clean(notice));
                    }

                } else if (cmd.equals("NICK")) {
                    // Our own nick is updated before listeners run, so getNick already returns the
                    // new nick during onNickChange.
                    if (tk.hasMoreTokens()) {
                        String newnick = clean(tk.nextToken());
                        User u = createUser(prefix);
                        if (u.getNick() == null) return;
                        if (u.getNick().equals(this.nick)) this.nick = newnick;
                        for (IRCListener l : listeners)
                            l.onNickChange(profile, u, newnick);
                    }
                } else if (cmd.equals("PRIVMSG")) {
                    // Works on the raw line rather than on tokens so the message keeps its exact
                    // spacing. For example ":a!u@h PRIVMSG #jIRC :hi  there" gives tmp "#jIRC :hi
                    // there" and b 6, so the target is "#jIRC" and the message "hi  there".
                    int i = line.indexOf("PRIVMSG ");
                    i += 8;
                    String tmp = line.substring(i, line.length());
                    int b = tmp.indexOf(":");
                    // A colon at index 0 or 1 leaves no target before " :", so such lines fire
                    // nothing.
                    if (b <= 1) {
                        return;
                    }

                    String target = tmp.substring(0, b - 1);
                    String message = tmp.substring(b + 1, tmp.length());
                    for (IRCListener l : listeners) {
                        // Text that starts and ends with character 1 goes to onCTCP with its
                        // markers kept; any other text goes to onMessage.
                        if (message.startsWith((char) 1 + "") && message.endsWith((char) 1 + ""))
                            l.onCTCP(profile, createUser(prefix), clean(target), message);
                        else {

                            l.onMessage(profile, createUser(prefix), clean(target), message);
                        }
                    }

                } else if (cmd.equals("ERROR") || prefix.equals("ERROR")) { //servers send ERROR with or without a prefix
                    // Takes everything after the first "ERROR :"; "ERROR :Closing link" stores
                    // "Closing link", and an empty text after the colon leaves lastError
                    // unchanged.
                    int i = line.indexOf("ERROR :");
                    i += 7;
                    if (i < line.length())
                        lastError = line.substring(i, line.length());
                } else {
                    // Any other command that parses as a positive integer is a numeric; words such
                    // as PONG or unknown commands give 0 and fire only onRawLine.
                    int numeric = 0;
                    try {
                        numeric = Integer.parseInt(cmd);
                    } catch (Exception e) {
                    }
                    if (numeric > 0) {
                        // handleNumeric runs first, so for numeric 1 our nick is set and onConnect
                        // has fired before listeners see onServerNumeric.
                        handleNumeric(prefix, numeric, line);
                        for (IRCListener l : listeners)
                            l.onServerNumeric(profile, numeric, line);
                    }
                }
            } else {
                // A line of a single word fires nothing here.
                return;
            }
        }

        /**
         * A user prefix never carries a PING command, so such lines return at once; the second
         * test answers ":srv PING :x" but not a message that merely contains PING.
         */
        private void pingPong(String prefix, String line) {
            if (isUser(prefix)) return;
            // Only a PING command is answered: "PING :token", with or without a server prefix.
            if (prefix.equals("PING") || line.startsWith(":" + prefix + " PING ")) {
                // Everything after the first "PING :" is echoed back, so "PING :abc123" is
                // answered with "PONG :abc123".
                String subbed = line.substring(line.indexOf("PING :") + 6);
                output.printf("PONG :%s\r\n", subbed);
                output.flush();
            }
        }


        /**
         * Only numeric 1 is handled. It takes our nick from its third word and reports the sending
         * server's name to onConnect.
         */
        private void handleNumeric(String prefix, int numeric, String line) {
            switch (numeric) {
                case 1: //connected
                    // For ":srv 001 bob :Welcome" the third word is "bob".
                    this.nick = line.split(" ")[2];
                    String server = prefix;
                    if (server.startsWith(":") || server.startsWith(" "))
                        server = server.substring(1, server.length());
                    for (IRCListener l : listeners)
                        l.onConnect(profile, server);
                    break;
            }
        }


        private User createUser(String prefix) {
            if (isUser(prefix)) {
                int a = prefix.indexOf("!");
                int b = prefix.indexOf("@");
                if (b != -1 && a != -1 && b > a && b < prefix.length()) {
                    String nick = prefix.substring(0, prefix.indexOf("!"));
                    String user = prefix.substring(prefix.indexOf("!") + 1, prefix.indexOf("@"));
                    String host = prefix.substring(prefix.indexOf("@") + 1, prefix.length());
                    return new User(user, nick, host);
                } else return new User("IRCFUZZ", "IRCFUZZ", "IRCFUZZ");

            } else return new User(null, null, clean(prefix));
        }

        /**
         * Trims, then drops one leading colon, so ":#jIRC" becomes "#jIRC"; null passes through.
         */
        private String clean(String text) {
            if (text != null) {
                String trimmed = text.trim();
                if (trimmed.startsWith(":"))
                    trimmed = text.substring(1, trimmed.length());
                return trimmed;
            } else return null;
        }

        /**
         * Appends CRLF and flushes at once so each command goes out immediately; output exists
         * only after setup has succeeded.
         */
        public void send(String line) {
            output.printf("%s\r\n", line);
            output.flush();
        }

        /**
         * A prefix counts as a user when it contains both ! and @ anywhere, in any order.
         */
        public boolean isUser(String prefix) {
            return (prefix.indexOf("!") != -1 && prefix.indexOf("@") != -1);
        }


    }

}
