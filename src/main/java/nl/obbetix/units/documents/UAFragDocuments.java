/*
 * Shows one level of the documents unit as a grid. The top level lists every folder followed by
 * the loose documents, and a fragment opened with a "folder" argument lists that folder's
 * documents. Tapping a folder pushes a new instance of this fragment for it. Tapping a document
 * asks whether to open it in the in-app web view or in an external app, downloading it first when
 * the local copy is missing. The fileOpened flag blocks a second document tap until the choice is
 * cancelled, a download fails or the fragment resumes.
 */
package nl.obbetix.units.documents;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nl.obbetix.adapters.DocumentsAdapter;
import nl.obbetix.downloaders.FileDownloadTask;
import nl.obbetix.helpers.AlertDialogHelper;
import nl.obbetix.model.UALanguage;
import nl.obbetix.model.media.GalleryViewable;
import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;

public class UAFragDocuments extends Unit {

    private ArrayList<GalleryViewable> gridItems;
    private UAModelDocuments docModel;
    private String folder;
    private boolean fileOpened;
    /**
     * Both fields are static, so every instance of this fragment shares them and the latest
     * iniUnit call replaces them.
     */
    private static DocumentsAdapter documentsFolderAdapter;
    private static GridView gridView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.documents_unit, container, false);

        Bundle bundle = getArguments();
        // With no arguments, or no "folder" key, folder stays null and the grid shows the top
        // level.
        if(bundle != null) {
            if(bundle.containsKey("folder"))
                this.folder = bundle.getString("folder");
        }

        docModel = (UAModelDocuments)this.getUnitModel();

        iniUnit();

        return rootView;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setFullView(final ModelDocumentsItem docItem) {
        String url = docItem.getSourceUrl();
        // The name keeps its leading slash. A source ending in /my-doc.pdf gives "/my_doc.pdf",
        // which is appended straight onto the Documents directory path.
        String fileName = url.substring(url.lastIndexOf("/"));
        fileName = fileName.replaceAll("-", "_");

        final File file;
        // Environment.DIRECTORY_DOCUMENTS exists only from KitKat on, so older devices use the
        // root of external storage.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath()+fileName);
        } else {
            file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + fileName);
        }

        final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), docItem.getMime());
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        final PackageManager packageManager = getActivity().getPackageManager();
        // The choice dialog is shown only when some installed app can handle this file's mime
        // type. Otherwise the document goes straight to the web view.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);

        if(list != null && list.size() > 0) {
            final AlertDialogHelper dialog = new AlertDialogHelper();

            DialogInterface.OnClickListener externalViewListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int id) {
                    dialog.clean();
                    // An existing local copy is opened at once; otherwise it is first downloaded
                    // to this path.
                    if(file.exists())
                        startActivity(intent);
                    else
                        saveAndDisplayExternally(docItem,file);
                }
            };

            DialogInterface.OnClickListener webViewListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int id) {
                    displayInWebView(docItem);
                    dialog.clean();
                }
            };

            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int id) {
                    // Cancelling clears the flag so another document can be tapped.
                    fileOpened = false;
                    dialog.clean();
                }
            };

            String openText = getLanguageString(UALanguage.UALang.documents_alert_open_title);
            String internalText = getLanguageString(UALanguage.UALang.documents_alert_open_button_internal);
            String externalText = getLanguageString(UALanguage.UALang.documents_alert_open_button_external);
            String cancelText = getLanguageString(UALanguage.UALang.documents_alert_open_button_cancel);
            dialog.setDialogButtons(openText,internalText,webViewListener,externalText,externalViewListener,cancelText,cancelListener);
            dialog.show(getActivity().getSupportFragmentManager(),"DialogFragment");

        } else {
            displayInWebView(docItem);
        }
    }

    private void saveAndDisplayExternally(final ModelDocumentsItem docItem, final File docFile) {
        final View overlayContainer = rootView.findViewById(R.id.processing_overlay);
        // The handler is created on the calling thread, so the result is handled there. msg.obj is
        // read as the saved File.
        final Handler fileHandler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                File file = (File)msg.obj;
                // A failed download brings no file: nothing is opened, and a document can be
                // chosen again.
                if (file != null) {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), docItem.getMime());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                } else {
                    fileOpened = false;
                }
                overlayContainer.setVisibility(View.INVISIBLE);
                return true;
            }
        });

        // The overlay stays visible until the handler runs. The task gets the source address and
        // the target path, in that order.
        overlayContainer.setVisibility(View.VISIBLE);
        FileDownloadTask fdt = new FileDownloadTask(fileHandler);
        fdt.execute(new String[]{docItem.getSourceUrl(),docFile.getPath()});
    }

    private void displayInWebView(ModelDocumentsItem docItem) {
        Bundle bundle = new Bundle();
        // The item travels as a Parcelable under the "documents" key, which the web view fragment
        // reads.
        bundle.putParcelable("documents",docItem);

        UAFragDocumentsWebViewDisplay fragDoc = new UAFragDocumentsWebViewDisplay();
        navigateTo(fragDoc,bundle,true);
    }

    private void iniUnit() {
        gridItems = new ArrayList<GalleryViewable>();
        // The list is rebuilt from the model on each onCreateView, so recreating the view reloads
        // it.
        gridItems.addAll(docModel.getDocumentObjects(this.folder));

        gridView = (GridView)rootView.findViewById(R.id.documents_grid);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if(gridItems.get(position) instanceof ModelDocumentsFolder) {
                    String folderUid = gridItems.get(position).getUid();

                    Bundle bundle = new Bundle();
                    bundle.putString("folder",folderUid);

                    UAFragDocuments fragFolder = new UAFragDocuments();
                    navigateTo(fragFolder,bundle,true);
                } else if (!fileOpened) {
                    ModelDocumentsItem doc = (ModelDocumentsItem)gridItems.get(position);
                    setFullView(doc);
                    fileOpened = true;
                }
            }
        });

        documentsFolderAdapter = new DocumentsAdapter(getActivity(),R.layout.document_item,gridItems);
        gridView.setAdapter(documentsFolderAdapter);
    }

    @Override
    public void onResume() {
        // Coming back from an external viewer or the web view resumes this fragment, which
        // unblocks document taps.
        this.fileOpened = false;
        super.onResume();
    }
}
