/*
 * Finds the roots of mounted external storage volumes and reduces lists of candidates to distinct
 * roots. Candidates come from the app's external files directories (climbed to their mount root by
 * comparing total space), from mount-table lines of vold and fuse devices, or from vold.fstab.
 * withoutDuplicates, removeNestedVolumes and filterEmulated then prune nested and emulated paths.
 * Paths are canonicalized at construction, and equals, hashCode and compareTo all use that path,
 * which the nesting checks rely on.
 */
package app.scan;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Comparable is used raw, so compareTo takes Object and casts it; comparing with anything other
 * than an ExternalVolume throws ClassCastException.
 */
public final class ExternalVolume implements Comparable {
	
	public final File path;
	/**
	 * Children recorded by addNested; the list is created with the first nested volume, and only
	 * addNested reads it.
	 */
	private List<ExternalVolume> nestedVolumes = null;
	
	
	public ExternalVolume(File path) {
		// Canonical paths let aliases reached through symlinks compare equal. If resolving fails,
		// the path is kept as given.
		this.path = canonicalize(path);
	}


	private static File canonicalize(File path) {
		try {
			return new File(path.getCanonicalPath());
		} catch (IOException e) {
			// ignore
			return path;
		}
	}


	/**
	 * Removes the duplicate roots from a list; leaving only the shortest ones
	 */
	public static List<ExternalVolume> withoutDuplicates(List<ExternalVolume> volumes) {
		List<ExternalVolume> result = new ArrayList<ExternalVolume>();
		// Copied so that sorting does not reorder the caller's list.
		List<ExternalVolume> volumesCopy = new ArrayList<ExternalVolume>(volumes);
		// Sorting by path puts every ancestor before its descendants, so any root a volume nests
		// under is already in result when that volume is reached.
		Collections.sort(volumesCopy);

		for (ExternalVolume volume : volumesCopy) {
			boolean wasAdded = false;

			// result holds only top-level roots; addNested recurses into their children itself.
			for (ExternalVolume resultVolume : result) {
				// True means the volume lies below this root and was recorded as nested, so it
				// must not become a root of its own.
				if (resultVolume.addNested(volume)) {
					wasAdded = true;
					break;
				}
			}

			if (!wasAdded) {
				// E.g. "/a", "/a/b" and "/c" give the roots "/a" and "/c", with "/a/b" stored
				// under "/a".
				result.add(volume);
			}
		}

		return result;
	}

	
	/**
	 * Removes all dirs from a list that are nested into any of the other dirs
	 */
	public static void removeNestedVolumes(ArrayList<ExternalVolume> dirs) {
			// The inner loop breaks right after dirIt.remove(), so its own iterator is never
			// advanced over the changed list, which would throw ConcurrentModificationException.
			Iterator<ExternalVolume> dirIt = dirs.iterator();

			while (dirIt.hasNext()) {
				String path = dirIt.next().path.toString();
				// The trailing slash keeps "/mnt/sd" from matching as a prefix of "/mnt/sdcard".
				if (!path.endsWith("/")) {
					path += '/';
				}

				for (ExternalVolume entry : dirs) {
					String possibleNestedPath = entry.path.toString();
					if (!possibleNestedPath.endsWith("/")) {
						possibleNestedPath += '/';
					}

					// Equal strings are skipped so an entry is not removed for containing itself.
					if (!possibleNestedPath.equals(path) && path.startsWith(possibleNestedPath)) {
						dirIt.remove();
						break;
					}
				}
			}
	}

	
	public static List<ExternalVolume> getExternalVolumes() {
		ArrayList<ExternalVolume> result = new ArrayList<ExternalVolume>();
		// Reads the static ScanService.appContext, so that field must be set before this runs.
		Context context = ScanService.appContext;

		Method getExternalFilesDirs = null;

		try {
			// If the method is not found, the single directory from getExternalFilesDir is used
			// instead.
			getExternalFilesDirs = Context.class.getMethod("getExternalFilesDirs", new Class[]{String.class});
		} catch (NoSuchMethodException e) {
			// ignore
		} catch (SecurityException e) {
			// ignore
		}

		if (getExternalFilesDirs != null) {
			try {
				// The null is wrapped in an Object array so it reaches the method as its String
				// argument rather than as the argument array.
				Object ret = getExternalFilesDirs.invoke(context, new Object[] {null});
				// Entries can be null for a volume that is currently unavailable; getMountRoot
				// returns null for them, so they are skipped.
				File[] files = (File[]) ret;
				for (File file : files) {
					// Maps the app's own files directory up to the root of its volume.
					File mountRoot = getMountRoot(file);
					if (mountRoot != null) {
						// Wrapping the root canonicalizes it first, so the listing test and the
						// stored volume use the same resolved path.
						File root = new ExternalVolume(mountRoot).path;
						// A volume counts as mounted when its root can be listed
						String state = (root != null && root.listFiles() != null) ? "mounted" : "unmounted";
						if (state.equals("mounted")) {
							ExternalVolume volume = new ExternalVolume(mountRoot);
							result.add(volume);
						}
					}
				}
			} catch (IllegalAccessException e) {
				// ignore
			} catch (IllegalArgumentException e) {
				// ignore
			} catch (InvocationTargetException e) {
				// ignore
			}
		} else {
			// No listing test on this path: the mount root of the single directory is added
			// whenever one is found.
			File file = context.getExternalFilesDir(null);
			File mountRoot = getMountRoot(file);
			if (mountRoot != null) {
				ExternalVolume volume = new ExternalVolume(mountRoot);
				result.add(volume);
			}
		}

		return result;
	}


	@Override
	public final int compareTo(Object another) {
		ExternalVolume anotherVolume = (ExternalVolume) another;
		// File.compareTo orders path names lexicographically, which puts "/a" before "/a/b".
		return this.path.compareTo(anotherVolume.path);
	}


	private boolean addNested(ExternalVolume nestedVolume) {
		File possiblyNestedDir = nestedVolume.path.getParentFile();
		boolean isCurrentNested = false;

		// The walk starts at the parent, so a volume with the same path as this one does not count
		// as nested.
		while (possiblyNestedDir != null && !isCurrentNested) {
			// File.equals on canonical paths, so a match needs one of the volume's ancestors to be
			// exactly this path.
			isCurrentNested = possiblyNestedDir.equals(path);
			possiblyNestedDir = possiblyNestedDir.getParentFile();
		}

		if (isCurrentNested) {
			// Children are tried first so a volume is attached to the deepest volume that encloses
			// it.
			if (nestedVolumes != null) {
				for (ExternalVolume volume : nestedVolumes) {
					if (volume.addNested(nestedVolume)) {
						return true;
					}
				}
			}

			if (nestedVolumes == null) {
				nestedVolumes = new ArrayList<ExternalVolume>();
			}

			return nestedVolumes.add(nestedVolume);

		} else {
			return false;
		}
	}


	@Override
	public final boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (!(o instanceof ExternalVolume)) {
			return false;
		} else {
			// Two volumes built from different aliases of one directory are equal once
			// canonicalization has resolved both to the same path.
			return path.equals(((ExternalVolume) o).path);
		}
	}


	@Override
	public final int hashCode() {
		return path.hashCode();
	}


	public static ArrayList<ExternalVolume> getVolumesFromFile(String fstabFile) {
		// readDeviceFiles parses the file and takes the second field of each vold or fuse line as
		// a mount point.
		ArrayList<File> deviceLocations = readDeviceFiles(fstabFile);
		ArrayList<ExternalVolume> volumes = new ArrayList<ExternalVolume>();
		for (File deviceLocation: deviceLocations) {
			// Mount points that no longer exist are skipped.
			if (deviceLocation.exists()) {
				File file = deviceLocation;
				// Climbs toward a listable ancestor but never returns "/mnt" or "/storage"
				// themselves.
				while (file != null && !file.getAbsolutePath().equals("/mnt") &&
						!file.getAbsolutePath().equals("/storage")) {
					ExternalVolume volume2 = new ExternalVolume(file);
					File root = volume2.path;
					// A volume counts as mounted when its root can be listed
					String state = (root != null && root.listFiles() != null) ? "mounted" : "unmounted";
					if (state.equals("mounted")) {
						file.getAbsolutePath();
						volumes.add(volume2);
						break;
					}
					// An unlistable mount point is replaced by its nearest listable ancestor; e.g.
					// "/mnt/media_rw/sd" can fall back to "/mnt/media_rw", and the walk stops
					// before it reaches "/mnt".
					file = file.getParentFile();
				}
			}
		}
		return volumes;
	}


	public static ArrayList<ExternalVolume> readVoldFstab() {
		ArrayList<ExternalVolume> volumes = new ArrayList<ExternalVolume>();
		BufferedReader br2 = null;
		try {
			// A missing file throws FileNotFoundException, which is caught below, so the result is
			// empty.
			br2 = new BufferedReader(new FileReader( "/etc/vold.fstab"));
			String s;
			/* vold.fstab format
            dev_mount <label> <mount_point> <part> <sysfs_path1...>
              */
			while ((s = br2.readLine()) != null) {
				String label, mount_point, part;
				// Empty lines and lines whose first character is '#' are skipped; any other line
				// is used only if its first token is dev_mount.
				if (s.length()> 0 && s.charAt(0) != '#') {
					StringTokenizer tokenizer = new StringTokenizer(s);
					// Any exception ends the whole read, but volumes found before it are still
					// returned.
					if (tokenizer.nextToken().equals("dev_mount")) {
						if (tokenizer.hasMoreTokens()) {
							label = tokenizer.nextToken();
							if (tokenizer.hasMoreTokens()) {
								mount_point = tokenizer.nextToken();
								if (tokenizer.hasMoreTokens()) {
									part = tokenizer.nextToken();
									// A dev_mount line is used only when at least one sysfs path
									// follows the part field.
									if (tokenizer.hasMoreTokens()) {
										// A part of "auto" or a number leaves mount_point as it
										// was read: "dev_mount sdcard /mnt/sdcard auto /sys/x"
										// gives "/mnt/sdcard".
										if (!part.equals("auto"))
											try {
												// The parsed value is discarded; the call only tests
												// whether part is numeric.
												Integer.parseInt(part);
											} catch (NumberFormatException e) {
												// A non-numeric part is used as the mount point
												mount_point = part;
											}
										// Search for the longest existing prefix of the mount point
										for (int i = mount_point.length(); i > 0; i--) {
											// Prefixes shrink one character at a time, not one
											// path segment. If "/mnt/sdcard" is missing,
											// "/mnt/sdcar" is tried next, and so on down to
											// "/mnt".
											File file = new File(mount_point.substring(0, i));
											String path = file.getAbsolutePath();
											// "/storage" and "/" are refused, so a mount point
											// with no existing deeper prefix adds no volume.
											if (file.exists() && !"/storage".equals(path) && !"/".equals(path)) {
													ExternalVolume volume = new ExternalVolume(file);
													volumes.add(volume);
													break;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Ignore
		} finally {
			// Clean up
			if (br2 != null) {
				try {
					// A failure to close is ignored; the volumes already read are still returned.
					br2.close();
				} catch (Exception e) {}
			}
		}
		return volumes;
	}


	/**
	 * Read devices and mount points for media directories
	 */
	private static ArrayList<File> readDeviceFiles(String mountsFile) {
		BufferedReader br = null;
		ArrayList<File> result = new ArrayList<File>();
		try {
			br = new BufferedReader(new FileReader(mountsFile));
			String s;
			while ((s = br.readLine()) != null) {
				// Only vold block devices and fuse mounts are taken as media volumes.
				if (s.startsWith("/dev/block/vold") || s.startsWith("/dev/fuse")) {
					StringTokenizer tokenizer = new StringTokenizer(s);
					// More than one token means both nextToken calls below have a token to return.
					if (tokenizer.countTokens() > 1) {
						try {
							// First token is device name, second the mounting point
							tokenizer.nextToken();
							String mountPoint = tokenizer.nextToken();
							result.add(new File(mountPoint));
						} catch (NoSuchElementException e) {
							// Ignore
						}
					}
				}
			}
		} catch (FileNotFoundException e) {
			// Ignore
		} catch (IOException e) {
			// Ignore
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {}
			}
		}
		return result;
	}


	/**
	 * Returns the volume in the hierarchy that is at top level
	 */
	public static File getMountRoot(File volume) {
		if (volume == null) {
			return null;
		}

		File result = volume;
		// getTotalSpace returns 0 for a missing path, so a missing directory climbs through
		// missing ancestors and stops just below the first one that exists.
		long size = volume.getTotalSpace();
		File parent = volume.getParentFile();

		// Climbs while the parent reports the same total space, taken as the same filesystem. For
		// example, a files directory and "/storage/sdcard1" might both report 32 GB while
		// "/storage" reports a different size, so the walk stops at "/storage/sdcard1".
		while(parent != null && parent.getTotalSpace() == size) {
			result = parent;
			parent = result.getParentFile();
		}

		return result;
	}


	/**
	 * Filter emulated volumes from the list of external volumes
	 */
	public static ArrayList<ExternalVolume> filterEmulated(ArrayList<ExternalVolume> external) {
		ArrayList<ExternalVolume> result = new ArrayList<ExternalVolume>();
		for (ExternalVolume volume : external) {
			// Emulated entries are dropped only when the list contains a
			// "/storage/emulated/legacy" volume.
			if ("/storage/emulated/legacy".equals(volume.path.toString())) {
				for (ExternalVolume volume2 : external) {
					String path = volume2.path.toString();
					// 18 is the length of "/storage/emulated/". A numeric suffix such as
					// "/storage/emulated/0" is dropped, while "/storage/emulated/legacy" is kept.
					if (path.startsWith("/storage/emulated/") && path.length() > 18) {
						String subPath = path.substring(18);
						try {
							Integer.valueOf(subPath);
						} catch (NumberFormatException ex) {
							result.add(volume2);
						}
					} else {
						// Every path that is not below "/storage/emulated/" is kept.
						result.add(volume2);
					}
				}
				// A new list is returned in this branch; e.g. ["/storage/emulated/legacy",
				// "/storage/emulated/0", "/storage/sdcard1"] becomes ["/storage/emulated/legacy",
				// "/storage/sdcard1"].
				return result;
			}
		}
		// Without a legacy entry, the same list instance is returned unfiltered.
		return external;
	}
	
}
