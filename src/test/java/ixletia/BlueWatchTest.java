/*
 * Integration tests that start the BlueCove emulator server and the Phone program as child JVMs on
 * a free port and seed the watcher's preferences with the phone's address, a 2 s warning and a 4 s
 * lock time. Test a creates the single BlueWatch11 that every later test reads through the static
 * field bw, so the tests depend on the name order fixed below. Calls that open modal dialogs run
 * on a thread from inBackground, while answer finds the dialog by title and clicks it.
 */
package ixletia;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runs the watcher on the BlueCove emulator against the phone stand-in, each in its own JVM as the
 * README starts them, and drives the watcher's dialogs as a user would.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BlueWatchTest {

    static final String PHONE = "0B1CE0000001";
    static String port;
    static Process emulator, phone;
    static BlueWatch11 bw;

    @BeforeClass
    public static void start() throws Exception {
	// Port 0 lets the system pick a free port; the socket closes at once so the emulator can bind
	// that port.
	try (ServerSocket s = new ServerSocket(0)) {
	    port = "" + s.getLocalPort();
	}
	emulator = java("com.intel.bluetooth.emu.EmuServer", "--port", port);
	// Gives the emulator server time to start before the phone process registers with it.
	Thread.sleep(3000);
	phone = startPhone();
	// Set in this JVM too, before the watcher is created here, so it reaches the same emulator
	// registry as the child processes.
	System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
	System.setProperty("bluecove.emu.rmiRegistryPort", port);
	Preferences p = Preferences.userNodeForPackage(BlueWatch11.class);
	// Clears settings left by earlier runs; a removed node can no longer be used, so a fresh one
	// is fetched.
	p.removeNode();
	p = Preferences.userNodeForPackage(BlueWatch11.class);
	p.put("deaddr", PHONE);
	p.put("dename", "Phone");
	p.put("depas", "");
	// These seconds become 2000 and 4000 ms in the watcher; test c expects maxLostTime 4000 from
	// delock here.
	p.put("dewar", "2");
	p.put("delock", "4");
    }

    @AfterClass
    public static void stop() {
	// bw stays null if test a failed before creating it.
	if (bw != null) bw.fbt.przerwijSzukanie();
	if (phone != null) phone.destroy();
	if (emulator != null) emulator.destroy();
    }

    static Process java(String... args) throws Exception {
	// Six fixed entries, then the caller's arguments; java("phone.Phone") gives seven.
	String[] cmd = new String[args.length + 6];
	cmd[0] = System.getProperty("java.home") + "/bin/java";
	cmd[1] = "-Dbluecove.stack=emulator";
	cmd[2] = "-Dbluecove.emu.rmiRegistryPort=" + port;
	cmd[3] = "-Dbluecove.deviceAddress=" + PHONE;
	cmd[4] = "-cp";
	cmd[5] = System.getProperty("java.class.path");
	System.arraycopy(args, 0, cmd, 6, args.length);
	return new ProcessBuilder(cmd).inheritIO().start();
    }

    static Process startPhone() throws Exception {
	// The extra -D argument is copied after the class path but before the class name, so it is
	// still a JVM option.
	return java("-Dbluecove.emu.rmiRegistryHost=localhost", "phone.Phone");
    }

    static void waitForStatus(int status, int seconds) throws Exception {
	// Polls every 100 ms and stops early on a match; 15 seconds allows 150 tries, and the final
	// assert reports the last status seen.
	for (int i = 0; i < seconds * 10 && bw.status != status; i++) Thread.sleep(100);
	assertEquals(status, bw.status);
    }

    /** Runs a call that opens a modal dialog on its own thread. */
    static <T> FutureTask<T> inBackground(Callable<T> call) {
	FutureTask<T> task = new FutureTask<T>(call);
	new Thread(task).start();
	return task;
    }

    /** Waits for the dialog with this title, types the password if given, clicks the button. */
    static void answer(String title, String password, String button) throws Exception {
	// 100 tries of 100 ms give the dialog about ten seconds to appear.
	for (int i = 0; i < 100; i++) {
	    for (Window w : Window.getWindows()) {
		if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
		    // Runs on the event thread and waits, so the click has finished before answer returns.
		    SwingUtilities.invokeAndWait(() -> {
			if (password != null) find(w, JPasswordField.class, null).setText(password);
			find(w, AbstractButton.class, button).doClick();
		    });
		    return;
		}
	    }
	    Thread.sleep(100);
	}
	fail("no dialog " + title);
    }

    static <T extends Component> T find(Container c, Class<T> type, String text) {
	for (Component k : c.getComponents()) {
	    // A text is compared only by casting to AbstractButton, so pass text only when looking for
	    // buttons; the search is depth-first and returns the first match.
	    if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText())))
		return type.cast(k);
	    if (k instanceof Container) {
		T t = find((Container) k, type, text);
		if (t != null) return t;
	    }
	}
	return null;
    }

    @Test
    public void a_watchingGoesOkWarningLostAndBack() throws Exception {
	// A search ends only once the tracked phone's service record is in.
	FindBTDev search = new FindBTDev();
	search.ustawSledzonyAdres(PHONE);
	search.findDevices();
	boolean searched = !search.serviceSearch && search.records[0] != null;
	bw = new BlueWatch11();
	assertTrue(searched);
	waitForStatus(bw.SLEDZENIE_WLACZONE_OK, 60);
	// Presence checks, 600 ms apart, keep the one connection.
	Object conn = bw.fbt.conn;
	Thread.sleep(2000);
	assertSame(conn, bw.fbt.conn);
	// waitFor makes sure the phone's device is gone before the status wait starts.
	phone.destroy();
	phone.waitFor();
	waitForStatus(bw.SLEDZENIE_WLACZONE_WARNING, 15);
	waitForStatus(bw.SLEDZENIE_WLACZONE_LOSTED, 15);
	phone = startPhone();
	waitForStatus(bw.SLEDZENIE_WLACZONE_OK, 90);
	assertTrue(new File("btwatcher.log").exists());
    }

    @Test
    public void b_pauseRefusesWrongPasswordThenStops() throws Exception {
	bw.hasloPolaczenia = bw.zaszyfrujCiag("secret");
	// wylaczSledzenie blocks in a modal password dialog, so it runs off this thread while answer
	// types into it.
	FutureTask<Boolean> pause = inBackground(bw::wylaczSledzenie);
	answer("Password", "wrong", "Ok");
	answer("Incorrect password", null, "OK");
	assertFalse(pause.get());
	assertTrue(bw.fbt.czySzuka());
	pause = inBackground(bw::wylaczSledzenie);
	answer("Password", "secret", "Ok");
	assertTrue(pause.get());
	assertFalse(bw.sledzi);
	assertFalse(bw.fbt.czySzuka());
    }

    @Test
    public void c_optionsRefuseWrongNumberAndApplyLockTime() throws Exception {
	BTWatchOptions options = new BTWatchOptions(bw);
	options.jTlock.setText("abc");
	// The wrong number opens a modal error, so zapisz runs in the background until OK is clicked.
	FutureTask<Boolean> save = inBackground(options::zapisz);
	answer("Wrong number", null, "OK");
	assertFalse(save.get());
	// Still the 4 s set at start, so the refused save applied nothing.
	assertEquals(4000, bw.maxLostTime);
	options.jTlock.setText("7");
	assertTrue(options.zapisz());
	assertEquals(7000, bw.maxLostTime);
	assertEquals("7", Preferences.userNodeForPackage(BlueWatch11.class).get("delock", ""));
    }

    @Test
    public void d_wrongActivationCodeIsRefused() {
	bw.kod_aktywacji = "123456";
	assertEquals(1, bw.sprawdz_kod());
    }

    @Test
    public void e_helpSetLoads() {
	assertNotNull(bw.hb);
	assertNotNull(bw.hs.getCombinedMap());
	// Without a help set the tray is still built.
	bw.hb = null;
	bw.zaluzTray();
    }
}
