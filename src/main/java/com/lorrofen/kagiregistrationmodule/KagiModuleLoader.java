/*
 * Sets up and shows an order and registration interface kept in a nib inside a bundle nested in a
 * framework within the host application's bundle, and passes values between the host and that
 * interface's controller object. The host calls an initialize method, which checks the AppKit
 * build, finds the UI bundle and sets the status to ready. It then fills initial values and
 * timeouts through the setters and calls invokeUserInterface, which loads the nib with this loader
 * as owner. The controller reads those values through the getters, reports status back, and calls
 * kartActionTerminated, which snapshots its results and may post a notification.
 */
package com.lorrofen.kagiregistrationmodule;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.foundation.NSAutoreleasePool;
import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSSelector;

/**
 * The module, connection and transaction codes stored and compared here come from
 * KagiModuleStatus.
 */
public class KagiModuleLoader implements KagiModuleStatus {
	
	private NSBundle				_kartUIBundle;
	/**
	 * Controller behind the loaded interface; null until setKARTClientContoller is called, so
	 * windowIsOpen and terminateUserInterface need it set first.
	 */
	private KARTControllerObject	_controller;
	/**
	 * String handed in by the host at initialization and given back unchanged by
	 * getDataSuppliedByCallingApplication.
	 */
	private String					_dataSuppliedByCallingApplication;
	/**
	 * Values for the interface, created by initialization; setters that write into it throw a
	 * NullPointerException if called before initialization, and re-initializing before invocation
	 * replaces it with an empty dictionary.
	 */
	private NSMutableDictionary		_initialValues;
	/**
	 * Results copied from the controller by setDictionary at termination; null until then, which
	 * each result getter checks first.
	 */
	private NSMutableDictionary		_returnedValues;
	/**
	 * Starts negative and becomes ready (0) only on successful initialization; the controller can
	 * overwrite it through setModuleStatus.
	 */
	private int						_moduleStatus 		=	ModuleStatusModuleNotInitialized;
	private int						_connectionStatus	=	ConnectionStatusNoConnectionsAttempted;
	/**
	 * Counts calls to setConnectionStatus, not distinct statuses.
	 */
	private int						_connectionCount 	=	0;
	private boolean					_debugEnabled 		=	false;
	/**
	 * -1 means the matching timeout setter was never called; the getters return it as is.
	 */
	private int						_urlTimeout 		=	-1;
	private int						_langTimeout 		=	-1;
	private int						_initDataTimeout 	=	-1;
	private int						_transactionTimeout	=	-1;
	private boolean					_allowDownloadOfLangData	=	true ;
	
	private static final String _LOADER_VERSION_ID		=	"GONZO2000LOADER002";
	/**
	 * Timeout setters raise anything lower to this value: 2500 becomes 3000, 3000 stays 3000, 4500
	 * stays 4500.
	 */
	private static final int _MINIMUM_ALLOWED_TIMEOUT	=	3000; 	// 3,000 ms = 3 seconds.
	private static final String _FRAMEWORK_NAME		=	"KRM";
	private static final String _UI_BUNDLE_NAME		=	"UIBundle2";
	private static final String _UI_NIB_NAME		=	"NIB2";
	private static final String _NOTIFICATION_NAME	=	"kagiRegistrationModuleTermination";
	/**
	 * Compared with NSApplication.appkitVersionNumber; an older build leaves the module in the
	 * unsupported-OS status.
	 */
	private static final double _MIN_REQUIRED_APPKIT_BUILD	=	620.0;


//	SETUP METHODS:
	public void initializeWithSuppliedDataObjC(String data) {
		// THIS METHOD SHOULD BE USED BY OBJECTIVE-C APPLICATIONS.
		initializeWithSuppliedDataInternal(data);
		// Runs after the internal initializer so the flag lands in the dictionary just created
		// there.
		setIsJavaApplication(false);
	}
	
	public void initializeWithSuppliedData(String data) {
		// THIS METHOD SHOULD BE USED BY JAVA APPLICATIONS.
		initializeWithSuppliedDataInternal(data);
		setIsJavaApplication(true);
	}
	
	/**
	 * Each exit path except the thrown exception pops the autorelease pool pushed here, including
	 * the early return for an old AppKit.
	 */
	private void initializeWithSuppliedDataInternal(String data) {
		int pool = NSAutoreleasePool.push();
		output ("KagiModuleLoader.initializeWithSuppliedData called.");
		double appkitVersionNumber = NSApplication.appkitVersionNumber();
		if (appkitVersionNumber < _MIN_REQUIRED_APPKIT_BUILD) {
			output ("KagiModuleLoader: Unsupported OS version, build no: " + appkitVersionNumber + ", minimum required: " + _MIN_REQUIRED_APPKIT_BUILD);
			_moduleStatus = ModuleStatusExceptionInvokingModuleUnsupportedOS;
			NSAutoreleasePool.pop(pool);
			return;
		}
		// Thrown to the caller, not caught below; any status above ready means the interface was
		// invoked and forbids re-initialization, while not-initialized and error codes are
		// negative and allow it.
		if (alreadyInvoked()) throw new IllegalStateException("KagiModuleLoader.initializeWithSuppliedData: Method \"initializeWithSuppliedData\" can not be called after module user interface has been invoked.");
		try {
			_dataSuppliedByCallingApplication	=	data;
			_initialValues	=	new NSMutableDictionary();
			obtainUIBundle();
			// Reached only when obtainUIBundle did not throw.
			_moduleStatus	=	ModuleStatusReadyForInvocation;
		} catch (Exception e) {
			// Any failure, including the IllegalStateException from obtainUIBundle, becomes the
			// nib-loading error status instead of propagating.
			_moduleStatus	=	ModuleStatusExceptionInvokingModuleNIBLoading;
		}
		NSAutoreleasePool.pop(pool);
	}
		
//	START METHODS:
	private void obtainUIBundle() {
		// IMPORTANT: This method *must* throw an IllegalStateException if an error occurs.
		String pathToMain = null;
		String pathToFramework = null;
		String pathToUIBundle = null;
		NSBundle krmFramework = null;
		
		// Builds <main bundle>/Contents/Frameworks/KRM.framework and looks up UIBundle2.bundle
		// inside it; if the framework bundle is null, calling pathForResource on it throws and the
		// catch below reports it.
		try {
			pathToMain = NSBundle.mainBundle().bundlePath();
			pathToFramework	=	new String(pathToMain + "/Contents/Frameworks/" + _FRAMEWORK_NAME + ".framework");
			krmFramework	=	NSBundle.bundleWithPath(pathToFramework);
			pathToUIBundle	=	krmFramework.pathForResource(_UI_BUNDLE_NAME, "bundle");
			_kartUIBundle	=	NSBundle.bundleWithPath(pathToUIBundle);
			// A null UI bundle raises nothing here; the status still becomes ready, and loadUINib
			// later fails on it and records the nib-loading status.
			if (_kartUIBundle != null) 	output("KagiModuleLoader: Obtained KARTUI bundle: " +_kartUIBundle);	
		} catch (Exception e) {
			StringBuffer message = new StringBuffer();
			message.append("KagiModuleLoader: Exception while trying to load KART bundles.");
			message.append("\n" +  "Main bundle path:" + pathToMain);
			// Which step failed is inferred from which variable was still null when the exception
			// arrived.
			if (krmFramework == null)			
				message.append("\n" + "Could not obtain framework bundle. Path used: " + pathToFramework);
			else if (_kartUIBundle == null)
				message.append("\n"  + "Could not obtain KARTUI bundle. Path used: " + pathToUIBundle);
			message.append("\n" +"Nested Exception: " +e.toString());
			throw new IllegalStateException(message.toString());
		}
	}
	
	private void loadUINib() {
		try {
			// The bundle is loaded before its nib is read, and this loader is passed as the nib's
			// owner.
			_kartUIBundle.load();
			output("KagiModuleLoader: Loaded KARTUI bundle.");
			NSApplication.loadNibFromBundle(_kartUIBundle, _UI_NIB_NAME,this);
			output("KagiModuleLoader: Loaded nib: " + _UI_NIB_NAME);
		} catch (Exception e) {
			output("Exception while trying to load nib \"" + _UI_NIB_NAME +  "\"");
			output("Bundle: " + _kartUIBundle);
			output("\n" +"Nested Exception: " +e.toString());
			// Failures are recorded in the status rather than thrown; on success the status is
			// left for the controller to advance.
			_moduleStatus = ModuleStatusExceptionInvokingModuleNIBLoading;
		}
	}
	
	public void registerForNotificationWithSelector(Object observer, NSSelector callback) {
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		if (nc == null)	throw new NullPointerException("Null value returned from NSNotificationCenter.defaultCenter()");
		// The sender filter is this loader, so the observer hears only terminations posted by this
		// instance.
		nc.addObserver(observer, callback, getNotificationName(), this);
	}
	
	public String getNotificationName() {
		return (_NOTIFICATION_NAME);
	}

//	VALUE PASSING:
	public void setUseStoredUserData(boolean value) {
		int pool = NSAutoreleasePool.push();
		if (value) 	_initialValues.setObjectForKey (Boolean.TRUE, "useStoredUserData");
		else		_initialValues.setObjectForKey (Boolean.FALSE, "useStoredUserData");
		NSAutoreleasePool.pop(pool);
	}
	
	private void setIsJavaApplication(boolean value) {
		int pool = NSAutoreleasePool.push();
		if (value) 	_initialValues.setObjectForKey (Boolean.TRUE, "isJavaApplication");
		else		_initialValues.setObjectForKey (Boolean.FALSE, "isJavaApplication");
		NSAutoreleasePool.pop(pool);
	}
	
	public void setFirstName(String value) {
		int pool = NSAutoreleasePool.push();
		// Null becomes an empty string so the key is always present; the other string setters that
		// store a value do the same.
		if (value == null) value = "";
		_initialValues.setObjectForKey (value, "firstName");
		NSAutoreleasePool.pop(pool);
	}
	
	public void setLastName(String value) {
		int pool = NSAutoreleasePool.push();
		if (value == null) value = "";
		_initialValues.setObjectForKey (value, "lastName");
		NSAutoreleasePool.pop(pool);
	}
	
	public void setEmail(String value) {
		int pool = NSAutoreleasePool.push();
		if (value == null) value = "";
		_initialValues.setObjectForKey (value, "email");
		NSAutoreleasePool.pop(pool);
	}
	
	public void setCardType(String value) {
		int pool = NSAutoreleasePool.push();
		if (value == null) value = "";
		_initialValues.setObjectForKey (value, "cardType");
		NSAutoreleasePool.pop(pool);
	}
	
	public void setStreet1(String value) {
		int pool = NSAutoreleasePool.push();
		if (value == null) value = "";
		_initialValues.setObjectForKey (value, "street1");
		NSAutoreleasePool.pop(pool);
	}
	
	public void setStreet2(String value) {
		int pool = NSAutoreleasePool.push();
		if (value == null) value = "";
		_initialValues.setObjectForKey (value, "street2");
		NSAutoreleasePool.pop(pool);
	}
	
	public void setCity(String value) {
		int pool = NSAutoreleasePool.push();
		if (value == null) value = "";
		_initialValues.setObjectForKey (value, "city");
		NSAutoreleasePool.pop(pool);
	}
	
	public void setStateProvince(String value) {
		int pool = NSAutoreleasePool.push();
		if (value == null) value = "";
		_initialValues.setObjectForKey (value, "stateProvince");
		NSAutoreleasePool.pop(pool);
	}
	
	public void setZipPostal(String value) {
		int pool = NSAutoreleasePool.push();
		if (value == null) value = "";
		_initialValues.setObjectForKey (value, "zipPostal");
		NSAutoreleasePool.pop(pool);
	}
	
	public void setCountryCodeISO(String value) {
		int pool = NSAutoreleasePool.push();
		if (value == null) value = "";
		_initialValues.setObjectForKey (value, "countryCodeISO");
		NSAutoreleasePool.pop(pool);
	}
		
	public void setCountryCode(String value) {
		int pool = NSAutoreleasePool.push();
		if (value == null) value = "";
		_initialValues.setObjectForKey (value, "countryCode");
		NSAutoreleasePool.pop(pool);
	}
	
	/**
	 * Prints with System.out directly rather than through output, so the notice appears even with
	 * debugging off.
	 */
	public void setReceiptOption(String value) {
		//Deprecated method. Do nothing.
		System.out.println("Method KagiModuleLoader.setReceiptOption has been deprecated.  References to it should be removed.");
	}
	
	public void setLangCode(String value) {
		int pool = NSAutoreleasePool.push();
		if (value == null) value = "";
		_initialValues.setObjectForKey (value, "langCode");
		NSAutoreleasePool.pop(pool);
	}
	
	public void setCurrencyCode(String value) {
		int pool = NSAutoreleasePool.push();
		if (value == null) value = "";
		_initialValues.setObjectForKey (value, "currencyCode");
		NSAutoreleasePool.pop(pool);
	}
	
	public void setOrderPassThroughData(String value) {
		int pool = NSAutoreleasePool.push();
		if (value == null) value = "";
		_initialValues.setObjectForKey (value, "orderPassThroughData");
		NSAutoreleasePool.pop(pool);
	}
	
	public void setPurchaseOrderNumber(String value) {
		int pool = NSAutoreleasePool.push();
		if (value == null) value = "";
		_initialValues.setObjectForKey (value, "purchaseOrderNumber");
		NSAutoreleasePool.pop(pool);
	}
		
	public void setAffiliateTrackingData(String value) {
		int pool = NSAutoreleasePool.push();
		if (value == null) value = "";
		// Stored under "affiliateTracking", a key that differs from the method name.
		_initialValues.setObjectForKey (value, "affiliateTracking");
		NSAutoreleasePool.pop(pool);
	}
		
	public void setACGDictionary(NSDictionary dict) {
		int pool = NSAutoreleasePool.push();
		// A null dictionary is ignored, leaving any earlier value in place.
		if (dict != null) _initialValues.setObjectForKey (dict, "acgDictionary");
		NSAutoreleasePool.pop(pool);
	}
	
	public void setUseFloatingPanel(boolean value) {
		//Deprecated method. Do nothing.
		System.out.println("Method KagiModuleLoader.setUseFloatingPanel has been deprecated.  References to it should be removed.");
	}
	
	public void setShowInitScreen(boolean value) {
		int pool = NSAutoreleasePool.push();
		if (value) 	_initialValues.setObjectForKey (Boolean.TRUE, "showInitScreen");
		else 		_initialValues.setObjectForKey (Boolean.FALSE, "showInitScreen");
		NSAutoreleasePool.pop(pool);
	}
	
	public void setInitIsMultiThreaded(boolean value) {
		int pool = NSAutoreleasePool.push();
		if (value) 	_initialValues.setObjectForKey (Boolean.TRUE, "initIsMultiThreaded");
		else 		_initialValues.setObjectForKey (Boolean.FALSE, "initIsMultiThreaded");
		NSAutoreleasePool.pop(pool);
	}

	public void setUseVerboseConnection(boolean value) {
		int pool = NSAutoreleasePool.push();
		if (value) 	_initialValues.setObjectForKey (Boolean.TRUE, "useVerboseConnection");
		else 		_initialValues.setObjectForKey (Boolean.FALSE, "useVerboseConnection");
		NSAutoreleasePool.pop(pool);
	}

	public void setUseDualNames(boolean value) {
		int pool = NSAutoreleasePool.push();
		if (value) 	_initialValues.setObjectForKey (Boolean.TRUE, "useDualNames");
		else 		_initialValues.setObjectForKey (Boolean.FALSE, "useDualNames");
		NSAutoreleasePool.pop(pool);
	}

	public void setShowRegcodeToUser(boolean value) {
		int pool = NSAutoreleasePool.push();
		if (value) 	_initialValues.setObjectForKey (Boolean.TRUE, "showRegcodeToUser");
		else 		_initialValues.setObjectForKey (Boolean.FALSE, "showRegcodeToUser");
		NSAutoreleasePool.pop(pool);
	}

	public void setConnectionLimit(int limit) {
		int pool = NSAutoreleasePool.push();
		// Stored as an Integer under "retryLimit"; no range check is made.
		_initialValues.setObjectForKey (new Integer(limit), "retryLimit");
		NSAutoreleasePool.pop(pool);
	}
	
	public void setURLTimeout(int value) {
		//value = a fixed number of milliseconds; at least 3,000.
		if (value > _MINIMUM_ALLOWED_TIMEOUT) 
			_urlTimeout	=	value;
		else 
			_urlTimeout	=	_MINIMUM_ALLOWED_TIMEOUT;
	}
	
	public void setLangTimeout(int value) {
		//value = a fixed number of milliseconds; at least 3,000.
		if (value > _MINIMUM_ALLOWED_TIMEOUT) 
			_langTimeout	=	value;
		else 
			_langTimeout	=	_MINIMUM_ALLOWED_TIMEOUT;
	}
	
	public void setInitDataTimeout(int value) {
		//value = a fixed number of milliseconds; at least 3,000.
		if (value > _MINIMUM_ALLOWED_TIMEOUT)
			_initDataTimeout	=	value;
		else 
			_initDataTimeout	=	_MINIMUM_ALLOWED_TIMEOUT;
	}
	
	public void setTransactionTimeout(int value) {
		//value = a fixed number of milliseconds; at least 3,000.
		if (value > _MINIMUM_ALLOWED_TIMEOUT)
			_transactionTimeout	=	value;
		else 
			_transactionTimeout	=	_MINIMUM_ALLOWED_TIMEOUT;
	}
	
	public void setAllowDownloadOfLangData(boolean value) {
		int pool = NSAutoreleasePool.push();
			// Kept in a field rather than the dictionary; the controller reads it through
			// getAllowDownloadOfLangData.
			_allowDownloadOfLangData	=	value;
		NSAutoreleasePool.pop(pool);
	}
	
//	STATUS & TRANSACTION METHODS
	public int getModuleStatus() {	
		return (_moduleStatus); 	
	}
	
	public int getConnectionStatus() { 
		return (_connectionStatus); 
	}
	
	public int getConnectionCount() { 
		return (_connectionCount); 
	}
	
	public void invokeUserInterface() {
		// Only the ready status allows invocation; not-initialized, any error status, or a status
		// already advanced by the controller all throw with the current code.
		if (_moduleStatus != ModuleStatusReadyForInvocation) 
			throw new IllegalStateException("User interface can not be invoked. Module has status of: " + _moduleStatus);
		loadUINib();
	}
	
	public boolean windowIsOpen() {
		return (_controller.windowIsOpen());
	}
	
	public void terminateUserInterface(boolean confirmAction) {
		_controller.terminateUserInterface(confirmAction);
	}
	
	public int getTransactionStatus() {
		if (_returnedValues == null) return (-1);
		int status;
		try {
			// A missing key gives null, and parseInt(null) throws NumberFormatException, so an
			// absent, non-string or non-numeric status all yield -1; "5000" yields 5000,
			// TransactionStatusSuccessCertainCharge.
			String value = (String) _returnedValues.objectForKey ("status");
			status = Integer.parseInt(value);
		} catch (Exception e) {
			return (-1);
		}
		return (status);
	}

	public String getTransactionKey() {
		if (_returnedValues == null) return (null);
		return ((String) _returnedValues.objectForKey ("transactionKey"));
	}
	
	public String getKagiTransactionID() {
		if (_returnedValues == null) return (null);
		return ((String) _returnedValues.objectForKey ("kagiTransactionID"));
	}
	
	public String getUsername() {
		if (_returnedValues == null) return (null);
		return (String) _returnedValues.objectForKey("username");
	}

	public String getRegcode() {
		if (_returnedValues == null) return (null);
		return (String) _returnedValues.objectForKey("regcode");
	}
	
	public boolean getIsRealOrder() {
		if (_returnedValues == null) return (false);
		// setDictionary writes realOrder whenever a controller was set, so the value is present in
		// that case.
		return (Boolean) _returnedValues.objectForKey("realOrder");
	}
	
	public String getXMLContent() {
		if (_returnedValues == null) return (null);
		return (String) _returnedValues.objectForKey("xmlContent");
	}
	
	public NSDictionary getDictionary() {
		// Returns the live result dictionary; null before the first termination.
		return (_returnedValues);
	}
	
	public void setKARTClientContoller(KARTControllerObject controller) {
		_controller = controller;
		output("KagiModuleLoader: Controller object set: " + _controller);
	}

	public String getDataSuppliedByCallingApplication() {
		return (_dataSuppliedByCallingApplication);
	}
	
	/**
	 * Returns the live initial-value dictionary that the controller reads.
	 */
	public NSDictionary getInitialValueDictionary() {
		return (_initialValues);
	}

	public int getURLDataTimeout() {
		return (_urlTimeout);
	}
	
	public boolean getAllowDownloadOfLangData() {
		return (_allowDownloadOfLangData);
	}

	public int getLangDataTimeout() {
		return (_langTimeout);
	}
	
	public int getInitDataTimeout() {
		return (_initDataTimeout);
	}

	public int getTransactionTimeout() {
		return (_transactionTimeout);
	}

	
// ************* COLLECTING DATA TO RETURN *************
	public void setModuleStatus(int status) {
		_moduleStatus		=	status;
	}
	
	public void setConnectionStatus(int status) {
		_connectionStatus	=	status;
		// Each report counts, so two reports of the same status give a count of two.
		_connectionCount++;
	}
	
	public void kartActionTerminated(boolean notify) {
		if (notify) output ("KagiModuleLoader.kartActionTerminated called.  Will post notification.");
		else		output ("KagiModuleLoader.kartActionTerminated called.  Will *not* post notification.");
		// Results are built before the notification so observers reading the getters or the
		// notification's dictionary see the new values.
		setDictionary();
		if (notify) postTerminationNotification();
	}

	private boolean alreadyInvoked() {
		// Relies on progress codes being positive and ordered above ready in KagiModuleStatus.
		if (_moduleStatus > ModuleStatusReadyForInvocation) return (true);
		return (false);
	}
	
	private void setDictionary() {
		int pool = NSAutoreleasePool.push();
		// Each call replaces earlier results; with no controller the dictionary stays empty, and
		// null controller values are left out so their getters return null.
		_returnedValues = new NSMutableDictionary();
		if (_controller != null) {
			String controllerStatus			=	_controller.getStatus();
			String controllerTransactionKey =	_controller.getKartTransactionKey();
			String controllerKagiID			=	_controller.getKagiTransactionID();
			String controllerUsername		=	_controller.getUsername();
			String controllerRegcode		=	_controller.getRegcode();
			boolean controllerRealOrder		=	_controller.isRealOrder();
			String controllerXMLContent		=	_controller.getXMLContent();

			if (controllerStatus != null)			_returnedValues.setObjectForKey (controllerStatus, "status");
			if (controllerTransactionKey != null)	_returnedValues.setObjectForKey (controllerTransactionKey, "transactionKey");
			if (controllerKagiID != null)			_returnedValues.setObjectForKey (controllerKagiID, "kagiTransactionID");
			if (controllerRealOrder)				_returnedValues.setObjectForKey (Boolean.TRUE, "realOrder");
			else									_returnedValues.setObjectForKey (Boolean.FALSE, "realOrder");
			if (controllerUsername != null)			_returnedValues.setObjectForKey (controllerUsername, "username");
			if (controllerRegcode != null)			_returnedValues.setObjectForKey (controllerRegcode, "regcode");
			if (controllerXMLContent != null)		_returnedValues.setObjectForKey (controllerXMLContent, "xmlContent");
		}
		NSAutoreleasePool.pop(pool);
	}
	
	
	private void postTerminationNotification() {
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		// The notification's object is this loader and its dictionary is the result set; nothing
		// is posted if no default center is returned.
		if (nc != null) nc.postNotification(getNotificationName(), this, getDictionary());
	}
	
	// ********* FOR TESTING & MANAGEMENT *********
	
	public void setDebugEnabled (boolean value) {
		_debugEnabled = value;
		// Forwarded only to a controller already set; setKARTClientContoller does not pass the
		// flag on later.
		if (_controller != null) 
			_controller.setDebugEnabled(_debugEnabled);
	}
	
	public boolean getDebugEnabled() {
		return (_debugEnabled);
	}
	
	private void output (String value) {
		// Diagnostic messages print only while debugging is on.
		if (_debugEnabled) System.out.println(value);
	}
	
	public String getVersionInfo() {
		StringBuffer info = new StringBuffer();
		// The controller's version text, if any, sits between the begin and end markers, followed
		// by the loader identifier.
		info.append("\n" + "### begin version info. ###" + "\n" + "\n");
		if (_controller != null) {
			info.append(_controller.getVersionInfo());
		}
		info.append("\n" + "loaderVersion=" + _LOADER_VERSION_ID );
		info.append("\n" + "\n" + "### end version info. ###");
		return (info.toString());
	}

}
