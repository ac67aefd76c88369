/*
 * A ViewFlipper that pages through images, one inflated page per ImageFlipItem. addView keeps the
 * items and their layouts in parallel lists. setStartingIndex fills the page currently displayed
 * with a position counter, a title and download and share buttons, and loads the image with
 * Picasso behind a spinning loading icon. setDisplayedChild works out from the old and new child
 * whether the user moved forward or back, wraps the item index and refills the page. The index,
 * currImageItem and currImgUrl fields are shared by all pages and read by the button listeners at
 * click time.
 */
package nl.obbetix.imageflipper;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import nl.obbetix.custom.Fontastic;
import nl.obbetix.downloaders.ImageDownloader;
import nl.obbetix.helpers.UAMessage;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UALanguage;
import nl.obbetix.model.UAModel;
import nl.obbetix.share.EmailShare;
import nl.obbetix.share.FacebookShare;
import nl.obbetix.share.TwitterShare;
import nl.obbetix.volvoniham.R;

public class ImageFlipper extends ViewFlipper {
	private static final String TAG = ImageFlipper.class.getName();

	/**
	 * Together these bound the decode size that setStartingIndex derives.
	 */
	private static final int MAX_HEIGHT = 300;  // Max image height
	private static final int MAX_WIDTH  = 400; // Max image width
	
	/**
	 * Position in showItems of the item last filled into a page; kept between 0 and the item count
	 * minus one.
	 */
	private int index    = 0;
	/**
	 * Child index last passed to setDisplayedChild, after a request equal to the item count has
	 * been wrapped to 0.
	 */
	private int childIndex = 0;
	
	private UAModel uaModel;
	private UALanguage language;

	private ArrayList<ImageFlipItem> showItems;
	private ArrayList<RelativeLayout> showViews;

	private ImageFlipItem currImageItem;
	private String currImgUrl;
	         	
	// Basic parameters
	private Context context;
	
	/**
	 * Constructor for the view flipper
	 */
	public ImageFlipper(Context tempContext, AttributeSet tempAttrs) {
		super(tempContext, tempAttrs);
		context = tempContext;
		showItems = new ArrayList<ImageFlipItem>();
		showViews = new ArrayList<RelativeLayout>();
		uaModel = UAModel.getInstance(getContext());
		language = uaModel.getLanguage();
	}
	
	/**
	 * Add item to the flip list
	 * 
	 * @param image
	 */
	@SuppressLint("InflateParams")
	public void addView(ImageFlipItem image){
		// Inflated with a null parent, so the page is not attached here and gets its layout params
		// from super.addView; the lint warning for this is suppressed.
		final RelativeLayout view = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.image_flipper_item, null);
		showItems.add(image);
		showViews.add(view);

		super.addView(view);  // Add item to the flip list
	}
	
	/**
	 * tempIndex must lie between 0 and the item count minus one, or showItems.get throws. The page
	 * filled is getCurrentView(), so the matching child must already be displayed.
	 */
	public void setStartingIndex(int tempIndex){
		
		// Set index 
		index = tempIndex;
		
		// Retreive the item to display
		currImageItem = showItems.get(index);
		
		//initialize the layout
		final View currLayout = getCurrentView();
		
		// Initialize spinner
		RotateAnimation anim = new RotateAnimation(0, 350, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, .5f);
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatCount(Animation.INFINITE);
		anim.setDuration(700);
		
		final Fontastic loading_icon = (Fontastic)currLayout.findViewById(R.id.image_loading_icon);
		loading_icon.startAnimation(anim);
		
		// set index text into indicator
		TextView imageIndex = (TextView)currLayout.findViewById(R.id.image_index);
		// Placeholders are the 1-based position and the total, so index 2 of 5 items gives 3 and
		// 5.
		String indexString = language.getStringWithPlaceholder(UALanguage.UALang.images_amount, new String[] {Integer.toString(tempIndex+1),Integer.toString(showItems.size())});
		
		imageIndex.setText(indexString);
		
		// Set title into indicator
		TextView imageTitle = (TextView)currLayout.findViewById(R.id.image_title);
		imageTitle.setText(currImageItem.getName());
		
		// Set the control on the download button
		TextView downloadIcon =(TextView)currLayout.findViewById(R.id.imageDownloadIcon);
		setDownloadListener(downloadIcon);
		
		// Set the control on the share button
		TextView shareIcon =(TextView)currLayout.findViewById(R.id.imageShare);
		setShareListener(shareIcon);
		
		// Set the image container
		ImageView imageView        = (ImageView)currLayout.findViewById(R.id.image_container);
		
		// Load the image, show a cross on the loading icon when it fails
		currImgUrl = currImageItem.getSourceUrl();

		// sqrt(300 * 400) is about 346.4, rounded up to 347. Images are scaled to fit inside a 347
		// by 347 square with their aspect ratio kept, which is about the pixel count of 300 by
		// 400.
		int secDivMax = (int)Math.ceil(Math.sqrt((MAX_HEIGHT*MAX_WIDTH)));
		// Strings matching a web URL are loaded over the network; anything else is taken as a
		// local file path.
		if(Patterns.WEB_URL.matcher(currImgUrl).matches()){
			Picasso.with(context).load(currImgUrl).resize(secDivMax, secDivMax).centerInside().into(imageView, new Callback() {
				
				@Override
				public void onSuccess() {
					
				}
				
				@Override
				public void onError() {
					loading_icon.clearAnimation();
					loading_icon.setText(getResources().getString(R.string.icon_cross));
				}
			});
		}else{
			Picasso.with(context).load(Uri.fromFile(new File(currImgUrl))).resize(secDivMax, secDivMax).centerInside().into(imageView, new Callback() {
				
				@Override
				public void onSuccess() {
					
				}
				
				@Override
				public void onError() {
					loading_icon.clearAnimation();
					loading_icon.setText(getResources().getString(R.string.icon_cross));
				}
			});
		}
	}
	
	public void setDisplayedChild (int nextIndex){
		// The superclass switches the visible view first; the code below only tracks which item
		// that view should show.
		super.setDisplayedChild(nextIndex);
		
		int oldIndex = childIndex;
		
		if(childIndex == showItems.size())
			oldIndex = 0;
		
		// A request one past the last child wraps to 0, as showNext asks for at the end.
		if(nextIndex == showItems.size()){
			nextIndex = 0;
		}
		
		// Expects at least one item, since the modulo divides by the count. Example with 3 items:
		// childIndex 2 and showNext ask for 3, which becomes 0. (2 + 1) % 3 is 0, so the move
		// counts as forward, and index goes from 2 to 3 and then wraps to 0.
		if((oldIndex+1)%showItems.size() == nextIndex){
			index++;
		}else{
			index--;
		}
		
		if(index == -1)
			index = showItems.size()-1;
		
		if(index == showItems.size()){
			index = 0;
		}
		
		childIndex = nextIndex;
		
		// Refills the now displayed page for the new item and updates currImgUrl and currImageItem
		// for the listeners.
		setStartingIndex(index);
	}
	
	/**
	 * OnCLickListeners for the download and share icons
	 */
	
	/****************************
	 * Download Icon
	 ****************************/
	
	
	
	private void setDownloadListener(TextView downloadIcon){
		downloadIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				// The label is saved so the handler can restore it after the download.
				final String currText = ((TextView)v).getText().toString();

				// Build handler so we can set the message when the image has downloaded
				Handler imgDownloadHandler = new Handler(new Handler.Callback(){
					
					@Override
					public boolean handleMessage(Message msg) {
						// The download has ended: the label is put back.
						((TextView)v).setText(currText);
						((TextView)v).setTextColor(Color.WHITE);

						// 1.) Set message saying the image has downloaded
						File file = (File)msg.obj;
						
						// msg.obj holds the downloaded File, or null when the download failed.
						if (file == null) {
							Toast.makeText(context, language.getString(UALanguage.UALang.images_alert_save_failed), Toast.LENGTH_LONG).show();
							return false;
						}
						Toast.makeText(context, language.getString(UALanguage.UALang.images_alert_save_succeeded), Toast.LENGTH_LONG).show();

						// Scanning adds the saved file to the media store so gallery apps can list
						// it; the completion callback does nothing.
						MediaScannerConnection.scanFile(getContext(),new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
							
							@Override
							public void onScanCompleted(String path, Uri uri) {
								
							}
						});
						
						return false;
					}
				});
				
				if(isDemo()){
				
					UAMessage.displayGeneralAlert(context, 
												  language.getString(UALanguage.UALang.demo_alert_download_error_title_label),
												  language.getString(UALanguage.UALang.demo_alert_download_error_text_label),
												  language.getString(UALanguage.UALang.demo_alert_functionality_error_button_label),
												  new Handler(new Handler.Callback() {
														// The alert's handler ignores the button result.
														@Override
														public boolean handleMessage(Message msg) {
															return false;
														}
													}));
				}else{
					
					// 2.) Start downloading the image; the handler puts the label back when it is
					// done, so the "downloading" text and red colour show meanwhile.
					
					((TextView)v).setText(language.getString(UALanguage.UALang.general_alert_downloading));
					((TextView)v).setTextColor(Color.RED);
					
					// Downloads currImgUrl as read at click time, that is, the image last set by
					// setStartingIndex.
					new ImageDownloader(context, imgDownloadHandler).execute(currImgUrl);
					
				}
			}
		});
	}
	
	
	/****************************
	 * Share
	 ****************************/
	
	private void setShareListener(TextView shareIcon){
		shareIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(!isDemo()){
					// Build a dialog window with the ways of sharing
					CharSequence shareOptions[] = new CharSequence[] {language.getString(UALanguage.UALang.images_alert_share_email),
							language.getString(UALanguage.UALang.images_alert_share_facebook),
							language.getString(UALanguage.UALang.images_alert_share_Twitter),
							language.getString(UALanguage.UALang.images_alert_share_cancel)};
					
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setItems(shareOptions, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int position) {

							// Email
							if(position == 0){
								
								String subject;
								String text;
								String appName = context.getResources().getString(R.string.app_name);
								

								// Items without a name use the subject variant whose only
								// placeholder is the app name.
								if(currImageItem.getName() != null){
									subject = language.getStringWithPlaceholder(UALanguage.UALang.images_share_email_subject,new String[]{
											appName,
											currImageItem.getName()
									});
								}else{
									subject = language.getStringWithPlaceholder(UALanguage.UALang.images_share_email_subject_notitle,new String[]{
											appName
									});
								}
								
								text = language.getStringWithPlaceholder(UALanguage.UALang.images_share_email_text,new String[]{
										appName
								});
								
								EmailShare sharer = new EmailShare(context);
								sharer.shareFromUrl(currImgUrl, "application/image", subject, text, null);
							}
							
							// Facebook
							if(position == 1){

								String.format(language.getString(UALanguage.UALang.images_share_facebook_text), getResources().getString(R.string.app_name));
								
								// The Facebook text takes the app name as its only placeholder;
								// the model's proxy URL is passed along with the image source.
								String share = UAModel.getInstance(context).getLanguage().getStringWithPlaceholder(UALanguage.UALang.images_share_facebook_text, new String []{getResources().getString(R.string.app_name)});
								
								FacebookShare sharer = new FacebookShare(context);
								sharer.shareWithImageFromUrl(currImageItem.getName(), share, getResources().getString(R.string.app_name), currImageItem.getSourceUrl(), UAModel.getInstance(getContext()).getProxyUrl());
							}
							
							// Twitter
							if(position == 2){

								String stringWithPlaceholder = language.getStringWithPlaceholder(UALanguage.UALang.images_share_twitter_text,new String[]{
										getResources().getString(R.string.app_name),
								});
								// The tweet text is the localized message, a space and the proxy
								// URL.
								String share = " " + uaModel.getProxyUrl();
								
								TwitterShare sharer = new TwitterShare(context);
								sharer.shareWithImageFromUrl(stringWithPlaceholder + share, currImageItem.getSourceUrl());
							}
							
							// Cancel
							if(position == 3){
								// Only Cancel dismisses here; choosing any list item of a dialog
								// built with setItems already closes it.
								dialog.dismiss();
							}
						}
					});
					builder.show();
				}else{
					displayAlert(language.getString(UALanguage.UALang.demo_alert_functionality_error_title_label),language.getString(UALanguage.UALang.demo_alert_functionality_error_text_label));
				}
			}
		});
	}
	
	// The app runs as a demo when no app uid is configured
	public boolean isDemo(){
		return getResources().getString(R.string.app_uid).isEmpty();
	}
	
	/**
	 * Display an alert with the given title and message
	 */
	private void displayAlert(String title, String message){
		// Shows a dialog whose single button only closes it; the share listener uses it for the
		// demo notice.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setPositiveButton(language.getString(UALanguage.UALang.demo_alert_functionality_error_button_label), new DialogInterface.OnClickListener() {
			public void onClick(android.content.DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}
}
