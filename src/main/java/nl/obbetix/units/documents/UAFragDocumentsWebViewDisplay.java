/*
 * Shows a document's embedded source in a WebView and puts a share action on the right action bar
 * button. The document arrives as a ModelDocumentsItem Parcelable under the "documents" argument;
 * without it, nothing is loaded. Outside demo mode, sharing opens a dialog. Its email choice
 * downloads the source file into the app's external files directory, then hands it to an email
 * share with a localized subject and text.
 */
package nl.obbetix.units.documents;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;

import nl.obbetix.downloaders.FileDownloadTask;
import nl.obbetix.helpers.AlertDialogHelper;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UALanguage;
import nl.obbetix.model.UAModel;
import nl.obbetix.share.EmailShare;
import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;

public class UAFragDocumentsWebViewDisplay extends Unit {

    private Bundle bundle;
    private ModelDocumentsItem docModel;
    private UALanguage language;
    private static final String TAG = UAFragDocumentsWebViewDisplay.class.getName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.webview, container, false);
        // The arguments are read once here and kept for iniView, which must run after rootView is
        // inflated.
        this.bundle = getArguments();
        UAModel model = UAModel.getInstance(getActivity());
        this.language = model.getLanguage();
        iniView();

        return this.rootView;
    }

    public void iniView() {
        if (this.bundle != null) {
            if(this.bundle.containsKey("documents")) {
                this.docModel = this.bundle.getParcelable("documents");

                WebView content = (WebView)rootView.findViewById(R.id.webview_container);
                content.getSettings().setJavaScriptEnabled(true);
                content.getSettings().setPluginState(WebSettings.PluginState.ON);

                content.setWebViewClient(new WebViewClient() {
                    public void onPageFinished(WebView view, String url) {
                        // The loader view stays visible until a page finishes loading, then is
                        // removed from the layout.
                        rootView.findViewById(R.id.webview_loader).setVisibility(View.GONE);
                        super.onPageFinished(view, url);
                    }
                });

                content.loadUrl(docModel.getEmbeddedSource());
            }
        }
    }

    @Override
    public void onResume() {
        // The share icon text and click listener are assigned on each resume, before the base
        // onResume runs.
        TextView button = super.getRightActionBarButton();
        button.setText(getResources().getString(R.string.icon_share));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isDemo() == false) {
                    AlertDialogHelper dialog = new AlertDialogHelper();
                    String title = language.getString(UALanguage.UALang.documents_alert_share_title);
                    String email = language.getString(UALanguage.UALang.documents_alert_share_email);
                    String cancel = language.getString(UALanguage.UALang.documents_alert_share_cancel);
                    // The email button gets the DocumentEmail listener and the cancel button gets
                    // none. The remaining slots are null.
                    dialog.setDialogButtons(title,email ,new DocumentEmail(docModel),cancel,null,null,null);
                    dialog.show(getActivity().getSupportFragmentManager(), "J");
                } else {
                    displayAlert(getLanguageString(UALanguage.UALang.demo_alert_functionality_error_title_label),
                            getLanguageString(UALanguage.UALang.demo_alert_functionality_error_text_label));
                }
            }
        });

        super.onResume();
    }

    /**
     * Function to check if the app is in demo mode (no app id present)
     * @return boolean is demo mode
     */
    public boolean isDemo() {
        // An empty app_uid string resource marks demo mode, where tapping share shows an alert
        // instead of the dialog.
        return getResources().getString(R.string.app_uid).isEmpty();
    }

    /**
     * Create an alert with custom title and modal text.
     */
    private void displayAlert(String title,String modal) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(rootView.getContext());
        alertDialog.setTitle(title);
        alertDialog.setMessage(modal);
        alertDialog.setPositiveButton(getLanguageString(UALanguage.UALang.demo_alert_functionality_error_button_label), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Keeps its own reference to the document, so the download and the mail use the item captured
     * when the dialog was built.
     */
    private class DocumentEmail implements DialogInterface.OnClickListener {
        ModelDocumentsItem docModel;
        private DocumentEmail(ModelDocumentsItem docModel) {
            this.docModel = docModel;
        }

        public void onClick(DialogInterface dialog, int id) {
            final View overlayContainer = rootView.findViewById(R.id.processing_overlay);
            overlayContainer.setVisibility(View.VISIBLE);

            // Created on the thread running onClick, so the mail is started there once the
            // download task sends its message.
            Handler docHandler = new Handler(new Handler.Callback() {
                public boolean handleMessage(Message msg) {
                    String appName = getResources().getString(R.string.app_name);
                    String subject = language.getStringWithPlaceholder(UALanguage.UALang.documents_share_email_subject,new String[]{appName,docModel.getName()});
                    String text = language.getStringWithPlaceholder(UALanguage.UALang.documents_share_email_text,new String[]{appName});

                    // The overlay is hidden whether or not the download succeeded.
                    overlayContainer.setVisibility(View.INVISIBLE);

                    File file = (File) msg.obj;

                    // A failed download brings no file, and no mail without the document is opened.
                    if (file != null) {
                        try {
                            EmailShare es = new EmailShare(getActivity());
                            // The attachment uses the document's mime type. A
                            // FileNotFoundException is logged and no mail opens.
                            es.shareFromFile(file, docModel.getMime(), subject, text, null);
                        } catch (FileNotFoundException e) {
                            UALogger.logException(TAG,e);
                        }
                    }
                    // Returning false lets the Handler's own handleMessage run too, which does
                    // nothing for a plain Handler.
                    return false;
                }
            });

            String[] primitive_split = docModel.getSourceUrl().split("/");
            // Takes the last path segment and swaps dashes for underscores, so a source ending in
            // /my-doc.pdf is saved as my_doc.pdf.
            String fileName = primitive_split[primitive_split.length-1].replaceAll("-","_");
            // Saved in the app-specific external files directory, not in the public Documents
            // directory the grid fragment uses.
            String pathToSave = getActivity().getExternalFilesDir(null).getAbsolutePath()+"/"+fileName;

            FileDownloadTask fdt = new FileDownloadTask(docHandler);
            fdt.execute(new String[]{docModel.getSourceUrl(),pathToSave});
        }
    }
}
