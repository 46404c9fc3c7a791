package is.today.restaurants.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class ConfigurationUtils
{
    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
    /**
     * Cached result; null means it has not been computed yet.
     */
    private static Boolean _isDevelopmentBuild = null;

    /**
     * Determine if the app was built in debug mode.
     * @param context A context.
     * @return true if this is a debug version of the app or not.
     */
    public static boolean isDevelopmentBuild(Context context)
    {
        // Computed once per process. Later calls return the cached value and ignore the context.
        if (_isDevelopmentBuild == null) {
            try
            {
                // Without GET_SIGNATURES, pi.signatures is not filled in. No signatures at all is
                // treated as a development build.
                PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                Signature signatures[] = pi.signatures;
                if (signatures == null || signatures.length == 0) {
                    _isDevelopmentBuild = true;
                    return _isDevelopmentBuild;
                }

                // This can be a list of *many* signatures.
                for (Signature signature : signatures) {
                    // The actual hash value for the debug key signature
                    if (signature.hashCode() == 348984625) {
                        _isDevelopmentBuild = true;
                        return _isDevelopmentBuild;
                    }

                    // Check whether the certificate is the Android debug certificate.
                    try
                    {
                        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                        X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
                        if(cert.getSubjectX500Principal().equals(DEBUG_DN)) {
                            _isDevelopmentBuild = true;
                            return _isDevelopmentBuild;
                        }
                    }
                    catch (CertificateException ignored) {}
                }

                _isDevelopmentBuild = false;
            }
            catch (PackageManager.NameNotFoundException e) {
                _isDevelopmentBuild = false;
            }
        }
        return _isDevelopmentBuild;
    }
}
