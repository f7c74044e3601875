/*
 * Bridges a Godot game to Android by exposing methods Godot can call: a text-entry overlay, zip
 * and unzip, account, folder and file pickers, and storage paths. Results go back through the four
 * signals declared here. The overlay is built once in onMainCreate, shown by showTextEdit, and its
 * OK button emits the entered text. The pickers start activities with request codes 800, 900 and
 * 1024, and onMainActivityResult routes each result by that code to a signal. A chosen file is
 * copied into a temp folder under the app's media storage, and its path and Base64 content are
 * kept in public fields that getChooseFileResult reads.
 */
package com.privania.godotutils;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;

import com.google.android.gms.common.AccountPicker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

public class GodotUtils extends GodotPlugin {
    /**
     * The overlay, its field and its button are all set in onMainCreate; showTextEdit and the OK
     * listener use them afterwards.
     */
    private FrameLayout textEditLayout = null;
	private EditText editText = null;
	private Button okButton = null;
	/**
	 * Set while a showTextEdit runnable is queued but has not yet run on the UI thread, so repeat
	 * calls in that window are dropped.
	 */
	private boolean textedit_run = false;
	/**
	 * Filled by getStringFile after a file pick; stays "" if encoding failed.
	 */
	public String _lastbase64_choosefile = "";
	/**
	 * Holds the copied file's absolute path, or "{ERROR}" when the copy failed.
	 */
	public String _lastpath_choosefile = "";
	public String _lastpath_choosefolder = "";
    /**
     * Taken from getActivity() once, when the plugin is constructed, and used by every method that
     * needs a context.
     */
    private final Activity activity = getActivity();

    public GodotUtils(Godot godot) {
        super(godot);
    }

    @NonNull
    @Override
    public Set<SignalInfo> getPluginSignals() {
        // Each name here must match an emitSignal call below, and each signal carries a single
        // String.
        Set<SignalInfo> signals = new ArraySet<>();
        signals.add(new SignalInfo("on_email_received", String.class));
        signals.add(new SignalInfo("on_textedit_received", String.class));
        signals.add(new SignalInfo("on_file_choose", String.class));
        signals.add(new SignalInfo("on_folder_choose", String.class));

        return signals;
    }

    @Override
    @UsedByGodot
    public String getPluginName() {
        return "GodotUtils";
    }

    @UsedByGodot
    public String getPluginVersion() {
        return "1.0";
    }
	
	@Nullable
    @Override
    public View onMainCreate(Activity activity) {
        // A full-screen frame wraps the inflated overlay, and that frame is what this plugin
        // returns as its view.
        FrameLayout frame = new FrameLayout(activity);
        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frame.setLayoutParams(params);
        textEditLayout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.activity_textedit, null);
        frame.addView(textEditLayout);
        editText = textEditLayout.findViewById(R.id.editText);
        okButton = textEditLayout.findViewById(R.id.buttonOK);
        // Hides the overlay and the keyboard before emitting, so Godot gets the text once the
        // input UI is already gone.
        okButton.setOnClickListener(view -> {
            textEditLayout.setVisibility(View.GONE);
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            emitSignal("on_textedit_received", editText.getText().toString());
        });
        // Starts hidden; only showTextEdit makes it visible.
        textEditLayout.setVisibility(View.GONE);

        return frame;
    }

	@UsedByGodot
	public void showTextEdit(String str_value, String btn_text) {
		if (textedit_run) {
			return;
		}
		try {
			textedit_run = true;
			// View changes must run on the UI thread, and Godot may call this from another thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					textEditLayout.setVisibility(View.VISIBLE);
					okButton.setText(btn_text);
					editText.setText(str_value);
					editText.requestFocus();
					// The guard is cleared here, once the overlay is on screen, so a new call is
					// only accepted after this one has shown.
					textedit_run = false;
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(editText, 0);
				}
			});
		} catch (Exception e) {
			// Only errors from posting the runnable reach here; errors inside run() are not caught
			// by this block.
			Log.d("godot", String.valueOf(e));
		}
	}
	
	@UsedByGodot
	public void zip(String[] _files, String zipFile) {
		int BUFFER = 2048;
		try (FileOutputStream dest = new FileOutputStream(zipFile);
			 ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest))) {
			byte data[] = new byte[BUFFER];
			
			for (int i = 0; i < _files.length; i++) {
				Log.v("Compress", "Adding: " + _files[i]);
				FileInputStream fi = new FileInputStream(_files[i]);
				BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
				// Entries are flattened to the part after the last "/", so "/a/b/save.dat" becomes
				// "save.dat". Two inputs with the same name make ZipOutputStream throw on the
				// duplicate entry, which is logged and ends the loop.
				String file_name = _files[i].substring(_files[i].lastIndexOf("/") + 1 );
				
				ZipEntry entry = new ZipEntry(file_name);
				out.putNextEntry(entry);
				int count;
				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
			}
		} catch (Exception e) {
			// Any failure is only logged. Try-with-resources still closes the archive, which keeps
			// the entries already written.
			Log.d("godot", String.valueOf(e));
		}
	}

	@UsedByGodot
	public void unzip(String _zipFile, String _targetLocation) {
		//create target location folder if not exist
		dirChecker(_targetLocation);
		try (FileInputStream fin = new FileInputStream(_zipFile);
			 ZipInputStream zin = new ZipInputStream(fin)) {
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null) {
				// Entry names are appended straight to the target, so the target is expected to
				// end with "/", for example "/sdcard/out/" plus "a/b.txt".
				if (!isWithinTarget(_targetLocation, _targetLocation + ze.getName())) {
					// The exception is caught by the outer block and logged, so extraction stops
					// at this entry and earlier files stay on disk.
					throw new IOException("Zip entry is outside of the target folder: " + ze.getName());
				}
				if (ze.isDirectory()) {
					dirChecker(_targetLocation + ze.getName());
				 } else {
					// An archive need not hold an entry for each folder, so the file's own is made here.
					dirChecker(new File(_targetLocation + ze.getName()).getParent());
					try (FileOutputStream fout = new FileOutputStream(_targetLocation + ze.getName())) {
						// Copies the current entry byte by byte until read() returns -1 at the end
						// of that entry.
						for (int c = zin.read(); c != -1; c = zin.read()) {
							fout.write(c);
						}
						zin.closeEntry();
					}
				}
			}
		} catch (Exception e) {
			Log.d("godot", String.valueOf(e));
		}
	 }
	
	/**
	 * Canonical paths resolve ".." and symbolic links. With target "/sdcard/out/", the entry
	 * "../x" resolves to "/sdcard/x", which is rejected. The added separator keeps
	 * "/sdcard/out2/f" from matching "/sdcard/out".
	 */
	private boolean isWithinTarget(String targetLocation, String entryPath) throws IOException {
		String base = new File(targetLocation).getCanonicalPath();
		String dest = new File(entryPath).getCanonicalPath();
		return dest.equals(base) || dest.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	private void dirChecker(String dir) {
		File f = new File(dir);
		if (!f.isDirectory()) {
			// The result of mkdirs is ignored, so a folder that cannot be made shows up later as a
			// failure to open the output file.
			f.mkdirs();
		}
	}
	
	/**
	 * Zips a single file under its own name, or a whole directory tree with paths relative to
	 * sourcePath. Paths are joined by plain concatenation, so a directory sourcePath must end with
	 * "/".
	 */
	public static void omtZip(String sourcePath, String destinationPath)
	{
	    ArrayList<String> directoryEntries = new ArrayList<String>();
	    File directoryFile = new File(sourcePath);
	    if (directoryFile.exists())
	    {
	        FileOutputStream dest;
	        try {
	            dest = new FileOutputStream(destinationPath);
	            ZipOutputStream out = new ZipOutputStream(
	                    new BufferedOutputStream(dest));
	            byte data[] = new byte[2048];
	            BufferedInputStream origin = null;
	            // Counts files and directory entries alike; it is only used for the "No Entry
	            // Found" message.
	            int fileCounter = 0;
	            if (!directoryFile.isDirectory())
	            {
	                System.out.println("Zip this file :" + directoryFile.getPath());
	                FileInputStream fi = new FileInputStream(directoryFile);
	                origin = new BufferedInputStream(fi, 2048);
	                ZipEntry entry = new ZipEntry(directoryFile.getName());
	                out.putNextEntry(entry);
	                int count;
	                while ((count = origin.read(data, 0, 2048)) != -1)
	                {
	                    out.write(data, 0, count);
	                }
	                origin.close();
	                fileCounter++;
	            }
	            else
	            {
	                // Breadth-first walk; pending sub-directories are queued relative to sourcePath
	                String dirName = "";
	                do
	                {
	                    if (directoryEntries.size() > 0)
	                    {
	                        dirName = directoryEntries.get(0);
	                        System.out.println("Directory Name At 0 :" + dirName);
	                    }
	                    String fullPath = sourcePath + dirName;
	                    String[] list;
	                    // On the first pass the queue is empty and the root itself is listed.
	                    // Later passes list the directory at the head of the queue.
	                    if (directoryEntries.size() == 0)
	                    {
	                        list = directoryFile.list();
	                    }
	                    else
	                    {
	                        list = new File(fullPath).list();
	                    }

	                    for (String file : list)
	                    {
	                        // For example, with sourcePath "/sd/game/", the child folder "saves"
	                        // becomes entry "saves/" and is queued. The next pass lists
	                        // "/sd/game/saves/", so its file "a.dat" is stored as "saves/a.dat".
	                        String path = fullPath + file;
	                        File newItem = new File(path);
	                        if (!newItem.isDirectory())
	                        {
	                            System.out.println("New File Entry :" + dirName + file);
	                            out.putNextEntry(new ZipEntry((dirName + file)));
	                            FileInputStream fi = new FileInputStream(newItem);
	                            origin = new BufferedInputStream(fi, 2048);

	                            int count;

	                            while ((count = origin.read(data, 0, 2048)) != -1)
	                            {
	                                out.write(data, 0, count);
	                            }
	                            origin.close();
	                        }
	                        else
	                        {
	                            System.out.println("New Directory Entry :" + dirName + file + "/");
	                            out.putNextEntry(new ZipEntry((dirName + file + "/")));
	                            directoryEntries.add(dirName + file + "/");
	                        }
	                        fileCounter++;
	                    }
	                    // The first pass has a blank dirName and removes nothing, so the directory
	                    // it just queued stays at the head for the next pass.
	                    if (directoryEntries.size() > 0 && dirName.trim().length() > 0)
	                    {
	                        System.out.println("Directory removed :" + dirName);
	                        directoryEntries.remove(0);
	                    }

	                } while (directoryEntries.size() > 0);
	            }
	            if (fileCounter == 0)
	            {
	                System.out.println("No Entry Found in Zip");
	            }
	            // A run that wrote no entry still closes the stream, which leaves an empty archive.
	            out.close();

	        } catch (Exception e) {
	            e.printStackTrace();
	        }

	    }
	    else
	    {
	        System.out.println("File or Directory not found");
	    }
	}	
	
	@UsedByGodot
	public void chooseEmail() {		
		// Limits the picker to accounts of type "com.google"; the chosen name comes back through
		// request code 800.
		Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[] {"com.google"}, true, null, null, null, null);
		activity.startActivityForResult(intent, 800);
	}
	
	@UsedByGodot
	public boolean chooseFolder(String path) {
		// createOpenDocumentTreeIntent exists only from Android Q (API 29). On older versions
		// nothing is launched and false is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			Intent i = ((StorageManager) activity.getSystemService(Context.STORAGE_SERVICE)).getPrimaryStorageVolume().createOpenDocumentTreeIntent();
			Uri uri = i.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);
			String scheme = uri.toString();
			// Turns the volume's root URI into a document URI and appends the folder as an encoded
			// ":"+path, so "Download/Game" adds "%3ADownload%2FGame". The picker can then open at
			// that folder.
			scheme = scheme.replace("/root/", "/document/");
			scheme += "%3A" + path.replace("/", "%2F");
			uri = Uri.parse(scheme);
			i.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
			i.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			activity.startActivityForResult(i, 900);
			return true;
		}
		return false;
	}
	
	@UsedByGodot
	public void chooseFile(String type) {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.setType(type);
		intent = Intent.createChooser(intent, "Choose a file");
		// Request code 1024 ties this pick to the copy-and-encode branch of onMainActivityResult.
		activity.startActivityForResult(intent, 1024);
	}

	@UsedByGodot
	public String getStorage() {
		return String.valueOf(Environment.getExternalStorageDirectory());
	}
	
	@UsedByGodot
	public String getMediaStorage(String android_media_directory) {
		// The argument is appended as-is, so it should start with "/". For example, "/.temp" gives
		// ".../Android/media/<package>/.temp". Any missing folders are made before the path is
		// returned.
		File file = new File(getStorage() + "/Android/media/" + activity.getPackageName() + android_media_directory);
		file.mkdirs();
		return file.getAbsolutePath();
	}
	
	@UsedByGodot
	public String getPackageName() {
		return activity.getPackageName();
	}

	@UsedByGodot
	public String getChooseFileResult(String which) {
		// Objects.equals also accepts null, which falls through to "" like any other unknown key.
		if (Objects.equals(which, "base64")) {
			return _lastbase64_choosefile;
		} else if (Objects.equals(which, "path")) {
			return _lastpath_choosefile;
		} else {
			return "";
		}
	}

	/**
	 * Loads the whole file through a Base64 stream in Base64.DEFAULT form, which wraps lines. The
	 * result is stored instead of returned.
	 */
	public void getStringFile(File f) {
		String base64 = "";
		try (InputStream inputStream = new FileInputStream(f.getAbsolutePath())) {
			byte[] buffer = new byte[10240];
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			Base64OutputStream output64 = new Base64OutputStream(output, Base64.DEFAULT);
			int n = 0;
			while (-1 != (n = inputStream.read(buffer))) {
				output64.write(buffer, 0, n);
			}
			// Closing flushes the last partial 3-byte group and its padding. Without this,
			// toString would miss the tail of the encoding.
			output64.close();
			base64 = output.toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		_lastbase64_choosefile = base64;
	}

	@UsedByGodot
	public String[] listDir(String dir) {
		File folder = new File(dir);
		File[] listOfFiles = folder.listFiles();
		String[] listFiles = new String[listOfFiles.length];
		for(int i=0;i<listOfFiles.length;i++) {
			// Only bare names are returned, not paths.
			listFiles[i] = listOfFiles[i].getName();
		}
		return listFiles;
	}

	@Override
	public void onMainActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed picks emit nothing, so Godot gets no signal in that case.
		if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 800) {
				emitSignal("on_email_received", data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
			} else if (requestCode == 900) {
				Uri treeUri = data.getData();
				// The picker returns a tree URI; it is turned into the document URI for the tree's
				// root before being resolved to a path.
				treeUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
				_lastpath_choosefolder = RealPathUri.getPath(activity, treeUri);
				emitSignal("on_folder_choose", _lastpath_choosefolder);
			} else if (requestCode == 1024) {
				int min = 1;
				int max = 9999;
				// Math.random() is in [0,1), so this gives 1 to 9999. For example, 0.5 gives
				// 4999.5 + 1, which becomes 5000, and the file is named "file_5000.import".
				int rand = (int) (Math.random() * (max - min + 1) + min);
				File import_file = new File(getMediaStorage("/.temp"), "/file_" + String.valueOf(rand) +  ".import");
				Uri fileUri = data.getData();
				InputStream in = null;
				OutputStream out = null;
				boolean copied = false;
				try {
					in = activity.getContentResolver().openInputStream(fileUri);
					out = new FileOutputStream(import_file);
					byte[] buffer = new byte[1024];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
					// Set only after the whole stream has been copied, so the success path below
					// runs only for a full copy.
					copied = true;
				} catch (IOException e) {
					e.printStackTrace();
					_lastpath_choosefile = "{ERROR}";
					emitSignal("on_file_choose", _lastpath_choosefile);
				} finally {
					try {
						if (in != null) {
							in.close();
						}
						if (out != null) {
							out.close();
						}
						// A failed copy has already emitted "{ERROR}" and ends there.
						if (copied) {
							// Runs after both streams are closed, so getStringFile reads the
							// finished file. The path and Base64 fields are set before the signal,
							// so Godot can call getChooseFileResult inside its handler.
							_lastpath_choosefile = import_file.getAbsolutePath();
							getStringFile(new File(_lastpath_choosefile));
							emitSignal("on_file_choose", _lastpath_choosefile);
						}
					} catch (IOException e) {
						e.printStackTrace();
						// A failure while closing also reports "{ERROR}", because the success
						// block above it is then skipped.
						_lastpath_choosefile = "{ERROR}";
						emitSignal("on_file_choose", _lastpath_choosefile);
					}
				}
			}
		}
	}
}
