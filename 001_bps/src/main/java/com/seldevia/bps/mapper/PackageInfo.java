package com.seldevia.bps.mapper;

/**
 * A package of an activity: its name, object type and flag, as the activity's package metadata
 * holds them.
 */
public class PackageInfo {
	private String packageName;

	private String packageType;

	private int packageFlag;

	public PackageInfo(String packageName, String packageType, int packageFlag) {
		this.packageName = packageName;
		this.packageType = packageType;
		this.packageFlag = packageFlag;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getPackageType() {
		return packageType;
	}

	public int getPackageFlag() {
		return packageFlag;
	}
}
