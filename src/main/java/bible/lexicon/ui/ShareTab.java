package bible.lexicon.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ShareCompat;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.debug.Debug;
import bible.lexicon.tabshandler.TabBase;
import bible.lexicon.ui.controls.ContextMenu;
import bible.lexicon.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * ShareTab.java
 * 
 * @description class to display and share the image of the clicked verse. The image 
 * might be shared on mail, facebook or google plus.
 * 
 * 
 */


public class ShareTab extends TabBase {

	private ImageView ivImage;
	private Button btShareButton;
	private EditText etTitle;
	private EditText etDesc;

	private final String PACKAGE_GOOGLEPLUS = "com.google.android.apps.plus";
	private final String PACKAGE_FACEBOOK = "com.facebook.katana";
	private final String PACKAGE_TWITTER = "com.twitter.android";
	/**
	 *  The image to be shared
	 */
	private Bitmap image;
	/**
	 * Temporary file for saving image before sharing
	 */
	private File file;



	/**
	 * ShareTab
	 * @param context the context of the current fragment
	 * @param image 	the image of the selected verse
	 */
	public ShareTab(Context context, Bitmap image) {
		super(context, R.layout.share);

		isRemember = false;

		this.image = image;
		// The views must be bound before ivImage is used a few lines below.
		bindLayout();

		// A null image falls back to the launcher icon, so saveImage, showImage and onShareButton
		// always have a bitmap.
		if (this.image==null) {
			this.image = BitmapFactory.decodeResource(MainActivity.hThis.getResources(), R.drawable.ic_launcher);
		}
		// The preview is set before the save, so a failed save does not affect what is shown.
		ivImage.setImageBitmap(this.image);

		// save the image into the external storage
		saveImage();

		// init the layout
		iniLayout();


	}

	/**
	 * bindLayout
	 * 
	 * @description: bear to this object all the layout parts
	 */
	private void bindLayout() {
		ivImage = (ImageView)content.findViewById(R.id.idShareImage);
		etTitle = (EditText)content.findViewById(R.id.idShareTitle);
		etDesc	 = (EditText)content.findViewById(R.id.idShareDesc);
		btShareButton =(Button)content.findViewById(R.id.idShareButton);
	}


	/**
	 * iniLayout
	 * 
	 * @description: initial the layout and show it
	 */
	private void iniLayout() {
		etTitle.setTextColor(Utils.getTextColorOfMode());
		etDesc.setTextColor(Utils.getTextColorOfMode());
		etTitle.setText(context.getString(R.string.shareTitle));
		etDesc.setText(context.getString(R.string.shareDesc));

		btShareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onShareButton();
			}
		});

		ivImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showImage();
			}
		});
	}


	/**
	 * saveImage
	 * 
	 * @description: save the image into a file in the share screens directory
	 */
	private void saveImage() {
		file = null; //in case of image creation fails
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// This is the same directory ShareContext uses, but it is not cleared here, so each
			// new tab adds another file.
			File dir = new File(Config.appDir+"sharescreens"+File.separator);
			if (!dir.exists()) dir.mkdirs();
			if (dir.exists()) {
				String dateTime = Utils.getDateTime(System.currentTimeMillis());
				// Unlike ShareContext, there is no dash between "screen" and the date. Colons in a
				// time such as "12:30:05" still become "12-30-05".
				String fileName = ("screen" + dateTime).replaceAll(" ", "_").replaceAll(":", "-") + ".png";
				file = new File(dir, fileName);
				try {
					FileOutputStream out = new FileOutputStream(file);
					image.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
				} catch (Exception e) {
					Debug.exception(this, e, true);
				}
			}
		}

	}// end of saveImage
	
	/**
	 * onShareButton
	 * 
	 * @description: show a context menu that contains email, facebook, and googlePlus to share the image there.
	 */
	private void onShareButton() {

		// store the bitmap into an array of bytes
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.toByteArray();

		// show the menu to share on email, facebook, and google plus
		ContextMenu cMenu = new ContextMenu(context);
		cMenu.setTitle(context.getString(R.string.shareButton));
		// The ids 1 to 3 must match the cases in the listener below. None of the items have icons.
		cMenu.add(1, context.getString(R.string.shareEmail), null);
		cMenu.add(2, context.getString(R.string.shareFacebook), null);
		cMenu.add(3, context.getString(R.string.shareGooglePlus), null);

		cMenu.setOnItemClickListener(new ContextMenu.OnItemClickListener() {
			@Override
			public void onClick(ContextMenu dialog, int which, ContextMenu.ContextMenuData data, Object value) {
				switch (which) {

				// share on mail
				case 1:
					// The title and description are read when the item is tapped, so edits the
					// user made in the fields are the ones shared.
					shareOnMail(file, etTitle.getText().toString(), etDesc.getText().toString());
					break;

				// share on facebook
				case 2:
					shareOnFaceBook(file, etTitle.getText().toString(), etDesc.getText().toString());
					break;

				// share on googlePlus
				case 3 :
					shareOnGooglePlus(file, etTitle.getText().toString(), etDesc.getText().toString());
					break;

				}
			}
		});
		cMenu.show();

	}

	/**
	 * shareOnMail
	 * 
	 * @description: share on mail through the dialog that appears
	 * 
	 * @param file			the image file to be shared
	 * @param title			the title of the email
	 * @param description	the desc of the email (message)
	 */
	private void shareOnMail(File file, String title, String description) {
		Utils.sendMail("", title, description, file, context.getString(R.string.shareEmailSendEmail));
	}

	/**
	 * shareOnFaceBook
	 * 
	 * @description: share the image on facebook
	 * 
	 * @param file			the image file to be shared
	 * @param title			the title of the image on face book
	 * @param description	the description of the image
	 */
	private void shareOnFaceBook(File file, String title, String description) {

		// check if the application is installed on the device
		ShareCompat.IntentBuilder intent = ShareCompat.IntentBuilder.from(MainActivity.hThis);
		// If the app is not installed, a toast is shown and nothing is started.
		ComponentName component= getPackage(PACKAGE_FACEBOOK);
		if (component==null) {
			Toast.makeText(context, context.getString(R.string.shareAppNotFound).replace("{name}", context.getString(R.string.shareFacebook)), Toast.LENGTH_SHORT).show();
			return;
		}

		// Setting the package sends the intent straight to that app, with no chooser.
		intent.getIntent().setPackage(component.getPackageName());

		intent.setSubject(title);
		intent.setText(description);
		intent.setType("image/png");
		Uri uri = Utils.getShareableUri(file);
		intent.setStream(uri);
		// The read grant lets the target app open the file behind the URI.
		Utils.addReadPermission(intent.getIntent(), uri);

		try {
			context.startActivity(intent.getIntent());
		} catch (Exception e) {
			// A failed launch reuses the not-found message.
			Toast.makeText(context, context.getString(R.string.shareAppNotFound).replace("{name}", context.getString(R.string.shareFacebook)), Toast.LENGTH_SHORT).show();
			Debug.exception(this, e, true);
		}

	}

	/**
	 * shareOnGooglePlus
	 * 
	 * @description: share on google plus
	 * 
	 * @param file			the image file to be shared
	 * @param title			the title of the image (shared)
	 * @param description	the description of the image
	 */
	private void shareOnGooglePlus(File file, String title, String description) {

		// The package is checked before the builder is created, so nothing is built when the app
		// is missing.
		ComponentName component= getPackage(PACKAGE_GOOGLEPLUS);
		if (component==null) {
			Toast.makeText(context, context.getString(R.string.shareAppNotFound).replace("{name}", context.getString(R.string.shareGooglePlus)), Toast.LENGTH_SHORT).show();
			return;
		}

		ShareCompat.IntentBuilder intent = ShareCompat.IntentBuilder.from(MainActivity.hThis);
		intent.getIntent().setPackage(component.getPackageName());

		intent.setSubject(title);
		intent.setText(description);
		intent.setType("image/png");
		Uri uri = Utils.getShareableUri(file);
		intent.setStream(uri);
		Utils.addReadPermission(intent.getIntent(), uri);

		try {
			context.startActivity(intent.getIntent());
		} catch (Exception e) {
			Toast.makeText(context, context.getString(R.string.shareAppNotFound).replace("{name}", context.getString(R.string.shareGooglePlus)), Toast.LENGTH_SHORT).show();
			Debug.exception(this, e, true);
		}

	}//end of shareOnGooglePlus

	
	/**
	 * getPackage
	 * 
	 * @description: check the app and see if it is installed to get its component to be used in intent.
	 * 
	 * @param name	the name of the package app
	 * 
	 * @return ComponentName the component corresponding to the package app
	 */
	private ComponentName getPackage(String name) {
		PackageManager pManager = context.getPackageManager();
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		List<ResolveInfo> list = pManager.queryIntentActivities(shareIntent, 0);
		int size = list.size();
		for (int i=0; i<size; i++) {
			ResolveInfo info = list.get(i);
			// The first activity whose package contains the name wins. Null is returned when none
			// matches.
			if (info.activityInfo.packageName.contains(name)) {
				return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
			}
		}
		return null;
	}//end of getPackage

	
	/**
	 * showImage
	 * 
	 * @description: show the image in a dialog and give the user the ability to close it
	 */
	public void showImage() {

		AlertDialog.Builder builder;
		// The dialog theme is chosen from Config.isNightMode.
		builder = new AlertDialog.Builder(new ContextThemeWrapper(context, !Config.isNightMode ? R.style.DialogBoxesCustomDark : R.style.DialogBoxesCustom));
		builder.setNegativeButton(context.getString(R.string.dialogBoxesClose), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		//define the layout of the dialog (image_viewer)
		View dialogView = inflater.inflate(R.layout.image_viewer, null);
		// This local ImageView belongs to the dialog layout and hides the field of the same name,
		// so the tab's own preview is not touched.
		ImageView ivImage = (ImageView)dialogView.findViewById(R.id.idImage);

		ivImage.setImageBitmap(image);
		
		builder.setView(dialogView);
		//create and show the dialog to the user in order to see the image
		AlertDialog dialog;
		dialog = builder.create();
		dialog.show();


	}//end of showImage

	
	/**
	 * iniBackgroundColor
	 * 
	 * @description: no background color is set for this tab
	 */
	@Override
	protected void iniBackgroundColor() {

	}//end of iniBackgroundColor

}
