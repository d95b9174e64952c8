package com.elrevia.params;

/**
 * Information about a wallet application.
 */
public class WalletApplicationInfo {
	
	/**
	 * Fields are set once in the constructor and never changed; the class has no setters.
	 */
	private String walletAppId;
	private String metadataVersion;
	private String appStatus;
	private int qualifier;
	
	public WalletApplicationInfo(String walletAppId, String metadataVersion, AppStatus appStatus, int qualifier){
		this.walletAppId = walletAppId;
		this.metadataVersion = metadataVersion;
		// Only the status name is kept, so a null appStatus throws NullPointerException here.
		this.appStatus = appStatus.getName();
		this.qualifier = qualifier;
	}
	
	/**
	 * Returns the status name of the app
	 * @return String
	 */
	public String getAppStatus() { 
		return appStatus;
	}
	
	/**
	 * Returns the metadata version
	 * @return String
	 */
	public String getMetadataVersion() {
		return metadataVersion;
	}
	
	/**
	 * Returns the Project Specific Qualifier used to connect to the specific SE app
	 * @return int
	 */
	public int getQualifier() {
		return qualifier;
	}
	
	/**
	 * Returns the apps unique ID
	 * @return String
	 */
	public String getWalletAppId() {
		return walletAppId;
	}
}
