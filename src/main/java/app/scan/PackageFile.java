/*
 * APK record for an installed package: it is always marked detected and carries the package name,
 * display label and size in bytes.
 */
package app.scan;

import java.io.File;

public final class PackageFile extends ApkInfo
{
	public String packageName2, label;
	public long sizeBytes;

	public PackageFile (File file, String name, String label_, long bytes)
	{
		super(file);
		detected = true;
		packageName2 = name;
		label = label_;
		sizeBytes = bytes;
	}

}
