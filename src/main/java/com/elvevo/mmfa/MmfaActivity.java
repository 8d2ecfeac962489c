/*
 * Bridges a Qt application to Android: lifecycle, key and permission events are passed to native
 * methods, and native code calls the public methods to share, open, save and copy files, set
 * brightness and request permissions. Each file request stores a local path in
 * file_open_save_tmp_file and starts a picker; onActivityResult later copies to or from that path,
 * and a later request replaces the path. Directory copies run on a CopyFilesTask thread that first
 * sizes the tree, then copies it, reporting progress and completion through native callbacks and
 * sharing error_message with the activity. Incoming view or share intents become local files or
 * commands in processIntent.
 */
package com.elvevo.mmfa;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import org.qtproject.qt.android.bindings.QtActivity;

public class MmfaActivity extends QtActivity

{
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		Log.d("TRACE", "+ onCreate");
		
		super.onCreate(savedInstanceState);
		
		// Created after super.onCreate and before any onPause or onResume, both of which call into
		// it without a null check.
		power_management = new PowerManagement(this);
	}
	
	/* **********************************************************************
	 * Activity Lifecycle Management.
	 * 
	 * We control the program lifecycle in QT. 
	 */
	@Override 
	public void onStart() 
	{	
		Log.d("TRACE", "+ onStart");
		
		super.onStart();
		
		// onNewIntent does not call setIntent, so getIntent() still returns the launching intent
		// here and its data is handled again on every start.
		processIntent (getIntent());
	}	
	
	@Override
	protected void onNewIntent (Intent intent)
	{	
		Log.d("TRACE", "+ onNewIntent");
		
		processIntent (intent);
	}
	
	@Override 
	protected void onPause()
	{
		Log.d("TRACE", "+ onPause");
		
		// Native code is told first, then the screen-on state changes, then the lock-screen flag
		// is set before super.onPause.
		onActivityPaused();

		// Switch to 'keep on but dim' when paused.
		power_management.onAppPaused();
		
		// Alerts?
		if (this.canShowWhenLocked())
			this.setShowWhenLocked(optionShowWhenLocked());
		
		super.onPause();
	}
		
	@Override
	protected void onResume()
	{
		super.onResume();
		
		Log.d("TRACE", "+ onResume");
		
		// Order after super.onResume: notify native code, restore the power state, then reapply
		// the full-screen choice read from native code.
		onActivityResumed();

		// Re-instate the last selected power state.
		power_management.onAppResumed();
		
		// Ensure that we are UI full screen if option selected.
		JavaUtils.SetFullScreenWithCutout(this, getFullScreenSetting());
	}
	
	@Override 
	protected void onStop()
	{
		Log.d("TRACE", "+ onStop");
		super.onStop();
	}
	
	@Override 
	protected void onDestroy()
	{
		Log.d("TRACE", "+ onDestroy");
		onActivityDestroyed();
		super.onDestroy();
	}

	public void quitApp()
	{
		// Finishes the activity and also removes its task from the recent tasks list.
		finishAndRemoveTask();
	}
	
	/* **********************************************************************
	* Start another activity
*/
	public void shareFile (String mimetype, String path)
	{
		// Recorded like the picker requests, but startActivity is used here, so no
		// onActivityResult follows for this share.
		file_open_save_tmp_file = path;

	    Intent sendIntent = new Intent();
	    sendIntent.setAction(Intent.ACTION_SEND);
	    // getUriForFile throws IllegalArgumentException if the path is not under a root configured
	    // for this provider authority.
	    sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.elvevo.mmfa.fileprovider", new File(path)));
	    sendIntent.setType(mimetype);
	    // Without this grant the receiving app could not open the content URI placed in
	    // EXTRA_STREAM.
	    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    startActivity(Intent.createChooser(sendIntent, null));
	}

	
	/* **********************************************************************
	 * Open file or files
	 * 
	 * When open file (or save file) returns we copy to and from the temp path:
*/
	static final int MYCODE_OPEN_FILE = 2039;	

	/**
	 * Local path shared between a request and its onActivityResult: file to fill or read for
	 * single files, directory for multiple files and tree copies.
	 */
	String file_open_save_tmp_file;
	
	public void openFile (String mimetype, String path)
	{
		// We will copy into this temporary location.
		file_open_save_tmp_file = path;
		
		// CATEGORY_OPENABLE limits choices to documents that can be opened as streams;
		// onActivityResult copies the pick into the stored path.
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(mimetype);
		
		startActivityForResult (intent, MYCODE_OPEN_FILE);
	}

	public void openMultiFile (String mimetype, String path)
	{
		// We will copy into this temporary location.
		file_open_save_tmp_file = path;
		
		// Uses the same request code as openFile; onActivityResult tells the cases apart by
		// getData being null and ClipData being present.
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		
		intent.setType(mimetype);
		
		startActivityForResult (intent, MYCODE_OPEN_FILE);
	}
	
	
	/* **********************************************************************
	 * Save file
	 * 
	 * We copy from the temp path in onActivityResult
*/
	static final int MYCODE_SAVE_FILE = 2037;
	
	public void saveFile (String mimetype, String path)
	{
		// We will copy from this temporary location.
		file_open_save_tmp_file = path;
		
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
	
		intent.setType(mimetype);

		// Suggests the temp file's name as the document title, e.g. a path ending in track.gpx
		// gives track.gpx.
		String filename = Uri.fromFile(new File(path)).getLastPathSegment();
		
		if (filename != null)
			intent.putExtra(Intent.EXTRA_TITLE, filename);
        
		// When the user picks a destination, onActivityResult copies the temp file there and then
		// deletes it.
		startActivityForResult (intent, MYCODE_SAVE_FILE);
	}

	
	/* **********************************************************************
	 * Copy QCTs into app
	 */
	
	static final int MYCODE_COPY_DIRECTORY_IN = 2038;

	public void CopyQctDirectoryIntoApp(String dest_dir)
	{
		// We will copy into this directory.
		file_open_save_tmp_file = dest_dir;

		// Ask where from
		startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), MYCODE_COPY_DIRECTORY_IN);
	}
	
	/* **********************************************************************
	 * Copy QCTs out of app
*/
	static final int MYCODE_COPY_DIRECTORY_OUT = 2040;
	
	public void CopyQctDirectoryOutOfApp(String source_dir)
	{
		// We will copy from this directory.
		file_open_save_tmp_file = source_dir;

		// Ask where to
		startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), MYCODE_COPY_DIRECTORY_OUT);
	}
	
	/* **********************************************************************
	*/
	static void Copy (InputStream in, OutputStream out) throws IOException 
	{
	    // Copies in 1 KB chunks until read returns -1, then closes both streams itself; an
	    // exception leaves them to the caller.
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	    
	    in.close();
	    out.close();
	}
	
	/* **********************************************************************
	*/
	static boolean nameHasExtension (String name, String ext)
	{
		// Case-insensitive suffix test. Example: name "Map.QCT", ext ".qct": offset is 7-4=3,
		// chars 3..6 ".QCT" lowercase to ".qct", so true. A name shorter than ext gives a negative
		// offset and false.
		int offset = name.length() - ext.length();
		
		if (offset < 0)
			return false;
		
		for (int i = 0; i < ext.length(); i++)
			if (Character.toLowerCase(ext.charAt(i)) != Character.toLowerCase(name.charAt(i + offset)))
				return false;
		
		return true;
	}
	
	/* **********************************************************************
	 * The map files that the folder copies take, and count, outside *.qc3 and redir folders.
*/
	static boolean isMapFile (String name)
	{
		// Each suffix is compared without regard to case, so "TILE.PNG" counts as a map file.
		return nameHasExtension(name, ".qct") ||
			   nameHasExtension(name, ".qc3") ||
			   nameHasExtension(name, ".mmi") ||
			   nameHasExtension(name, ".mmpkg") ||
			   nameHasExtension(name, ".png") ||
			   nameHasExtension(name, ".bmp") ||
			   nameHasExtension(name, ".svg") ||
			   nameHasExtension(name, ".txt");
	}
	
	/* **********************************************************************
*/
	
	static long GetSizeOfQctsInTree (DocumentFile fromDirectory) 
	{
		// Selects files with the same rules as CopyQctsInTree, so the sum is the total that
		// progress counts up to.
		String directory_name = fromDirectory.getName();
		
		// All files inside a QC3 subdirectory are copied.
		boolean copy_all = nameHasExtension(directory_name, ".qc3") || directory_name.equals("redir");
		
		long total_size = 0;
		
		for (DocumentFile file : fromDirectory.listFiles()) 
		{
			String name = file.getName();
			if (file.isDirectory())
				total_size += GetSizeOfQctsInTree (file);
			else if (copy_all || isMapFile(name))
				total_size += file.length();
		}
		
		return total_size;
	}
	
	/* **********************************************************************
*/
	@Override
	protected void onActivityResult (int request_code, int result_code, Intent this_intent)
	{
		// A cancelled picker or a missing intent is reported as not ok with no error text.
		if ((result_code == RESULT_OK) && (this_intent != null))
		{
			// Cleared so the report below carries only this request's failure.
			error_message = null;
			// Copy the file.
			switch (request_code)
			{
				case MYCODE_SAVE_FILE:
					Uri destinationFileUrl = this_intent.getData();
					try
					{
						// Opened for writing through the content resolver because the destination
						// is a document URI, not a file path.
						ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(destinationFileUrl, "w");
				        FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());
				        
				        FileInputStream in = new FileInputStream (new File(file_open_save_tmp_file));
				        
				        Copy (in, out);
				        out.close();  
				        in.close();
				        pfd.close();
				        
				        (new File(file_open_save_tmp_file)).delete();
					}
					catch (Exception e)
					{	
						error_message = e.toString();
						e.printStackTrace();
					}
					
					// ok is true even when copying failed; a failure shows only as a non-null
					// error_message.
					onActivityResultProcessed (true, request_code, error_message);
					break;

				case MYCODE_OPEN_FILE:
					// A single pick returns its URI in getData; with EXTRA_ALLOW_MULTIPLE several
					// picks come back in ClipData and getData is null.
					Uri fileuri = this_intent.getData();
					
					if (fileuri != null)
					{	
						try
						{
							ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(fileuri, "r");
					        FileInputStream in = new FileInputStream(pfd.getFileDescriptor());
					        
					        File outfile = new File(file_open_save_tmp_file);
					        // Replaces any existing file at the stored path.
					        FileOutputStream out = new FileOutputStream (outfile);
					        
					        Copy (in, out);
					        in.close();           
					        out.close();           
					        pfd.close();
						}
						catch (Exception e)
						{
							error_message = e.toString();
							e.printStackTrace();
						}
					}
					else
					{
						// It could be multiple files, we save in a sub dir of the tmp_file.
						try
						{
							// A null ClipData copies nothing and reports no error.
							ClipData clipData = this_intent.getClipData();
							
							if (clipData != null)
							{
								File outdirfile = new File(file_open_save_tmp_file);
								outdirfile.mkdirs();
								
								for (int i = 0; i< clipData.getItemCount(); i++) 
								{
									Uri infileuri = clipData.getItemAt(i).getUri();
									
									if (infileuri != null)
									{
										ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(infileuri, "r");
								        FileInputStream in = new FileInputStream(pfd.getFileDescriptor());
								        
								        // Keep the file names separate
								        File outfile = new File (outdirfile, String.valueOf(i));
								        
								        FileOutputStream out = new FileOutputStream (outfile);
								        
								        Copy (in, out);
								        in.close();           
								        out.close();           
								        pfd.close();
									}
								}
							}
						}
						catch (Exception e)
						{
							error_message = e.toString();
							e.printStackTrace();
						}
					
					}
					onActivityResultProcessed (true, request_code, error_message);
					break;

				case MYCODE_COPY_DIRECTORY_IN:	// fall through
				case MYCODE_COPY_DIRECTORY_OUT:
    	        	// Stored so the background thread reports progress and completion under this
    	        	// request id.
    	        	copy_directory_request_code = request_code;
    	              
    	            DocumentFile fromTreeUri, docdir;
    	           
    	            fromTreeUri = DocumentFile.fromTreeUri (this, this_intent.getData());
    				// Wraps the local directory so both sides of the copy are DocumentFiles; its
    				// children have file URIs whose getPath gives real paths.
    				docdir = DocumentFile.fromFile (new File(file_open_save_tmp_file));
    	             
    	            // Nothing is reported here; the thread calls onActivityResultProcessed when it
    	            // finishes.
    	            if (request_code == MYCODE_COPY_DIRECTORY_IN)
    	            	new CopyFilesTask(fromTreeUri, docdir, true).start(); 
    	            else
    	            	new CopyFilesTask(docdir, fromTreeUri, false).start(); 
    	            
    	            break;   
			}
		}	
		else
			onActivityResultProcessed (false, request_code, null);
	}
	
	/**
	 * One thread per directory copy. run sizes the tree, then copies it; cancelled and the
	 * progress counters are touched only from this thread.
	 */
	private class CopyFilesTask extends Thread 
	{
		DocumentFile fromDir;
		DocumentFile toDir;
		boolean copyIntoApp;
		long total_size = 0;
		/**
		 * The single 128 KB buffer is filled by readCatchInterrupt and emptied by writeRetry,
		 * which takes only a byte count.
		 */
		byte[] buffer = new byte[128 * 1024];
		boolean cancelled = false;

		CopyFilesTask(DocumentFile fromDir, DocumentFile toDir, boolean copyIntoApp) 
		{
			setName("CopyFilesTask");
			// Being a daemon, the thread does not keep the process's VM alive.
			setDaemon(true);

			this.fromDir = fromDir;
			this.toDir = toDir;
			this.copyIntoApp = copyIntoApp;
		}
		
		/**
		 * Returns -1 at end of file, otherwise the bytes read; on InterruptedIOException it
		 * returns bytesTransferred, which may be 0, and the caller then just reads again.
		 */
		int readCatchInterrupt(FileInputStream input) throws IOException
		{
			int num_read;
			try
			{
				num_read = input.read(buffer);			// Not sure if partial interrupt ever reports.
			}
			catch (InterruptedIOException ex)
			{
				num_read = ex.bytesTransferred;
			}
			
			return num_read;
		}
		
		/**
		 * Canonical paths resolve ".." and links. Example: dir /data/app/maps, name "../x" gives
		 * /data/app/x, which does not start with "/data/app/maps/", so false. Adding the separator
		 * stops a sibling such as /data/app/maps2 from matching. A null name gives false.
		 */
		private boolean staysInside(File dir, String name) throws IOException
		{
			if (name == null)
				return false;
			String base = dir.getCanonicalPath();
			String path = new File(dir, name).getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}
		
		/**
		 * Tries the whole chunk up to five times; the fifth InterruptedIOException is rethrown to
		 * the copy loop's handler.
		 */
		void writeRetry(FileOutputStream output, int num_to_write) throws IOException
		{
			int retry_count = 0;

			while (num_to_write > 0)
			{
				retry_count++;
				try
				{
					output.write(buffer, 0, num_to_write);
					num_to_write = 0;				// Write only reports if complete write is done.
				}
				catch (InterruptedIOException ex)
				{
					if (retry_count == 5)
						throw ex;
				}
			}
		}
		
	    // Recurses in to copy any qct file in the directories into the destination directory.
	    // We copy the directory structure. 
	    // Note that recursion happens in a separate thread so we can handle shit slow copy (on memory sticks and such).
		long CopyQctsInTree (DocumentFile fromDirectory, DocumentFile toDirectory, long total_copied) throws IOException
		{
			// The running total is passed into each recursive call and returned, so progress keeps
			// counting across the whole tree.
			String directory_name = fromDirectory.getName();
			
			// All files inside a QC3 subdirectory are copied.
			boolean copy_all = nameHasExtension(directory_name, ".qc3") || directory_name.equals("redir");
			
			for (DocumentFile file : fromDirectory.listFiles()) 
				{
					String name = file.getName();
		
					DocumentFile docFile;
					// A nested call that failed has set error_message before returning, so this
					// stops the parent loops as well.
					if (MmfaActivity.this.error_message != null)
						break;
					
					// Only into-app copies are checked, as only then is the destination a local
					// directory; entries whose name would land outside it are skipped.
					if (copyIntoApp && !staysInside(new File(toDirectory.getUri().getPath()), name))
						continue;
					
					long written = 0;
					
					if (file.isDirectory())
					{
						// createDirectory returns null on failure, which ends this level of the
						// copy with an error message.
						docFile = toDirectory.createDirectory(name);
						if (docFile == null)
						{
							MmfaActivity.this.error_message = "Failed to create directory. The storage device is probably full.\n" + name;
							return total_copied;
						}
						total_copied = CopyQctsInTree (file, docFile, total_copied);
					}
					else if (copy_all || isMapFile(name))
					{
						try
						{
		
							FileOutputStream out;
							ParcelFileDescriptor pfd = null;
							// Into the app the file is written directly, replacing any existing
							// file; out of the app a new document is created and written through a
							// descriptor that must be closed afterwards.
							if (copyIntoApp) 
							{
								File outDir = new File(toDirectory.getUri().getPath());

								// Must create new file one else exception.
								File outFile = new File(outDir, name);
								
								out = new FileOutputStream (outFile);
							}
							else
							{
								docFile = toDirectory.createFile("application/vnd.mm.qct", name);
								if (docFile == null)
								{
									MmfaActivity.this.error_message = "Failed to create file. The storage device might be full " + name;
									return total_copied;
								}
					            pfd = getContentResolver().openFileDescriptor (docFile.getUri(), "w");
					            out = new FileOutputStream (pfd.getFileDescriptor());
					            }
							
							// The source is always opened through the content resolver, which
							// handles both the tree's document URIs and the local file URIs.
							ParcelFileDescriptor in_pfd = getContentResolver().openFileDescriptor(file.getUri(), "r");
					        FileInputStream in = new FileInputStream(in_pfd.getFileDescriptor());
							
							int num_read;
							for (;;)
							{
								num_read = readCatchInterrupt (in);
								if (num_read < 0)
									break;
								
								if (num_read > 0)
								{
									writeRetry (out, num_read);
									
									total_copied  += num_read;
									written += num_read;
	
									// Reports after every non-empty chunk. Example: a 300 KB file
									// read in full buffers reports at 131072, 262144 and 307200
									// bytes, plus whatever was copied before it.
									publishProgress (total_copied, total_size);
								}
								
								// Checked after each chunk so a cancel takes effect mid-file; the
								// check after the file also stops the directory loop.
								if (cancelled)
									break;
							}
							out.close();         
							in.close();
				            in_pfd.close();
				            if (pfd != null)
				            	pfd.close();
					        }
						catch (final IOException e)
						{
							// Builds e.g. the exception text, its cause, then "File: a.qct, After
							// 262144 bytes." from the bytes written for this file only.
							MmfaActivity.this.error_message = e.toString();
							if (e.getCause() != null)
								MmfaActivity.this.error_message += "\n" + e.getCause().toString();
								
							MmfaActivity.this.error_message += "\nFile: "+name+", After "+String.valueOf(written)+" bytes.";
							return total_copied;
						}
					}
					if (cancelled)
						break;
				}	
			return total_copied;
			}
		
		@Override
	    public void run ( ) 
	    {
			// Cleared on this thread so the final report carries only this transfer's failure.
			error_message = null;		// Get the latest fro the transfer
			try
			{
				// Sizing walks the whole tree before any copying, so progress has its total from
				// the first report.
				total_size = GetSizeOfQctsInTree (fromDir);
	
				CopyQctsInTree  (fromDir, toDir, 0);
			}
			catch (Exception e)
			{
				// Catches exceptions not handled inside the copy, such as runtime exceptions from
				// the tree walk.
				error_message = e.toString();
			}
	    	
			// ok is false only when the native side cancelled; errors travel in the message. The
			// callback runs on this thread, not the UI thread.
			onActivityResultProcessed (!cancelled, copy_directory_request_code, error_message);
	    }
		private void publishProgress (long done, long total)
		{
			// The native side returns false to ask for cancellation.
			if (! onActivityResultProgress (copy_directory_request_code, done, total))
				cancelled = true;
		}
	}
	
	int copy_directory_request_code = 0;
	/**
	 * Written by onActivityResult on the UI thread and by CopyFilesTask on its own thread.
	 */
	String error_message = null;

	/* **********************************************************************
* >>>>>>>>>>>>>> These are implemented in the cpp file >>>>>>>>>>>>>>>>>>
*/
	public static native void onActivityCommand (String sCommand, String sParameter);
	static native void onActivityPaused();
	static native void onActivityResumed();
	static native void onActivityDestroyed();
	/**
	 * ok false means the picker was cancelled or the copy was cancelled; a non-null error_context
	 * means the work failed.
	 */
	static native void onActivityResultProcessed (boolean ok, int request_id, String error_context);
	static native boolean onActivityResultProgress (int request_id, long done, long total);
	
	/* **********************************************************************
* >>>>>>>>>>>>>> To screen >>>>>>>>>>>>>>>>>
*/
	static native boolean getFullScreenSetting();
	
	public boolean  canShowWhenLocked()
	{
		// Always true, so onPause always applies the native lock-screen option.
		return true;
	}
	
	static native boolean optionShowWhenLocked();
	
	
	/* **********************************************************************
* >>>>>>>>>>>>>> Device controls >>>>>>>>>>>>>>>>>
*/
	public void setDeviceBacklight (float brightness)
	{
		Window w = getWindow();
		WindowManager.LayoutParams layoutParams = w.getAttributes();
		// Per-window override in the range 0 to 1; a negative value, like the -1 from
		// getDeviceBacklight on failure, leaves the system brightness in control.
		layoutParams.screenBrightness = brightness;
		w.setAttributes(layoutParams);
	}

	public float getDeviceBacklight() 
	{
		float brightness = -1f;
		try 
		{
			// Maps the system setting's 0 to 255 scale to 0 to 1, e.g. 128 gives about 0.502; any
			// failure returns -1.
			brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255f;
		}
		catch (Exception e) 
		{
			Log.i("TRACE", "getDeviceBacklight: Exception!");
			e.printStackTrace();
		}
		return brightness;
	}
	
	PowerManagement power_management;

	// Update the keep screen on/off in qt for when activities do it (e.g. media).
	public void UpdateScreenState()
	{
		// Lets native code have the screen-on state reapplied after another activity has changed
		// it.
		power_management.UpdateScreenState(this);
	}
	 
	@Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
		// Native code sees each key first and consumes it by returning true; the repeat count is
		// passed as the third argument.
		if (onActivityKeyEvent(event.getAction(), event.getKeyCode(), event.getRepeatCount()))
			return true;
        return super.dispatchKeyEvent(event);
    }
	
	public static native boolean onActivityKeyEvent(int action, int keycode, int flags);

	/**
	 * Keeps only the last 25 characters, then drops everything but letters, digits and "_-.+".
	 * Example: "My Track (1).gpx" gives "MyTrack1.gpx". The result can be empty if nothing passes.
	 */
	private static String make_safe_filename(String init)
	{
		String filename = "";
		
		int start = 0, end = init.length();
		
		if (end > 25)
			start = end - 25;
		
		final String EXTRA_CHARS = "_-.+";
		
		for (int i = start; i < end; i++)
		{
			char ch = init.charAt(i);
			if (Character.isLetterOrDigit(ch) || EXTRA_CHARS.indexOf(ch) >= 0)
				filename  = filename + ch;
		}
		return filename;
	}

	/**
	 * Replaces the text after the last dot, unless the dot is the first character. Examples:
	 * "track.xml" gives "track.gpx", "track" gives "track.gpx", ".hidden" gives ".hidden.gpx".
	 */
	private static String filename_with_extension (String basic, String extension)
	{
		String filename = basic;

		int extension_start = basic.lastIndexOf('.');
		
		if (extension_start > 0)
			filename = basic.substring(0, extension_start);
		
		filename += "." + extension;
		
		return filename;
	}
	
	
    /**
     * content URIs are copied into the cache directory, http and https become native commands,
     * file URIs are used as they are; a resulting path is then sent as an "open" command. All
     * exceptions are logged and dropped.
     */
    private void processIntent(Intent intent) 
    {
    	try
    	{
	        if (intent != null) 
	        {
	            Log.d("TRACE", "> Got intent : "+intent);
	        	Uri data = intent.getData();
	
	            if (data != null) 
	            {
	            	String mime_type = intent.getType();
	            	
	            	Log.d("TRACE", "> Got URI data: "+data);
	            	
	            	String local_filepath = null;
	            	
	            	String URI_scheme = data.getScheme();

	            	if (URI_scheme != null)
	            	{
		            	if (URI_scheme.contentEquals("content") == true)
		            	{
	            			// Copy the content data into temp file.
    	            		String filename = data.getPath();
    	            		
    	            		if (filename == null)
    	            			filename = "noname";
    	            		
    	            		// Only the last path segment is kept, since the full content path is
    	            		// not a usable local name.
    	            		int separator_position = filename.lastIndexOf('/');
    	            		if (separator_position >= 0)
    	            			filename = filename.substring(separator_position + 1);
    	            		
    	            		// Some files are pushed for our use with names + spaces. Fix here for consistency in usage for other apps.
    	            		filename = make_safe_filename (filename);
    	            		
    	            		// Set extension as expected by qcv (the names will look odd if they don't match actual content).
    	            		if (mime_type != null)
    	            		{
    	            			Log.d("TRACE", "> MIMIE type is: "+mime_type);

    	            			// The gpx test comes first, so a type containing both gpx and pstf
    	            			// gets ".gpx".
    	            			if (mime_type.contains("gpx") || mime_type.contains("GPX"))
    	            				filename = filename_with_extension (filename, "gpx");
    	            			else if (mime_type.contains("pstf"))
    	            				filename = filename_with_extension (filename, "pstf");
    	            			else if (mime_type.contains("dvpage"))
    	            				filename = filename_with_extension (filename, "dvpage");
    	            		}
    	            		// Files from different intents with the same cleaned name overwrite
    	            		// each other in the cache directory.
    	            		local_filepath = getCacheDir().getAbsolutePath() + "/" + filename;

    	            		InputStream io = getContentResolver().openInputStream(data);
    	            		
    	            		if (io == null)
    	            			Log.e("TRACE", "cannot open content as a stream");
    	            		else
    	            		{
    	            			FileOutputStream fOut = new FileOutputStream (local_filepath);
    	            			
    	            			byte[] buffer = new byte[1024];
    	            			int num_bytes;
    	            			while ((num_bytes = io.read(buffer)) > 0) 
    	            				fOut.write(buffer, 0, num_bytes);
    	            			
    	            			fOut.close();
    	            			io.close();
    	            			
    	            			Log.d("TRACE", "> Got Content: "+local_filepath);
    	            		}
		            	}
		            	else if ((URI_scheme.contentEquals("http") == true) || 
		            			 (URI_scheme.contentEquals("https") == true))
		            	{
		            		Log.d("TRACE", "> qcv.onDownloadFile.. ");

		            		// For a URI with path /show and query id=5, the command is "/show" and
		            		// the parameter "id=5"; without a query the whole URI is sent with
		            		// "fetch".
		            		String command = data.getPath();
		            		String parameter = data.getQuery();
		            		
		            		if (parameter != null)
		            		{	
		            			onActivityCommand(command, parameter);
		            		}
		            		else
		            			onActivityCommand ("fetch", data.toString());
		            	}
		            	else if (URI_scheme.contentEquals("file") == true)
		            	{
		            		local_filepath = data.getPath();
		            	}
	            	}
	            	
	            	// Set for content and file URIs only; http and https have already been handled
	            	// as commands.
	            	if (local_filepath != null)
	            	{
	            		Log.d("TRACE", "> Open file  : "+local_filepath);
	            		onActivityCommand("open", local_filepath);
	            	}
	            }
	            else
	            	Log.d("TRACE", "intent.getData() is null");
	        }
	        else
	        	Log.d("TRACE", "processIntent: No Intent");
    	}
    	catch (final Exception e) 
    	{ 
			Log.i("TRACE", "processIntent: Exception processing Intent"); 
			e.printStackTrace();
    	}
    }

	public String getExternalStoragePath()
	{
		String best = "", path;
		long bigger = 0;
		try
		{
		    // Picks the non-emulated external files directory with the largest total capacity
		    // (block count times block size, not free space); an empty string means none was found
		    // or the search failed.
		    for (File file : this.getExternalFilesDirs(null)) 
		    {
		        if (Environment.isExternalStorageEmulated(file)) 
		            continue;  // skip emulated storage
		        
		        path = file.getPath();
		        StatFs stat = new StatFs(path); 
		        long space = stat.getBlockCountLong() * stat.getBlockSizeLong();
		        
		        if (space > bigger)
		        {
		        	bigger = space;
		        	best = file.getAbsolutePath(); 
		        }
		    }
		}
		catch (Exception e)
		{
			Log.e("TRACE", "Failed exploring external file dirs"+e.getMessage());
		}
	    return best;
	}	
	
	private static final int my_location_request_code = 23827;
	private static final int my_notification_request_code = 198657;

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
	{
	    // Only the first result is used; an empty array, as from an interrupted request, counts as
	    // denied.
	    boolean granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
	    
		switch (requestCode) 
		{
            case my_notification_request_code:
            	Log.i("TRACE", "onRequestPermissionsResult(POST_NOTIFICATIONS):"+(granted ? "Granted" : "Denied"));
            	gotNotificationPermissionResult (granted);
                break;

           // The Bluetooth request also uses this code, so its answer goes to
           // gotLocationPermissionResult too.
           case my_location_request_code:
        	   gotLocationPermissionResult (granted);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
	   
	public boolean checkNotificationPermission()
	{
		// The rationale check is only logged; the caller gets just the grant state.
		boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
		
	    Log.d("TRACE", "checkSelfPermission(POST_NOTIFICATIONS)->"+(granted ? "Granted" : "Denied"));
	    
		if (! granted)
		{
		    // Should be true until we have asked once and denied again
			boolean show_rationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS);

			Log.d("TRACE", "shouldShowRequestPermissionRationale(POST_NOTIFICATIONS)->"+(show_rationale ? "Show Rationale" : "Permanently Denied"));
		}
		
		return granted;
	}
	
	public void askForNotificationPermission()
	{
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, my_notification_request_code);
	}
	
	public static native void gotNotificationPermissionResult (boolean granted);

	
	public boolean checkLocationPermission()
	{
		return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}
	
	public void askForLocationPermission()
	{
		// Answers via onRequestPermissionsResult -> gotLocationPermissionResult
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, my_location_request_code);
	}
	
	public static native void gotLocationPermissionResult (boolean granted);

	
	public boolean checkBluetoothPermission()
	{
		// Before Android 12 no runtime permission is needed, so this reports granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)		// Android 12 has permission needed.
			return ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
		
		return true;
	}
	
	public void askForBluetoothPermission()
	{
		// Answers via onRequestPermissionsResult -> gotLocationPermissionResult
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)		// Android 12 has permission needed.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, my_location_request_code);
	}
	
	public void installAPK (String filepath)
	{
		Log.i("TRACE", "installAPK("+filepath+")");
		File file = new File(filepath);
	    // Returns silently when the file is missing, so no install screen appears.
	    if (file.exists() == false)
	    	return;
	    
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    // The package installer reads the APK through the FileProvider URI using the read grant
	    // added below.
	    intent.setDataAndType(FileProvider.getUriForFile(this, "com.elvevo.mmfa.fileprovider", file), "application/vnd.android.package-archive");
	    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    
	    startActivity(intent);
	}
}
