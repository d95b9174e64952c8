package com.elrevia.params;

import java.util.Objects;

/**
 * A wallet application (a card or key) as the server deploys it to a secure element.
 */
public class WalletApplication {

	private String walletAppId;
	private String parentId;
	private AppStatus appStatus;
	private String metadataVersion;
	private WalletMetadata metadata;
	private Technologies technology;
	private SeType seType;
	private int qualifier;

	public WalletApplication(String walletAppId, String parentId, AppStatus appStatus, String metadataVersion,
			WalletMetadata metadata, Technologies technology, SeType seType, int qualifier) {
		this.walletAppId = walletAppId;
		this.parentId = parentId;
		this.appStatus = appStatus;
		this.metadataVersion = metadataVersion;
		this.metadata = metadata;
		this.technology = technology;
		this.seType = seType;
		this.qualifier = qualifier;
	}

	public String getWalletAppId() {
		return walletAppId;
	}

	public String getParentId() {
		return parentId;
	}

	public AppStatus getAppStatus() {
		return appStatus;
	}

	public WalletMetadata getMetadata() {
		return metadata;
	}

	public SeType getSeType() {
		return seType;
	}

	/**
	 * @return the name of the technology the application is activated through, or null
	 */
	public String getTechnologyName() {
		return (technology != null) ? technology.name() : null;
	}

	public int getQualifier() {
		return qualifier;
	}

	/**
	 * @return what the server is told about this application when synchronising
	 */
	public WalletApplicationInfo getWalletAppInfo() {
		return new WalletApplicationInfo(walletAppId, metadataVersion, appStatus, qualifier);
	}

	/**
	 * Takes the server's data of the same application (same id and qualifier).
	 */
	public void mergeApp(WalletApplication app) {
		// Identity (id and qualifier) is kept. Every other field is replaced, even by nulls from
		// the server's copy.
		this.parentId = app.parentId;
		this.appStatus = app.appStatus;
		this.metadataVersion = app.metadataVersion;
		this.metadata = app.metadata;
		this.technology = app.technology;
		this.seType = app.seType;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof WalletApplication)) {
			return false;
		}
		WalletApplication app = (WalletApplication) o;
		// Compares every field, while hashCode uses only id and qualifier. Equal objects therefore
		// still share a hash.
		return Objects.equals(walletAppId, app.walletAppId) && Objects.equals(parentId, app.parentId)
				&& appStatus == app.appStatus && Objects.equals(metadataVersion, app.metadataVersion)
				&& Objects.equals(metadata, app.metadata) && technology == app.technology
				&& seType == app.seType && qualifier == app.qualifier;
	}

	@Override
	public int hashCode() {
		// Only id and qualifier are hashed, and mergeApp never changes either of them. The hash
		// therefore stays the same while an application in a hash set is merged.
		return Objects.hash(walletAppId, qualifier);
	}

	@Override
	public String toString() {
		return walletAppId + " (" + qualifier + ") " + appStatus + " " + technology + "/" + seType;
	}
}
