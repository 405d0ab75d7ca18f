/*
 * Runs a system-tray watcher that tracks whether one chosen Bluetooth device stays in range and,
 * once it has been out of sight too long, warns, locks the Windows screen, and can also shut the
 * machine down or run a user command. The constructor first loads install and activation data from
 * Java Preferences, which may open an activation dialog, then builds the tray menu, reads the
 * connection settings and starts a polling thread over a FindBTDev instance. That thread compares
 * the device's last-seen time with the warning, lock, shutdown and custom-command limits. It moves
 * the shared status field between OK, WARNING, LOSTED and WYLACZONE through the ustawIkone
 * methods, which also change the icon, balloon, sound and log. Pausing, options and exit go
 * through a password check that compares a SHA-1 digest string with the stored one.
 */
package ixletia;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.prefs.Preferences;

import javax.help.CSH;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;

import org.jdesktop.jdic.tray.SystemTray;
import org.jdesktop.jdic.tray.TrayIcon;

import sun.audio.AudioData;
import sun.audio.AudioDataStream;
import sun.audio.AudioPlayer;
import sun.audio.AudioStream;

public class BlueWatch11 {
    String nazwa_programu = "BT Watcher";
    String wersja_programu = " 1.2";
    
    static final String niezarejestrowany =" UNREGISTERED ";
    String kod_aktywacji;
    long data_instalacji;
    // ile czasu mozna uzywac programu bez aktywacji
    long czas_bez_aktywacji = 1339200000L;
    /**
     * Set by init_programu before zaluzTray runs, so when it is true the menu is built without the
     * unregistered, buy and register items.
     */
    boolean zarejestr = false;
    
    HelpBroker hb;
    HelpSet hs;
    
    /**
     * Values of status; the polling thread and both tray click handlers branch on them.
     */
    public final int SLEDZENIE_WLACZONE_OK = 0;
    public final int SLEDZENIE_WLACZONE_WARNING = 1;    
    public final int SLEDZENIE_WLACZONE_LOSTED = 10;
    public final int SLEDZENIE_WYLACZONE = 100;
    public final int WLASNIE_URUCHOMIONY = -1;
    
    String katalogProgramu;
    TrayIcon tray;
    FindBTDev fbt;
    String adresPolaczenia;
    String nazwaPolaczenia;
    String hasloPolaczenia;

    String[] adresy;
    String[] polaczenia;
    
    /**
     * Milliseconds without a sighting before the screen is locked; odczytajUstawienia replaces it
     * with the "delock" seconds times 1000.
     */
    long maxLostTime = 50*1000;
    /**
     * Milliseconds without a sighting before the warning state; taken from the "dewar" seconds in
     * the same way.
     */
    long warningLostTime = 20*1000;
    
    /**
     * Starts as LOSTED, so a tray click before watching begins is handled as the lost case.
     */
    int status = SLEDZENIE_WLACZONE_LOSTED;
    /**
     * Whether watching is requested; read from "dewatch" and flipped by wlaczSledzenie and
     * wylaczSledzenie, and the Pause/Start item toggles on it.
     */
    boolean sledzi;
    boolean logoj = true;
        
    /**
     * Count of wrong passwords so far; bledneHaslo waits 4 seconds times the previous count before
     * its message, so the waits are 0, 4, 8, ... seconds.
     */
    int ktory_blad = 0;
    JPopupMenu menu;
    JMenuItem jMexit;
    JMenuItem jMreload;
    JMenuItem jMwatch;
    JMenuItem jMoptions;
    JMenuItem jMconnection;
    JMenuItem jMhelp;
    JMenuItem jMlockScreen;
    JMenuItem jMbuy;
    JMenuItem jMregister;
    JMenuItem jMunregistered;
    JMenuItem jMnazwa;
    
    
    /**
     * Each of these receives the digest string of kod_aktywacji inside sprawdz_kod before a
     * comparison.
     */
    String candidateHash01;
    String candidateHash02;
    String candidateHash03;
    String candidateHash04;
    String candidateHash05;
    String candidateHash06;
    String candidateHash07;
    String candidateHash08;
    String candidateHash09;
    String candidateHash10;
    String candidateHash11;
    String candidateHash12;
    String candidateHash13;
    String candidateHash14;
    String candidateHash15;
    String candidateHash16;
    String candidateHash17;
    String candidateHash18;
    String candidateHash19;
    String candidateHash20;
    String candidateHash21;
    String candidateHash22;
    String candidateHash23;
    String candidateHash24;
    String candidateHash25;
    
    /**
     * Time limits for shutdown and the custom command; the polling thread acts only when a value
     * is above 1, so the start value 0 keeps both off.
     */
    long maxShTime = 0;
    long maxCustTime = 0;
    
    String customcmd = "";
    
    /**
     * Make the custom command and the shutdown fire once per loss; ustawIkoneOk clears both when
     * the device is seen again.
     */
    boolean uruchomioneCustom = false;
    boolean wlaczoneZamykanie = false;
    boolean showBaloons = true;
    boolean playSound = false;
        
    /**
     * Relative names, so they are opened from the working directory.
     */
    String soundOKfile = "ok.wav";
    String soundWarningfile  = "war.wav";
    String soundLostfile = "lost.wav";
    String soundStartfile = "start.wav";
    String soundStopfile = "stop.wav";
    
    /**
     * init_programu must run first because it sets zarejestr and hb, which zaluzTray reads when it
     * builds the menu and the Help item.
     */
    BlueWatch11(){
	init_programu();
	fbt = new FindBTDev();
	//wczytaj adres i haslo
	odczytajUstawienia();
	zaluzTray();
	// A missing "deaddr" key reads back as ".", length 1, so an unset device launches the external
	// wizard and the process ends with code 1000.
	if(adresPolaczenia.length() < 2){
	    wlaczWizarda();
	    System.exit(1000);
	}else{
	    // With no local Bluetooth adapter the user is told so and the process ends with code 1
	    // before any watching starts.
	    if (!fbt.widzeLokalneUrzedzenie()){
		nieWidzeBluetooth();
		System.exit(1);
		//ale nie wylaczaj tylko zakoncz aplikacje
	    }
	    // zaluzTray has already created jMwatch and tray, which both branches need.
	    if (sledzi == true){
		wlaczSledzenie();	
	    }else{
		System.out.println("Konstruktor: sledzi==false");
		ustawIkoneStopped();
	    }
	}
	
	
    }
    
     //------------------------------------------------------------------------
    protected String wczytaj_domyslne_ustawienia(String key) {
	// Missing keys come back as ".", which callers treat as "not set" or as an unparsable number.
	return (Preferences.userNodeForPackage(BlueWatch11.class).get(key,"."));
    }
    //------------------------------------------------------------------------
    void zapamietaj_domyslne_ustawienia(String key, String val){
	Preferences.userNodeForPackage(BlueWatch11.class).put(key,val);

    }
    //------------------------------------------------------------------------
    void zapamietaj_domyslne_ustawienia(String key, long val){
	Preferences.userNodeForPackage(BlueWatch11.class).putLong(key,val);
    }
    //------------------------------------------------------------------------

    public long podajMaxLostTime(){
	return(maxLostTime);
    }
    
    public long podajShTime(){
	return(maxShTime);
    }

    public long podajCustTime(){
	return(maxCustTime);
    }

    public long podajWarningLostTime(){
	return(warningLostTime);
    }
        
    public void ustawCustomUruchomione(){
	uruchomioneCustom = true;
	if(logoj) logEvent("Custom command started ("+customcmd+")");
    }
    public void ustawWlaczoneZamykanie(){
	wlaczoneZamykanie  = true;

    }

    public void dzwiekOK(){
	graj(new File(soundOKfile));
    }
    public void dzwiekWarning(){
	graj(new File(soundWarningfile));
    }
    public void dzwiekLost(){
	graj(new File(soundLostfile));
    }
    public void dzwiekStart(){
	graj(new File(soundStartfile));
    }
    public void dzwiekStop(){
	graj(new File(soundStopfile));
    }
    public void dzwiekCustomCommand(){
	graj(new File(soundLostfile));
    }
    
    
    /**
     * The whole file is loaded into AudioData and then started on the shared AudioPlayer, so the
     * call returns without waiting for playback; a missing or unreadable file only prints a
     * message.
     */
    public void graj(File s){
	try {
	    FileInputStream soundStream   = new FileInputStream(s);
	    AudioStream as = new AudioStream(soundStream);
	    AudioData data = as.getData();
	    soundStream.close();
	    AudioDataStream ads = new AudioDataStream(data);
	    AudioPlayer.player.start(ads);
	}
	catch (IOException e) {
	    System.out.println("nie udalo sie zagrac ");
	}
	
	
    }
    
    /**
     * status is set first so the polling thread's status checks stop calling this again on the
     * next 300 ms pass.
     */
    public void ustawIkoneWarning(){
	status = SLEDZENIE_WLACZONE_WARNING;
	ImageIcon icon = 
	    new ImageIcon(BlueWatch11.class.getResource("bluewatch_wa.png"));
	tray.setIcon(icon);
	tray.setCaption(""); 
	tray.setToolTip("Lost connection to "+nazwaPolaczenia);
 	if(showBaloons) 
	    tray.displayMessage("Where are You?",
				"Lost contact with your bluetooth device "
				+"click here to deactivate me or I will lock your screen", 
				1);
	if(playSound) dzwiekWarning();
	if(logoj) logEvent(" Warning time exceeded: "+nazwaPolaczenia);
	System.out.println("Ustawian ikone WARNING");

    }

    /**
     * Besides the icon, clears the shutdown and custom-command flags, so each new loss after a
     * sighting can trigger them again.
     */
    public void ustawIkoneOk(){
	status = SLEDZENIE_WLACZONE_OK;
	ImageIcon icon = new ImageIcon(BlueWatch11.class.getResource("bluewatch_ok.png"));
	tray.setIcon(icon);
	tray.setToolTip("Watching for "+nazwaPolaczenia);
	if(showBaloons) tray.displayMessage("Started",
				  "Watching for "+nazwaPolaczenia,
				  0);
	if(playSound) dzwiekOK();
	if(logoj) logEvent(" Connection established: "+nazwaPolaczenia);
	uruchomioneCustom = false;
	wlaczoneZamykanie = false;
	System.out.println("Ustawian ikone OK");
    }
    
    public void ustawIkoneLosted(){
	status = SLEDZENIE_WLACZONE_LOSTED;
	ImageIcon icon = 
		new ImageIcon(BlueWatch11.class.getResource("bluewatch_lo.png"));
	
	tray.setIcon(icon);
	tray.setToolTip("Watching for "+nazwaPolaczenia);
	if(showBaloons) tray.displayMessage("Searching for mobile",
				  "Searching for "+nazwaPolaczenia+", please"
				  +" make sure it is working",
				  0);
	
	if(playSound) dzwiekLost();
	if(logoj) logEvent(" Losted connection: "+nazwaPolaczenia);
	System.out.println("Ustawian ikone LOSTED ");
    }

    /**
     * Also relabels the watch item to "Start", so it needs the menu built by zaluzTray.
     */
    public void ustawIkoneStopped(){
	status = SLEDZENIE_WYLACZONE;
	ImageIcon icon = new ImageIcon(BlueWatch11.class.getResource("bluewatch_st.png"));
	tray.setIcon(icon);
	tray.setToolTip("Watching for "+nazwaPolaczenia+" paused.");
	jMwatch.setText("Start");
	if (showBaloons )
	    tray.displayMessage("Paused",
				"I am not watching for your bluetooth device, click "+
				"here to activate me",
				2);
	
	if(playSound) dzwiekStop();
	if(logoj) logEvent(" Paused: "+nazwaPolaczenia);
	System.out.println("Ustawian ikone STOPPED ");

    }
    

    /**
     * Timeouts are stored as whole seconds; "30" gives 30000 ms, while "." or any non-integer text
     * falls back to the 50 s and 20 s defaults.
     */
    public void odczytajUstawienia(){
	adresPolaczenia = wczytaj_domyslne_ustawienia("deaddr");
	nazwaPolaczenia = wczytaj_domyslne_ustawienia("dename");
	hasloPolaczenia = wczytaj_domyslne_ustawienia("depas");
	String delock = wczytaj_domyslne_ustawienia("delock");
	String dewar = wczytaj_domyslne_ustawienia("dewar");
	
	try{
	    maxLostTime = Integer.parseInt(delock)*1000;
	}catch(Exception e){
	    maxLostTime = 50*1000;
	}
	
	try{
	    warningLostTime = Integer.parseInt(dewar)*1000;
	}catch(Exception e){
	    warningLostTime = 20*1000;
	}

	String dewatch = wczytaj_domyslne_ustawienia("dewatch");
	// Only the exact text "false" leaves watching off; a missing key (".") or any other value
	// turns it on.
	if(dewatch.matches("false")){
	    sledzi = false;
	}else{
	    sledzi = true;
	}
	System.out.println("Wlasnie uruchomiony "+dewatch+"    "+sledzi);
		
    }
    
    /**
     * Points FindBTDev at the saved address and starts its search, then starts a thread that polls
     * the last-seen time every 300 ms for as long as the search runs.
     */
    public void wlaczSledzenie(){
		fbt.ustawSledzonyAdres(adresPolaczenia);
		fbt.wlaczSledzenie();
		Thread t = new Thread(){
			long kiedy = 0;
			long razWidziany = 0;		    
			long teraz ;
			boolean juzWidzial = false;
			public void run(){
			    // Snapshot of the last-seen time at start; juzWidzial turns true only when the
			    // timestamp moves away from it, meaning a sighting in this session.
			    razWidziany = fbt.podajKiedyWidziany();
				while(fbt.czySzuka()){
					kiedy = fbt.podajKiedyWidziany();
					if(razWidziany != kiedy){
					    juzWidzial = true;
					}
					try{
						Thread.sleep(300);
					}catch(Exception e){}
					teraz = System.currentTimeMillis();
					if(sledzi==false){
							// poniewaz jak sledzi == false 
							// to przestaje szukac
							ustawIkoneLosted();
					}else{
						// Returns to OK when the last sighting is newer than the warning limit;
						// the status test keeps it from repeating each pass.
						if(teraz-kiedy <podajWarningLostTime()
							   && status != SLEDZENIE_WLACZONE_OK 
							   && juzWidzial==true){
							ustawIkoneOk();
						}
						// Example with 20000 and 50000 ms limits: at 25 s since the last sighting
						// this moves to WARNING, and a warning limit of 0 skips this stage.
						if(teraz-kiedy > podajWarningLostTime()
						   && status != SLEDZENIE_WLACZONE_LOSTED
						   && status != SLEDZENIE_WLACZONE_WARNING
						   && podajWarningLostTime() > 0
						   && juzWidzial == true
						){
							ustawIkoneWarning();
						}
						// At 51 s in that example this sets LOSTED; the screen is locked only if
						// the device was seen earlier in this session, and a limit of 0 turns this
						// off.
						if(teraz-kiedy > podajMaxLostTime()
						   && status != SLEDZENIE_WLACZONE_LOSTED
						   && podajMaxLostTime() > 0){
								// ZABLOKUJ EKRAN !!!!!!
							ustawIkoneLosted();
							if(juzWidzial == true){
							    zablokujEkran();
							}
						}
						// The flag is set before the shutdown command runs, so a later pass in the
						// same loss does not issue it again.
						if(podajShTime() > 1 && 
						   teraz-kiedy  > podajShTime()
						   && wlaczoneZamykanie == false 
						   && juzWidzial == true){
							ustawWlaczoneZamykanie();
							zamknijSystem();							
						}
						// Same one-shot pattern for the user's command, using uruchomioneCustom.
						if(podajCustTime() > 1 && 
						   (teraz-kiedy  > podajCustTime() ) 
						   && uruchomioneCustom == false
						   && juzWidzial == true){
							ustawCustomUruchomione();
							uruchomCustom();							
						}						
					}
				}
			}
		};// koniec zmiennej watku
		// The thread starts before the icon is set to LOSTED, so the first fresh sighting moves
		// the icon to OK.
		t.start();
		ustawIkoneLosted();
		jMwatch.setText("Pause");
		sledzi = true;
    }
    
    /**
     * The delay runs on the calling thread; from a menu action that is the Swing event thread, so
     * the UI stalls for it.
     */
    public void bledneHaslo(){
	try{
	    Thread.sleep(1000*(ktory_blad++)*4);
	}catch(Exception e){
	    
	}
	JOptionPane.showMessageDialog(new JOptionPane(),
				      "Sorry, your password is incorrect ",
				      "Incorrect password", JOptionPane.ERROR_MESSAGE);	
    }
    public void nieWidzeBluetooth(){
	JOptionPane.showMessageDialog(new JOptionPane(),
				      "Cannot find internal nor USB bluetooth device.",
				      "BT Watcher: Bluetooth not found!", JOptionPane.ERROR_MESSAGE);			    
    }
    
    /**
     * Returns false only when a password check fails; when watching is already off it returns true
     * without asking.
     */
    public boolean wylaczSledzenie(){
	
	System.out.println("Wylaczam Sledzenie.");
	if(sledzi){
	    
	    // With no password stored, sprawdzHaslo asks for a yes/no confirmation instead of a
	    // password.
	    if(sprawdzHaslo() == false){
			bledneHaslo();
			return(false);
	    }	    
	    fbt.przerwijSzukanie();	
	    // musimy poczekac az zakonczy szukac 
	    try{
		Thread.sleep(500);
	    }catch(Exception e){}
	    	    
	    // The icon is switched before sledzi is cleared; the polling loop keeps running until
	    // FindBTDev reports that its search has ended.
	    ustawIkoneStopped();
	    sledzi = false;
	}
	return(true);
	
    }
    /**
     * Reports FindBTDev's search state, which can differ from the sledzi flag while a search is
     * ending.
     */
    public boolean czySledzi(){
	return(fbt.czySzuka());
    }
    /**
     * Uses the check that lets an empty stored password through with no prompt.
     */
    public void otworzOpcje(){
	    if(sprawdzHasloBezPotwierdzania() == false){
			bledneHaslo();
			return;
	    }
	    BTWatchOptions bw = new BTWatchOptions(this);
	    bw.setVisible(true);
	    System.out.println("koncze opcje");
    }
    /**
     * Builds the popup menu and tray icon and wires every action; it must run before any
     * ustawIkone method, since they use tray and jMwatch.
     */
    public void zaluzTray(){

	menu = new JPopupMenu();
 
	jMnazwa = new JMenuItem(nazwa_programu+" "+wersja_programu);
	jMnazwa.setFont(new Font("MS Sans Serif", Font.BOLD, 14));
	menu.add(jMnazwa);
	jMnazwa.addActionListener(new ActionListener(){
		public void actionPerformed(ActionEvent k){
		    otworz_homepage();
		}
	    });	
	    
	menu.addSeparator();
	
	// Unregistered copies get extra menu entries that lead to the purchase page and the activation
	// dialog.
	if (zarejestr == false) {
	    jMunregistered = new JMenuItem("UNREGISTERED");
	    menu.add(jMunregistered);
	    jMunregistered.addActionListener(new ActionListener(){
		    public void actionPerformed(ActionEvent k){
			otworzBuy();
		    }
		});	
	    menu.addSeparator();
	}
	
	jMhelp = new JMenuItem("Help");
        // Opens JavaHelp through hb; if initHelpa could not load the help set, hb is null and the
        // item does nothing.
        if(hb!=null) jMhelp.addActionListener(new CSH.DisplayHelpFromSource(hb));
	menu.add(jMhelp);
	    
	if (zarejestr == false) {
	    jMbuy = new JMenuItem("Buy BT Watcher");
	    menu.add(jMbuy);
	    jMbuy.addActionListener(new ActionListener(){
		    public void actionPerformed(ActionEvent k){
			otworzBuy();
		    }
		});	
	    
	    jMregister = new JMenuItem("Register BT Watcher");
	    menu.add(jMregister);
	    jMregister.addActionListener(new ActionListener(){
		    public void actionPerformed(ActionEvent k){
			rejestracja();
		    }
		});	
	}
	
	menu.addSeparator();
	jMexit = new JMenuItem("Exit");
	jMexit.addActionListener(new ActionListener(){
		    public void actionPerformed(ActionEvent k){
			zakonczProgram();
		    }
		});	
	
		

	menu.add(jMexit);

	jMconnection = new JMenuItem("Connection");
	jMconnection.addActionListener(new ActionListener(){
		    public void actionPerformed(ActionEvent k){
			wlaczWizarda();
		    }
		});	
	menu.add(jMconnection);


	jMoptions = new JMenuItem("Options");
	menu.add(jMoptions);
	jMoptions.addActionListener(new ActionListener(){
		    public void actionPerformed(ActionEvent k){
			otworzOpcje();
		    }
		});	
	jMlockScreen = new JMenuItem("Lock screen");
	menu.add(jMlockScreen);
	jMlockScreen.addActionListener(new ActionListener(){
		    public void actionPerformed(ActionEvent k){
			zablokujEkran();
		    }
		});	
	menu.addSeparator();
	// Toggles on sledzi: pausing needs the password, while resuming starts a new polling thread.
	jMwatch = new JMenuItem("Pause"); 
	jMwatch.addActionListener(new ActionListener(){
		    public void actionPerformed(ActionEvent k){
			if(sledzi){
			    wylaczSledzenie();
			}else{
			    wlaczSledzenie();
			}
		    }
		});	
	menu.add(jMwatch);
    	ImageIcon icon = new ImageIcon(BlueWatch11.class.getResource("bluewatch_lo.png"));
	tray = new TrayIcon(icon,"BT Watcher is working", menu);
	// A click on the icon does nothing while OK, asks to stop while WARNING or LOSTED, and asks to
	// resume while paused.
	tray.addActionListener(new ActionListener(){
		    public void actionPerformed(ActionEvent k){
			if(status == SLEDZENIE_WLACZONE_OK){
			    return;// dont need to do anything
			}
			if(status == SLEDZENIE_WLACZONE_WARNING){
			    wylaczSledzenie();
			    return;
			}
			if(status == SLEDZENIE_WLACZONE_LOSTED){
			    wylaczSledzenie();
			    return;
			}
			if(status == SLEDZENIE_WYLACZONE){
			    czyWlaczycSledzenie();
			    return;
			}
		    }
		});	
	// Balloon clicks follow the same rules, except that the OK state has no branch and is ignored.
	tray.addBalloonActionListener(new ActionListener(){
		    public void actionPerformed(ActionEvent k){
			if(status == SLEDZENIE_WLACZONE_WARNING){
			    wylaczSledzenie();
			    return;
			}
			if(status == SLEDZENIE_WLACZONE_LOSTED){
			    wylaczSledzenie();
			    return;
			}
			if(status == SLEDZENIE_WYLACZONE){
			    czyWlaczycSledzenie();
			    return;
			}
		    }
		});	
	
	SystemTray.getDefaultSystemTray().addTrayIcon(tray);
	
    }
    
    public void sprawdzStatusObiektu(){
    }

    /**
     * Any result other than OK_OPTION, including closing the dialog, leaves
     * watching off.
     */
    public void czyWlaczycSledzenie(){
	int j = JOptionPane.showConfirmDialog(new JOptionPane(),
					      "Start watching for "+
					      nazwaPolaczenia+
					      "? ",
					      "Start watching", 
					      JOptionPane.OK_CANCEL_OPTION);
	if(j == JOptionPane.OK_OPTION){
	    wlaczSledzenie();
	}else{
	    return;
	}
    }

    public boolean czyWylaczycSledzenie(){
	int j = JOptionPane.showConfirmDialog(new JOptionPane(),
					      "Stop watching for "+
					      nazwaPolaczenia+
					      "? ",
					      "Stop watching", 
					      JOptionPane.OK_CANCEL_OPTION);
	if(j == JOptionPane.OK_OPTION){
	    return(true);
	}else{
	    return(false);
	}
    }

    /**
     * Jesli nie ma hasla to sledzenie zostanie wylaczone 
     */
    public boolean sprawdzHaslo(){
	// matches("") is true only for an empty stored value; then a plain confirmation stands in for
	// the password.
	if(hasloPolaczenia.matches("")){
	    //jesli nawet nie podano hasla
	    return(czyWylaczycSledzenie());
	}else if(zaszyfrujCiag(zapytajOHaslo()).matches(hasloPolaczenia)){
	    return(true);
	}else{
	    return(false);
	}	
    }
    /**
     * Jesli nie ma hasla, to dostep zostanie udzielony bez sprawdzania 
     */
    public boolean sprawdzHasloBezPotwierdzania(){
	// Same comparison as sprawdzHaslo, but an empty stored password grants access at once.
	if(hasloPolaczenia.matches("")){
	    return(true);
	}else if(zaszyfrujCiag(zapytajOHaslo()).matches(hasloPolaczenia)){
	    return(true);
	}else{
	    return(false);
	}	
    }

    /**
     * Shows a password field inside an option dialog; Cancel or closing the dialog returns an
     * empty string, which the caller hashes like any other input.
     */
    public String zapytajOHaslo(){

	Object[] message = new Object[2];
	message[0] = "Enter deactivation password";
	
	message[1] = new JPasswordField("");
	int chc;
	String[] buttons = {"Ok", "Cancel"};
	chc=JOptionPane.showOptionDialog(new JPanel(), 
					 message,								 
					 "Password", 
					 JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, 
					 null,buttons, buttons[0]);
	JPasswordField jp = (JPasswordField)message[1];
	if(chc==JOptionPane.OK_OPTION){
	    
	    return(new String(jp.getPassword()));
	}else{
	    return("");
	}	
    }

    // metoda konwertujaca tablice bytow na stringa
    private static String hasztostring(byte[] a) {
	StringBuffer n = new StringBuffer();
        for(int i=0;i<a.length; i++){
            n.append(0xFF & a[i]);
 
        }
	return(n.toString());
    }

    /**
     * Digests the string's bytes in the platform default charset with SHA-1 and turns the result
     * into digits through hasztostring.
     */
    public String zaszyfrujCiag(String s) {
	MessageDigest md = null;
        try {
	    md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
	    System.out.println("dostalem NoSuchAlgorithmException ");
        }
        byte[] sha1hash = md.digest(s.getBytes());
	return(hasztostring(sha1hash));
    }

    
    /**
     * Exits only when watching was stopped, which needs the password while watching is on.
     */
    public void zakonczProgram(){
	if(wylaczSledzenie()){
	    System.exit(0);
	}
    }

    /**
     * Stops watching, rereads the settings, starts again, then clears the "reload" preference.
     */
    public void zrestartuj(){
	if(wylaczSledzenie()){
	    odczytajUstawienia();
	    wlaczSledzenie();
	    zapamietaj_domyslne_ustawienia("reload", "false");	    
	}
    }
    /**
     * Spaces in the install directory become %20 before the wizard path is appended with a
     * backslash.
     */
    public void wlaczKreatora(){
	    String cmd = katalogProgramu.replaceAll(" ","%20")+"\\"+"btwizard.exe ";	    
	    System.out.println("Otwieram: "+cmd);
	    try {
			Runtime.getRuntime().exec(cmd);
		    } catch(Exception e){
		System.out.println("Cannot_open_wizard");
	    }	
    }

    /**
     * os.name is lowercased and compared as a whole; "windows 98" switches the outer shell to
     * command.exe, and every other name keeps cmd.exe.
     */
    public void otworzHelp(){
	    String system = System.getProperty("os.name");
	    String shell="cmd.exe";
	    
	    if (system.toLowerCase().matches("windows2000")) {
		shell="cmd.exe";
	    }
	    
	    if (system.toLowerCase().matches("windows nt")) {
		shell="cmd.exe";
	    }
	    if (system.toLowerCase().matches("Windows XP")) {
		shell="cmd.exe";
	    }
	    if (system.toLowerCase().matches("windows 98")) {
		shell="command.exe";
	    }
	    
	    String prefix=shell+" /C ";
	    String cmd = prefix+
		" cmd.exe /c START file:///"
		+katalogProgramu.replaceAll(" ","%20")
		+"/help/index.html ";
	    try {
		Runtime.getRuntime().exec(cmd);
	    } catch(Exception e){
		System.out.println("Cannot_open_help");
	    }	
    }

    /**
     * Runs btwizard.exe from the working directory, quoting the full path so spaces stay inside
     * one argument.
     */
    public void wlaczWizarda(){
	String z = System.getProperty("user.dir");
	String cmd = "\""+z + "\\btwizard.exe\" ";
	System.out.println(cmd);
	try {
	    Runtime.getRuntime().exec(cmd);
	} catch(Exception e){
	    System.out.println("Cannot_run_wizard");
	}
    }

    /**
     * Locks the Windows session through rundll32; the event is logged even when the command cannot
     * be started.
     */
    public void zablokujEkran(){
	try{
	    Runtime.getRuntime().exec(
				      "rundll32.exe user32.dll LockWorkStation");
	}catch(IOException e){
	    System.out.println("Cannot lock screen");
	}
			
	if(logoj) logEvent(" Screen locked. Losted connection with "+nazwaPolaczenia);
    }

    /**
     * Issues the Windows shutdown command; as with locking, a failure only prints a message and
     * the log entry is still written.
     */
    public void zamknijSystem(){
	try{
	    Runtime.getRuntime().exec(
				      "shutdown -s");
	}catch(IOException e){
	    System.out.println("Cannot shutdown");
	}
			
	if(logoj) logEvent(" System shutdown initiated: "+nazwaPolaczenia);
    }

    
    /**
     * Runtime.exec splits customcmd on whitespace and runs it directly, without a shell.
     */
    private void uruchomCustom(){
        try{
	    Runtime.getRuntime().exec(customcmd);
        }catch(IOException e){
	    System.out.println("Cannot_run_custom_command");
	}
	
	
    }
    /**
     * Opens the FAQ page through the shell's START command, choosing the shell the same way as
     * otworzHelp.
     */
    public void otworz_faq (){
	    String system = System.getProperty("os.name");
	    String shell="cmd.exe";
	    
	    if (system.toLowerCase().matches("windows2000")) {
		shell="cmd.exe";
	    }
	    
	    if (system.toLowerCase().matches("windows nt")) {
		shell="cmd.exe";
	    }
	    if (system.toLowerCase().matches("Windows XP")) {
		shell="cmd.exe";
	    }
	    if (system.toLowerCase().matches("windows 98")) {
		shell="command.exe";
	    }
	    
	    String prefix=shell+" /C ";
	    String cmd = prefix+
		" START http://www.vendor.example/faq.htm";
	    try {
		Runtime.getRuntime().exec(cmd);
	    } catch(IOException e){
		System.out.println("Cannot_open_buy_page");
	    }

    }
    
    /**
     * Opens the purchase page the same way; both the unregistered item and the buy item call this.
     */
    public void otworzBuy (){
	String system = System.getProperty("os.name");
	String shell="cmd.exe";
	if (system.toLowerCase().matches("windows2000")) {
	    shell="cmd.exe";
	}
	if (system.toLowerCase().matches("windows nt")) {
	    shell="cmd.exe";
	}
	if (system.toLowerCase().matches("Windows XP")) {
	    shell="cmd.exe";
	}
	if (system.toLowerCase().matches("windows 98")) {
	    shell="command.exe";
	}
	String prefix=shell+" /C ";
	String cmd = prefix+
	    " START http://www.vendor.example/buy.htm";
	try {
	    Runtime.getRuntime().exec(cmd);
	} catch(IOException e){
	    System.out.println("Cannot_open_buy_page");
	}
    }
 /**
  * Opens the home page the same way; the program-name item at the top of the menu calls it.
  */
 public void otworz_homepage (){
	String system = System.getProperty("os.name");
	String shell="cmd.exe";
	if (system.toLowerCase().matches("windows2000")) {
	    shell="cmd.exe";
	}
	if (system.toLowerCase().matches("windows nt")) {
	    shell="cmd.exe";
	}
	if (system.toLowerCase().matches("Windows XP")) {
	    shell="cmd.exe";
	}
	if (system.toLowerCase().matches("windows 98")) {
	    shell="command.exe";
	}
	String prefix=shell+" /C ";
	String cmd = prefix+
	    " START http://www.vendor.example";
	try {
	    Runtime.getRuntime().exec(cmd);
	} catch(IOException e){
	    System.out.println("Cannot_open_buy_page");
	}
    }


    //------------ AKTYWACJA --------------------------------------
 
    boolean czy_wyekspirowal (){
	if (System.currentTimeMillis()-data_instalacji > czas_bez_aktywacji){
	    return true;
	}
	return false;
    }
    /**
     * Digests kod_aktywacji with SHA-1, turns it into a digit string and compares it with a fixed
     * set of digest strings, returning 0 on a match and 1 when none match.
     */
    int sprawdz_kod(){
	MessageDigest md = null;
        try {
	    md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
	    System.out.println("dostalem NoSuchAlgorithmException ");
        }
        byte[] sha1hash = md.digest(kod_aktywacji.getBytes());
	candidateHash01 = hasztostring(sha1hash);
	if (candidateHash01.matches("1962441351331465622720810449059110436247121158184")){
	    return 0;
	}
	candidateHash02 = hasztostring(sha1hash);
	if (candidateHash02.matches("1672085177115572172517611925511268520915565113212")){
	    return 0;
	}
	candidateHash03 = hasztostring(sha1hash);
	if (candidateHash03.matches("4959191422491817714724724153917965201246192126151")){
	    return 0;
	}
	candidateHash04 = hasztostring(sha1hash);
	if (candidateHash04.matches("2371452218687128762482317664164184115103729623012030")){
	    return 0;
	}	
	candidateHash05 = hasztostring(sha1hash);
	if (candidateHash05.matches("1755185717514533281729473359761352423373218130")){
	    return 0;
	}
	candidateHash06 = hasztostring(sha1hash);
	if (candidateHash06.matches("53226781341522314248100220423237174541207820461131")){
	    return 0;
	}				
	candidateHash07 = hasztostring(sha1hash);
	if (candidateHash07.matches("2192520974144180711221132051731451891871789925317811131")){
	    return 0;
	}				
	candidateHash08 = hasztostring(sha1hash);
	if (candidateHash07.matches("207815316798223168113100332355812911610591168150195235")){
	    return 0;
	}				
	candidateHash09 = hasztostring(sha1hash);
	if (candidateHash07.matches("35198243397424815107212192178113859716923361931211")){
	    return 0;
	}						
	candidateHash10 = hasztostring(sha1hash);
	if (candidateHash07.matches("51582219611121218963745641651851528023561489594")){
	    return 0;
	}				
	candidateHash11 = hasztostring(sha1hash);
	if (candidateHash11.matches("2461813111912712714224911317291059029232371141284136")){
	    return 0;
	}				
	candidateHash12 = hasztostring(sha1hash);
	if (candidateHash12.matches("24312225118225602279024324591833181322011705265")){
	    return 0;
	}				
	candidateHash13 = hasztostring(sha1hash);
	if (candidateHash13.matches("36205235163163151821218823873422062531502352051058885")){
	    return 0;
	}			
	candidateHash14 = hasztostring(sha1hash);
	if (candidateHash14.matches("24110122218322910388971252462261241442614776161644379")){
	    return 0;
	}			
	candidateHash15 = hasztostring(sha1hash);
	if (candidateHash15.matches("81247225119019710619924522716317117170192150229019637")){
	    return 0;
	}				
	candidateHash16 = hasztostring(sha1hash);
	if (candidateHash16.matches("24617018610621419449172212318963199202772365013233128")){
	    return 0;
	}		
	candidateHash17 = hasztostring(sha1hash);
	if (candidateHash17.matches("14019912611721065218196252157842536824723296164107231")){
	    return 0;
	}
	candidateHash18 = hasztostring(sha1hash);
	if (candidateHash18.matches("2176419495152241034024110430982011222411825220129212")){
	    return 0;
	}
	candidateHash19 = hasztostring(sha1hash);
	if (candidateHash19.matches("174224122465101755216618061135518943206186107247")){
	    return 0;
	}	
	candidateHash20 = hasztostring(sha1hash);
	if (candidateHash20.matches("192124163281301201152061401331171013897922106101154")){
	    return 0;
	}	
	candidateHash21 = hasztostring(sha1hash);
	if (candidateHash21.matches("17021014917254234185261231481008025017143195216180192170")){
	    return 0;
	}
	candidateHash22 = hasztostring(sha1hash);
	if (candidateHash22.matches("17056132525422024827194189146271941461771414796")){
	    return 0;
	}
	candidateHash23 = hasztostring(sha1hash);
	if (candidateHash23.matches("138869219018715310621130208201321041312422817540232222")){
	    return 0;
	}	
	candidateHash24 = hasztostring(sha1hash);
	if (candidateHash24.matches("221144226238189160105791755147246719915011295133145246")){
	    return 0;
	}
	candidateHash25 = hasztostring(sha1hash);
	if (candidateHash25.matches("164220188991559720017415617311010721133824515718432")){
	    return 0;
	}
	return 1; 		
    }
    /**
     * Registered means sprawdz_kod matched the stored or newly entered code.
     */
    boolean czy_zarejestrowany(){
	if (sprawdz_kod() == 0) {
	    return (true);
	}
	return false;
    }
    
    /**
     * Shows the activation dialog up to five times. It returns true for a valid code, or for
     * "Start program" before the trial ends, and false otherwise.
     */
    private boolean rejestracja (){
	int unexpInt = 0;
	int countit=0;
	long teraz = System.currentTimeMillis();
	long roznica = data_instalacji+czas_bez_aktywacji-teraz;
	int dni_do_konca = (int) roznica/(24*60*60*1000); //dni
	do {
	unexpInt = 0;
	String question = "";
	int n=0;
	ImageIcon icon = new ImageIcon(BlueWatch11.class.getResource("bluewatch_warning.png"));
	if (sprawdz_kod() != 0) {
	    //program nie jest zarejestrowany
	    Object[] options = {"Enter Activation Code",
				"Buy now full version",
				"Start program"};
	    question = "You can use BT Watcher for "+dni_do_konca+" days more without activation.\n"+
		"Do you want activate program now?";
	    n = JOptionPane.showOptionDialog(null,
						question,
						"BT Watcher",
						JOptionPane.DEFAULT_OPTION,
						JOptionPane.WARNING_MESSAGE,
						icon,
						options,
						options[0]);
	    // Option index 1 opens the purchase page and then loops, since the dialog is shown again.
	    if (n == 1){
		otworzBuy ();
	    }
	    // After expiry "Start program" no longer returns, so the user is asked again until the
	    // five rounds run out.
	    if (!czy_wyekspirowal() && n==2){
		// jesli nie wyekspirowal i wcisnal Start program,
		// program startuje
		return true;
	    }
	    unexpInt =1;
	    if (n==0){
		unexpInt = 1;
		// A cancelled input returns null and keeps the previous code, which is then checked again.
		String str_activation= JOptionPane.showInputDialog(
									   "Enter activation code",  
									   ""//default string for input
									   );
		
		if (str_activation != null) {
		    kod_aktywacji = str_activation;
		}
		if (sprawdz_kod()==0) {
		    JOptionPane.showMessageDialog(null,
						  "Your activation code is verified. Program is now registered.\n"+
						  " You should restart program to enable all features ",
						  "Activation successful",
						  JOptionPane.INFORMATION_MESSAGE);		    
		    // Saving the code lets the next start pass czy_zarejestrowany without asking.
		    zapamietaj_domyslne_ustawienia("kodakt",kod_aktywacji);
		    return (true);
		}else {
		    unexpInt = 1;
		    JOptionPane.showMessageDialog(null,
						  "Sorry activation code is incorrect",
						  "Sorry activation code is incorrect",
						  JOptionPane.ERROR_MESSAGE);		     
		    
		};
		
	    }
	} //koniec rejestracji
	countit++;
	} while (unexpInt!=0 && countit < 5);
	return false;    
    }


    // ---------------------------------------- PREFERENCES --------

    
    void wczytaj_domyslne_ustawienia(){
	Date d=new Date();
	String dzis = DateFormat.getDateInstance(DateFormat.MEDIUM,
				Locale.getDefault()).format(d);	
	Preferences x = Preferences.userNodeForPackage(BlueWatch11.class) ;
	katalogProgramu = System.getProperty("user.dir");
	// On the first run the current time is saved as the install time and read back, so
	// data_instalacji always comes from Preferences.
	if (x.get("firsttime"+wersja_programu, "1").matches("0")){
	    // jesli ustawienia sa juz zainicjowane (firsttime = 0)=> 
	    // wczytaj je
	    kod_aktywacji = x.get("kodakt","AA");
            data_instalacji = x.getLong("instal"+wersja_programu,0);
	} else {
	    // jesli nie ma ustawien inicjalizuj je
	        kod_aktywacji = x.get("kodakt","AA");
		zapamietaj_domyslne_ustawienia("firsttime"+wersja_programu,"0");		
		zapamietaj_domyslne_ustawienia("instal"+wersja_programu,System.currentTimeMillis());
		data_instalacji = x.getLong("instal"+wersja_programu,0);
	}    
    }


    //-------------------------------  HELP  -------------------
    protected void initHelpa(){
	String puri = "file:///"+katalogProgramu+"/help/BTWatcher.hs";
	URL hsURL=null;
        try{
            hsURL = new URL(puri);            
        }catch(Exception e){
	    System.out.println("MALFORMEND URL "+puri+" URL: "+hsURL);
        }
	
	if (hsURL == null){
	    JOptionPane.showMessageDialog(null,"Help not found", "Error", JOptionPane.ERROR_MESSAGE);
	    return;
	}
        // Create HelpSet and HelpBroker objects
	
        try {
            hs = new HelpSet(null, hsURL);
        }catch (Exception ee){
	    System.out.println("HelpSet not found: "+puri+" URL: "+hsURL);
	    return;
        }	
        hb = hs.createHelpBroker();	    
    }

    //----------------------------------------------------
    public void logEvent(String s){
	Calendar calendar = new GregorianCalendar();
	StringBuffer finalStr = new StringBuffer();
	finalStr.append(""+calendar.get(Calendar.YEAR)+"-"+
			(calendar.get(Calendar.MONTH)+1)+"-"+
			calendar.get(Calendar.DAY_OF_MONTH)+" "+
			calendar.get(Calendar.HOUR_OF_DAY)+":"+
			calendar.get(Calendar.MINUTE)+":"+
			calendar.get(Calendar.SECOND));
	finalStr.append(" "+s+"\n");
	try{
	    BufferedWriter out = new BufferedWriter(new FileWriter("btwatcher.log", true));
            out.write(finalStr.toString());
            out.close();
        }catch(IOException e){
	}	    


    }
    
    /**
     * Sets the directory, loads install data and registration state, may show activation, and then
     * loads help, in that order.
     */
    protected void init_programu(){
	katalogProgramu = System.getProperty("user.dir");
	wczytaj_domyslne_ustawienia();
	if (czy_zarejestrowany()){
	    zarejestr = true;
	} 
	long teraz = System.currentTimeMillis();
        long roznica = data_instalacji+czas_bez_aktywacji-teraz;
        int dni_do_konca=(int) roznica/(24*60*60*1000); //dni
	//wyswietl komunikat tylko jak dni do konca < 10
	if (dni_do_konca < 10){
	    // A false result from rejestracja ends the process with code 0 before the tray icon
	    // exists.
	    if (rejestracja() != true){
		System.exit(0);	
	    }		
	}
	initHelpa();
    }

    //--------------------------------------------------
    
    public static void main (String[] args){
        try{
	    // The look and feel is set before any Swing component is created, so the menu and dialogs
	    // use the system style.
	    UIManager.
		setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); 
			    
        }catch(Exception e){
	    System.out.println("cannot find valid uimanager class");
        }
	new BlueWatch11();
	
    }
}
