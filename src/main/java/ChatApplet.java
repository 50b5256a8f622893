/*
 * Runs a Swing IRC client as an applet, or inside a desktop window through main, on top of the
 * jirc IRCManager. init builds the GUI, reads the parameters, prepares the text styles and colour
 * palette, then connects; the applet registers itself as the IRCListener, so server events arrive
 * in the on* callbacks. Each channel or private conversation is a tab keyed by name: documents
 * holds its text, models holds its user list, and one shared JTextPane and JList show whichever
 * tab currentSelection names. Typed input goes through inputHandler as a command or as a message
 * to the current tab, and append renders every line with a timestamp and IRC bold, colour, reset
 * and underline codes.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JApplet;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import jirc.IRCListener;
import jirc.IRCManager;
import jirc.IRCProfile;
import jirc.Server;
import jirc.User;

/**
 * Acts both as the applet and as the listener for its own menu toggles and for every IRC event
 * from the manager it creates in connect.
 */
public class ChatApplet extends JApplet implements ActionListener, IRCListener
{
    /**
     * Key of the tab that createGUI creates and focuses before anything else, so currentSelection
     * is never null once the GUI exists. This tab never gets a user list model.
     */
    private String SERVER_TAB = "@Server";

    // The toggle for showing/hiding the tabPanel
    private JCheckBoxMenuItem tabToggle;

    // The toggle for showing/hiding the nickList
    private JCheckBoxMenuItem listToggle;

    // A panel with a group of JToggleButtons
    // These allow the user to switch between multiple tabs
    private JToolBar tabPanel;

    // A group of buttons for the tab panel
    // Only one tab may be selected at one time
    // All buttons are children of the tab panel
    private ButtonGroup tabGroup;

    // The document objects for every channel or PM
    // The keys are the channel names, or nicks for PMs
    // The values are the documents
    private HashMap<String, DefaultStyledDocument> documents;

    // Displays the output of the documents
    // All documents (channels and PMs) are rendered in the same output
    private JTextPane output;

    // Used for the vertical scroll bar on the output
    private JScrollPane outputScroller;

    // Where the user can type messages to send
    private JTextField input;

    // A JList for displaying users in a channel
    private JList nickList;

    // DefaultListModels for use by the nickList
    // The keys are the channel names, like with the docs
    // The values are the models
    private HashMap<String, DefaultListModel> models;

    // A scroller for the nickList
    private JScrollPane nickListScroller;

    /**
     * Connection settings filled by init from applet parameters, with fallbacks when a parameter
     * is absent, and then copied into the profile by connect.
     */
    String username, realname, nick, password;
    String hostname;
    String[] autojoin;
    /**
     * Used when the PORT parameter is missing or is not a number.
     */
    int port = 6667;

    /**
     * Both are created in connect and then passed to every manager call, so no IRC action can run
     * before init has reached connect.
     */
    IRCManager irc;
    IRCProfile profile;

    /**
     * Key into documents and models for the tab that is shown now. Plain messages typed by the
     * user go to this target, and notices with no tab of their own land here.
     */
    String currentSelection;

    /**
     * Filled from every raw line in onRawLine. Its prefix map, which maps mode letters to nick
     * prefix characters, drives isPrefixed and the names parsing.
     */
    private Server server;

    /**
     * Font size shared by every style in createFormatting.
     */
    private int BASE_FONT_SIZE = 12;

    /**
     * Base styles given to append. append clones them, so the IRC codes in one line never change
     * these shared sets.
     */
    private SimpleAttributeSet messageStyle;
    private SimpleAttributeSet timeStyle;
    private SimpleAttributeSet joinStyle;
    private SimpleAttributeSet partStyle;
    private SimpleAttributeSet noticeStyle;

    /**
     * Palette indexed by IRC colour number, filled by createColours and read only through
     * getColour.
     */
    private HashMap<Integer, Color> colours = new HashMap<>();

/******************************************************************************
 *                                                                            *
 *                             CUSTOM LISTENERS                               *
 *                                                                            *
 *****************************************************************************/
    ActionListener tabSwitcher = new ActionListener()
    {
        // The action command of a tab button is its label, which createTab sets to the tab key.
        // The command therefore selects both the document and the user list model of the clicked
        // tab.
        public void actionPerformed(ActionEvent ae)
        {
            currentSelection = ae.getActionCommand();
            output.setDocument(getDocument(ae.getActionCommand()));
            // Moves the caret to the end so the newest lines of the chosen tab are in view.
            output.setCaretPosition(getDocument(ae.getActionCommand()).getLength());

            // Set the model for the nickList
            if (getModel(ae.getActionCommand()) == null)
            {
                // Tabs without a model, such as the server tab and private chats, hide the user
                // list and disable its toggle, so it can't be switched on for them.
                nickList.setVisible(false);
                nickListScroller.setVisible(false);
                listToggle.setEnabled(false);
                ((JPanel)getContentPane()).revalidate();
            }
            else
            {
                nickList.setModel(getModel(ae.getActionCommand()));
                listToggle.setEnabled(true);
                // On a channel tab, the list shows only if the user has ticked the toggle. The
                // tick is remembered across tab switches.
                nickList.setVisible(listToggle.isSelected());
                nickListScroller.setVisible(listToggle.isSelected());
                ((JPanel)getContentPane()).revalidate();
            }
        }
    };

    // A test implementation of keystroke interception
    KeyListener tabCompleter = new KeyAdapter()
    {
        // With Ctrl held, B, K, R and U insert the IRC bold, colour, reset and underline control
        // characters at the caret. append later reads these same characters to format the line.
        public void keyPressed(KeyEvent e)
        {
            if (e.isControlDown())
            {
                // The text is split at the caret so the control character goes between the two
                // halves rather than at the end.
                int caret = input.getCaretPosition();

                String allText = input.getText();
                String before = allText.substring(0, caret);
                String after;
                if (caret < allText.length())
                    after = allText.substring(caret, allText.length());
                else
                    after = "";

                // Any other key pressed with Ctrl leaves the text unchanged.
                switch(e.getKeyCode())
                {
                    case KeyEvent.VK_B:
                        input.setText(before + "" + (char)2 + after);
                    break;
                    case KeyEvent.VK_K:
                        input.setText(before + "" + (char)3 + after);
                    break;
                    case KeyEvent.VK_R:
                        input.setText(before + "" + (char)15 + after);
                    break;
                    case KeyEvent.VK_U:
                        input.setText(before + "" + (char)31 + after);
                    break;
                }
            }
            else if (e.getKeyCode() == KeyEvent.VK_TAB)
            {
                // FIXME: Implement tab completion!
            }
        }
    };

    ActionListener inputHandler = new ActionListener()
    {
        // Fires when Enter is pressed in the input field. A leading slash marks a command; any
        // other text is a message to the current tab.
        public void actionPerformed(ActionEvent ae)
        {
            String allText = input.getText();

            // Blank or whitespace-only input returns before the field is cleared, so it stays in
            // the field.
            if (allText.trim().equals(""))
            {
                return;
            }

            if (allText.startsWith("/")) // It's a command!
            {
                // Tokens are split on single spaces, so "/join #a key" gives three tokens and
                // chooses the join that passes a key.
                String[] toks = allText.split(" ");
                if (toks[0].equalsIgnoreCase("/join"))
                {
                    // A /join with one token or more than three does nothing, although the field
                    // is still cleared below.
                    switch(toks.length)
                    {
                        case 2:
                            irc.joinChannel(profile, toks[1]);
                        break;
                        case 3:
                            irc.joinChannel(profile, toks[1], toks[2]);
                        break;
                        default:
                        break;
                    }
                }
                else
                {
                    // Any other command is sent with only its slash removed, so "/part #a" goes to
                    // the server as the raw line "part #a".
                    irc.sendRawLine(profile, allText.substring(1));
                }
            }
            else
            {
                // The server tab is no channel or nick to send to, so the text is left in the field.
                if (currentSelection.equals(SERVER_TAB)) return;
                // The message is sent to the current tab's channel or nick, and is also written
                // into that tab under our own nick in messageStyle.
                irc.sendMessage(profile, currentSelection, allText);
                append(getDocument(currentSelection), "<" + getNick() + "> " + allText, messageStyle);
            }

            // Reached after every command and every sent message, but not after the early returns
            // above.
            input.setText("");
        }
    };

    /*
     * Allows an applet to be viewed as a regular class.
     */
    public static void main(String[] args)
    {
        // Runs the applet outside a browser: a stub context sends showStatus text to a label under
        // the applet, and getParameter returns fixed values.
        JFrame frame = new JFrame("mintChat");
        final JLabel status = new JLabel("mintChat");

        // Only showStatus does anything. The other methods return null or do nothing, so any code
        // that needs images, audio or other applets gets nothing from them.
        AppletContext con = new AppletContext()
        {
	    public AudioClip getAudioClip(URL url) { return null; }
	    public Image getImage(URL url) { return null; }
	    public Applet getApplet(String name) { return null; }
	    public Enumeration getApplets() { return null; }
	    public void showDocument(URL url) { }
	    public void showDocument(URL url, String target) { }
	    public void showStatus(String text) { status.setText(text); }
	    public void setStream(String key, InputStream stream) throws IOException { }
	    public InputStream getStream(String key) { return null; }
         public Iterator getStreamKeys() { return null; }
	};

        // getParameter is overridden because no HTML page supplies parameters here. PASSWORD
        // returns null, so onConnect never identifies.
        final ChatApplet ca = new ChatApplet()
	{
	    public String getParameter(String name)
	    {
		if (name.equals("HOSTNAME")) return "irc.spotchat.org";
		if (name.equals("NICK")) return "mintChat";
		if (name.equals("PORT")) return "6667";
		if (name.equals("AUTOJOIN")) return "#linuxmint-community";
		if (name.equals("PASSWORD")) return null;
		// Any other name, which covers USERNAME and REALNAME, gets this same value.
		return "mintChat";
	    }
	    public AppletContext getAppletContext() { return con; }
	};

        frame.getContentPane().setLayout(new BorderLayout());
        frame.getContentPane().add(ca, BorderLayout.CENTER);
        frame.getContentPane().add(status, BorderLayout.SOUTH);
        // Closing the window calls destroy to quit the server first, then ends the JVM.
        frame.addWindowListener(new WindowAdapter()
	{
	    public void windowClosing(WindowEvent e)
	    {
		ca.destroy();
		System.exit(0);
	    }
	});
        frame.setSize(500, 500);
        frame.setVisible(true);
        // init runs after the frame is visible, so the GUI is built into a window that is already
        // showing and the connection starts last.
        ca.init();
    }

    /*
     * Called when the applet loads
     * We need to do some initialisation here
     */
    public void init()
    {
        // Use the GTK look and feel if available
        try
        {
            // If this look and feel can't be loaded, the exception is ignored and Swing keeps its
            // default.
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.gtk.GTKLookAndFeel");
        } catch(Exception e) { }

        // Must come first: connect may write a failure message into output, and the IRC callbacks
        // append to tab documents, both of which createGUI creates.
        createGUI();

        // Get the applet parameters from HTML

        if (getParameter("USERNAME") != null)
            this.username = getParameter("USERNAME");
        else username = "mintChat";

        // Each parameter is read once to test it for null and again to store it. A missing value
        // falls back to a fixed default.
        if (getParameter("NICK") != null)
            this.nick = getParameter("NICK");
        else nick = "mintChat";

        if (getParameter("REALNAME") != null)
            this.realname = getParameter("REALNAME");
        else realname = "mintChat";

        if (getParameter("PASSWORD") != null)
            this.password = getParameter("PASSWORD");
        else password = null;

        if (getParameter("HOSTNAME") != null)
            this.hostname = getParameter("HOSTNAME");
        else hostname = "irc.spotchat.org";

        // Channels are separated by single spaces, so "#a #b" joins two channels in onConnect.
        if (getParameter("AUTOJOIN") != null)
            this.autojoin = getParameter("AUTOJOIN").split(" ");
        else autojoin = new String[] {"#linuxmint-community"};

        if (getParameter("PORT") != null)
        {
            try
            {
                // A PORT value that is not a number falls back to the default port instead of
                // stopping init.
                this.port = Integer.parseInt(getParameter("PORT"));
            } catch(NumberFormatException e) { port = 6667; }
        }
        else port = 6667;

        // Styles and the palette must exist before connect, because server callbacks can call
        // append as soon as the connection is up.
        createFormatting();
        createColours();
        connect();
    }

    /**
     * Builds the five base styles used by append. All share the font family, the size and a white
     * background, and differ in colour, bold and italic.
     */
    private void createFormatting()
    {
        Color color = null;
        try
        {
            // Should decoding fail, the time style falls back to Color.GRAY instead of leaving its
            // colour unset.
            color = Color.decode("#777777");
        } catch(NumberFormatException e)
        {
            System.err.println("Couldn't parse a colour value o_O");
            color = Color.GRAY;
        }

        // Bold time prefix that append writes before every line.
        timeStyle = new SimpleAttributeSet();
        StyleConstants.setFontFamily(timeStyle, "Monospace");
        StyleConstants.setFontSize(timeStyle, BASE_FONT_SIZE);
        StyleConstants.setForeground(timeStyle, color);
        StyleConstants.setBackground(timeStyle, Color.WHITE);
        StyleConstants.setBold(timeStyle, true);
        messageStyle = new SimpleAttributeSet();
        StyleConstants.setFontFamily(messageStyle, "Monospace");
        StyleConstants.setFontSize(messageStyle, BASE_FONT_SIZE);
        StyleConstants.setBackground(messageStyle, Color.WHITE);
        noticeStyle = new SimpleAttributeSet();
        StyleConstants.setFontFamily(noticeStyle, "Monospace");
        StyleConstants.setFontSize(noticeStyle, BASE_FONT_SIZE);
        StyleConstants.setForeground(noticeStyle, Color.BLACK);
        StyleConstants.setBackground(noticeStyle, Color.WHITE);
        partStyle = new SimpleAttributeSet();
        StyleConstants.setFontFamily(partStyle, "Monospace");
        StyleConstants.setFontSize(partStyle, BASE_FONT_SIZE);
        StyleConstants.setForeground(partStyle, Color.RED);
        StyleConstants.setBackground(partStyle, Color.WHITE);
        StyleConstants.setItalic(partStyle, true);
        // Joins show in green italics and parts in red italics, so they stand apart from chat
        // text.
        joinStyle = new SimpleAttributeSet();
        StyleConstants.setFontFamily(joinStyle, "Monospace");
        StyleConstants.setFontSize(joinStyle, BASE_FONT_SIZE);
        StyleConstants.setForeground(joinStyle, Color.GREEN);
        StyleConstants.setBackground(joinStyle, Color.WHITE);
        StyleConstants.setItalic(joinStyle, true);
    }

    /**
     * Sixteen entries, numbered 0 to 15, matching the IRC colour numbers that follow the colour
     * control character.
     */
    private void createColours()
    {
        colours.put(0 , new Color(204, 204, 204));
        colours.put(1 , new Color(0, 0, 0));
        colours.put(2 , new Color(54, 54, 178));
        colours.put(3 , new Color(42, 140, 42));
        colours.put(4 , new Color(195, 59, 59));
        colours.put(5 , new Color(199, 50, 50));
        colours.put(6 , new Color(128, 38, 127));
        colours.put(7 , new Color(102, 54, 31));
        colours.put(8 , new Color(217, 166, 65));
        colours.put(9 , new Color(61, 204, 61));
        colours.put(10, new Color(26, 85, 85));
        colours.put(11, new Color(47, 140, 116));
        colours.put(12, new Color(69, 69, 230));
        colours.put(13, new Color(176, 55, 176));
        colours.put(14, new Color(76, 76, 76));
        colours.put(15, new Color(149, 149, 149));
    }

    /**
     * Turns the digits after a colour code into a palette colour. For example, "04" parses to 4, a
     * number above 15 such as "99" gives colour 1, and text that does not parse gives colour 0.
     */
    private Color getColour(String code)
    {
        int i = 0;
        try
        {
            i = Integer.parseInt(code);
        } catch(NumberFormatException e)
        { i = 0; }
        // Only digits reach this method, so the number is never negative and every index from 0 to
        // 15 exists in the map.
        if (i > 15) return colours.get(1);
        else return colours.get(i);
    }

    /**
     * Creates a fresh manager and Server, registers this applet for events, and connects with a
     * profile that lists the single nick from the parameters.
     */
    private void connect() // Connects to the server
    {
        // Start the IRC Manager and attach a listener
        irc = new IRCManager();
        // Registration comes before connecting, so onConnect and the raw lines sent on connecting
        // reach this applet.
        irc.addIRCListener(this);
        server = new Server();

        // Create a new IRCProfile
        profile = new IRCProfile(hostname, port, username, realname, new String[] {nick}, false);

        // Connect
        // Perform privileged connection to grant additional access rights to the IRCManager
        Object result = null;
        try
        {
            // Runs the connection with the permissions of this code rather than those of its
            // callers, which an applet in a browser sandbox needs to open a socket.
            result = AccessController.doPrivileged
                (
                    new PrivilegedAction()
                    {
                        public Object run()
                        {
                            irc.connect(profile);
                            return "It Worked";
                        }
                    }
                );
        } catch(Exception e) { }
        // result is null only when connecting threw, because the action returns a value otherwise.
        // The message replaces the text of the document that output is showing, which is the
        // server tab at startup.
        if (result == null) output.setText("Connecting failed!");
    }

    /*
     * Called when the applet unloads
     * Quits from the server
     */
    public void destroy()
    {

        try
        {
            // Sends QUIT with the same privileged wrapper as connect. Any exception is ignored, so
            // closing goes ahead even if no connection exists.
            AccessController.doPrivileged
                (
                    new PrivilegedAction()
                    {
                        public Object run()
                        {
                            irc.quit(profile, "mintChat terminated");
                            return "It worked";
                        }
                    }
                );
        } catch(Exception e) { }
    }

    /*
     * Creates the layout and adds all the Java components
     */
    public void createGUI()
    {
        // Set the content pane to a jpanel, using a borderlayout
        setContentPane(new JPanel());
        getContentPane().setLayout(new BorderLayout());

        // Create a menu bar with toggles for the tab bar
        // and the user list
        JMenuBar bar = new JMenuBar();

        // The label counts the tab buttons and createTab updates it. It starts ticked, so the tab
        // bar is visible.
        tabToggle = new JCheckBoxMenuItem("Active Tabs: 0", true);
        tabToggle.addActionListener(this);
        bar.add(tabToggle);

        // Starts unticked, with the list and its scroller hidden, until the user switches it on
        // for a channel tab.
        listToggle = new JCheckBoxMenuItem("User List", false);
        listToggle.addActionListener(this);
        bar.add(listToggle);

        setJMenuBar(bar);

        // Create the top panel for showing the different
        // open channels and PMs
        tabPanel = new JToolBar();
        tabGroup = new ButtonGroup();
        getContentPane().add(tabPanel, BorderLayout.NORTH);

        // Put the output in a JTextPane
        output = new JTextPane();
        documents = new HashMap<>();
        output.setBackground(Color.WHITE);
        output.setEditable(false);
        outputScroller = new JScrollPane(output);
        getContentPane().add(outputScroller, BorderLayout.CENTER);

        // Allow the user to type in the JTextField
        input = new JTextField();
        input.addKeyListener(tabCompleter);
        input.addActionListener(inputHandler);
        getContentPane().add(input, BorderLayout.SOUTH);

        // Finally, create the nickList
        nickList = new JList();
        // Each list entry is an IRCUser drawn by NickListRenderer. Entries come from onJoin and
        // the names reply in onServerNumeric.
        nickList.setVisible(false);
        nickList.setCellRenderer(new NickListRenderer());
        models = new HashMap<>();
        nickListScroller = new JScrollPane(nickList);
        nickListScroller.setVisible(false);
        getContentPane().add(nickListScroller, BorderLayout.EAST);

        // Finally, create the server tab to guarantee there is always one available
        createTab(SERVER_TAB, true);
    }

    /**
     * Handles the two menu toggles. The user list toggle re-checks whether the current tab has a
     * model, and the tab toggle shows or hides the tab bar.
     */
    public void actionPerformed(ActionEvent ae)
    {
        JPanel content = (JPanel) getContentPane();

        // The current tab's model is attached again before the list is shown, so the list always
        // matches currentSelection.
        if (ae.getSource() == listToggle)
        {
            // Set the model for the nickList
            if (getModel(currentSelection) == null)
            {
                nickList.setVisible(false);
                nickListScroller.setVisible(false);
                listToggle.setEnabled(false);
                content.revalidate();
            }
            else
            {
                nickList.setModel(getModel(currentSelection));
                listToggle.setEnabled(true);
                nickList.setVisible(listToggle.isSelected());
                nickListScroller.setVisible(listToggle.isSelected());
                content.revalidate();
            }
            // Show/hide the nick list; a tab without a model has disabled the toggle
            nickList.setVisible(listToggle.isEnabled() && listToggle.isSelected());
            // Visible only when the toggle is both enabled and ticked. For example, on the server
            // tab the toggle was just disabled above, so the list stays hidden even if it is
            // ticked.
            nickListScroller.setVisible(listToggle.isEnabled() && listToggle.isSelected());
            content.revalidate();
        }
        else if (ae.getSource() == tabToggle)
        {
            // Show/hide the toolbar
            tabPanel.setVisible(tabToggle.isSelected());
            content.revalidate();
        }
    }

/******************************************************************************
 *                                                                            *
 *                              CUSTOM METHODS                                *
 *                                                                            *
 *****************************************************************************/

    // A convenience method for getting a document for an output
    public DefaultStyledDocument getDocument(String key)
    {
        // Returns null for a key with no tab. append swallows the exception that a null document
        // causes, so a line for an unknown target is dropped.
        return documents.get(key);
    }

    // Return the DefaultListModel for use with the JList
    public DefaultListModel getModel(String key)
    {
        // Returns null for the server tab, private chats and channels already parted. Callers use
        // null to hide the user list.
        return models.get(key);
    }

    // Creates a tab in the 'output' panel
    private void createTab(String key)
    {
        // Opens a tab in the background; onMessage uses this for a new private chat so the tab
        // being read stays in front.
        createTab(key, false);
    }

    /**
     * Callers check getDocument for null before calling, so each key normally gets one document
     * and one button.
     */
    private void createTab(String key, boolean focus)
    {
        DefaultStyledDocument doc = new DefaultStyledDocument();
        // A fresh document starts empty. A model for the same key is added separately in onJoin,
        // only for channels.
        documents.put(key, doc);
        // The button label doubles as its action command, which tabSwitcher uses as the key.
        JToggleButton tab = new JToggleButton(key);
        tab.addActionListener(tabSwitcher);
        tabGroup.add(tab);
        tabPanel.add(tab);
        // A focused tab becomes the selected button and the shown document without firing
        // tabSwitcher. The user list is therefore left as it was.
        if (focus)
        {
            currentSelection = key;
            tabGroup.setSelected(tab.getModel(), true);
            output.setDocument(documents.get(key));
        }
        tabPanel.revalidate();
        // The button group holds every tab button, so its count is the number of open tabs.
        tabToggle.setText("Active Tabs: " + tabGroup.getButtonCount());
    }

    // Appends a timestamped line with IRC formatting to a document
    // and forces the output to come to the bottom
    public void append(Document doc, String str, SimpleAttributeSet style)
    {
        // Writes the line one character at a time. Control characters change a working copy of the
        // style instead of being inserted.
        try
        {
            // The timestamp always uses timeStyle, whatever style the line itself uses.
            doc.insertString(doc.getLength(), makeTimeString(), timeStyle);
            char[] chars = str.toCharArray();
            boolean bold;
            boolean underline;

            // Clones the base style so bold, colour and underline changes stay within this one
            // line.
            SimpleAttributeSet cs = (SimpleAttributeSet) style.clone();
            // The base colours and flags are kept so that reset and bare colour codes can restore
            // them. When a style sets no colour, such as messageStyle for foreground,
            // StyleConstants returns its default colour.
            Color background = StyleConstants.getBackground(style);
            Color foreground = StyleConstants.getForeground(style);
            bold = StyleConstants.isBold(style);
            underline = StyleConstants.isUnderline(style);

            // i can move forward inside the colour case. That case moves it back one place at the
            // end, so the loop's own i++ lands on the first character after the code.
            for (int i = 0; i < chars.length; i++)
            {
                switch(chars[i])
                {
                    // Bold and underline codes act as switches: a second code in the same line
                    // turns the effect off again.
                    case 2:
                        bold = !bold;
                        StyleConstants.setBold(cs, bold);
                    break;
                    // Example: for the characters code 3, '0', '4', ',', '0', '1', 'h', i steps to
                    // '0', collects fg "04", skips the comma, collects bg "01", then steps back so
                    // 'h' is inserted next in colour 4 on colour 1.
                    case 3:
                        String fg = "";
                        String bg = "";
                        // Set original colours first,
                        // in case they are not unset before proceeding
                        // If they are, they will be overridden later
                        
                        // FIXME: Work out a way to stop the upstream text
                        // from screwing with later colour nibbles
                        // (That seems to always last the entire line!)
                        i++;
                        // A bare colour code with no digits after it restores the base colours.
                        if (i >= chars.length || !Character.isDigit(chars[i]))
                        {
                            if (background != null)
                                StyleConstants.setBackground(cs, background);
                            if (foreground != null)
                                StyleConstants.setForeground(cs, foreground);
                        }

                        // Collects every digit in a row. Longer runs such as "123" are mapped by
                        // getColour's rule for numbers above 15.
                        while(i < chars.length && Character.isDigit(chars[i]))
                        {
                            fg += chars[i];
                            i++;
                        }
                        // The background part is read only after a comma. Without one, bg stays
                        // empty and the base background is restored below.
                        if (i < chars.length && (chars[i] == ',' || Character.isDigit(chars[i])))
                        {
                            i++;
                            while(i < chars.length && Character.isDigit(chars[i]))
                            {
                                bg += chars[i];
                                i++;
                            }
                        }
                        // An empty part restores the base colour instead of keeping the previous
                        // colour code's value.
                        if (!fg.isEmpty())
                        {
                            StyleConstants.setForeground(cs, getColour(fg));
                        }
                        else
                        {
                            StyleConstants.setForeground(cs, foreground);
                        }
                        if (!bg.isEmpty())
                        {
                            StyleConstants.setBackground(cs, getColour(bg));
                        }
                        else
                        {
                            StyleConstants.setBackground(cs, background);
                        }
                        // The character following the colour code is text or another control code,
                        // so the loop handles it next
                        i--;
                    break;
                    // Reset puts back the colours, bold and underline of the base style, not plain
                    // defaults.
                    case 15:
                        if (background != null)
                            StyleConstants.setBackground(cs, background);
                        if (foreground != null)
                            StyleConstants.setForeground(cs, foreground);
                        // The switch variables are reset as well, so a later bold or underline
                        // code switches from the base state again.
                        bold = StyleConstants.isBold(style);
                        StyleConstants.setBold(cs, bold);
                        underline = StyleConstants.isUnderline(style);
                        StyleConstants.setUnderline(cs, underline);
                    break;
                    case 31:
                        underline = !underline;
                        StyleConstants.setUnderline(cs, underline);
                    break;
                    default:
                        // Every character that is not one of the four control codes is inserted
                        // with the current formatting.
                        doc.insertString(doc.getLength(), "" + chars[i], cs);
                    break;
                }
            }
            // The newline carries the last formatting of the line. The next line starts again from
            // a new clone.
            doc.insertString(doc.getLength(), "\n", cs);
            // Scrolls only when the document belongs to the shown tab and the user is not dragging
            // the scroll bar. Lines for hidden tabs are added without moving the view.
            if (getDocument(currentSelection) == doc)
            {
                // Don't do this if the user is scrolling manually!
                if (!outputScroller.getVerticalScrollBar().getValueIsAdjusting())
                output.setCaretPosition(doc.getLength());
            }
        } catch(Exception e) { }
    }

    // Return the current time formatted as per the client's locale
    protected String makeTimeString()
    {
        // SHORT time in the default locale, so a US locale gives something like "3:07 PM", with no
        // date.
        DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        Date d = new Date(System.currentTimeMillis());
        // Brackets and a trailing space separate the time from the text that follows, for example
        // "[3:07 PM] ".
        return '[' + df.format(d) + "] ";
    }

   /*
    * Returns our current nickname
    */
    public String getNick()
    {
        // Asks the manager rather than reading the nick field, so the result follows a rename such
        // as the one the 433 handler makes.
        return irc.getNick(profile);
    }

    // Returns whether or not the supplied word is prefixed
    public boolean isPrefixed(String toCheck)
    {
        // Checks only the first character against the server's prefix characters, so the word must
        // not be empty.
        return server.getPrefixMap().containsValue(toCheck.charAt(0));
    }
/******************************************************************************
 *                                                                            *
 *                      LISTENER METHODS FROM IRCLISTENER                     *
 *                                                                            *
 *****************************************************************************/

    public void onConnect(IRCProfile p, String server)
    {
        // Shows on the frame's status label when run from main.
        getAppletContext().showStatus("Connected");
        if (password != null) irc.identify(p, password);
        // Identification is sent before the joins. onJoin later opens a focused tab for each
        // channel the server confirms.
        for (String channel : autojoin)
            irc.joinChannel(p, channel);
    }

    public void onRawLine(IRCProfile p, String line)
    {
        // Every raw line reaches the Server, which builds the prefix map that isPrefixed and the
        // names parsing read.
        server.populate(line);
    }

    public void onServerNumeric(IRCProfile p, int numeric, String line)
    {
        String channel;
        String topic;

        // Only topic, names and nick-in-use replies are handled; every other numeric returns at
        // once.
        switch(numeric)
        {
            case 332:
                // This is the channel topic numeric response
                // After an initial JOIN attempt
            break;
            case 353:
                // This is the /names response
                // Lists all nicks
            {
                // The listing starts after the first "=". For ":srv 353 me = #c :@ann +bob cy"
                // that gives " #c :@ann +bob cy", and when there is no "=" the text after the
                // first "@" is used instead.
                String listing = line.substring(line.indexOf("=") + 1);
                if (line.indexOf("=") == -1)
                    listing = line.substring(line.indexOf("@") + 1);
                // In that example the tokens are "#c", ":@ann", "+bob" and "cy", and the first
                // names the channel.
                String[] toks = listing.trim().split(" ");

                // The first token of the listing is the channel name, used to pick the model that
                // was created when we joined; a channel we are not in has none.
                DefaultListModel model = getModel(toks[0]);
                if (model == null) return;

                // Starts at 1 to skip the channel token. Each reply adds its names to the model,
                // and the model is only emptied when onJoin replaces it after our own join.
                for (int i = 1; i < toks.length; i++)
                {
                    // Removes the colon that opens the nick list, so ":@ann" becomes "@ann".
                    String tok = toks[i].replace(":", "");
                    if (toks[i].equals("353")) { System.out.println(line); }

                    IRCUser user = new IRCUser();

                    // Strips prefix characters one at a time, so a nick with several prefixes such
                    // as "@+ann" sets two flags before becoming "ann".
                    while(isPrefixed(tok))
                    {
                        char prefix = tok.charAt(0);
                        HashMap<Character, Character> prefixes = server.getPrefixMap();
                        // Each check unboxes the prefix map value for that mode letter, so the map
                        // needs entries for q, a, o, h and v.
                        if (prefix == prefixes.get('q')) user.founder = true;
                        if (prefix == prefixes.get('a')) user.admin = true;
                        if (prefix == prefixes.get('o')) user.opped = true;
                        if (prefix == prefixes.get('h')) user.hopped = true;
                        if (prefix == prefixes.get('v')) user.voiced = true;
                        tok = tok.substring(1);
                    }

                    user.nick = tok;
                    // Entries are added in the server's order with no duplicate check.
                    model.addElement(user);
                }
            }
            // Names replies return here so the trailing channel/topic parsing below is skipped for
            // them.
            return;
            // Nick already in use. A random suffix from 0 to 999 is tried only while we still hold
            // the first nick of the profile.
            case 433:
            {
                int number = (int) (Math.random() * 1000);
                String nick = getNick();

                // For example, "mintChat" becomes a name such as "mintChat_417". If that one is
                // taken too, the current nick no longer equals the profile's first nick, so the
                // error is shown instead of another retry.
                if (profile.getNicks()[0].equals(nick))
                    irc.setNick(profile, nick + "_" + number);
                else
                {
                    // The error goes into whichever tab is showing, in the time style.
                    append(getDocument(currentSelection), "Error: Nickname already in use", timeStyle);
                }
            }
            break;
            default:
                return;
        }

        // The 332 and 433 cases reach this parsing; it cuts the line after our own nick and splits
        // off the first word, which for 332 is the channel, and the topic after it.
        line = line.substring(line.indexOf(getNick()) + getNick().length() + 1);
        line = line.trim();
        int space = line.indexOf(" ");
        channel = line.substring(0, space);
        // The offset of 2 skips both the space and the colon, so the topic is "Some topic" and the
        // channel is "#c".
        topic = line.substring(space + 2);
        if (numeric == 332)
            append(getDocument(channel), "Topic: " + topic, noticeStyle);
    }

    public void onMessage(IRCProfile p, User sender, String target, String message)
    {
        // A message addressed to our own nick is private, so it goes to a tab keyed by the sender.
        // Anything else goes to the target channel's tab.
        if (target.equals(getNick()))
        {
            // The first private message from a nick opens its tab in the background. Later ones
            // reuse it.
            if (getDocument(sender.getNick()) == null)
                createTab(sender.getNick());
            append(getDocument(sender.getNick()), "<" + sender.getNick() + "> " + message, messageStyle);
        }
        else
            append(getDocument(target), "<" + sender.getNick() + "> " + message, messageStyle);
    }

    public void onNotice(IRCProfile p, User sender, String target, String message)
    {
        // A notice without a sender nick comes from the server itself and goes to the server tab.
        if (sender.getNick() == null)
            append(getDocument(SERVER_TAB), " * " + message, noticeStyle);
        else if (target.equals(getNick()))
        {
            // Notices go to the sender's private tab or the target channel's tab when one exists,
            // and otherwise to whichever tab is showing; they never open a new tab.
            if (getDocument(sender.getNick()) != null)
                append(getDocument(sender.getNick()), "[" + sender.getNick() + "] " + message, noticeStyle);
            else
                append(getDocument(currentSelection), "[" + sender.getNick() + "] " + message, noticeStyle);
        }
        else
            if (getDocument(target) != null)
                append(getDocument(target), "[" + sender.getNick() + "] " + message, noticeStyle);
            else
                append(getDocument(currentSelection), "[" + sender.getNick() + "] " + message, noticeStyle);
    }

    public void onJoin(IRCProfile p, User sender, String channel)
    {
        // Any join to a channel without a tab opens a focused tab for it, so the newly joined
        // channel is brought to the front.
        if (getDocument(channel) == null)
        {
            createTab(channel, true);
        }
        // Our own join replaces the model with an empty one. The names reply that follows must
        // find this model, because onServerNumeric ignores names for a channel that has none.
        if (sender.getNick().equals(getNick()))
        {
            models.put(channel, new DefaultListModel());
            append(getDocument(channel), "You have joined " + channel, joinStyle);
        }
        else
        {
            // Another user's join adds one entry and creates the model first if none exists.
            IRCUser user = new IRCUser(sender.getNick(), sender.getUserName(), sender.getHostName());
            if (models.get(channel) == null)
                models.put(channel, new DefaultListModel());
            models.get(channel).addElement(user);
            append(getDocument(channel), sender.getNick() + " has joined " + channel, joinStyle);
        }
    }

    public void onPart(IRCProfile p, User sender, String channel, String reason)
    {
        // When we part, the channel's model is removed but its tab and document stay, so the tab
        // then behaves like one with no user list.
        if (sender.getNick().equals(getNick()))
        {
            append(getDocument(channel), "You have left " + channel + (reason == null ? "" : "(" + reason + ")"), partStyle);
            models.remove(channel);
        }
        else
        {
            append(getDocument(channel), sender.getNick() + " has left " + channel + (reason == null ? "" : "(" + reason + ")"), partStyle);
            DefaultListModel model = getModel(channel);
            // The check for a null model allows for a channel we have already left. i-- keeps the
            // index on the element that shifted into the removed slot, so in [a, b, b] both b
            // entries are removed.
            for (int i = 0; model != null && i < model.size(); i++)
                if (((IRCUser) model.get(i)).nick.equals(sender.getNick()))
                    model.remove(i--);
        }
    }

    /**
     * These remaining events are received but change no tab, document or user list.
     */
    public void onQuit(IRCProfile p, User sender, String reason)
    {
        
    }

    public void onKick(IRCProfile p, User kicker, String channel, String kicked, String reason)
    {

    }

    public void onNickChange(IRCProfile p, User olduser, String newnick)
    {

    }

    public void onModeChange(IRCProfile p, User setby, String target, String changes)
    {

    }

    public void onInvite(IRCProfile p, User setby, String target, String channel)
    {

    }

    public void onTopicChange(IRCProfile p, User setby, String channel, String topic)
    {

    }

    public void onCTCP(IRCProfile p, User sender, String target, String message)
    {

    }

    public void onDisconnect(IRCProfile p) { }
}
