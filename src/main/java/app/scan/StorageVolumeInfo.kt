/*
 * Builds a list of storage volume roots from the vold fstab, from vold and fuse entries in
 * /proc/mounts, from the primary external storage directory and from the app's external files
 * directories. Each candidate is canonicalised and tied, depending on API level, either to a
 * StorageManager volume or to the reflected mount service, which getVolumeState uses to report its
 * mount state. Equality, hashing and ordering use only the canonical file. That lets listStorages
 * remove duplicates through a HashSet and then drop volumes nested under others.
 */
package app.scan

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.util.HashSet
import java.util.NoSuchElementException
import java.util.StringTokenizer

/**
 * The private constructor means instances are created only by the companion's helpers.
 */
class StorageVolumeInfo private constructor(context: Context, file: File) : Comparable<StorageVolumeInfo> {
    /**
     * On N and later storageManager and volume are set and mountService is null; on older releases
     * only mountService is set.
     */
    private var storageManager: StorageManager? = null
    private var volume: StorageVolume? = null
    private var mountService: MountServiceProxy? = null
    val file: File

    init {
        // Canonicalising makes different paths to the same directory, such as symlinks, compare
        // equal, which the HashSet deduplication in listStorages relies on.
        this.file = getCanonicalFile(file)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            storageManager = context.getSystemService(StorageManager::class.java)
            // getStorageVolume returns null for a path on no known volume; getVolumeState then
            // falls through to its default.
            volume = storageManager!!.getStorageVolume(this.file)
            mountService = null
        } else {
            // Older releases expose the mount service only through the hidden ServiceManager
            val serviceManager = Class.forName("android.os.ServiceManager")
            val getService = serviceManager.getMethod("getService", String::class.java)
            val binder = getService(serviceManager, "mount") as IBinder
            // The binder registered under the name "mount" is wrapped by MountServiceProxy's
            // reflective constructor.
            mountService = MountServiceProxy(binder)
            storageManager = null
        }
    }

    /**
     * Two instances are equal when their canonical files are equal; the looked-up volume and
     * service play no part.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is StorageVolumeInfo) {
            return false
        }
        return this.file == other.file
    }

    override fun hashCode(): Int {
        return this.file.hashCode()
    }

    /**
     * Orders instances by File.compareTo, which compares the path names lexicographically.
     */
    override fun compareTo(other: StorageVolumeInfo): Int {
        return this.file.compareTo(other.file)
    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun getVolumeState(): String {
        val volume = this.volume
        if (this.storageManager != null && volume != null) {
            return volume.state
        }
        val serviceProxy = this.mountService
        if (serviceProxy != null) {
            try {
                val path = this.file.toString()
                val systemGetter = Class.forName("android.os.storage.IMountService")
                val getter = systemGetter.getMethod("getVolumeState", String::class.java)
                // The method is looked up on the interface and invoked on the proxy's object; a
                // null service makes invoke throw, which the catch absorbs.
                return getter(serviceProxy.service, path) as String
            } catch (e: Exception) {
                //ignore
            }
        }
        return Environment.MEDIA_REMOVED
    }

    companion object {
        @JvmStatic
        fun listStorages(context: Context): List<StorageVolumeInfo> {
            val volumes = ArrayList<StorageVolumeInfo>()

            val vold = File("/etc/vold.fstab")
            if (vold.exists() && vold.canRead()) {
                volumes.addAll(readVoldFstab(context))
            }
            val secondary = File("/proc/mounts")
            if (secondary.exists() && secondary.canRead()) {
                volumes.addAll(listMountedVolumes(context, "/proc/mounts"))
            }
            volumes.add(StorageVolumeInfo(context, Environment.getExternalStorageDirectory()!!))
            volumes.addAll(listAppVolumes(context))
            val unique = ArrayList(HashSet(volumes))
            removeNestedVolumes(unique)
            for (storage in unique) {
                val args = arrayOf(storage.file.toString(), storage.getVolumeState())
            }
            return unique
        }

        /**
         * Maps each app-specific external files directory to the root of the volume holding it. A
         * null entry, which getExternalFilesDirs returns for storage that is currently
         * unavailable, yields no root and is skipped.
         */
        private fun listAppVolumes(context: Context): List<StorageVolumeInfo> {
            val volumes = ArrayList<StorageVolumeInfo>()
            val paths = context.getExternalFilesDirs(null)
            for (path in paths) {
                val root = getMountRoot(path)
                if (root != null) {
                    volumes.add(StorageVolumeInfo(context, root))
                    root.getPath()
                }
            }
            return volumes
        }

        // Walks up while the parent still reports the same total space, i.e. lies on the same volume
        private fun getMountRoot(file: File?): File? {
            if (file == null) return null
            val totalSpace = file.getTotalSpace()
            var root: File = file
            while (true) {
                val parent = root.getParentFile()
                // getTotalSpace returns 0 for a path that names no partition. The climb therefore
                // also stops at such a parent when its total differs from the starting total.
                if (parent == null || parent.getTotalSpace() != totalSpace) {
                    break
                }
                root = parent
            }
            return root
        }

        // Drops every volume whose path lies below another volume of the list
        private fun removeNestedVolumes(volumes: ArrayList<StorageVolumeInfo>) {
            val iterator = volumes.iterator()
            while (iterator.hasNext()) {
                // A trailing slash is added on both sides so that /mnt/sdcard2 is not seen as
                // lying inside /mnt/sdcard, because "/mnt/sdcard2/" does not start with
                // "/mnt/sdcard/".
                var path1 = iterator.next().file.toString()
                if (!path1.endsWith("/")) path1 += "/"
                for (info2 in volumes) {
                    var path2 = info2.file.toString()
                    if (!path2.endsWith("/")) path2 += "/"
                    // Equal strings are skipped so an entry never removes itself.
                    if (path1 != path2 && path1.startsWith(path2)) {
                        // Removing through the outer iterator keeps that iterator valid; the inner
                        // loop breaks at once, so its own iterator is not advanced after the
                        // change.
                        iterator.remove()
                        break
                    }
                }
            }
        }

        /**
         * Parses lines of the form "dev_mount label mountpoint part sysfs…", and a line needs at
         * least five tokens before a volume is added. The fourth token replaces the mount point
         * when it is neither "auto" nor an integer. Empty lines and lines starting with '#' are
         * skipped. Any exception, including a line of only whitespace, stops parsing but keeps the
         * volumes found so far.
         */
        private fun readVoldFstab(context: Context): ArrayList<StorageVolumeInfo> {
            val result = ArrayList<StorageVolumeInfo>()
            var reader: BufferedReader
            try {
                reader = BufferedReader(FileReader("/etc/vold.fstab"))
            } catch (e: Exception) {
                return result
            }

            var line: String?
            try {
                loop@ while (true) {
                    line = reader.readLine()
                    if (line == null) {
                        break
                    }
                    if (line.length > 0 && line[0] != '#') {
                        val st = StringTokenizer(line)
                        val type = st.nextToken()
                        if (type == "dev_mount") {
                            if (st.hasMoreTokens()) {
                                st.nextToken()
                                if (st.hasMoreTokens()) {
                                    var mountPoint = st.nextToken()
                                    if (st.hasMoreTokens()) {
                                        val possibleNumberOrType = st.nextToken()
                                        if (st.hasMoreTokens()) {
                                            if (possibleNumberOrType != "auto") try {
                                                Integer.parseInt(possibleNumberOrType)
                                            } catch (e: NumberFormatException) {
                                                mountPoint = possibleNumberOrType
                                            }
                                            // Use the longest existing prefix of the mount point
                                            var end = mountPoint.length
                                            // Example: for /mnt/sdcard/extra where only
                                            // /mnt/sdcard exists, the substring is shortened one
                                            // character at a time until "/mnt/sdcard/" exists, and
                                            // that directory is added.
                                            while (end >= 1) {
                                                val mountPath = File(mountPoint.substring(0, end))
                                                if (mountPath.exists()) {
                                                    result.add(StorageVolumeInfo(context, mountPath))
                                                    break
                                                }
                                                --end
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                //ignored
            } finally {
                // Close failures are swallowed so the list collected so far is still returned.
                try {
                    reader.close()
                } catch (e: Exception) {
                }
            }
            return result
        }

        /**
         * For each vold or fuse path that exists, climbs toward the root and keeps the first
         * directory whose state is MEDIA_MOUNTED, at most one per path. The climb stops at /mnt or
         * at the filesystem root, so a path with no mounted ancestor adds nothing.
         */
        private fun listMountedVolumes(context: Context, mountsFile: String): ArrayList<StorageVolumeInfo> {
            val pathList = readVoldPaths(mountsFile)
            val result = ArrayList<StorageVolumeInfo>()
            for (path in pathList) {
                if (path.exists()) {
                    var fileOrFolder: File? = path
                    while (fileOrFolder != null && fileOrFolder.getAbsolutePath() != "/mnt") {
                        // A new instance is built at each step because getVolumeState works on
                        // that instance's canonical file and looked-up volume.
                        val volume = StorageVolumeInfo(context, fileOrFolder)
                        if (volume.getVolumeState() == Environment.MEDIA_MOUNTED) {
                            fileOrFolder.getAbsolutePath()
                            result.add(volume)
                            break
                        }
                        fileOrFolder = fileOrFolder.getParentFile()
                    }
                }
            }
            return result
        }

        /**
         * Returns the second field, the mount point, of each line whose device starts with
         * /dev/block/vold or /dev/fuse. Example: "/dev/fuse /storage/emulated fuse rw 0 0" yields
         * /storage/emulated. A file that cannot be opened gives an empty list, and a read error
         * ends the scan with the paths found so far.
         */
        private fun readVoldPaths(mountsFile: String): ArrayList<File> {
            val pathList = ArrayList<File>()
            var reader: BufferedReader
            try {
                reader = BufferedReader(FileReader(mountsFile))
            } catch (e: IOException) {
                return pathList
            }
            try {
                loop@ while (true) {
                    val line = reader.readLine() ?: break
                    if (line.startsWith("/dev/block/vold") || line.startsWith("/dev/fuse")) {
                        val st = StringTokenizer(line)
                        // More than one token guarantees that both nextToken calls succeed.
                        if (st.countTokens() > 1) {
                            try {
                                @Suppress("UNUSED_VARIABLE")
                                val device = st.nextToken()!!
                                val path = st.nextToken()!!
                                pathList.add(File(path))
                            } catch (e: NoSuchElementException) {
                                //ignored
                            }
                        }
                    }
                }
            } catch (e: IOException) {
                //ignored
            } finally {
                try {
                    reader.close()
                } catch (e: Exception) {
                    //ignored
                }
            }
            return pathList
        }

        /**
         * Resolves symlinks and ".." through getCanonicalPath. If that throws an IOException the
         * file is kept as given, so the entry compares by its raw path.
         */
        private fun getCanonicalFile(file: File): File {
            val canonicalFile = try {
                File(file.getCanonicalPath())
            } catch (e: IOException) {
                file
            }
            file.getPath()
            return canonicalFile
        }
    }
}
