/*
 * One device found by an inquiry: its address, device class and the name that FindBTDev gives
 * it. It is the item of FindBTDev's combo box model, so toString is the name a combo box shows.
 */
package ixletia;

public class BTUrzadzenie {

  String address="";
  String deviceClass="";
  String friendlyName="";

  public void setAddress(String address){
    this.address=address;
  }

  public String getAddress(){
    return address;
  }

  public void setDeviceClass(String deviceClass){
    this.deviceClass=deviceClass;
  }

  public String getDeviceClass(){
    return deviceClass;
  }

  public void setFriendlyName(String friendlyName){
    this.friendlyName=friendlyName;
  }

  public String toString(){
    return friendlyName;
  }
}
