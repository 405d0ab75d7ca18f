/*
 * Discovers nearby Bluetooth devices, offers them to Swing as a combo box model, and tracks one
 * chosen address by holding a stream connection to it. wlaczSledzenie starts a thread that runs
 * findDevices, which polls the inquiring flag until the stack calls inquiryCompleted. That
 * callback names each found device and, when an address matches sledzonyAdres, runs a service
 * search that blocks in wait() until serviceSearchCompleted calls notifyAll. utworzPolaczenie then
 * opens a connection from the first stored service record. sprawdzCzyJest writes to that
 * connection repeatedly, updating the last-seen time on success and dropping the connection on
 * failure.
 */
package ixletia;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataListener;

/**
 * One instance serves as both the discovery listener and the list model, so stack callbacks fill
 * the same arrays the combo box reads.
 */
public class FindBTDev implements DiscoveryListener, ComboBoxModel {

  final int MAX_URZADZEN=200;
  /**
   * Set by startInquiry and cleared once inquiryCompleted has named the devices and searched the
   * tracked one's services; findDevices and sprawdzCzyJest both test it.
   */
  volatile boolean inquiring;
  boolean serviceSearch = true;

  /**
   * pytajOFriendly decides whether inquiryCompleted asks each remote device for its name; the next
   * two flags pick the security level of the connection URL.
   */
  boolean pytajOFriendly=false;
  boolean autoryzujPolaczenie=false;
  boolean szyfrujPolaczenie=false;

  BTUrzadzenie[] urzadzenie;
  int ileUrzadzen=0;
  int ileSerwisow=0;
  LocalDevice localDevice;

  /**
   * Copied from ileUrzadzen when an inquiry completes, so it keeps the last finished count while
   * ileUrzadzen is reset by a new inquiry.
   */
  int znalezione=0;

  volatile boolean szukaj;

  /**
   * Index into urzadzenie of the current combo box selection, starting at 0.
   */
  int wybrane;
  public final static UUID uuid = new UUID("0003", true);

  long kiedyOstatnioWidziany=0;
  /**
   * Passed to String.matches, so it acts as a regular expression; the empty default matches only
   * an empty address.
   */
  String sledzonyAdres="";
  RemoteDevice[] listaUrzadzen;
  RemoteDevice obserwowany;
  ServiceRecord[] records;

  StreamConnection conn;
  DataOutputStream os;

  public FindBTDev() {

      // Every slot is filled up front so setters in deviceDiscovered never meet a null element.
      urzadzenie=new BTUrzadzenie[MAX_URZADZEN];
      listaUrzadzen=new RemoteDevice[MAX_URZADZEN];
      kiedyOstatnioWidziany=System.currentTimeMillis();
      for(int i=0; i<MAX_URZADZEN; i++)
        urzadzenie[i]=new BTUrzadzenie();

      records=new ServiceRecord[100];

      try {

        localDevice = LocalDevice.getLocalDevice();

      }
      catch (BluetoothStateException e) {
        System.err.println("Cannot get local device: " + e);
        return;
      }
    }

    public boolean widzeLokalneUrzedzenie(){
     try {
        System.out.println("Local btaddr is " + LocalDevice.getLocalDevice().getBluetoothAddress());
        if(LocalDevice.getLocalDevice().getBluetoothAddress().matches("000000000000"))
              return false;
      } catch (BluetoothStateException e) {
        System.err.println("Cannot find LocalDevice " + e);
        return false;
      }
      return true;

    }

  /** starts the inquiry process */
  public boolean startInquiry() {
    // Resetting the count makes the new inquiry overwrite slots from index 0; older entries past
    // the count stay but getSize hides them.
    ileUrzadzen=0;
    try {
      LocalDevice localDevice = LocalDevice.getLocalDevice();

      DiscoveryAgent agent = localDevice.getDiscoveryAgent();
      inquiring = true;
      // Returns at once; results arrive later through deviceDiscovered and inquiryCompleted.
      agent.startInquiry(DiscoveryAgent.GIAC, this);

    } catch (BluetoothStateException e) {
      System.err.println("Cannot start inquiry: " + e);
      inquiring = false;
      return false;
    }
    return true;
  }

  public void deviceDiscovered(RemoteDevice device, DeviceClass dc) {
    String btaddr;
    StringBuffer sb=new StringBuffer();
    // The RemoteDevice and its BTUrzadzenie share an index so inquiryCompleted can map one to the
    // other.
    listaUrzadzen[ileUrzadzen]=device;
    btaddr = device.getBluetoothAddress();
    urzadzenie[ileUrzadzen].setAddress(btaddr);
    urzadzenie[ileUrzadzen].setDeviceClass(dc.toString());
    ileUrzadzen++;

    System.out.println(ileUrzadzen+" Found "+btaddr + " : " + sb + " : " + dc);

  }

  /** find all discoverable devices */
  public void findDevices() {
    if(!startInquiry()) return;
    // Polls every 200 ms; inquiryCompleted clears the flag as its last step, once names are read
    // and the tracked device's services are found.
    while (inquiring) {
        try {
          Thread.sleep(200);
        } catch (Exception e) {}
    }
  }



  public void servicesDiscovered(int transId, ServiceRecord[] records) {
    for (int i = 0; i < records.length; i++) {
      // Each batch is copied from index 0, so ileSerwisow ends as the last index written, e.g. 2
      // for a batch of three records.
      this.records[i]=records[i];
      ileSerwisow=i;
    }
  }

  /** when a search for services is completed */
 public synchronized void serviceSearchCompleted(int transId, int responseCode) {
    System.out.println("Service Search completed: " + responseCode + "  " + (DiscoveryListener.SERVICE_SEARCH_COMPLETED));
    this.serviceSearch = false;
    // Wakes the thread blocked in szukajSerwisow's wait().
    notifyAll();
  }

  /** when an inquiry has been completed */
 public synchronized void inquiryCompleted(int discType) {
   znalezione=ileUrzadzen;
   String friendlyName;

   System.out.println("inqCompleted  urzadzen " + ileUrzadzen);

   for (int i = 0; i < ileUrzadzen; i++)  {
      if(pytajOFriendly) {
          try {
            friendlyName= listaUrzadzen[i].getFriendlyName(true);
          } catch (IOException e) {
            friendlyName = "unknown device";
          }
        } else {
          friendlyName="Device "+i;
        }
      // A device reporting an empty name is labelled with its device class string instead.
      if(friendlyName.matches(""))
        urzadzenie[i].setFriendlyName(urzadzenie[i].getDeviceClass());
      else
        urzadzenie[i].setFriendlyName(friendlyName);
      notifyAll();

      // The first match starts the service search and ends the loop, so later devices keep their
      // previous names.
      if(urzadzenie[i].getAddress().matches(sledzonyAdres)) {
        obserwowany=listaUrzadzen[i];
        szukajSerwisow(obserwowany);
        break;
      }

    }
   inquiring = false;
  }

  public void ustawWlasnieZobaczylem(){

        kiedyOstatnioWidziany=System.currentTimeMillis();

  }
  public void ustawWlasnieZgubilem(){
        zamknijPolaczenie();
        obserwowany=null;
  }

 /*
  * FANTAZYJNY KOD zeby szukac serwisow na btDev
  */
  public synchronized void szukajSerwisow(RemoteDevice dev){

    int[] attr;
    attr = new int[] {
      0x0100,
      0x0101,
      0x1117,
      0x1117,
      3,
      8, 8,
      12,
      15,
       0x1000,
       0x1000,
       0x1002,
       0x1002,
       0x1105,
       0x1117,
       0x1117,
       0x1115
    };
    serviceSearch = true;
    System.out.println("szukamSerwisow: ");
    UUID[] uuids = new UUID[1];
    uuids[0] = uuid;
    try {

      LocalDevice.getLocalDevice().getDiscoveryAgent().searchServices( null, uuids, dev, this );
       try {
         // wait() releases this object's monitor, letting the synchronized serviceSearchCompleted
         // run and call notifyAll.
         wait();
       } catch(Exception e){;}
       return;
    } catch(BluetoothStateException e) {
      e.printStackTrace();
    }

  }

  public void utworzPolaczenie() {
    System.out.println("utworzPolaczenie: ");
    if(obserwowany==null) {
      return;
    }
    // Only the first service record is used to build the connection.
    if(records[0]==null){
      return;
    }
    ServiceRecord  rec=records[0];
    // An existing connection is kept rather than replaced.
    if(conn!=null) return;

    System.out.print("Sprawdzam polaczenie: ");
    try {
        // Encryption without authentication matches none of the three branches, so conn stays null
        // in that case.
        if(autoryzujPolaczenie && szyfrujPolaczenie)
            conn=(StreamConnection)Connector.open(rec.getConnectionURL(ServiceRecord.AUTHENTICATE_ENCRYPT, false));
        if(autoryzujPolaczenie && !szyfrujPolaczenie)
            conn=(StreamConnection)Connector.open(rec.getConnectionURL(ServiceRecord.AUTHENTICATE_NOENCRYPT, false));
        if(!autoryzujPolaczenie && !szyfrujPolaczenie)
            conn=(StreamConnection)Connector.open(rec.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
    } catch (IOException e){
        e.printStackTrace();
        System.out.println("Nie uda\u0142o sie zalozyc polaczenia:");
      }
      // A successful open counts as a sighting and refreshes the last-seen time.
      if(conn!=null){ustawWlasnieZobaczylem();
          System.out.println("utworzPolaczenie: OK");
      }
  }

  public void zamknijPolaczenie() {
      try{
      if(conn!=null) conn.close();
      } catch(IOException e){e.printStackTrace();}
      conn=null;
      try{
      // The link itself shuts only once the output stream that sprawdzCzyJest keeps is closed too.
      if(os!=null) os.close();
      } catch(IOException e){e.printStackTrace();}
      os=null;
      System.out.println("zamykam polaczenie");

  }

  /**
   * Returns true while an inquiry is still running.
   */
  public boolean czyOdpytuje(){
      return inquiring;
  }

  public int ileZnalezionych(){
    return znalezione;
  }

  public void ustawSledzonyAdres(String adr){
    sledzonyAdres=adr;
    System.out.println("Ustawiam adres do sledzenia:"+sledzonyAdres);
  }

  public void ustawPytajOFriendly(boolean b){
    pytajOFriendly=b;
  }

  public long podajKiedyWidziany(){
    return kiedyOstatnioWidziany;
  }

  public void wlaczSledzenie(){
    szukaj=true;
    kiedyOstatnioWidziany = System.currentTimeMillis();
    // The thread runs one discovery and connection attempt, then checks presence every 600 ms
    // until szukaj is cleared.
    Thread t = new Thread() {
      public void run(){
        findDevices();
        utworzPolaczenie();
        while (szukaj) {
            sprawdzCzyJest();
            try {
              Thread.sleep(600);
            } catch (Exception e) {}
         }
      }

    };
    t.start();
  }

  public void przerwijSzukanie(){
      // The tracking loop sees this on its next pass and exits.
      szukaj=false;
      System.out.println("Przerywam szukanie");
      zamknijPolaczenie();
  }

  public boolean czySzuka(){
        return szukaj;
  }

  void zapamietaj_domyslne_ustawienia(String nazwa, String adr){
    // Saves adr under key nazwa in the user root preferences node.
    Preferences  p= Preferences.userRoot();
    p.put(nazwa,adr);
  }
  public Object getSelectedItem()
  {
    return urzadzenie[wybrane];
  }

  public void setSelectedItem(Object anItem)
  {
      // Linear search by address; the last match wins, and no match leaves wybrane unchanged.
      BTUrzadzenie u=(BTUrzadzenie)anItem;
      for(int i=0; i<ileUrzadzen; i++)
        if(u.getAddress().matches(urzadzenie[i].getAddress()))
           wybrane=i;
  }
  /**
   * Listeners are not stored, so views are never told of changes and see new devices only when
   * they call getSize again.
   */
  public void addListDataListener(ListDataListener l){

  }
  public void removeListDataListener(ListDataListener l){

  }

  public BTUrzadzenie getElementAt(int index)
  {return urzadzenie[index];}

  public int getSize()
  {return ileUrzadzen;}

  public void sprawdzCzyJest(){

    // No check is made while an inquiry is in progress.
    if(inquiring) return;
    // Without a tracked device or a connection, discovery and connection are retried instead of
    // checking.
    if(conn==null || obserwowany==null) {

        System.out.println("sprawdzCzyJest: niedefiniowany obserwowany, albo nie ma polaczenia");
        findDevices();
        utworzPolaczenie();
        return;
    }

    if(conn!=null){

        try {
          // The connection's output stream can be opened only once, so the first check opens it and
          // every check writes one space with writeUTF; a write that completes counts as the device
          // being present.
          if(os==null) os = new DataOutputStream(conn.openOutputStream());
          os.writeUTF(" ");
          os.flush();
           ustawWlasnieZobaczylem();
        } catch(IOException e){
            e.printStackTrace();
            // A failed write is treated as losing the device: the connection is closed and the
            // tracked device cleared, so the next check rediscovers it.
            ustawWlasnieZgubilem();
          }
        }
        else {
            System.out.println("nie ma po\u0142aczenia, wiec jak mam sprawdzic! %$*&");
        }

    }


}
