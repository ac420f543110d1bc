/*
 * Finds the storage volumes of an Android device and arranges them by path nesting. Volumes come
 * from the app's external files directories raised to their mount roots, from a vold.fstab
 * listing, or from vold and fuse lines of a mount table. Static helpers then filter emulated
 * per-user entries, drop volumes lying inside others, or build a tree with getRootVolumes. Each
 * volume holds a canonical File, and equality, hashing, ordering and the parent and child links
 * set by addChildIfNested all go by that file.
 */
package app.core;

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

final public class StorageVolume implements Comparable {

    /**
     * Only acts when some volume is exactly /storage/emulated/legacy: it then returns a new list
     * without the numbered user directories, keeping the legacy entry since its suffix is not an
     * integer. With no such volume the input list object itself is returned, not a copy. Example:
     * [/storage/emulated/legacy, /storage/emulated/0, /storage/sdcard1] gives
     * [/storage/emulated/legacy, /storage/sdcard1].
     */
    public static ArrayList<StorageVolume> filterEmulatedVolumes(ArrayList<StorageVolume> volumes) {
        ArrayList<StorageVolume> result = new ArrayList<StorageVolume>();
        Iterator<StorageVolume> iterator = volumes.iterator();
        label_1:
        while (true) {
            if (!iterator.hasNext()) {
                result = volumes;
                break;
            }
            StorageVolume volume = iterator.next();
            if ("/storage/emulated/legacy".equals(volume.file.toString())) {
                Iterator<StorageVolume> iter1 = volumes.iterator();
                while (true) {
                    if (!iter1.hasNext())
                        break label_1;
                    volume = iter1.next();
                    String path = volume.file.toString();
                    // Numbered per-user directories under /storage/emulated/ are left out.
                    boolean isUserDir = false;
                    // 18 is the length of the /storage/emulated/ prefix, so subPath is the
                    // remainder, such as 0 for /storage/emulated/0.
                    if (path.startsWith("/storage/emulated/") && path.length() > 18) {
                        String subPath = path.substring(18);
                        try {
                            Integer.valueOf(subPath);
                            isUserDir = true;
                        } catch (NumberFormatException e) {
                        }
                    }
                    if (!isUserDir)
                        result.add(volume);
                }
            }
        }
        return result;
    }

    /**
     * Orders by File comparison of the canonical paths; a path sorts before its descendants
     * because it is a prefix of theirs, which getRootVolumes depends on.
     */
    @Override
    public final int compareTo(Object o) {
        StorageVolume another = (StorageVolume) o;
        return this.file.compareTo(another.file);
    }

    /**
     * Looks up Context.getExternalFilesDirs by reflection and, when present, turns each returned
     * directory into its mount root, keeping only roots whose listFiles is non-null. Without that
     * method it falls back to the single getExternalFilesDir(null) root, added without the listing
     * check. Reflection failures are swallowed, leaving whatever volumes were already added.
     */
    public static List<StorageVolume> getExternalStorageVolumes() {
        List<StorageVolume> volumes = new ArrayList<StorageVolume>();
        final Context ctx = ScannerService.getContext();
        Method m = null;
        try {
            m = Context.class.getMethod("getExternalFilesDirs", String.class);
        } catch (NoSuchMethodException e) {
        } catch (SecurityException e) {
        }
        if (m != null) {
            boolean readOnly;
            try {
                // The cast to Object passes one null type argument; an uncast null would be taken
                // as the whole argument array. A null entry in the result is mapped to null by
                // findMountRoot and skipped.
                File[] roots = (File[]) m.invoke(ctx, (Object) null);
                for (File f : roots) {
                    File mountRoot = findMountRoot(f);
                    if (mountRoot != null) {
                        StorageVolume volume = new StorageVolume(mountRoot);
                        String state = volume.file != null && volume.file.listFiles() != null ? "mounted" : "unmounted";
                        readOnly = !state.equals("mounted");
                        if (!readOnly) {
                            StorageVolume v = new StorageVolume(mountRoot);
                            volumes.add(v);
                            String path = mountRoot.getPath();
                        }
                    }
                }
            } catch (IllegalAccessException e1) {
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            }
        } else {
            File root = findMountRoot(ctx.getExternalFilesDir(null));
            if (root != null) {
                StorageVolume v = new StorageVolume(root);
                volumes.add(v);
                String path = root.getPath();
            }
        }
        return volumes;
    }

    /**
     * Climbs parent directories while each reports the same getTotalSpace as the starting file,
     * taking the topmost such ancestor as the mount point. Example: if
     * /storage/sdcard1/Android/data and /storage/sdcard1 both report 32 GB but /storage reports
     * another size, /storage/sdcard1 is returned. A null argument returns null.
     */
    public static File findMountRoot(File f) {
        if (f != null) {
            long volumeSize = f.getTotalSpace();
            while (true) {
                File parent = f.getParentFile();
                if (parent == null) {
                    break;
                }
                long parentSize = parent.getTotalSpace();
                if (parentSize != volumeSize) {
                    break;
                }
                f = parent;
            }
        } else {
            f = null;
        }
        return f;
    }

    /**
     * Canonical path of the volume; it decides equals, hashCode, compareTo and nesting.
     */
    final public File file;
    /**
     * Tree links filled in by addChildIfNested; children stays null until a first child is added.
     */
    private StorageVolume parent = null;
    private List<StorageVolume> children = null;

    public StorageVolume(File path) {
        this.file = canonicalize(path);
    }

    /**
     * Removes in place every volume whose path, with a trailing slash added, starts with the
     * slashed path of a different volume in the list. The slash keeps /mnt/sd from matching
     * /mnt/sdcard, while /mnt/sdcard/ext is removed when /mnt/sdcard is present. Volumes with
     * equal paths do not remove each other.
     */
    public static void removeNestedVolumes(ArrayList<StorageVolume> list) {
        Iterator<StorageVolume> iterator = list.iterator();
        while (iterator.hasNext()) {
            StorageVolume volume = iterator.next();
            String mount = volume.file.toString();
            if (!mount.endsWith("/"))
                mount += "/";
            Iterator<StorageVolume> iter1 = list.iterator();
            while (true) {
                if (iter1.hasNext()) {
                    StorageVolume volume1 = iter1.next();
                    String mount1 = volume1.file.toString();
                    if (!mount1.endsWith("/")) {
                        mount1 += "/";
                    }
                    if (mount.equals(mount1) || !mount.startsWith(mount1)) {
                        continue;
                    }
                    iterator.remove();
                    break;
                }
                break;
            }
        }
    }

    /**
     * Sorts a copy of the input so ancestors come before descendants, then offers each volume to
     * the roots found so far; a volume no root accepts becomes a new root. The parent and children
     * links are set on the given volume objects themselves. Example: /storage/sdcard0,
     * /storage/sdcard0/ext and /storage/usb give roots sdcard0, holding ext as its child, and usb.
     */
    public static List<StorageVolume> getRootVolumes(List<StorageVolume> sources) {
        List<StorageVolume> roots = new ArrayList<StorageVolume>();
        ArrayList<StorageVolume> sorted = new ArrayList<StorageVolume>(sources);
        Collections.sort(sorted);
        Iterator<StorageVolume> iterator = sorted.iterator();
        while (true) {
            boolean isChildOf = false;
            if (!iterator.hasNext())
                break;
            StorageVolume volume = iterator.next();
            Iterator<StorageVolume> iter1 = roots.iterator();
            while (true) {
                if (iter1.hasNext()) {
                    StorageVolume root = iter1.next();
                    if (root.addChildIfNested(volume)) {
                        isChildOf = true;
                        break;
                    }
                    continue;
                }
                break;
            }
            if (!isChildOf)
                roots.add(volume);
        }
        return roots;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof StorageVolume))
            return false;
        StorageVolume another = (StorageVolume) o;
        boolean eq = file.equals(another.file);
        return eq;
    }

    @Override
    public final int hashCode() {
        return file.hashCode();
    }

    /**
     * Reads dev_mount lines of /etc/vold.fstab, which need at least five tokens: dev_mount, a
     * label, a mount point, a partition field and more. Lines are skipped when empty or when their
     * first character is #. Any exception, including NoSuchElementException from a line of only
     * spaces, ends the reading and returns the volumes found so far.
     */
    public static ArrayList<StorageVolume> readVoldFstab() {
        ArrayList<StorageVolume> volumes = new ArrayList<StorageVolume>();
        String fstabPath = "/etc/vold.fstab";
        BufferedReader br = null;
        String line;
        try {
            br = new BufferedReader(new FileReader(fstabPath));
            while (true) {
                line = br.readLine();
                if (line == null) {
                    break;
                }
                String line2;
                if (line.length() > 0 && line.charAt(0) != '#') {
                    StringTokenizer st = new StringTokenizer(line);
                    String dev_mount_token = st.nextToken();
                    if (dev_mount_token.equals("dev_mount")) {
                        boolean b = st.hasMoreTokens();
                        if (b) {
                            st.nextToken();
                            b = st.hasMoreTokens();
                            if (b) {
                                String rawPath = st.nextToken();
                                b = st.hasMoreTokens();
                                if (b) {
                                    line = st.nextToken();
                                    b = st.hasMoreTokens();
                                    if (b) {
                                        // "auto" or a partition number means the mount point is used.
                                        line2 = line;
                                        if (!line.equals("auto")) {
                                            try {
                                                Integer.parseInt(line);
                                                line2 = rawPath;
                                            } catch (NumberFormatException e) {
                                            }
                                        } else {
                                            line2 = rawPath;
                                        }
                                        // Any other partition field serves as the path itself. The
                                        // chosen path is trimmed one character at a time until a
                                        // prefix exists and is neither /storage nor /; File drops
                                        // a trailing slash, so /storage/ is excluded too. Example:
                                        // a missing /mnt/sdcard2 becomes /mnt/sdcard if that
                                        // exists.
                                        for (int j = line2.length(); j > 0; j--) {
                                            File path = new File(line2.substring(0, j));
                                            String absolutePath = path.getAbsolutePath();
                                            if (!path.exists() || "/storage".equals(absolutePath) || "/".equals(absolutePath)) {
                                                continue;
                                            }
                                            StorageVolume volume = new StorageVolume(path);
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
        } catch (Exception ex) {
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception exc2) {
                }
            }
        }
        return volumes;
    }

    /**
     * Takes the mount paths from readVoldDevicePaths and, for each one that exists, climbs to the
     * nearest ancestor whose listFiles is non-null, adding that as a volume. The climb stops
     * without adding anything at /mnt, /storage or past the root. Example: an unlistable
     * /mnt/media_rw/sdcard1 is replaced by /mnt/media_rw if that can be listed.
     */
    public static ArrayList<StorageVolume> getVolumesFromFstab(String fstab) {

        ArrayList<File> unique = readVoldDevicePaths(fstab);
        ArrayList<StorageVolume> volumes = new ArrayList<StorageVolume>();

        for (File path : unique) {
            if (!path.exists())
                continue;
            while (true) {
                if (path != null) {
                    String absolutePath = path.getAbsolutePath();
                    if (!absolutePath.equals("/mnt") && !absolutePath.equals("/storage")) {
                        StorageVolume volume = new StorageVolume(path);
                        String state = volume.file != null && volume.file.listFiles() != null ? "mounted" : "unmounted";
                        boolean readOnly = !state.equals("mounted");
                        if (!readOnly) {
                            volumes.add(volume);
                            absolutePath = path.getAbsolutePath();
                            break;
                        } else {
                            path = path.getParentFile();
                        }
                    } else
                        break;
                } else
                    break;
            }
        }
        return volumes;
    }

    /**
     * Collects the second field of each line starting with /dev/block/vold or /dev/fuse, which is
     * the mount point in a mount-table layout. If the file cannot be opened or read, the paths
     * gathered so far are returned, possibly none.
     */
    private static ArrayList<File> readVoldDevicePaths(String fstab) {

        ArrayList<File> results = new ArrayList<File>();

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(fstab));
            String line;
            while ((line = br.readLine()) != null) {
                if (!line.startsWith("/dev/block/vold") && !line.startsWith("/dev/fuse"))
                    continue;
                StringTokenizer tokenizer = new StringTokenizer(line);
                int c = tokenizer.countTokens();
                if (c > 1) {
                    try {
                        tokenizer.nextToken();
                        String devicePath = tokenizer.nextToken();
                        results.add(new File(devicePath));
                    } catch (NoSuchElementException ignore) {
                    }

                }
            }
        } catch (FileNotFoundException exx) {
        } catch (IOException exx) {
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception exc) {
                }
            }
        }
        return results;
    }

    /**
     * Accepts other only when this volume's file is a strict ancestor of it, found by walking
     * other's parents, so an equal path is refused. An accepted volume is passed down to any child
     * that also contains it, so it ends up under its nearest ancestor. Example: with root
     * /storage/sdcard0 holding child /storage/sdcard0/ext, /storage/sdcard0/ext/usb is attached
     * under ext. Returns whether the volume was placed.
     */
    private boolean addChildIfNested(StorageVolume other) {
        boolean isChild = false;
        File parent = other.file.getParentFile();
        while (parent != null && !isChild) {
            isChild = parent.equals(this.file);
            parent = parent.getParentFile();
        }
        if (isChild) {
            boolean addToChild = false;
            if (this.children != null) {
                Iterator<StorageVolume> iterator = this.children.iterator();
                while (iterator.hasNext()) {
                    StorageVolume child = iterator.next();
                    if (child.addChildIfNested(other)) {
                        addToChild = true;
                        break;
                    }
                }
            }
            if (!addToChild) {
                if (this.children == null) {
                    this.children = new ArrayList<StorageVolume>();
                }
                other.parent = this;
                isChild = this.children.add(other);
            }
            return isChild;
        }
        return isChild;
    }

    /**
     * Resolves to the canonical path so symbolic links and relative parts compare equal; if that
     * fails with IOException the given File is kept unchanged.
     */
    private static File canonicalize(File path) {
        File canonical = path;
        try {
            canonical = new File(path.getCanonicalPath());
        } catch (IOException e) {
        }
        path.getPath();
        return canonical;
    }
}
