package app.scan;

import java.io.File;
import java.io.IOException;
import java.util.Stack;

/**
 * Walks a folder tree depth-first using an explicit stack, so deep trees do not deepen the call
 * stack. A started scan counts every file below the root.
 */
public final class FileScanner {

	/**
	 * Decide if the given file exists, is readable and is a plain file.
	 * 
	 * @param file the file to be checked
	 * @return true if this is a file (not folder etc.) and if it is readable
	 */
	public static boolean isReadableFile(File file) {
		return (file.exists() && file.canRead() && file.isFile());
	}

	// Pops entries until a file is found; directories have their children pushed on the stack.
	public final File nextFile(final Stack<File> fileStack) {

		// Ends only when a file is popped, the stack runs empty, or cancelled is set. Null means
		// there is nothing more to return.
		do {
			if (fileStack.isEmpty())
				return null;

			if (cancelled == true)
				return null;

			final File next = fileStack.pop();

			if (next.isFile())
				return next;
			else if (next.isDirectory() == true) {
				// A legacy or aliased storage entry is not entered, unless the root itself was
				// classed as one.
				if (rootIsLegacy == true || !isLegacyMirror(next)) {

		    		final String[] children = next.list();
		    		// list() gives null when a directory cannot be read; such a directory is
		    		// skipped silently.
		    		if (children != null) {
			    		for (int i = 0; i < children.length; i++) {
				    		final File f = new File(next.getAbsolutePath(), children[i]);
				    		children[i] = null;
				    		// Children come back in reverse of listing order, because the last one
				    		// pushed is popped first.
				    		fileStack.push(f);
			    		}
		    		}
				}
			}
		} while (true);
	}

	private boolean isLegacyMirror(final File file) {

		/* Skips /storage/emulated/legacy (unless scanning started there) and
		 * /storage/sdcard* entries whose canonical path differs from the absolute path.
		 */

		final String scannerRoot = this.root.getAbsolutePath();
		final String path1 = file.getAbsolutePath();

		if (!scannerRoot.equals("/storage/emulated/legacy") && path1.equals("/storage/emulated/legacy"))
			return true;

		// 15 is the length of "/storage/sdcard". Only direct entries match: "/storage/sdcard1"
		// does, but "/storage/sdcard1/DCIM" does not.
		if (path1.startsWith("/storage/sdcard") && (path1.indexOf('/', 15) == -1)) {
			
			String path2;

			try {
				path2 = file.getCanonicalPath();
			} catch (final IOException e) {
				// If the canonical path cannot be resolved, the entry is treated as not aliased.
				path2 = path1;
			}

			return (!path1.equals(path2));
		}

		return false;
	}

	private boolean started = false;		// file scanning started
	private File root = null;				// starting point for file scanning
	private boolean scanned = false;		// true if file count is valid
	private boolean rootIsLegacy = false;

    public long fileCount = 0;				// count of files found, not valid before 'scanned' == true
    public long matchCount = 0;

    public boolean cancelled = false;
    
    public final Stack<File> pending = new Stack<File>(); 

	public final boolean start(final File folder) {

 		if (!folder.exists() || !folder.canRead()) {
 			started = false;
 			return false;
 		}

    	cancelled = false;
    	pending.removeAllElements();
 		this.root = folder;
    	pending.push(folder);

    	this.scanned = false;
    	this.fileCount = 0;
    	this.matchCount = 0;

 		this.started = true;
 		
 		// Must run after root is set, since isLegacyMirror reads this.root.
 		this.rootIsLegacy = isLegacyMirror(folder);
 		
 		return true;
	}

	public final void countFiles() {

		if (this.started == false)
			return;

		if (this.scanned == false) {

	    	// This local stack hides the public pending field, which countFiles never touches.
	    	final Stack<File> pending = new Stack<File>(); 
	        pending.push(this.root);

	        File next = nextFile(pending);
            while (next != null && cancelled == false) {
            	this.fileCount++;
				if (isReadableFile(next))
					this.matchCount++;
				next = nextFile(pending);
			}

	        // Counts are kept, so later calls do nothing until start() is called again.
	        this.scanned = true;
		}
	}
}
