package nl.obbetix.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;

import java.io.File;
import java.io.FileNotFoundException;

import nl.obbetix.downloaders.ImageDownloader;
import nl.obbetix.helpers.UANetwork;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.ShareModel;

/**
 * Controller that starts sharing of the app by Email. Passes data given to the
 * Email application.
 */
public class EmailShare extends Share {

    private static final String TAG = EmailShare.class.getName();
    private ShareModel.EmailAppShare eModel;
    private Context context;

    public EmailShare(Context context) {
        super(context);
        // Share keeps its own copy of context, and this class keeps another; both point to the
        // same object.
        this.context = context;
        initEmailShare();
    }

    /**
     * Initializes Email data to be shared.
     */
    private void initEmailShare() {
        eModel = sModel.getEmailAppShare();
    }

    /**
     * Shares the app to Email. The image is downloaded. When the image is
     * downloaded the Email application is opened.
     */
    public void shareApp() {
        if (!UANetwork.isConnectingToInternet(context)) {
            noNetwork();
        } else {
            String imgUrl = uaModel.getResourcesModel().getIconUrl();

            Handler emailHandle = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // msg.obj holds the downloaded File, or null when the download failed; the
                    // mail is then sent without the icon.
                    File f = (File) msg.obj;
                    Intent eI = new Intent(android.content.Intent.ACTION_SEND);
                    // "plain/html" is passed through as the type exactly as written; the body is
                    // plain text produced from the HTML by Html.fromHtml.
                    eI.setType("plain/html");
                    eI.putExtra(Intent.EXTRA_SUBJECT, eModel.getSubject());
                    // Img tags are removed before conversion, because Html.fromHtml would
                    // otherwise leave placeholder objects in the text.
                    eI.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(removeImgTags(eModel.getMessage())));
                    if (f != null) {
                        eI.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + f.getAbsolutePath()));
                    }
                    context.startActivity(eI);
                    return false;
                }
            });
            new ImageDownloader(context, emailHandle).execute(imgUrl);
        }
    }

    /**
     * Downloads the image at <code>imgUrl</code>, adds it to the share bin and
     * shares it by Email.
     *
     * @param imgUrl      The URL of the image to be attached.
     * @param mime        The mime type used for the file.
     * @param subject     The subject of the Email.
     * @param text        The body of the Email.
     * @param destination The email address of the destination.
     */
    public void shareFromUrl(final String imgUrl, final String mime, final String subject,
                             final String text, final String destination) {
        if (!UANetwork.isConnectingToInternet(context)) {
            noNetwork();
        } else {
            // A null or empty URL means nothing is shared at all; no email is opened without an
            // image.
            if (imgUrl != null && !imgUrl.isEmpty()) {
                Handler imageHandler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        File file = (File) msg.obj;
                        if (file != null) {
                            if (!file.getAbsolutePath().isEmpty()) {
                                // The file is recorded in the share bin so that the next Share
                                // instance deletes it.
                                addImage(file.getAbsolutePath());
                            }
                        }
                        if (file != null) {
                            try {
                                // This method checks the network again, so a connection lost
                                // during the download shows the no-network alert.
                                shareFromFile(file, mime, subject, text, destination);
                            } catch (FileNotFoundException e) {
                                UALogger.log(EmailShare.class.getName(), "File not found when sharing file via email", UALogger.ERROR);
                                UALogger.logException(TAG, e);
                            }
                        }
                        return false;
                    }
                });

                ImageDownloader task = new ImageDownloader(context, imageHandler);
                task.execute(imgUrl);
            }
        }
    }

    /**
     * Shares a file on the device by Email.
     *
     * @param file        The file to be attached, may be null.
     * @param mime        The mime type used for the file.
     * @param subject     The subject of the Email.
     * @param text        The body of the Email.
     * @param destination The email address of the destination.
     * @throws FileNotFoundException Thrown when <code>file</code> is not found.
     */
    public void shareFromFile(File file, String mime, String subject, String text, String destination) throws FileNotFoundException {
        if (!UANetwork.isConnectingToInternet(context)) {
            noNetwork();
        } else {


            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType(mime);

            // A null file is allowed and sends the email without an attachment; a file path that
            // does not exist throws instead.
            if (file != null) {
                if (file.exists()) {
                    emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));
                } else {
                    UALogger.log(EmailShare.class.getName(), "File is null when sharing file via email.", UALogger.ERROR);
                    throw new FileNotFoundException("Tried to share a file via email, which does not exist!");
                }
            }


            if (subject != null) {
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }

            if (destination != null) {
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{destination});
            }

            if (text != null) {
                emailIntent.putExtra(Intent.EXTRA_TEXT, text);
            }

            context.startActivity(emailIntent);
        }
    }

    /**
     * Removes all img tags from the text.
     */
    private String removeImgTags(String string) {
        if (string.contains("<img")) {
            int start = string.indexOf("<img");
            int end = start;

            // This assumes every "<img" has a closing '>'. Without one, charAt runs past the end
            // and throws StringIndexOutOfBoundsException.
            while (string.charAt(end) != '>') {
                end++;
            }
            end++;
            string = string.substring(0, start) + string.substring(end);
            // Each call removes the first tag and recurses, so the recursion depth grows with the
            // number of img tags.
            return removeImgTags(string);
        } else {
            return string;
        }
    }
}
