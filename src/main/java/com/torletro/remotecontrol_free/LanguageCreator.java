/*
 * Builds a localized on-disk copy of a web UI from the app's assets. The files reach a data
 * directory either as one archive, through copyAssets followed by uncompressAssets, or as a fixed
 * file list, through copyFile. Both copy methods return false without copying when their target
 * already exists, so the copy happens only once. loadFile reads a language's key=value table from
 * assets, and parseFile rewrites the listed script and scene files in place, replacing each
 * L("key") or L('key') marker with the key's value. parseFile reads files under the same root
 * copyFile fills, so copyFile must run first. The WebView is used only to reach the asset manager.
 */
package com.torletro.remotecontrol_free;

import android.content.res.AssetManager;
import android.webkit.WebView;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LanguageCreator {

	/**
	 * Must name every subfolder that filelist uses, because copyFile creates these folders before
	 * writing files and FileOutputStream does not create missing parent directories.
	 */
	private String[] folderlist = {"controllers","css","src","syslayer", "util", "views"};
	/**
	 * Paths relative to both the asset folder "Source/" and the destination root; entries without
	 * a folder go straight into the root.
	 */
	private String[] filelist = {"controllers/MediaControl-assistant.js",
								"controllers/FirstLaunch-assistant.js",
								"controllers/ModuleSelection-assistant.js",
								"controllers/PasswordChange.js",
								"controllers/RetryPage-assistant.js",
								"controllers/Scanning-assistant.js",
								"css/remotecontrol.css",
								"css/ModuleSelection.css",
								"default.css",
								"hufandroid.js",
								"index.html",
								"main.js",
								"prototype.js",
								"src/builder.js",
								"src/controls.js",
								"src/dragdrop.js",
								"src/effects.js",
								"src/scriptaculous.js",
								"src/slider.js",
								"src/sound.js",
								"src/unittest.js",
								"syslayer/sysSpark.js",
								"util/viewUtil.js",
								"views/FirstLaunch-scene.html",
								"views/MediaControl-scene.html",
								"views/ModuleSelection-scene.html",
								"views/PasswordChange-scene.html",
								"views/RetryPage-scene.html",
								"views/Scanning-scene.html"};
	/**
	 * A subset of filelist that parseFile rewrites, so each entry must already exist under the
	 * root.
	 */
	private String[] translatelist = {"controllers/MediaControl-assistant.js",
			"controllers/FirstLaunch-assistant.js",
			"controllers/ModuleSelection-assistant.js",
			"controllers/PasswordChange.js",
			"controllers/RetryPage-assistant.js",
			"controllers/Scanning-assistant.js",
			"views/FirstLaunch-scene.html",
			"views/MediaControl-scene.html",
			"views/ModuleSelection-scene.html",
			"views/PasswordChange-scene.html",
			"views/RetryPage-scene.html",
			"views/Scanning-scene.html"};
	
	/**
	 * Set again from the WebView's context by each method before use, so nothing depends on an
	 * earlier call.
	 */
	private AssetManager  mgr =null;
	/**
	 * Shared across loadFile calls, so loading several languages merges them into one table, and
	 * later values overwrite earlier ones for the same key.
	 */
	private Hashtable<String, String> localizaton = new Hashtable<String, String>();
	
	public boolean copyAssets(WebView webview, String filename, String datapath) throws IOException 
    {
        // The part before the first dot names a folder whose existence counts as already done: for
        // "pack.zip", the copy is skipped if datapath/pack exists.
        String[] strArray = filename.split("\\.");
        File dirfile = new File(datapath + "/" + strArray[0]);
        if(dirfile.exists()){
        	return false;
        }
		
        String newFileName = datapath + "/" + filename;
        byte[] buffer = new byte[10240];		
		int byteCount;
		mgr = webview.getContext().getAssets(); 
		InputStream in = mgr.open(filename);
		
		FileOutputStream fos = new FileOutputStream(newFileName);
		while ((byteCount = in.read(buffer)) > -1) { // 開始複製 
			fos.write(buffer, 0, byteCount); 
		}
		
		// Close the streams 
		in.close();
		fos.close();
        return true;
    }
	
	/**
	 * Extracts every archive entry under pathname and deletes the archive only once all entries
	 * are written; an IOException is printed and leaves the archive in place.
	 */
	public void uncompressAssets(String filename, String pathname){
		try
	    {
	      ZipFile zf = new ZipFile(filename);
	      Enumeration entries = zf.entries();
	      while (entries.hasMoreElements())
	      {
	        ZipEntry ze = (ZipEntry) entries.nextElement();
	        if (ze.isDirectory())
	        {
	          System.err.println("Extracting directory: " + ze.getName());
	          (new File(pathname + "/" + ze.getName())).mkdirs();
	        }
	        else
	        {          
	          System.err.println("Extracting file: " + ze.getName());
	          // copyInputStream closes both streams, so each entry's file is complete and released
	          // before the next entry is read.
	          copyInputStream(zf.getInputStream(ze),
	            new BufferedOutputStream(new FileOutputStream(pathname + "/" + ze.getName())));
	        }
	      }

	      zf.close();
	      
	      File zipfile = new File(filename);
	      zipfile.delete();
	    }
	    catch (IOException ioe)
	    {
	      System.err.println("Unhandled exception:");
	      ioe.printStackTrace();
	      return;
	    }
	}
	
	/**
	 * Copies until read returns -1 and then closes both streams; a zero-length read does not end
	 * the loop.
	 */
	public final static void copyInputStream(InputStream in, OutputStream out) throws IOException
	{
	    byte[] buffer = new byte[1024];
	    int len;

	    while((len = in.read(buffer)) >= 0)
	      out.write(buffer, 0, len);

	    in.close();
	    out.close();
	}
	
	/**
	 * Reads assets "Localization/<language>.txt" as UTF-8 and returns the shared table, not a
	 * copy.
	 */
	public Hashtable<String, String> loadFile(WebView webview, String language)throws IOException{
		mgr = webview.getContext().getAssets();
		String path = "Localization/"+language+".txt"; 
		InputStream in = mgr.open(path);
		BufferedReader bRead = new BufferedReader(new InputStreamReader(in, "UTF8"));
		String line = bRead.readLine();
		while (line != null) {
			// Lines containing a backslash and empty lines are skipped; every other line must
			// contain "=".
			if(line.indexOf("\\") <0 && !line.equalsIgnoreCase("")){
				int pos = line.indexOf("=");
				// The key is cut one character before "=" and then trimmed: "title = Hello" has
				// "=" at 6, so substring(0, 5) gives "title" and the value is "Hello".
				String key = line.substring(0, pos-1).trim();
				String value = line.substring(pos+1).trim();
				localizaton.put(key, value);			
			}
			line = bRead.readLine();
		}
		
		return localizaton;
	}
	
	/**
	 * The existence of the root folder itself is the already-copied check, so a partly copied root
	 * is never filled in later.
	 */
	public boolean copyFile(WebView webview, String filename)throws IOException {
		File dirfile = new File(filename);
		if(dirfile.exists()){
			return false;
		}        
	           
		byte[] buffer = new byte[10240];
		int byteCount;
		String srcfile, dstfile;
		   
		mgr = webview.getContext().getAssets();
		File dir = new File(filename);
		dir.mkdirs();
		  
		// Folders come first because each file below is opened directly at its destination path.
		for(int i=0; i < folderlist.length; i++){
			dstfile = filename + "/" + folderlist[i];
			File dstdir = new File(dstfile);
			dstdir.mkdirs();
		}
		  
		for(int i=0; i < filelist.length; i++){
			// Each source is read from the assets under "Source/" and written to the same relative
			// path under the root.
			srcfile = "Source/"+filelist[i];
			dstfile = filename + "/" + filelist[i];
			InputStream in = mgr.open(srcfile);
			FileOutputStream fos = new FileOutputStream(dstfile);
			while ((byteCount = in.read(buffer)) > -1) { //開始複製 
				fos.write(buffer, 0, byteCount); 
			}
		   
			// Close the streams 
			in.close();
			fos.close();
		}
		return true;
	}
	
	public void parseFile(Hashtable<String, String> lib, String filename)throws IOException
	{
		for(int i=0; i< translatelist.length; i++)
		{
			String path = filename+ "/" +translatelist[i];
			System.out.println(path);
			// Translated lines go to a .tmp file beside the original; afterwards the original is
			// deleted and the .tmp file takes its name.
			BufferedWriter writer = new BufferedWriter(new FileWriter(path+".tmp"));
			File htmlF = new File(path);
			FileInputStream in = null;
			try {
				in = new FileInputStream(htmlF); 
				BufferedReader bRead = new BufferedReader(new InputStreamReader(in, "UTF8"));
				String line = bRead.readLine();
				while (line != null) 
				{
					String new_line = translateLine(lib, line);
					writer.write(new_line);
					writer.newLine();
					line = bRead.readLine();   
				}
			} finally {
				if(in != null)
					in.close();
				writer.close();
			}
			htmlF.delete();
			File rename = new File(path+".tmp");
			rename.renameTo(new File(path));
		}
	}

	private String translateLine(Hashtable<String, String> lib, String line)
	{
		String result = "";
		int start = getNextStartToken(line);
		if(start != -1)
		{
			String pre = line.substring(0, start);
			String new_line = line.substring(start);
			int end = getNextEndToken(new_line);
			// Characters 0 to 2 are the marker L(" or L(', so the key runs from 3 up to the
			// closing quote: in x = L("Hi") + 1;, new_line is L("Hi") + 1;, end is 5 and key is
			// "Hi".
			String key = new_line.substring(3, end);
			// Skipping end+2 drops the closing quote and parenthesis, leaving " + 1;", so the line
			// becomes "x = " + value + " + 1;".
			new_line = new_line.substring(end+2);
			result = lib.get(key);
			new_line = pre + result + new_line;
			// Recursion handles further markers on the same line; it also rescans the inserted
			// value, so a value that contains a marker is translated as well.
			result = translateLine(lib, new_line);
		}else
		{
			result = line;
		}
		return result;
	}
	
	private int getNextStartToken(String line)
	{
		// The double-quoted marker is searched across the whole line first, so on a line with both
		// kinds, a double-quoted marker is handled before an earlier single-quoted one.
		int start = line.indexOf("L(\"");
		if(start == -1)
			start = line.indexOf("L('");
		return start;
	}
	
	private int getNextEndToken(String line)
	{
		// the line starts with the marker, so a single-quoted one ends at its own quote
		int end = line.startsWith("L('") ? -1 : line.indexOf("\")");
		// A double-quoted marker with no closing quote and parenthesis falls back to the first
		// "')" in the line.
		if(end == -1)
			end = line.indexOf("')");
		return end;
	}
}
