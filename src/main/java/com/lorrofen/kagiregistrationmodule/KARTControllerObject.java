/*
 * Declares a contract of string and boolean getters for order and transaction details, plus calls
 * that close the user interface and toggle debugging; it defines no behavior itself.
 */
package com.lorrofen.kagiregistrationmodule;

public interface KARTControllerObject {
	public String	getStatus();
	public String	getKartTransactionKey();
	public String	getKagiTransactionID();
	public String	getUsername();
	public String	getRegcode();
	public boolean	isRealOrder();
	public String	getXMLContent();
	public boolean	windowIsOpen();
	public void		terminateUserInterface(boolean confirmationLevel);
	public void		setDebugEnabled(boolean value);
	public String	getVersionInfo();
}
