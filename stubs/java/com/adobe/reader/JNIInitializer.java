// Stand-in for the loader of the native PDF library (libAdobeReader.so), which cannot be had: pages are
// rendered in Java with Apache PDFBox, so there is nothing to load.
package com.adobe.reader;

/**
 * Loads the PDF library's native code.
 */
public class JNIInitializer {

	private JNIInitializer() {
	}

	/**
	 * @param soFile the path the native library would be loaded from; unused here
	 * @return true: the Java renderer needs no native code
	 */
	public static boolean ensureInit(String soFile) {
		return true;
	}
}
