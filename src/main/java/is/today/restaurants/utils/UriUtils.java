package is.today.restaurants.utils;

import android.net.Uri;

import com.google.common.base.Strings;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public final class UriUtils
{	
	public static final Uri stringToAndroidUri(String uriString)
	{
		return Uri.parse(uriString);
	}
	
	public static final URI stringToJavaUri(String uriString)
			throws URISyntaxException
	{
		// The multi-argument java.net.URI constructors quote illegal characters themselves, so the
		// decoded parts from the Android Uri are passed in.
		Uri uri = stringToAndroidUri(uriString);
		String scheme = uri.getScheme();
		String encodedFragment = uri.getFragment();
		
		// URI is constructed in a slightly different way depending on if it's
		// opaque or not. "opaque" means the part after the scheme doesn't begin
		// with a '/' and is therefore an opaque chunk of data not following any
		// hierarchical form.
		return uri.isOpaque() ?
				new URI(scheme, uri.getSchemeSpecificPart(), encodedFragment) :
				new URI(scheme,
						uri.getAuthority(),
						uri.getPath(),
						uri.getQuery(),
						encodedFragment);
	}

	/**
	 * Resolve a uri against a relative uri. If the relative uri is not an absolute
	 * uri then the relative uri is taken to be relative to the uri.
	 * If the relative uri is an absolute uri then it is returned unchanged.
	 * If the uri is absolute this result is a Uri with the relativeUri path attached to uri path.
	 * @param uri base uri to use for resolving.
	 * @param relativeUriString a relative or absolute uri string.
	 * @return an absolute Uri.
	 */
	public static final Uri resolveUri(Uri uri, String relativeUriString)
	{
		Uri relativeUri = stringToAndroidUri(relativeUriString);

		if (!relativeUri.isAbsolute())
		{
			Uri.Builder builder = uri.buildUpon();
			builder.appendEncodedPath(relativeUri.getEncodedPath());

			String fragment = relativeUri.getEncodedFragment();
			if (fragment != null)
			{
				builder.encodedFragment(fragment);
			}

			String query = relativeUri.getEncodedQuery();
			if (query != null)
			{
				builder.encodedQuery(query);
			}

			relativeUri = builder.build();
		}

		return relativeUri;
	}

	/**
	 * Will convert a absolute file uri to a java File.
	 * @param uri A absolute uri of scheme file. Maybe external or internal storage.  
	 * @return File the correlated java File object.
	 * @throws NullPointerException If the supplied uri is null.
	 * @throws IllegalArgumentException if the supplied uri is not absolute or it is not a file scheme uri.
	 */
	public static File fileFromUri(Uri uri)
	{
		if (uri == null)
		{
			throw new NullPointerException("URI must not be null.");
		}

		// The isRelative check must come first, because isFileUri throws on a null scheme.
		if (uri.isRelative() || !isFileUri(uri))
		{
			throw new IllegalArgumentException("The URI must be an absolute file URI.");
		}

		return new File(uri.getPath());
	}
	
	/**
	 * Check if the uri is scheme is file.
	 * @param uri
	 * @return True if the uri is a file scheme.
	 */
	public static boolean isFileUri(Uri uri)
	{
		String schema = uri.getScheme();
		// A scheme-less (relative) uri throws NullPointerException here.
		return schema.equalsIgnoreCase("file");
	}
	
	public static boolean isHttpUri(Uri uri)
	{
		// A scheme-less uri throws NullPointerException here.
		return uri.getScheme().equalsIgnoreCase("http") ||
				uri.getScheme().equalsIgnoreCase("https");
	}
	
	/**
	 * Test if the uri can be reached. If the uri is of file scheme the function will check if the file
	 * exists. If it is an http scheme it will check if we are online. Any other scheme is
	 * considered reachable.
	 * @param uri Uri to test;
	 * @param networkUtils Utility class for testing network connection.
	 * @return True if the uri can be reached.
	 */
	public static boolean isResolvableUri(Uri uri, NetworkUtils networkUtils)
	{
		if (isFileUri(uri))
		{
			return fileFromUri(uri).exists();
		}
		else if (isHttpUri(uri))
		{
			return networkUtils.isOnline();
		}

		return true;
	}
	
	/**
	 * Check if a given string is a valid uri.
	 * @param uriString String to test.
	 * @return True if the given string is a valid uri.
	 */
	public static boolean isUriValid(String uriString)
	{
		// Only the presence of a scheme is checked, with no other syntax validation.
		if (Strings.isNullOrEmpty(uriString))
		{
			return false;
		}
		else
		{
			Uri uri = UriUtils.stringToAndroidUri(uriString);
		
			if (uri != null && uri.getScheme() != null)
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Check if a file uri is valid. I.e. an absolute file uri.
	 * @param uriString File uri to check as a string. 
	 * @return True if is a valid file uri.
	 */
	public static boolean isFileUriValid(String uriString)
	{
		if (Strings.isNullOrEmpty(uriString))
		{
			return false;
		}
		else
		{
			// Any exception from parsing or conversion yields false. A successful conversion
			// always gives a non-null File.
			try
			{
				File file = fileFromUri(UriUtils.stringToAndroidUri(uriString));
				
				if (file != null)
				{
					return true;
				}
			}
			catch (Exception e) {} // Don't need to take any special action when unable to get the file.
		}
		
		return false;
	}

	/**
	 * This is like a path.combine, but for urls.
	 * It tries to stick a '/' between them, but not if there are already slashes on one side or the other.
	 * @param urlPart1
	 * @param urlPart2
	 * @return the combined parts
	 */
	public static String combinePathParts(String urlPart1, String urlPart2)
	{
		// Only one slash is removed when both sides have one. Example: "a/" and "/b" give "a/b",
		// while "a//" and "//b" give "a///b".
		if (urlPart1.endsWith("/") && !urlPart2.startsWith("/"))
		{
			return urlPart1 + urlPart2;
		}
		else if (!urlPart1.endsWith("/") && urlPart2.startsWith("/"))
		{
			return urlPart1 + urlPart2;
		}
		else if (urlPart1.endsWith("/") && urlPart2.startsWith("/"))
		{
			// trim on slash
			return urlPart1 + urlPart2.substring(1);
		}
		else  // neither part starts/ends with a slash
		{
			return urlPart1 + "/" + urlPart2;
		}
	}
}
