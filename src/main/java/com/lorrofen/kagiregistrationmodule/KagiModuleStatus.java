/*
 * Integer codes shared by the loader and the interface's controller, in three groups: module
 * status, connection substates and transaction substates. Module statuses are negative for errors
 * and not-initialized, zero for ready, and rise with progress from invoked to closed; the loader
 * treats any value above ready as invoked.
 */
package com.lorrofen.kagiregistrationmodule;

public interface KagiModuleStatus {
	/**
	 * Lowest code, below every specific error.
	 */
	public final static int ModuleStatusUnknownException					=	-10000;
	//
	// * * * * * ERROR CONDITIONS * * * * *
	public final static int ModuleStatusExceptionInvokingModuleConnection	=	-3000;	
	public final static int ModuleStatusExceptionInvokingModuleGeneral		=	-2000;
	public final static int ModuleStatusExceptionInvokingModuleUnsupportedOS=	-1800;
	public final static int ModuleStatusExceptionInvokingModuleNIBLoading	=	-1300;	
	public final static int ModuleStatusModuleNotInitialized				=	-1;			// Ensure initializeWithSuppliedData has been called.
	//
	public final static int ModuleStatusReadyForInvocation					=	0;
	public final static int ModuleStatusModuleInvoked						=	1000;
	public final static int ModuleStatusInitScreenActive					=	1500;
	public final static int ModuleStatusUserInterfaceActive					=	2000;
	public final static int ModuleStatusAttemptingConnection				=	3000;
	public final static int ModuleStatusConnectionSuccessful				=	4000;
	public final static int ModuleStatusUserCanceledConnection				=	4500;
	public final static int ModuleStatusNoFurtherRetries					=	5000;
	public final static int ModuleStatusUserInterfaceClosed					=	6000;
	//
	//*********** DEFINE CONNECTION SUBSTATES ***********
	public final static int ConnectionStatusNoConnectionsAttempted			=	0;
	public final static int ConnectionStatusInvalidURL						=	-700;
	public final static int ConnectionStatusConnectionTimeout 				=	-600;
	public final static int ConnectionStatusOtherConnectionException		=	-500;
	public final static int ConnectionStatusNullResponseContent				=	-400;
	public final static int ConnectionStatusApplicationUnavailable			=	-300;
	public final static int ConnectionStatusMalFormedResponseData			=	-200;
	public final static int ConnectionStatusConnectionSuccessful			=	100;
	//
	//*********** DEFINE TRANSACTION SUBSTATES **********
	public final static int TransactionStatusDeniedDuplicate				=	1000;
	public final static int TransactionStatusDeniedNoCharge					=	2000;
	public final static int TransactionStatusExceptionCertainCharge			=	3000;
	public final static int TransactionStatusExceptionPossibleCharge		=	4000;
	public final static int TransactionStatusApprovalRequired 				=	4500;
	public final static int TransactionStatusSuccessCertainCharge			=	5000;
}
