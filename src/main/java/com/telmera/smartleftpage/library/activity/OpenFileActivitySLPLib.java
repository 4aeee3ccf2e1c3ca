/*
 * Opens the file whose absolute path arrives in an intent extra, handing it to whichever app
 * handles its type, then finishes at once. FileProvider turns the path into a content URI, using
 * the configured authority plus the file-provider suffix. A view intent then grants read and write
 * access to that URI. If no app can handle it, a toast tells the user. Any other failure goes to
 * tracking as a logged exception.
 */
package com.telmera.smartleftpage.library.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.telmera.smartleftpage.library.Constants;
import com.telmera.smartleftpage.library.R;
import com.telmera.smartleftpage.library.manager.SLPLibraryManager;
import com.telmera.utils.FileUtils;
import com.telmera.wikotracking.TrackingUtils;

import java.io.File;

public class OpenFileActivitySLPLib extends BaseAppActivitySLPLib {

    public static final String INTENT_EXTRA_FILE_PATH = "iefp";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_file);

        Intent intent = getIntent();
        if(intent != null) {
            String filePath = intent.getStringExtra(INTENT_EXTRA_FILE_PATH);
            if (filePath != null) {
                File file = new File(filePath);
                try {
                    // Directories, and files with no extension, keep this wildcard type.
                    String type = "*/*";
                    if (!file.isDirectory()) {
                        MimeTypeMap mime = MimeTypeMap.getSingleton();
                        String ext = FileUtils.fileExt(file.getAbsolutePath());
                        if (!TextUtils.isEmpty(ext)) {
                            // This drops the first character of the extension, so ".pdf" becomes
                            // "pdf". An extension that MimeTypeMap doesn't know yields null, so
                            // the intent carries no type.
                            type = mime.getMimeTypeFromExtension(ext.substring(1));
                        }
                    }
                    // This throws IllegalArgumentException if the file lies outside the paths the
                    // provider shares. That exception lands in the generic catch and is only
                    // logged.
                    Uri uri = FileProvider.getUriForFile(getApplicationContext(),
                            SLPLibraryManager.getConfigSLPLibrary().getPackageProviderAuthority().concat(Constants.AUTHORITY_EXTENSION_PROVIDER_FILE),
                            file);
                    Intent openNewFdIntent = new Intent(Intent.ACTION_VIEW);
                    openNewFdIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    openNewFdIntent.setDataAndType(uri, type);
                    // The grant flags give the receiving app temporary access to the URI. NEW_TASK
                    // lets the viewer start as its own task.
                    openNewFdIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(openNewFdIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(OpenFileActivitySLPLib.this, getString(R.string.open_file_handler_error), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    TrackingUtils.getInstance().logException(e);
                }
            }
        }

        // This is reached on every path, including a missing intent or extra, so the activity does
        // not stay open.
        finish();
    }
}
