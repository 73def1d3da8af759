/*
 * Lists one directory as FileItem entries, filtered by file type and by hidden names, then sorted
 * by one of eight modes. loadFiles splits the entries into a directory list and a file list. It
 * sorts each list with the comparator the mode picks, then joins them with concatLists in an order
 * that also depends on the mode. The nested comparators hold no state and read only FileItem
 * fields.
 */
package com.cyvotec.framework.activity.fileexplorer.filebrowser;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileLoader {

    public static ArrayList<FileItem> loadFiles(String directory, int mode,
        int typeFilter, boolean showHidden) {

        File dir = new File(directory);

        // The result stays empty when the directory can't be read, so callers get an empty list
        // rather than null.
        ArrayList<FileItem> items = new ArrayList<FileItem>();

        // Directories and files are collected apart so each group can be sorted on its own and
        // placed before or after the other.
        ArrayList<FileItem> dirs = new ArrayList<FileItem>();
        ArrayList<FileItem> files = new ArrayList<FileItem>();

        if (dir.canRead()) {

            File[] contents = dir.listFiles();

            for (int i = 0; i < contents.length; i++) {
                File item = contents[i];
                 // Directories always pass the type filter. typeFilter 1 lets every file through,
                 // 2 to 6 keep only the listed extensions, and any other value keeps no files,
                 // because fail starts true.
                 if (typeFilter != 1 && !item.isDirectory()) {
                    String extension = "";
                    // The extension keeps its dot and case, so "Report.PDF" gives ".PDF", which
                    // filter 5 accepts. A name with no dot makes lastIndexOf return -1, so
                    // substring throws and the extension stays empty, which matches no filter.
                    try {
                        extension = item.getName().substring(
                            item.getName().lastIndexOf("."),
                            item.getName().length());
                    } catch (IndexOutOfBoundsException ex) {
                    }
                    Log.d("FileLoader", "<<< ext : " + extension);
                    boolean fail = true;
                    if (typeFilter == 2) {
                        fail = !(extension.equalsIgnoreCase(".txt"));
                    } else if (typeFilter == 3) {
                        fail = !(extension.equalsIgnoreCase(".xls") || extension
                            .equalsIgnoreCase(".xlsx"));
                    } else if (typeFilter == 4) {
                        fail = !(extension.equalsIgnoreCase(".ppt") || extension
                            .equalsIgnoreCase(".pptx"));
                    } else if (typeFilter == 5) {
                        fail = !(extension.equalsIgnoreCase(".pdf"));
                    } else if (typeFilter == 6) {
                        fail = !(extension.equalsIgnoreCase(".hwp"));
                    }
                    if (fail)
                        continue; // Skip this file.
                }

                // Every field the comparators read (name, size, isDirectory, lastModified) is
                // copied here, so sorting does not touch the file system again.
                FileItem fi = new FileItem();
                fi.isDirectory = item.isDirectory();
                fi.size = item.length();
                fi.name = item.getName();
                fi.path = item.getPath();
                fi.selected = false;
                fi.lastModified = item.lastModified();
                Log.d("FileLoader", "<<< path : " + item.getPath());
                // hidden files are listed only when requested
                if (!item.getName().toString().startsWith(".") || showHidden) {
                    if (item.isDirectory())
                        dirs.add(fi);
                    else
                        files.add(fi);
                }
            }

            // Odd modes are ascending and put directories first; even modes are descending and put
            // files first. A mode outside 1 to 8 falls through default into case 1, name
            // ascending.
            switch (mode) {
            default:
            case 1:
                Collections.sort(dirs, new NameComparator());
                Collections.sort(files, new NameComparator());
                concatLists(items, dirs, files);
                break;
            case 2:
                Collections.sort(dirs, new NameDescComparator());
                Collections.sort(files, new NameDescComparator());
                concatLists(items, files, dirs);
                break;
            // In both size modes, even mode 4, directories keep ascending name order; only the
            // files are ordered by length.
            case 3:
                Collections.sort(dirs, new NameComparator());
                Collections.sort(files, new SizeComparator());
                concatLists(items, dirs, files);
                break;
            case 4:
                Collections.sort(dirs, new NameComparator());
                Collections.sort(files, new SizeDescComparator());
                concatLists(items, files, dirs);
                break;
            case 5:
                Collections.sort(dirs, new NameComparator());
                Collections.sort(files, new ExtensionComparator());
                concatLists(items, dirs, files);
                break;
            case 6:
                Collections.sort(dirs, new NameDescComparator());
                Collections.sort(files, new ExtensionDescComparator());
                concatLists(items, files, dirs);
                break;
            // The time modes sort directories by lastModified too: oldest first in mode 7, newest
            // first in mode 8.
            case 7:
                Collections.sort(dirs, new ModifiedTimeComparator());
                Collections.sort(files, new ModifiedTimeComparator());
                concatLists(items, dirs, files);
                break;
            case 8:
                Collections.sort(dirs, new ModifiedTimeDescComparator());
                Collections.sort(files, new ModifiedTimeDescComparator());
                concatLists(items, files, dirs);
                break;
            }
        }

        return items;
    }

    /**
     * Appends every element of each source list to dest in argument order, so concatLists(items,
     * files, dirs) puts all files before all directories. With no sources, dest is unchanged.
     */
    private static void concatLists(ArrayList<FileItem> dest,
        ArrayList<FileItem>... srcs) {

        if (srcs.length == 0)
            return;

        for (int i = 0; i < srcs.length; i++) {
            for (int j = 0; j < srcs[i].size(); j++) {
                dest.add(srcs[i].get(j));
            }
        }
    }

    /**
     * Case-sensitive ascending order from String.compareTo, which compares UTF-16 code units:
     * "Zeta" sorts before "alpha" because 'Z' is 90 and 'a' is 97.
     */
    static class NameComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            FileItem f1 = (FileItem) o1;
            FileItem f2 = (FileItem) o2;
            return f1.name.compareTo(f2.name);
        }
    }

    /**
     * Same key as NameComparator with the arguments swapped, giving descending order.
     */
    static class NameDescComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            FileItem f1 = (FileItem) o1;
            FileItem f2 = (FileItem) o2;
            return f2.name.compareTo(f1.name);
        }
    }

    /**
     * Smallest files first. The explicit comparisons give the right sign for any two long sizes,
     * which subtracting and casting to int could not.
     */
    static class SizeComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            FileItem f1 = (FileItem) o1;
            FileItem f2 = (FileItem) o2;
            long s1 = f1.size, s2 = f2.size;
            return (s1>s2?1:(s1<s2?-1:0));
        }
    }

    /**
     * Swaps the two sizes before the same comparison, so the largest file comes first.
     */
    static class SizeDescComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            FileItem f1 = (FileItem) o1;
            FileItem f2 = (FileItem) o2;
            long s1 = f2.size, s2 = f1.size;
            return (s1>s2?1:(s1<s2?-1:0));
        }
    }

    /**
     * Orders by the lowercase text after the last dot, or by the whole name when there is no dot
     * (lastIndexOf gives -1, plus one is 0). Equal extensions fall back to a case-insensitive name
     * comparison, so "a.txt" sorts before "b.TXT".
     */
    static class ExtensionComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            FileItem f1 = (FileItem) o1;
            FileItem f2 = (FileItem) o2;
            String s1 = f1.name;
            String s2 = f2.name;
            boolean d1 = f1.isDirectory;
            boolean d2 = f2.isDirectory;
            int comp;
            try {
                String ext1 = s1.substring(s1.lastIndexOf(".") + 1,
                    s1.length());
                ext1 = ext1.toLowerCase();
                String ext2 = s2.substring(s2.lastIndexOf(".") + 1,
                    s2.length());
                ext2 = ext2.toLowerCase();
                comp = ext1.compareTo(ext2);
                if (comp == 0)
                    comp = s1.toLowerCase().compareTo(s2.toLowerCase());
                else {
                    if (d1 && !d2) {
                        comp = -1;
                    } else if (!d1 && d2) {
                        comp = 1;
                    } else if (!s1.startsWith(".") && s2.startsWith(".")) {
                        comp = 1;
                    } else if (s1.startsWith(".") && !s2.startsWith(".")) {
                        comp = -1;
                    }
                }
            } catch (IndexOutOfBoundsException ex) {
                comp = 0;
            }
            return comp;
        }
    }

    /**
     * Runs ExtensionComparator's logic with the two items swapped, which reverses every outcome,
     * including the directory-first and dot-first rules.
     */
    static class ExtensionDescComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            FileItem f1 = (FileItem) o1;
            FileItem f2 = (FileItem) o2;
            String s1 = f2.name;
            String s2 = f1.name;
            boolean d1 = f2.isDirectory;
            boolean d2 = f1.isDirectory;
            int comp;
            try {
                String ext1 = s1.substring(s1.lastIndexOf(".") + 1,
                    s1.length());
                ext1 = ext1.toLowerCase();
                String ext2 = s2.substring(s2.lastIndexOf(".") + 1,
                    s2.length());
                ext2 = ext2.toLowerCase();
                comp = ext1.compareTo(ext2);
                if (comp == 0)
                    comp = s1.toLowerCase().compareTo(s2.toLowerCase());
                else {
                    if (d1 && !d2) {
                        comp = -1;
                    } else if (!d1 && d2) {
                        comp = 1;
                    } else if (!s1.startsWith(".") && s2.startsWith(".")) {
                        comp = 1;
                    } else if (s1.startsWith(".") && !s2.startsWith(".")) {
                        comp = -1;
                    }
                }
            } catch (IndexOutOfBoundsException ex) {
                comp = 0;
            }
            return comp;
        }
    }

    /**
     * Oldest first. Equal timestamps compare as 0, and since Collections.sort is stable, those
     * entries keep the order listFiles returned.
     */
    static class ModifiedTimeComparator implements Comparator {

        public int compare(Object o1, Object o2) {

            FileItem f1 = (FileItem) o1;
            FileItem f2 = (FileItem) o2;
            long lastMod1 = f1.lastModified;
            long lastMod2 = f2.lastModified;

            if (lastMod1 < lastMod2) {
                return -1;
            } else if (lastMod1 > lastMod2) {
                return 1;
            }

            return 0;
        }
    }

    /**
     * Reads the two timestamps swapped, so the newest entry comes first.
     */
    static class ModifiedTimeDescComparator implements Comparator {

        public int compare(Object o1, Object o2) {

            FileItem f1 = (FileItem) o1;
            FileItem f2 = (FileItem) o2;
            long lastMod1 = f2.lastModified;
            long lastMod2 = f1.lastModified;

            if (lastMod1 < lastMod2) {
                return -1;
            } else if (lastMod1 > lastMod2) {
                return 1;
            }

            return 0;
        }
    }

}
