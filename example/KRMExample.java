import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSSelector;
import com.lorrofen.kagiregistrationmodule.KagiModuleLoader;

/////////////////////////////////////////////////////
// KRMExample
// The calling application's part, as a vendor's Java
// application does it: load the module, hand over
// pre-filled values, invoke the window and take the
// results back when the module terminates.
/////////////////////////////////////////////////////
public class KRMExample {

	private KagiModuleLoader _loader;

	public static void main(String[] args) {
		new KRMExample().purchase();
	}

	private void purchase() {
		NSApplication app = NSApplication.sharedApplication();
		_loader = new KagiModuleLoader();
		_loader.initializeWithSuppliedData("<kagiProduct vendorID=\"VENDOR\" partNumber=\"PART\"/>");
		System.out.println("Module status after initialization: " + _loader.getModuleStatus());
		if (_loader.getModuleStatus() != KagiModuleLoader.ModuleStatusReadyForInvocation) {
			return;
		}
		_loader.setFirstName("Ada");
		_loader.setLastName("Lovelace");
		_loader.setEmail("ada@example.com");
		_loader.setCountryCodeISO("US");
		_loader.setCurrencyCode("USD");
		_loader.setLangCode("en");
		_loader.registerForNotificationWithSelector(this,
			new NSSelector("moduleTerminated", new Class[]{NSNotification.class}));
		_loader.invokeUserInterface();
		app.run();
	}

	public void moduleTerminated(NSNotification notification) {
		System.out.println("Module status: " + _loader.getModuleStatus());
		System.out.println("Connection status: " + _loader.getConnectionStatus());
		System.out.println("Transaction status: " + _loader.getTransactionStatus());
		System.out.println("Returned dictionary: " + _loader.getDictionary());
		NSApplication.sharedApplication().stop(this);
	}
}
