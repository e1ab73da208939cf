// Stand-in for androidx.core's FileProvider: only getUriForFile, which maps a file under one of the
// roots in the provider's android.support.FILE_PROVIDER_PATHS XML to content://authority/name/path.
package androidx.core.content;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.net.Uri;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;

public class FileProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        XmlResourceParser paths = info == null ? null : info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS");
        if (paths == null) {
            throw new IllegalArgumentException("No FileProvider paths for authority " + authority);
        }
        try {
            String path = file.getCanonicalPath();
            while (paths.next() != XmlPullParser.END_DOCUMENT) {
                if (paths.getEventType() != XmlPullParser.START_TAG) continue;
                File base = null;
                // Only files-path and external-files-path tags count in this stub, and other roots
                // are skipped. androidx's FileProvider also maps cache-path, external-path and
                // similar tags.
                if ("files-path".equals(paths.getName())) base = context.getFilesDir();
                else if ("external-files-path".equals(paths.getName())) base = context.getExternalFilesDir(null);
                if (base == null) continue;
                String root = new File(base, paths.getAttributeValue(null, "path")).getCanonicalPath();
                if (path.startsWith(root + File.separator)) {
                    return new Uri.Builder().scheme("content").authority(authority)
                            .appendPath(paths.getAttributeValue(null, "name"))
                            .appendEncodedPath(Uri.encode(path.substring(root.length() + 1), "/"))
                            .build();
                }
            }
        } catch (IOException | XmlPullParserException e) {
            throw new IllegalArgumentException(e);
        } finally {
            paths.close();
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + file);
    }
}
