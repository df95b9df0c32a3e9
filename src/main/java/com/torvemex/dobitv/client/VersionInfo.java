/*
 * Gson target for version info; the two long fields are read from version_android and
 * version_android_min.
 */
package com.torvemex.dobitv.client;

import com.google.gson.annotations.SerializedName;

public class VersionInfo {
	public String version;
	@SerializedName("version_android")
	public long latestVersion;
	@SerializedName("version_android_min")
	public long minimumVersion;
}
