package com.torletro.spark.utilities;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The utilities to perform IO functions against files.
 *
 */
public class FileUtils {
    public final static String TAG = "FileUtils";
    
    public static final String DIR_SLASH = "/";
    private final static String TEMP_POSTFIX = ".tmp";
    
    /**
     * Returns at once and runs the save on a non-daemon thread, so the JVM waits for the write to
     * finish before exiting. An IOException is only printed, and the caller never learns whether
     * the save succeeded.
     */
    public static void saveStringToFileUsingThread(final Context context, final String filename, final String input) {
        
        Thread workerThread = new Thread(new Runnable() {
            public void run() {
                try {
                    saveStringToFile(context, filename, input);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        workerThread.setName("SaveStringToFile Thread");
        workerThread.setDaemon(false);
        workerThread.start();
    }

    /**
     * Writes a String to a file in an atomic fashion.
     * @param context   The application context; not used.
     * @param fileName  The name of the file to write to.
     * @param input     The string to write to the file.
     * @throws IOException Thrown when file operations fail.
     */
    public static void saveStringToFile(Context context, String fileName, String input) throws IOException {
        
        // The text goes to "<fileName>.tmp" first, and the old file is replaced only after that
        // write has completed. If the write throws, the existing destination is left untouched.
        Log.d(TAG, "[saveStringToFile] Start: " + fileName);
        File dstFile = new File(fileName);
        File tempFile = new File(fileName + TEMP_POSTFIX);
        
        //Clear out the old temp file.
        if (tempFile.exists()) {
            // A temp left by an interrupted save is thrown away. The destination, if present,
            // still holds the last complete save.
            tempFile.delete();
        }
        OutputStreamWriter outputStreamWriter = null;
        try
        {
            // UTF-8 is named explicitly so that loadStringFromFile, which decodes as UTF-8, reads
            // back the same text.
            outputStreamWriter = new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8");
            outputStreamWriter.write(input);
            outputStreamWriter.flush();
            
            //Once we know the file is saved in full, move the new file to the old one.
            if (dstFile.exists()) {
                // The destination is removed before the rename because File.renameTo can fail when
                // the target exists. Until the rename runs, only the .tmp copy exists, and
                // loadStringFromFile recovers from that state.
                dstFile.delete();
            }
            tempFile.renameTo(dstFile);
        }
        finally {
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        
        Log.d(TAG, "[saveStringToFile] End");
        
    }

    /**
     * Reads a String out of a file.
     * @param context       The application context; not used.
     * @param fileName      The name of the file read from.
     * @return              The contents of the file.
     */
    public static String loadStringFromFile(Context context, String fileName) {
        
        // Stays null when a read error occurs, so callers get null both for a missing file and for
        // an unreadable one. An empty file gives "".
        String retVal = null;
        StringBuilder outputBuffer = new StringBuilder();
        
        File checkFile = new File(fileName);
        // A missing file with a leftover temp means a save stopped before its rename. The temp is
        // promoted to the real name and read in its place. When neither file exists, null is
        // returned.
        if (!checkFile.exists()) {
            checkFile = new File(fileName + TEMP_POSTFIX);
            if (checkFile.exists()) {
                checkFile.renameTo(new File(fileName));
            }
            else {
                return null;
            }
        }
        
        
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));
            
            //Copy the chars from in to out
            char[] buf = new char[500];
            int len;
            
            //Read in the input stream.
            while ((len = reader.read(buf)) != -1) {
                outputBuffer.append(buf, 0, len);
            }
            retVal = outputBuffer.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return retVal;
    }
    
    /**
     * Appends a string to a file, creating a new file if needed.
     * This operation is not atomic, and cannot be assumed to be safe with regard to multithreading.
     * <b>Please</b> utilize a separate logging thread when attempting to write to a file quickly.
     * 
     * @param context   The application context; not used.
     * @param fileName  The name of the file to write to.
     * @param input     The string to write to the file.
     * @throws IOException Thrown when file operations fail.
     */
    public static void appendStringToFile(Context context, String fileName, String input) throws IOException {
        
        File dstFile = new File(fileName);
        
        // The true flag opens in append mode, which creates the file if it is absent.
        FileWriter writer = new FileWriter(dstFile, true);
        writer.append(input);
        writer.close();
    }
    
    /**
     * Creates a folder in the specified location.
     * Note, if the parent folder does not exist, a new one will be recursively created until reach the given folder.
     * If the folder already exists, no additional work will be performed.
     * 
     * @param location  The fully qualified path to the new folder.
     */
    public static void createDirectory(String location) {
        
        File dstFile = new File(location);
        
        if (!dstFile.exists()) {
            
            // Recursively create parent folder
            String parentDir = location.substring(0, location.lastIndexOf(DIR_SLASH));
            createDirectory(parentDir);
            
            // Creates the folder
            dstFile.mkdir();
        }
    }
    
    /**
     * Deletes the files under the specific folder and folder itself.
     * @param location  The specific folder.
     */
    public static void deleteDirectory(String location) {
        
        File targetFolder = new File(location);
        
        if (targetFolder.exists()) {
            deleteDirectory(targetFolder, true);
        }
    }
    
    /**
     * Deletes the files under the specific folder but folder itself.
     * @param location  The specific folder.
     */
    public static void deleteDirectorySubItems(String location) {
        
        File targetFolder = new File(location);
        
        if (targetFolder.exists()) {
            deleteDirectory(targetFolder, false);
        }
    }
    
    /**
     * Deletes a folder, including all files and subfolders.
     * @param folder The folder to be deleted.
     * @param delete Flag to indicate to delete source folder or not.
     */
    public static void deleteDirectory(File folder, boolean delete) {
        
        // listFiles returns null when folder is not a readable directory, so callers must pass an
        // existing directory.
        File[] files = folder.listFiles();
        
        for (int i = 0; i < files.length; i++) {
            
            // Subfolders are emptied before they are removed, because File.delete only removes
            // empty directories. Entries that are neither file nor directory are left in place.
            if (files[i].isDirectory()) {
                // Recursively delete a sub folder.
                deleteDirectory(files[i], true);
            }
            else if (files[i].isFile()) {
                // Delete the file
                files[i].delete();
            }
        }
        
        // With false, the folder survives but is emptied.
        if (delete) {
            // Delete the source folder
            folder.delete();
        }
    }
    
    /**
     * Checks if a file exists.
     * 
     * @param path      The full path to the file.
     * @return          <b>True</b> if the file exists.<br><b>False</b> if not.
     */
    public static boolean exists(final String path) {

        // A null path gives false instead of throwing.
        if (null==path) {
            return false;
        }
        
        final File file = new File(path);
        
        return file.exists();
    }
    
    /**
     * Deletes a file or folder from the file system.
     * 
     * @param path      The full path to the file.
     */
    public static void delete(final String path) {

        final File file = new File(path);
        
        if (file.exists()) {
            file.delete();
        }
    }
    
    /**
     * Moves the specific file to the another location.
     * If the source file/folder does not exists, this function will cause nothing happened.
     * If the destination file/folder already exists, the source file/folder will replace the destination file/folder
     * without warning.
     * 
     * @param srcLocation   The fully qualified path of the source file/folder
     * @param dstLocation   The fully qualified path of the destination location
     */
    public static void move(final String srcLocation, final String dstLocation) {
        
        final File srcFile = new File(srcLocation);
        final File dstFile = new File(dstLocation);
        
        try {
            // renameTo reports failure only through its boolean result, which is ignored here, so
            // a failed move is silent.
            srcFile.renameTo(dstFile);
        } catch (final SecurityException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Creates a new file.
     * 
     * @param location          The full path to the file.
     * 
     * @return                  <b>True</b> if the file created.<br><b>False</b> if not.
     */
    public static boolean createFile(final String location) {
        
        final File dstFile = new File(location);
        try {
            // createNewFile returns false when the file already exists. That case still returns
            // true here, so true only means that no exception occurred.
            dstFile.createNewFile();
            return true;
        } catch (final Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Returns the size of the specific file in bytes or -1 if not found
     * 
     * @param location          The full path to the file.
     * 
     * @return                  The size of the specific file in bytes or -1 if not found
     */
    public static long size(final String location) {
        
        final File file = new File(location);
        // -1 keeps a missing file distinct from an empty one, which reports 0.
        if (!file.exists()) {
            return -1;
        }
        return file.length();
    }
    
    /**
     * Gets the sub items of a folder in the file system.
     * 
     * @param context   The context of the application; not used.
     * @param path      The location of the folder
     * @param ext       The wildcard string for the extension with '@', represent any character, and '*', represent zero or more characters
     * @param startWith Items whose name contains this string are skipped
     * @param fromDate  Together with toDate: items modified before fromDate and after toDate are skipped.
     * @param toDate    Together with fromDate: items modified before fromDate and after toDate are skipped.
     * 
     * @return          The array of the files in the specific folder
     * 
     */
    public static String[] getDirectorySubItems(final Context context, final String path, final String ext, final String startWith, final long fromDate, final long toDate) {
        
        
        File file = new File(path);
        
        if (!file.exists()) {
            return null;
        }
        if (!file.isDirectory()) {
            return null;
        }
        
        // Only bare names are returned, not full paths.
        File[] files = file.listFiles();
        
        ArrayList<String> list = new ArrayList<String>();
        
        for (int i=0; i< files.length; i++) {
            
            // Despite the parameter name, any name containing startWith is skipped, not just names
            // that begin with it.
            if (null!=startWith && startWith.length()>0) {
                if (files[i].getName().contains(startWith)) {
                    continue;
                }
            }
            
            // The date filter applies only when both bounds are positive. An item is skipped
            // when it is older than fromDate or newer than toDate.
            if (fromDate>0 && toDate>0) {
                if (files[i].lastModified() < fromDate || files[i].lastModified() > toDate) {
                    continue;
                }
            }
            
            // The pattern is matched against the whole file name, not just its extension, e.g.
            // "*.mp4".
            if (wildCardStringMatcher(files[i].getName(), ext)) {
            
                list.add(files[i].getName());
            }
        }
        
        String[] result = new String[list.size()];
        for (int i=0; i<list.size(); i++) {
            result[i] = list.get(i);
        }
        
        return result;
    }
    
    /**
     * Simple wildcard string match function.
     * 
     * @param orgString         The original string.
     * @param wildCardString    The wildcard string for the extension with '@', represent any character, and '*', represent zero or more characters.
     * 
     * @return              Whether the wildcard string match.
     */
    private static boolean wildCardStringMatcher(final String orgString, final String wildCardString) {
        
        // special chars
        if (orgString.length()==0) {
            if (wildCardString.length()==0) {
                return true;
            }
            else if (wildCardString.charAt(0)=='*') {
                // Once the input is used up, leading '*' characters of the pattern are consumed
                // one by one. Any other pattern character left over means no match.
                return wildCardStringMatcher(orgString, wildCardString.substring(1));
            }
            else {
                return false;
            }
        }
        if (wildCardString.length()==0) {
            // Both arguments may carry '*', so leftover stars in the first argument are stripped
            // symmetrically. '@' is honoured only in the wildcard string.
            if (orgString.charAt(0)=='*') {
                return wildCardStringMatcher(orgString.substring(1), wildCardString);
            }
            else {
                return false;
            }
        }
        
        // compare chars
        if (wildCardString.charAt(0)=='@' || orgString.charAt(0)==wildCardString.charAt(0)) {
            return wildCardStringMatcher(orgString.substring(1), wildCardString.substring(1));
        }
        else if (orgString.charAt(0)=='*') {
            // substring(0) keeps the '*' in place. The two alternatives either retire the star
            // after one character or keep it for the next one.
            return   wildCardStringMatcher(orgString.substring(1), wildCardString.substring(1)) 
                  || wildCardStringMatcher(orgString.substring(0), wildCardString.substring(1));
        }
        else if (wildCardString.charAt(0)=='*') {
            // Each '*' branches into two recursive calls, so the cost can grow exponentially with
            // the number of stars and with name length.
            return   wildCardStringMatcher(orgString, wildCardString.substring(1))
                  || wildCardStringMatcher(orgString.substring(1), wildCardString.substring(0));
        }
        else {
            return false;
        }
    }
    
    /**
     * Unzips a file.
     * @param context       The application context; not used.
     * @param fileName      The name of the file to unzip.
     * @param targetLocation    The target folder to extract the data
     * @return              The last folder that has been created.
     */
    public static String unzip(final Context context, final String fileName, final String targetLocation) throws IOException {
        
        ZipInputStream zipInputStream = null;
        // Stays "" for an archive with no entries. Otherwise it holds the folder of the most
        // recent entry, not the deepest one.
        String lastFolder = "";
        try {
            zipInputStream = new ZipInputStream(new FileInputStream(fileName));
            ZipEntry entry = null;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                
                String outputPath = entry.getName();
                if (entry.isDirectory()) {
                    Log.d(TAG, "[unzip] " + outputPath + " is a directory.");
                    File dstFile = new File(targetLocation + File.separator + outputPath);
                    // Every entry is checked before anything is created on disk. A rejected entry
                    // aborts the whole extraction with an IOException, and entries already written
                    // stay on disk.
                    checkInsideTarget(dstFile, targetLocation);
                    // mkdir creates only the last level, so the parent of a directory entry must
                    // already exist. File entries use mkdirs below.
                    dstFile.mkdir();
                    lastFolder = dstFile.getAbsolutePath();
                }
                else {
                    Log.d(TAG, "[unzip] " + outputPath + " is a file.");

                    File dstFile = new File(targetLocation + File.separator + outputPath);
                    checkInsideTarget(dstFile, targetLocation);
                    
                    // Creates the folder for the dst file
                    File parentFolder = dstFile.getParentFile();
                    if (!parentFolder.exists()) {
                        parentFolder.mkdirs();
                    }
                    lastFolder = parentFolder.getAbsolutePath();
                    
                    // Creates the file.
                    dstFile.createNewFile();
                    FileOutputStream outputStream = new FileOutputStream(dstFile);

                    int bytesRead=0;
                    byte[] readBuffer = new byte[1024];
                    // The -1 here marks the end of the current entry, not of the archive, so each
                    // file receives only its own bytes. An existing file at the same path is
                    // overwritten.
                    while ((bytesRead = zipInputStream.read(readBuffer)) != -1) {
                        outputStream.write(readBuffer, 0, bytesRead);
                        outputStream.flush();
                    }
                    outputStream.close();
                }
            }
        }
        finally {
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return lastFolder;
    }
    
    /**
     * Rejects zip entries whose path would resolve outside of the target folder.
     */
    private static void checkInsideTarget(final File dstFile, final String targetLocation) throws IOException {
        // Canonical paths resolve ".." and symbolic links. The trailing separator stops a sibling
        // such as "/data/out2" from passing as a prefix match for "/data/out". The target folder
        // itself also fails this check.
        String targetPath = new File(targetLocation).getCanonicalPath() + File.separator;
        if (!dstFile.getCanonicalPath().startsWith(targetPath)) {
            throw new IOException("Zip entry is outside of the target folder: " + dstFile.getPath());
        }
    }
}
