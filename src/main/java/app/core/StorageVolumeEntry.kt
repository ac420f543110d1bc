/*
 * Finds storage volume root directories by merging several sources: vold.fstab entries, vold and
 * fuse lines in /proc/mounts, the primary external storage directory and the app's external files
 * directories. Each entry canonicalises its file. On API 24 and up it looks up its StorageVolume
 * through StorageManager; on older releases it reaches the mount service through the hidden
 * ServiceManager to read volume state. Entries compare, hash and test equality by canonical file
 * only, so listVolumes can merge duplicates through a HashSet and then drop any volume that lies
 * inside another.
 */
package app.core

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.IOException
import java.util.NoSuchElementException
import java.util.StringTokenizer

/**
 * The private constructor means entries are created only by the companion's readers.
 */
class StorageVolumeEntry private constructor(private val context: Context, file: File) : Comparable<StorageVolumeEntry> {
    /**
     * Canonical so that symlinked or relative spellings of one directory compare, hash and match
     * prefixes as the same path.
     */
    val file: File = canonicalFile(file)
    private var parent: StorageVolumeEntry? = null
    private var children: MutableList<StorageVolumeEntry>? = null
    /**
     * Null when StorageManager reports no volume for the file; getVolumeState then reports
     * "removed".
     */
    private var storageVolume: StorageVolume? = null
    private val storageManager: StorageManager?
    private val mountService: MountServiceProxy?

    init {
        // At most one of storageManager and mountService is non-null, chosen by the branch taken
        // here, and getVolumeState checks them in that order.
        if (Build.VERSION.SDK_INT >= 24) {
            val manager = context.getSystemService(StorageManager::class.java)
            storageManager = manager
            storageVolume = manager!!.getStorageVolume(this.file)
            mountService = null
        } else {
            // Older releases expose the mount service only through the hidden ServiceManager
            val serviceManager = Class.forName("android.os.ServiceManager")
            // Reflectively calls ServiceManager.getService("mount") and wraps the binder for the
            // state query below.
            val binder = serviceManager.getMethod("getService", String::class.java).invoke(serviceManager, "mount") as IBinder
            mountService = if (binder != null) MountServiceProxy(binder) else null
            storageManager = null
        }
    }

    override fun compareTo(other: StorageVolumeEntry): Int {
        return file.compareTo(other.file)
    }

    @TargetApi(24)
    private fun getVolumeState(): String {
        if (storageManager != null && storageVolume != null) {
            val volume = storageVolume
            if (volume != null) {
                return volume.state
            }
        } else if (mountService != null) {
            try {
                val proxy = mountService
                val path = file.toString()
                // Looks up IMountService.getVolumeState by name and invokes it on the proxy's
                // service object with the canonical path.
                return Class.forName("android.os.storage.IMountService").getMethod("getVolumeState", String::class.java)
                    .invoke(proxy.service, path) as String
            } catch (e: IllegalArgumentException) {
                // ignore
            } catch (e: Exception) {
                // ignore
            }
        }
        return "removed"
    }

    override fun equals(other: Any?): Boolean {
        return if (other === this) true else if (other !is StorageVolumeEntry) false else file == other.file
    }

    override fun hashCode(): Int {
        return file.hashCode()
    }

    companion object {
        /**
         * Collects candidates from every source, collapses duplicates by canonical file and
         * removes nested paths. Going through a HashSet means the result order does not follow the
         * order of the sources.
         */
        fun listVolumes(context: Context): List<StorageVolumeEntry> {
            val list = ArrayList<StorageVolumeEntry>()
            val voldFstab = File("/etc/vold.fstab")
            if (voldFstab.exists() && voldFstab.canRead()) {
                list.addAll(readVoldFstabVolumes(context))
            }
            val mounts = File("/proc/mounts")
            if (mounts.exists() && mounts.canRead()) {
                list.addAll(readMountsVolumes(context, "/proc/mounts"))
            }
            list.add(StorageVolumeEntry(context, Environment.getExternalStorageDirectory()))
            list.addAll(getExternalFilesDirVolumes(context))
            // Merging relies on equals and hashCode using only the canonical file, so the same
            // root found by two sources keeps one entry.
            val unique = ArrayList(HashSet(list))
            removeNestedVolumes(unique)
            for (entry in unique) {
                entry.file.toString()
                entry.getVolumeState()
            }
            return unique
        }

        /**
         * Each app-specific external files directory is climbed to the root of the storage it sits
         * on, giving one candidate per storage.
         */
        private fun getExternalFilesDirVolumes(context: Context): List<StorageVolumeEntry> {
            val volumes = ArrayList<StorageVolumeEntry>()
            val files = context.getExternalFilesDirs(null)
            for (dir in files) {
                val root = findStorageRoot(dir)
                if (root != null) {
                    volumes.add(StorageVolumeEntry(context, root))
                    root.path
                }
            }
            return volumes
        }

        /**
         * Climbs while the parent reports the same totalSpace as start, treating a change in total
         * size as crossing a mount boundary. For example, a files directory on a 32 GB card climbs
         * while each parent reports 32 GB and stops below the first parent with a different total.
         * A null start, which getExternalFilesDirs returns for unavailable storage, gives null.
         */
        private fun findStorageRoot(start: File?): File? {
            if (start == null) return null
            val totalBytes = start.totalSpace
            var current = start
            var parent = current.parentFile
            while (parent != null && parent.totalSpace == totalBytes) {
                current = parent
                parent = current.parentFile
            }
            return current
        }

        /**
         * Removes each entry whose path lies inside another entry's path. The trailing slash makes
         * the prefix test match whole path components: "/mnt/sdcard2/" does not start with
         * "/mnt/sdcard/", so such siblings both stay, while "/mnt/sdcard/ext/" is removed.
         * Comparing the paths for inequality skips the entry itself.
         */
        private fun removeNestedVolumes(volumes: ArrayList<StorageVolumeEntry>) {
            val it = volumes.iterator()
            while (it.hasNext()) {
                val entry = it.next()
                var path = entry.file.toString()
                if (!path.endsWith("/")) {
                    path = "$path/"
                }
                for (other in volumes) {
                    var otherPath = other.file.toString()
                    if (!otherPath.endsWith("/")) {
                        otherPath = "$otherPath/"
                    }
                    if (path != otherPath && path.startsWith(otherPath)) {
                        it.remove()
                        break
                    }
                }
            }
        }

        /**
         * Reads dev_mount lines. The second token is skipped, the third is the mount point and the
         * fourth is the device, and a fifth token must exist or the line is ignored. Any exception
         * stops the read and returns the entries found so far.
         */
        private fun readVoldFstabVolumes(context: Context): ArrayList<StorageVolumeEntry> {
            val list = ArrayList<StorageVolumeEntry>()
            var reader: BufferedReader? = null
            try {
                reader = BufferedReader(FileReader("/etc/vold.fstab"))
                while (true) {
                    val line = reader.readLine() ?: break
                    // Skips empty lines and lines starting with '#'.
                    if (line.isNotEmpty() && line[0] != '#') {
                        val tokenizer = StringTokenizer(line)
                        // A line of only whitespace makes nextToken throw, which the outer catch
                        // handles by ending the whole read.
                        val command = tokenizer.nextToken()
                        if (command == "dev_mount" && tokenizer.hasMoreTokens()) {
                            tokenizer.nextToken()
                            if (tokenizer.hasMoreTokens()) {
                                val mountPoint = tokenizer.nextToken()
                                if (tokenizer.hasMoreTokens()) {
                                    var device = tokenizer.nextToken()
                                    if (tokenizer.hasMoreTokens()) {
                                        // A fourth token of "auto" or one that parses as an
                                        // integer, such as "1", is replaced by the mount point;
                                        // any other value is used as the path.
                                        if (device != "auto") {
                                            try {
                                                device.toInt()
                                                device = mountPoint
                                            } catch (e: NumberFormatException) {
                                                // keep device
                                            }
                                        } else {
                                            device = mountPoint
                                        }
                                        // Tries ever shorter prefixes of the path and keeps the
                                        // first that exists. For example, a missing
                                        // "/mnt/sdcard2x" falls back to "/mnt/sdcard2" if that
                                        // exists. At most one entry is added per line.
                                        for (i in device.length downTo 1) {
                                            val file = File(device.substring(0, i))
                                            if (file.exists()) {
                                                list.add(StorageVolumeEntry(context, file))
                                                break
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // ignore
            } finally {
                // Closing in finally releases the file even after a parse exception, and a failing
                // close is ignored.
                reader?.let {
                    try {
                        it.close()
                    } catch (e: Exception) {
                        // ignore
                    }
                }
            }
            return list
        }

        /**
         * For each listed mount point that exists, walks upward until it finds a directory whose
         * state is "mounted", so each path adds at most one entry.
         */
        private fun readMountsVolumes(context: Context, path: String): ArrayList<StorageVolumeEntry> {
            val paths = readVoldPaths(path)
            val list = ArrayList<StorageVolumeEntry>()
            for (base in paths) {
                if (base.exists()) {
                    var current: File? = base
                    while (current != null) {
                        // The walk never checks /mnt itself; paths outside /mnt can climb as far
                        // as the filesystem root.
                        if (current.absolutePath == "/mnt") break
                        val entry = StorageVolumeEntry(context, current)
                        if (entry.getVolumeState() == "mounted") {
                            current.absolutePath
                            list.add(entry)
                            break
                        }
                        current = current.parentFile
                    }
                }
            }
            return list
        }

        /**
         * Keeps lines whose device starts with /dev/block/vold or /dev/fuse and takes the second
         * whitespace-separated field, which in the mounts format is the mount point. A missing or
         * unreadable file gives an empty list.
         */
        private fun readVoldPaths(path: String): ArrayList<File> {
            val list = ArrayList<File>()
            var reader: BufferedReader? = null
            try {
                reader = BufferedReader(FileReader(path))
                while (true) {
                    val line = reader.readLine() ?: break
                    if (line.startsWith("/dev/block/vold") || line.startsWith("/dev/fuse")) {
                        val tokenizer = StringTokenizer(line)
                        // More than one token guarantees the two nextToken calls succeed.
                        if (tokenizer.countTokens() > 1) {
                            try {
                                tokenizer.nextToken()
                                val next = tokenizer.nextToken()
                                list.add(File(next))
                            } catch (e: NoSuchElementException) {
                                // ignore
                            }
                        }
                    }
                }
            } catch (e: FileNotFoundException) {
                // ignore
            } catch (e: IOException) {
                // ignore
            } finally {
                reader?.let {
                    try {
                        it.close()
                    } catch (e: Exception) {
                        // ignore
                    }
                }
            }
            return list
        }

        /**
         * Resolves symlinks and "." or ".." segments; if canonicalPath throws IOException, the
         * file is kept as given.
         */
        private fun canonicalFile(file: File): File {
            var result = file
            try {
                result = File(file.canonicalPath)
            } catch (e: IOException) {
                // ignore
            }
            file.path
            return result
        }
    }
}
