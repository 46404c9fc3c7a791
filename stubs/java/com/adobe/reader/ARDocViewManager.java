// Stand-in for the document view manager of the native PDF library (libAdobeReader.so), which cannot be had.
package com.adobe.reader;

/**
 * Names the document views whose caches a trim may keep. The stand-in keeps no cache, so it has
 * no members; callers only pass null.
 */
public class ARDocViewManager {
}
