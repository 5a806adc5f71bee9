package com.renrevia.util;

import com.renrevia.util.io.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip utility.
 */
public class Zip
{
    /** Id. */
    static
    {
        new String("$Id: Zip.java 42649 2012-06-18 16:26:55Z dev@build.example $");
    }

    // ---- System roots such as "/", "C:\" etc. Helper for removing system roots.
    private static final File[]  ROOTS               = File.listRoots();     // e.g. ['/','C:\']

    // ---- Special separator to write in a zip file: always slash.
    private static final char    SEPARATOR_CHARACTER = '/';                  // system-independent entry separator.
    private static final String  SEPARATOR           = String.valueOf(SEPARATOR_CHARACTER);

    /** Default deflation level. */
    private static final int DEFAULT_COMPRESSION = 7;

    /** Magic number for detecting zip files. */
    private static final int   ZIP_MAGIC            = 0x504b0304;

    /** Debug. set to false for no (default) messages. */
    private static boolean   DEBUG                = false;

    /**
     * Creates a zip file.
     * 
     * @param archive
     *            name of the output archive.
     * @param entryNames
     *            names of the entries.
     * @param files
     *            files that go inside the zip archive.
     */
    public static final void zip(File archive, String[] entryNames, File[] files) throws IOException
    {
        zip(archive,entryNames,files,DEFAULT_COMPRESSION);
    }

    /**
     * Creates a zip file with the specified deflation level.
     * 
     * @param archive
     *            name of the output archive.
     * @param entryNames
     *            names of the entries.
     * @param files
     *            files that go inside the zip archive.
     * @param level
     *            the deflation level.
     */
    public static final void zip(File archive, String[] entryNames, File[] files, int level) throws IOException
    {
        if (archive == null)
        {
            throw new NullPointerException("Zip failed : no archive was specified");
        }
        if (entryNames == null || entryNames.length == 0)
        {
            throw new IllegalArgumentException("Zip failed : no entries were specified");
        }
        if (files == null || files.length == 0)
        {
            throw new IllegalArgumentException("Zip failed : no files");
        }
        if (entryNames.length != files.length)
        {
            throw new IllegalArgumentException("Zip failed : each file must have an entry");
        }
        List namesList = Arrays.asList(entryNames);
        List filesList = Arrays.asList(files);
        zip(archive,namesList,filesList,level);
    }

    /**
     * Creates a zip file.
     * 
     * @param archive
     *            name of the output archive.
     * @param files
     *            list of file that live at the root of the archive.
     */
    public static final void zip(File archive, Collection files) throws IOException
    {
        zip(archive,files,DEFAULT_COMPRESSION);
    }

    /**
     * Creates a zip file with the specified deflation level.
     * 
     * @param archive
     *            name of the output archive.
     * @param files
     *            list of file that live at the root of the archive.
     * @param level
     *            the deflation level.
     */
    public static final void zip(File archive, Collection files, int level) throws IOException
    {
        if (archive == null)
        {
            throw new NullPointerException("Zip failed : no archive");
        }
        if (files == null || files.size() == 0)
        {
            throw new NullPointerException("Zip failed : no files");
        }
        List entryNames = new ArrayList(files.size());
        Iterator it = files.iterator();
        while (it.hasNext())
        {
            File file = (File) it.next();
            // Each file's entry name is its path without the file-system root, so absolute files
            // keep their folder layout inside the archive.
            String name = getEntryName(file);
            entryNames.add(name);
        }
        zip(archive,entryNames,files,level);
    }

    /**
     * Creates a zip file.
     * 
     * @param archive
     *            name of the output archive.
     * @param entryNames
     *            entry names for each file.
     * @param files
     *            files that go inside the zip archive.
     */
    public static final void zip(File archive, Collection entryNames, Collection files) throws IOException
    {
        zip(archive,entryNames,files,DEFAULT_COMPRESSION);
    }

    /**
     * Creates a zip file with the specified deflation level.
     * 
     * @param archive
     *            name of the output archive.
     * @param entryNames
     *            entry names for each file.
     * @param files
     *            files that go inside the zip archive.
     * @param level
     *            the deflation level.
     */
    public static final void zip(File archive, Collection entryNames, Collection files, int level) throws IOException
    {
        if (archive == null)
        {
            throw new NullPointerException("Zip failed : no archive");
        }
        if (files == null || files.size() == 0)
        {
            throw new NullPointerException("Zip failed : no file");
        }
        // Names and files are paired by position, so both collections must have the same size.
        if (entryNames.size() != files.size())
        {
            throw new NullPointerException("Zip failed : each file must have an associated entry");
        }
        // Any existing archive is replaced rather than appended to.
        if (archive.exists())
        {
            archive.delete();
        }
        archive.createNewFile();
        OutputStream os = new FileOutputStream(archive);
        int numEntries = -1;
        try
        {
            // The canonical archive path lets the writer compare it against each file's canonical
            // path.
            numEntries = zip(archive.getCanonicalPath(),os,entryNames,files,level);
        }
        finally
        {
            os.close();
        }
        System.out.println("Created archive " + archive.getAbsolutePath() + " containing " + numEntries + " entries(s)");
    }

    /**
     * Creates a zip archive.
     * 
     * @param os
     *            the output stream
     * @param files
     *            list of files that live at the root of the archive.
     */
    public static final void zip(OutputStream os, Collection files) throws IOException
    {
        zip(os,files,DEFAULT_COMPRESSION);
    }

    /**
     * Creates a zip archive.
     * 
     * @param os
     *            the output stream
     * @param files
     *            list of files that live at the root of the archive.
     * @param level
     *            the deflation level.
     */
    public static final void zip(OutputStream os, Collection files, int level) throws IOException
    {
        if (files == null || files.size() == 0)
        {
            throw new NullPointerException("Zip failed : no files");
        }
        List entryNames = new ArrayList(files.size());
        Iterator it = files.iterator();
        while (it.hasNext())
        {
            File file = (File) it.next();
            String name = getEntryName(file);
            entryNames.add(name);
        }
        zip(null,os,entryNames,files,level);
    }

    /**
     * Creates a zip archive.
     * 
     * @param os
     *            the output stream
     * @param entryNames
     *            entry names for each file.
     * @param files
     *            files that go inside the zip archive.
     */
    public static final void zip(OutputStream os, Collection entryNames, Collection files) throws IOException
    {
        zip(os,entryNames,files,DEFAULT_COMPRESSION);
    }

    /**
     * Creates a zip archive with the specified deflation level.
     * 
     * @param os
     *            the output stream
     * @param entryNames
     *            entry names for each file.
     * @param files
     *            files that go inside the zip archive.
     * @param level
     *            the deflation level.
     */
    public static final void zip(OutputStream os, Collection entryNames, Collection files, int level) throws IOException
    {
        zip(null,os,entryNames,files,level);
    }

    private static final int zip(String archivePath, OutputStream os, Collection entryNames, Collection files) throws IOException
    {
        return zip(archivePath,os,entryNames,files,DEFAULT_COMPRESSION);
    }

    /**
     * Creates a zip archive.
     * 
     * @param archivePath
     *            the name of the newly created archive (including parent dirs that must exists).
     * @param os
     *            the output stream
     * @param entryNames
     *            names of the entries for each file.
     * @param files
     *            files that go inside the zip archive.
     * @param level
     *            the deflation level.
     * @return the number of files added.
     */
    private static final int zip(String archivePath, OutputStream os, Collection entryNames, Collection files, int level) throws IOException
    {
        if (os == null)
        {
            throw new NullPointerException("Zip failed : no archive");
        }
        if (entryNames == null || entryNames.size() == 0)
        {
            throw new NullPointerException("Zip failed : no entries");
        }
        if (files == null || files.size() == 0)
        {
            throw new NullPointerException("Zip failed : no file");
        }
        if (entryNames.size() != files.size())
        {
            throw new NullPointerException("Zip failed : each file must have an associated entry");
        }
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(os));
        // Any level outside 0..9 silently falls back to the default of 7 instead of failing in
        // setLevel.
        if (level < 0 || level > 9)
        {
            level = DEFAULT_COMPRESSION;
        }
        zos.setLevel(level);
        // These are copies because addSubFiles grows them; the caller's collections are only read.
        List localNames = new ArrayList(entryNames);
        List localFiles = new ArrayList(files);
        // ---- sub files of directories are added only once, by canonical path.
        StringArrayList seen = new StringArrayList();
        Iterator filesIt = files.iterator();
        while (filesIt.hasNext())
        {
            File file = (File) filesIt.next();
            // Directory contents are appended after the caller's own entries, so localNames and
            // localFiles stay the same length and index i pairs each name with its file.
            addSubFiles(file,localNames,localFiles,seen);
        }
        try
        {
            byte[] buf = new byte[8192];
            for (int i = 0; i < localFiles.size(); i++)
            {
                File file = (File) localFiles.get(i);
                if (archivePath != null)
                {
                    if (archivePath.equals(file.getCanonicalPath()))
                    {
                        // the archive itself is skipped.
                        continue;
                    }
                }
                String name = (String) localNames.get(i);
                // file separator hack (in case file came from a Windows environment):
                name = name.replace(File.separatorChar,SEPARATOR_CHARACTER);
                ZipEntry entry = null;
                if (file.isDirectory())
                {
                    // A trailing '/' is what makes ZipEntry.isDirectory() true when the archive is
                    // read back.
                    if (!name.endsWith(SEPARATOR))
                    {
                        name += '/';
                    }
                    // entry size, sizes and time must be set for directories.
                    entry = new ZipEntry(name);
                    entry.setTime(file.lastModified());
                    entry.setSize(0L);
                    entry.setCompressedSize(0L);
                    zos.putNextEntry(entry);
                }
                else
                {
                    entry = new ZipEntry(name);
                    entry.setTime(file.lastModified());
                    zos.putNextEntry(entry);
                    BufferedInputStream fis = null;
                    try
                    {
                        fis = new BufferedInputStream(new FileInputStream(file));
                    }
                    catch (IOException e)
                    {
                        // A file that cannot be read (access denied, locked) fails the archive.
                        e.printStackTrace();
                        throw e;
                    }
                    try
                    {
                        int len;
                        while ((len = fis.read(buf)) != -1)
                        {
                            zos.write(buf,0,len);
                        }
                    }
                    finally
                    {
                        fis.close();
                    }
                    zos.closeEntry();
                    zos.flush();
                }
                printDeflationMessage(entry);
            }
        }
        finally
        {
            if (zos != null)
            {
                // just finalize the archive, let the caller close the stream.
                zos.finish();
                zos.flush();
            }
        }
        // The count includes entries found by walking directories, so it can exceed the number of
        // files passed in.
        return localNames.size();
    }

    /**
     * Unzips a zip archive to the specified output folder.
     * 
     * @param archive
     *            the archive file.
     * @param outputDir
     *            the output directory.
     * @param entryNames
     *            names of the entries to extract.
     */
    public static final File[] unzip(File archive, File outputDir, String[] entryNames) throws IOException
    {
        return unzip(archive,outputDir,entryNames,false,true);
    }

    /**
     * Unzips a zip archive to the specified output folder.
     * 
     * @param archive
     *            the archive file.
     * @param outputDir
     *            the output directory.
     * @param entryNames
     *            names of the entries to extract.
     * @param restoreTimestamp
     *            set to true to set the timestamp of the extracted files to the timestamp found in
     *            the archive.
     * @param overwriteFiles
     *            set to true to overwite existing files.
     */
    public static final File[] unzip(File archive, File outputDir, String[] entryNames, boolean restoreTimestamp, boolean overwriteFiles)
            throws IOException
    {
        if (archive == null || archive.isFile() == false)
        {
            throw new FileNotFoundException(String.valueOf(archive));
        }
        if (outputDir == null || outputDir.isFile())
        {
            throw new NullPointerException("Zip failed : no output directory");
        }
        List namesList = Arrays.asList(entryNames);
        Collection files = unzip(archive,outputDir,namesList,restoreTimestamp,overwriteFiles);
        return (File[]) files.toArray(new File[files.size()]);
    }

    /**
     * Unzips a zip archive to the specified output folder.
     * 
     * @param archive
     *            the archive file.
     * @param outputDir
     *            the output directory.
     * @return the files unzipped to the output directory.
     */
    public static final Collection unzip(File archive, File outputDir) throws IOException
    {
        return unzip(archive,outputDir,(Collection) null);
    }

    /**
     * Unzips a zip archive to the specified output folder.
     * 
     * @param archive
     *            the archive file.
     * @param outputDir
     *            the output directory.
     * @param entryNames
     *            names of the entries to extract, or null for all entries in the archive.
     * @return the files unzipped to the output directory.
     */
    public static final Collection unzip(File archive, File outputDir, Collection entryNames) throws IOException
    {
        return unzip(archive,outputDir,entryNames,false,true);
    }

    /**
     * Unzips a zip archive to the specified output folder.
     * 
     * @param archive
     *            the archive file.
     * @param outputDir
     *            the output directory.
     * @param entryNames
     *            names of the entries to extract, or null for all entries in the archive.
     * @param restoreTimestamp
     *            set to true to set the timestamp of the extracted files to the timestamp found in
     *            the archive.
     * @param overwriteFiles
     *            set to true to overwite existing files.
     * @return the files unzipped to the output directory.
     */
    public static final Collection unzip(File archive, File outputDir, Collection entryNames, boolean restoreTimestamp, boolean overwriteFiles)
            throws IOException
    {
        InputStream is = new FileInputStream(archive);
        Collection rc = null;
        try
        {
            rc = unzip(is,outputDir,entryNames,restoreTimestamp,overwriteFiles);
        }
        finally
        {
            is.close();
        }
        return rc;
    }

    /**
     * Unzips a zip archive from an input stream to the specified output folder.
     * 
     * @param is
     *            the archive input stream.
     * @param outputDir
     *            the output directory.
     * @param entryNames
     *            names of the entries to extract, or null for all entries in the archive.
     * @return the files unzipped to the output directory.
     */
    public static final Collection unzip(InputStream is, File outputDir, Collection entryNames) throws IOException
    {
        return unzip(is,outputDir,entryNames,false,true);
    }

    /**
     * Unzips a zip archive from an input stream to the specified output folder.
     * 
     * @param is
     *            the archive input stream.
     * @param outputDir
     *            the output directory.
     * @param entryNames
     *            names of the entries to extract, or null for all entries in the archive.
     * @param restoreTimestamp
     *            set to true to set the timestamp of the extracted files to the (arvhive) entry
     *            file timestamp.
     * @param overwriteFiles
     *            set to true to overwite existing files.
     * @return the files unzipped to the output directory.
     */
    public static final Collection unzip(InputStream is, File outputDir, Collection entryNames, boolean restoreTimestamp, boolean overwriteFiles)
            throws IOException
    {
        ArrayList files = new ArrayList();
        ArrayList localNames = null;
        if (entryNames != null && entryNames.size() != 0)
        {
            localNames = new ArrayList(entryNames);
            Collections.sort(localNames);
        }
        ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(is));
        ZipEntry entry = null;
        byte[] buf = new byte[8192];
        // A null output directory means the current directory. new File(null, name) resolves
        // against that same directory, so the containment check and the write agree.
        String outputPath = (outputDir != null ? outputDir : new File("")).getCanonicalPath();
        while ((entry = zipIn.getNextEntry()) != null)
        {
            String name = entry.getName();
            if (localNames != null)
            {
                // binarySearch only gives correct answers on a sorted list, which is why
                // localNames was sorted above; a name must match the stored entry name exactly,
                // with '/' separators, to be extracted.
                if (Collections.binarySearch(localNames,name) < 0)
                {
                    continue;
                }
            }
            name = name.replace(SEPARATOR_CHARACTER,File.separatorChar);
            File file = new File(outputDir,name);
            // The check runs before any delete or write, so an entry that resolves outside the
            // output directory stops the whole extraction with nothing written for it; entries
            // already extracted stay on disk.
            if (isWithinDirectory(outputPath,file) == false)
            {
                throw new IOException("Entry is outside of the output directory: " + entry.getName());
            }
            // With overwrite off, an existing entry of the same kind is kept; one of the other
            // kind is replaced.
            if (overwriteFiles == false && file.exists())
            {
                // Don't skip files solely because they exist; if the existing entry is a file
                // while the extracted entry is a directory, or vice-versa, the existing entry
                // needs to be removed.
                if (file.isDirectory() == entry.isDirectory())
                {
                    if (DEBUG)
                    {
                        System.out.println("skipping existing entry: " + file.getAbsolutePath());
                    }
                    continue;
                }
                // ---- this means one is a directory while the other is a file. 
                //      delete the existing entry.
            }
            // An existing non-empty file is removed first so a leftover file does not stay where a
            // directory has to be created.
            if (file.length() > 0)
            {
                file.delete();
            }
            files.add(file);
            if (entry.isDirectory())
            {
                file.mkdirs();
                if (DEBUG)
                {
                    System.out.println("created: " + name);
                }
            }
            else
            {
                File parent = file.getParentFile();
                if (parent != null && parent.isDirectory() == false)
                {
                    parent.mkdirs();
                }
                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                try
                {
                    int len;
                    while ((len = zipIn.read(buf)) != -1)
                    {
                        out.write(buf,0,len);
                    }
                }
                finally
                {
                    out.close();
                }
                long lastModified = entry.getTime();
                // getTime returns -1 when the entry carries no time, so the file then keeps the
                // time of its extraction.
                if (restoreTimestamp && lastModified != -1) // -1 means never set in entry.
                {
                    file.setLastModified(lastModified);
                }
                if (DEBUG)
                {
                    System.out.println("extracted: " + name);
                }
            }
        }
        return files;
    }

    /**
     * Tests all entries in an archive for any errors.
     * 
     * @param archive
     *            the archive file.
     * @return the names of all entries in the archive.
     */
    public static final Collection test(File archive) throws IOException
    {
        Collection rc = null;
        // The signature check runs first so a non-zip file fails with a clear message instead of
        // yielding an empty list.
        if (isZipFile(archive))
        {
            InputStream is = new FileInputStream(archive);
            try
            {
                rc = test(is);
            }
            finally
            {
                is.close();
            }
            return rc;
        }
        else
        {
            throw new IOException("Not a valid ZIP archive! " + archive.getAbsolutePath());
        }
    }

    /**
     * Tests all entries in an archive for any errors.
     * 
     * @param is
     *            the archive input stream.
     * @return the names of all entries in the archive.
     */
    public static final Collection test(InputStream is) throws IOException
    {
        ArrayList files = new ArrayList();
        ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(is));
        ZipEntry entry = null;
        byte[] buf = new byte[8192];
        while ((entry = zipIn.getNextEntry()) != null)
        {
            String name = entry.getName();
            // Names are normalized only for the returned list; directory entries are not listed at
            // all.
            name = FileUtils.normalizePath(name);
            if (entry.isDirectory())
            {
                continue;
            }
            if (DEBUG)
            {
                System.out.println("testing: " + name);
            }
            files.add(name);
            // must read the entire file to make sure it is ok.
            long size = 0;
            int len;
            while ((len = zipIn.read(buf)) != -1)
            {
                size += len;
            }
            if (DEBUG)
            {
                System.out.println("tested: " + name + " size " + size);
            }
        }
        return files;
    }

    /**
     * Tests a file for a zip archive.
     * 
     * @param file
     *            the file to test.
     * @return true if the file is a zip archive, false otherwise.
     */
    public static boolean isZipFile(File file)
    {
        boolean rc = false;
        int magic = 0;
        DataInputStream dis = null;
        try
        {
            dis = new DataInputStream(new FileInputStream(file));
            // readInt reads the first four bytes big-endian; a file shorter than four bytes throws
            // EOFException and counts as not a zip.
            magic = dis.readInt();
            if (magic == ZIP_MAGIC)
            {
                rc = true;
            }
        }
        catch (IOException ex)
        {
            rc = false;
        }
        finally
        {
            if (dis != null)
            {
                try
                {
                    dis.close();
                }
                catch (IOException ex)
                {
                }
            }
        }
        return rc;
    }

    private static final void doZip(File archive, String[] args) throws IOException
    {
        int level = DEFAULT_COMPRESSION;
        // Digits are tried from 0 upward and the first one found wins, so "c90" gives level 0, not
        // 9; with no digit the default of 7 stays.
        if (args[0].indexOf('0') >= 0)
        {
            level = 0;
        }
        else if (args[0].indexOf('1') >= 0)
        {
            level = 1;
        }
        else if (args[0].indexOf('2') >= 0)
        {
            level = 2;
        }
        else if (args[0].indexOf('3') >= 0)
        {
            level = 3;
        }
        else if (args[0].indexOf('4') >= 0)
        {
            level = 4;
        }
        else if (args[0].indexOf('5') >= 0)
        {
            level = 5;
        }
        else if (args[0].indexOf('6') >= 0)
        {
            level = 6;
        }
        else if (args[0].indexOf('7') >= 0)
        {
            level = 7;
        }
        else if (args[0].indexOf('8') >= 0)
        {
            level = 8;
        }
        else if (args[0].indexOf('9') >= 0)
        {
            level = 9;
        }
        ArrayList entryNames = new ArrayList();
        ArrayList files = new ArrayList();
        for (int i = 2; i < args.length; i++) // skip the first two args: options and archive.
        {
            String arg = args[i];
            if ("-C".equals(arg))
            {
                // ---- next arg must be a directory (where the file lives to add).
                i += 1;
                if (i >= args.length)
                {
                    usage("-C option requires a directory name");
                }
                // Each -C takes a directory and then one file; the entry name is the file's path
                // relative to that directory.
                File baseDir = new File(args[i]).getAbsoluteFile();
                if (baseDir.isDirectory() == false)
                {
                    usage("-C option requires a directory name");
                }
                i += 1;
                if (i >= args.length)
                {
                    usage("-C option requires a file");
                }
                File file = new File(baseDir,args[i]);
                if (file.exists() == false)
                {
                    System.err.println(file + " does not exist");
                }
                else
                {
                    String name = stripBasePath(baseDir,file);
                    // A name already listed is skipped so the archive never holds two entries with
                    // the same name.
                    if (entryNames.contains(name) == false)
                    {
                        entryNames.add(name);
                        files.add(file);
                    }
                }
            }
            else
            {
                // ---- add the path, sans root, as the entry name.
                File file = new File(arg);
                if (file.exists() == false)
                {
                    System.err.println(file + " does not exist");
                }
                else
                {
                    String name = null;
                    if (file.isAbsolute())
                    {
                        name = stripRootPath(file);
                    }
                    else
                    {
                        name = file.getPath();
                    }
                    if (entryNames.contains(name) == false)
                    {
                        entryNames.add(name);
                        files.add(file);
                    }
                }
            }
        }
        zip(archive,entryNames,files,level);
    }

    private static final void doUnZip(File archive, String[] args) throws IOException
    {
        ArrayList entryNames = new ArrayList();
        ArrayList files = new ArrayList();
        boolean restoreTimestamp = true;
        boolean overwriteFiles = true;
        // The test is "> 0", not ">= 0", so the letter only counts after the leading operation
        // character, e.g. "xn" or "xun".
        if (args[0].indexOf("n") > 0) // -xn option. ignore timestamp.
        {
            restoreTimestamp = false;
        }
        if (args[0].indexOf("u") > 0) // -xu option. update (do not overwrite)
        {
            overwriteFiles = false;
        }
        for (int i = 2; i < args.length; i++) // skip the first two args: options and archive file.
        {
            String arg = args[i];
            if ("-C".equals(arg))
            {
                usage(null);
            }
            else
            {
                File file = new File(arg);
                String name = null;
                if (file.isAbsolute())
                {
                    name = stripRootPath(file);
                }
                else
                {
                    name = file.getPath();
                }
                if (entryNames.contains(name) == false)
                {
                    entryNames.add(name);
                    files.add(file);
                }
            }
        }
        // Extraction always goes to the current directory; an empty name list means every entry is
        // extracted.
        unzip(archive,FileUtils.CURRENT_DIRECTORY,entryNames,restoreTimestamp,overwriteFiles); // ---- output to current directory (.);
    }

    private static final void doTest(File archive, String[] args) throws IOException
    {
        Collection files = test(archive);
        System.out.println("Tested archive " + archive.getAbsolutePath() + " containing " + files.size() + " entries(s)");
    }

    public static final void main(String[] args) throws IOException
    {
        if (args.length < 2) // archive is required
        {
            usage(null);
        }
        String op = args[0];
        File archive = new File(args[1]);
        DEBUG = true;
        // The operation letter must be the first character; anything after it is read as options
        // by the handlers.
        if (op.indexOf('c') == 0) // create
        {
            doZip(archive,args);
        }
        else if (op.indexOf('x') == 0) // unzip
        {
            doUnZip(archive,args);
        }
        else if (op.indexOf('t') == 0) // test
        {
            doTest(archive,args);
        }
        else
        // unknown arg
        {
            usage("Unknown option : " + op);
        }
        System.out.println();
    }

    /**
     * Removes the base path from the file path. e.g. strip /foo/bar from /foo/bar/glue/gee to keep
     * glue/gee
     * 
     * @param baseDir
     *            the base path to remove.
     * @param file
     *            the file to strip the path from.
     * @return the file relative to the base path directory.
     */
    public static final String stripBasePath(File baseDir, File file)
    {
        String basePath = baseDir.getAbsolutePath();
        String filePath = file.getAbsolutePath();
        int index = filePath.indexOf(basePath + File.separator);
        String path = null;
        if (index != -1)
        {
            // The extra 1 skips the separator: base "/foo/bar" and file "/foo/bar/glue/gee" give
            // "glue/gee". A file outside the base keeps its full absolute path.
            path = filePath.substring(index + basePath.length() + 1);
        }
        else
        {
            path = filePath;
        }
        return path;
    }

    /**
     * Removes the root path (if any) from the file. e.g. remove '/' from '/gee/glue'.
     * 
     * @param file
     *            the file to remove the root directory path from.
     * @return the file with the root directory path removed.
     */
    private static final String stripRootPath(File file)
    {
        String absolutePath = file.getAbsolutePath();
        for (int i = 0; i < ROOTS.length; i++)
        {
            File root = ROOTS[i];
            String rootPath = root.getAbsolutePath();
            int index = absolutePath.indexOf(rootPath);
            if (index != -1)
            {
                // The first root found in the path is cut off with everything before it, so
                // "/gee/glue" becomes "gee/glue" and "C:\a\b" becomes "a\b".
                String path = absolutePath.substring(index + rootPath.length());
                return path;
            }
        }
        return absolutePath; // ---- no root path to strip
    }

    /**
     * Returns a zip file entry for the file.
     * 
     * @param f
     *            the file to get the entry name for.
     * @return the entry name for this file, sans the root path (e.g. 'C:\').
     */
    private static final String getEntryName(File f)
    {
        String name;
        if (f.isAbsolute())
        {
            name = stripRootPath(f);
        }
        else
        {
            // A relative path is used as is, so the entry keeps its folders, e.g. "foo/bar" after
            // separator replacement.
            name = f.getPath(); // can be relative, e.g. "foo\bar" etc.
        }
        return name;
    }

    /**
     * Adds sub files (directory recursion) to the lists of names and files. Must be careful to
     * avoid infinite recursions.
     * 
     * @param file
     *            the parent file.
     * @param names
     *            list of files names (this is the name used to create the zip entries).
     * @param files
     *            list of files to add as zip entries.
     * @param seen
     *            history of all canonical paths.
     */
    private static final void addSubFiles(File file, List names, List files, StringList seen) throws IOException
    {
        // When the starting file is the current directory, its children are not walked either.
        String currentDirPath = FileUtils.CURRENT_DIRECTORY.getCanonicalPath();
        if (currentDirPath.equals(file.getCanonicalPath()))
        {
            // ---- The current directory must not be added.
            return;
        }
        File[] subFiles = file.listFiles();
        // listFiles gives null for a plain file or an unreadable directory, which ends the
        // recursion there.
        if (subFiles == null)
        {
            return;
        }
        for (int i = 0; i < subFiles.length; i++)
        {
            File f = subFiles[i];
            String name = getEntryName(f);
            // ---- filter duplicates
            //		Duplicate entries can cause file overwriting problems when inflating
            //		the archive.
            String path = f.getCanonicalPath();
            // The seen set holds canonical paths, so a directory reached again through a link or
            // another spelling is listed once and the recursion cannot loop; the current directory
            // is never listed, even when reached as a subfolder.
            if (seen.contains(path) == false && currentDirPath.equals(f.getCanonicalPath()) == false)
            {
                names.add(name);
                files.add(f);
                seen.add(path);
                if (f.isDirectory())
                {
                    addSubFiles(f,names,files,seen);
                }
            }
        }
    }

    /**
     * Tests whether a file resolves to a location inside the given directory.
     * 
     * @param dirPath
     *            the canonical path of the directory.
     * @param file
     *            the file to test.
     * @return true if the file lies within the directory.
     */
    private static final boolean isWithinDirectory(String dirPath, File file) throws IOException
    {
        // The canonical path has ".." segments and links resolved, so an entry named "../x" or
        // "a/../../x" is judged by where it would really land.
        String filePath = file.getCanonicalPath();
        // Appending the separator makes a sibling such as "/out2/x" fail the prefix test for
        // "/out"; a root like "/" already ends with the separator, so nothing is added to it.
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.equals(dirPath) || filePath.startsWith(prefix);
    }

    private static final void printDeflationMessage(ZipEntry entry)
    {
        long size = entry.getSize();
        long compressedSize = entry.getCompressedSize();
        // For directories both sizes are 0, so the ratio is NaN and the int cast yields 0; the
        // sizes are read after closeEntry, which is when a deflated entry's sizes are known.
        double ratio = ((double) compressedSize) / size;
        // E.g. 1000 bytes in and 300 out gives ratio 0.3 and 70% deflated.
        int percentage = (int) (100 * (1 - ratio));
        if (DEBUG)
        {
            System.out.println("adding: " + entry 
                               + "(in = " + size + ")" 
                               + " (out= " + compressedSize + ")" 
                               + "(deflated " + percentage + "%)");
        }
    }

    /**
     * Prints program usage and exits. Use this method to print a command line usage message for
     * your command and stop the VM immediately.
     */
    public static final void usage(String msg)
    {
        System.err.println();
        System.err.println();
        System.err.println("java " + Zip.class.getName() + " {c[0-9]x} <archive-file> [-C dir] files ...");
        if (msg != null)
        {
            System.err.println();
            System.err.println("msg is : " + msg);
        }
        System.err.println();
        System.err.println();
        // The VM stops with status 0 even when usage reports an error.
        System.exit(0);
    }
}
