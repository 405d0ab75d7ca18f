/*
 * Modal options dialog of the tray menu. It shows the running BlueWatch11's time limits, custom
 * command, balloon and sound switches; OK stores the limits and the password that BlueWatch11
 * reads at start through its zapamietaj_domyslne_ustawienia and sets every value on the running
 * program, so the polling thread uses them on its next pass. Times are entered in seconds; a
 * value that is not a whole number is refused and nothing is saved. Cancel changes nothing.
 */
package ixletia;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class BTWatchOptions extends JDialog {

    BlueWatch11 bw;
    JTextField jTwarning;
    JTextField jTlock;
    JTextField jTshutdown;
    JTextField jTcustomTime;
    JTextField jTcustomCmd = new JTextField();
    JPasswordField jPhaslo = new JPasswordField();
    JCheckBox jCbaloons = new JCheckBox("Show balloons");
    JCheckBox jCsound = new JCheckBox("Play sounds");

    public BTWatchOptions(BlueWatch11 bw){
	super((java.awt.Frame)null, bw.nazwa_programu+" options", true);
	this.bw = bw;
	jTwarning = new JTextField(""+bw.podajWarningLostTime()/1000);
	jTlock = new JTextField(""+bw.podajMaxLostTime()/1000);
	jTshutdown = new JTextField(""+bw.podajShTime()/1000);
	jTcustomTime = new JTextField(""+bw.podajCustTime()/1000);
	jTcustomCmd.setText(bw.customcmd);
	jCbaloons.setSelected(bw.showBaloons);
	jCsound.setSelected(bw.playSound);

	JPanel pola = new JPanel(new GridLayout(0, 2, 4, 4));
	pola.add(new JLabel("Warning after (s)"));
	pola.add(jTwarning);
	pola.add(new JLabel("Lock screen after (s, 0 = never)"));
	pola.add(jTlock);
	pola.add(new JLabel("Shut down after (s, 0 = never)"));
	pola.add(jTshutdown);
	pola.add(new JLabel("Custom command after (s, 0 = never)"));
	pola.add(jTcustomTime);
	pola.add(new JLabel("Custom command"));
	pola.add(jTcustomCmd);
	pola.add(new JLabel("New password (blank keeps it)"));
	pola.add(jPhaslo);
	pola.add(jCbaloons);
	pola.add(jCsound);

	JButton jBok = new JButton("OK");
	jBok.addActionListener(new ActionListener(){
		public void actionPerformed(ActionEvent k){
		    if(zapisz()) dispose();
		}
	    });
	JButton jBcancel = new JButton("Cancel");
	jBcancel.addActionListener(new ActionListener(){
		public void actionPerformed(ActionEvent k){
		    dispose();
		}
	    });
	JPanel przyciski = new JPanel();
	przyciski.add(jBok);
	przyciski.add(jBcancel);
	getContentPane().add(pola, BorderLayout.CENTER);
	getContentPane().add(przyciski, BorderLayout.SOUTH);
	pack();
	setLocationRelativeTo(null);
    }

    /**
     * Reads every time field first, so one bad number leaves both the settings and the program as
     * they were.
     */
    boolean zapisz(){
	long warning, lock, shutdown, custom;
	try{
	    warning = Integer.parseInt(jTwarning.getText().trim());
	    lock = Integer.parseInt(jTlock.getText().trim());
	    shutdown = Integer.parseInt(jTshutdown.getText().trim());
	    custom = Integer.parseInt(jTcustomTime.getText().trim());
	}catch(NumberFormatException e){
	    JOptionPane.showMessageDialog(this, "Times must be whole numbers of seconds.",
					  "Wrong number", JOptionPane.ERROR_MESSAGE);
	    return(false);
	}
	String haslo = new String(jPhaslo.getPassword());
	if(haslo.length() > 0){
	    bw.hasloPolaczenia = bw.zaszyfrujCiag(haslo);
	    bw.zapamietaj_domyslne_ustawienia("depas", bw.hasloPolaczenia);
	}
	bw.zapamietaj_domyslne_ustawienia("dewar", ""+warning);
	bw.zapamietaj_domyslne_ustawienia("delock", ""+lock);
	bw.warningLostTime = warning*1000;
	bw.maxLostTime = lock*1000;
	bw.maxShTime = shutdown*1000;
	bw.maxCustTime = custom*1000;
	bw.customcmd = jTcustomCmd.getText();
	bw.showBaloons = jCbaloons.isSelected();
	bw.playSound = jCsound.isSelected();
	return(true);
    }
}
