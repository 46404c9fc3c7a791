package is.today.restaurants.utils;

import android.net.Uri;
import android.os.StatFs;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.Normalizer;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FileUtils {

	/**
	 * Order of the alternative forms to try: NFD first, then NFC.
	 */
	private static final Normalizer.Form[] UNICODE_NORMALIZATION_FORMS = new Normalizer.Form[] {Normalizer.Form.NFD, Normalizer.Form.NFC};

	private ExternalIntentHandler _externalIntentHandler;
	
	@Inject
	public FileUtils(ExternalIntentHandler externalIntentHandler) {
		_externalIntentHandler = externalIntentHandler;
	}

	/**
	 * Recursively deletes all files in a directory and the directory. Will throw a NullPointerException if
	 * the dir is null. If given a file, will just delete the file.
	 * 
	 * @param dir the file or directory to delete
	 * @param filter The filter used to specify which files will be deleted. Optional.
	 * @return true if all files are successfully deleted, false otherwise.
	 * 
	 * @throws NullPointerException If dir is null.
	 */
	public boolean recursiveDelete(File dir, FileFilter filter) {
		if (dir == null) { throw new NullPointerException(); }

		boolean deleted = true;

		if (dir.isDirectory()) {
			// listFiles returns null on an I/O error. The directory is then treated as empty, and
			// deleting it is still attempted.
			File[] files = dir.listFiles();
			if (files != null) {
				for (File file: files) {
					// The recursive call comes first so every child is attempted even after an
					// earlier failure. With && the other way round, remaining children would be
					// skipped.
					deleted = recursiveDelete(file, filter) && deleted;
				}
			}
		}

		// Delete self (file or directory) if file passes the filter
		if (deleted && (filter == null || filter.accept(dir))) {
			deleted = dir.delete();
		}

		return deleted;
	}
	
	/**
	 * Wraps creating a temp file.
	 * 
	 * @param prefix prefix for the file. Must be at least 3 characters long.
	 * @param suffix file suffix. If null, defaults to .tmp.
	 * @param dir (optional) directory for the file. If null, uses the default directory for temporary files.
	 * @return the created file
	 * @throws IOException
	 */
	public File createTempFile(String prefix, String suffix, File dir) throws IOException {
		return File.createTempFile(prefix, suffix, dir);
	}
	
	/**
	 * Wraps creating a java File object.
	 */
	public File createFile(String path) {
		return new File(path);
	}


	/**
	 * Wraps creating a java File object.
	 */
	public File createFile(File parent, String child) {
		return new File(parent, child);
	}

	public File appendPathToFile(File existing, String append) {
		// The separator is always inserted. For example, /data/x plus "a.html" gives
		// /data/x/a.html.
		return createFile(existing.getAbsolutePath() + File.separatorChar + append);
	}

	/**
	 * Wraps creating a StatFs using the given path. Throws if the path is invalid.
	 */
	public StatFs createStatFs(String path) {
		return new StatFs(path);
	}

	/**
	 * @return true if the given path exists, false otherwise.
	 */
	public boolean pathExists(String path) {
		return new File(path).exists();
	}

	/**
	 * Checks whether the path exists on disk. If not, this method checks associated unicode normalization forms for existence.
	 * The first valid path is returned. If we're unable to find the file we will return the original path.
	 * @param path The original unicode string
	 * @return The original path if it exists on the filesystem or an equivalent representation that we know
	 * exists on the system.
	 */
	// The path may use a different unicode representation than the files on disk.
	// First check the original path and if it is not found then try to
	// find a normalization path that exists.
	public String normalizeUnicodeInFilePath(String path) {
		// The path as given is checked first, so an existing path is returned unchanged.
		if(this.pathExists(path)) { return path; }
		for(Normalizer.Form form : UNICODE_NORMALIZATION_FORMS) {
			// A string already in this form equals the path just checked, so it is skipped.
			if(!Normalizer.isNormalized(path, form)) {
				String normalized = java.text.Normalizer.normalize(path, form);
				if(this.pathExists(normalized)) {
					return normalized;
				}
			}

		}
		return path;
	}
	
	/**
	 * Handles absolute links with the "HTMLResources" prefix.
	 * 
	 * @return true if path has been handled, false otherwise
	 */
	public boolean handleAbsoluteHtmlResourcesLink(String path, File baseDir) {
		boolean handled = false;
		// Only a prefix at the very start of the path is recognised.
		if (path.startsWith("HTMLResources")) {
			// resolve to absolute path
			path = path.replaceFirst("HTMLResources", "file://" + this.appendPathToFile(baseDir, "HTMLResources").getAbsolutePath());
			Uri htmlResourceUri = Uri.parse(path);
			File htmlResourceFile = UriUtils.fileFromUri(htmlResourceUri);
			if (htmlResourceFile.exists()) {
				if (!_externalIntentHandler.handleFileUri(htmlResourceUri)) {
					DpsLog.w(DpsLogCategory.FOLIO_VIEW, "link to an HTMLResources file that cannot be handled: %s", htmlResourceUri);
				} else {
					handled = true;
				}
			} else {
				DpsLog.w(DpsLogCategory.FOLIO_VIEW, "link to an HTMLResources file that does not exist: %s", htmlResourceUri);
			}
		} else {
			DpsLog.w(DpsLogCategory.FOLIO_VIEW, "not an HTMLResources link: %s",path);
		}
		
		return handled;
	}
	
	
	
}
