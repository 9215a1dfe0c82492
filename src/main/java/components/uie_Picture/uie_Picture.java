package components.uie_Picture;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;

import dalvavan.player.android.PlayerApp;

import java.io.File;

/**
 *  The uie_Picture component starts an activity that lets the user take a picture with the camera,
 *  or select an existing image from the gallery, and returns the image file path to the player.
 */
public class uie_Picture extends Component {
	private static final int interfaceId = 0;
    private static final String interfaceName = "uie_Picture";
    
    private static final int FN_IS_CAMERA_AVAILABLE = 0;
    private static final int FN_TAKE_PICTURE = 1;
    private static final int FN_SELECT_PICTURE = 2;
    
	private static final int UIE_PICTURE_ERROR = -1;
	private static final int UIE_PICTURE_CANCEL = 1;
	private static final int UIE_PICTURE_CAMERA_NOT_AVAIL = 2;
	
	private final PlayerApp mPlayerActivity;
	private final boolean mDeviceHasCamera;
	private File mPhoto;
	
    public uie_Picture(Object uieplayerImplementationDetails) {
		super(uieplayerImplementationDetails);
		mPlayerActivity = (PlayerApp) uieInternal_getPlayer().getPlayerApp();
		// The camera check runs once at construction, and the result is cached for every later
		// call.
		mDeviceHasCamera = mPlayerActivity.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA); 
	}

	@Override
	public int getInterfaceId(String ifxName) {
		return (interfaceName.compareTo(ifxName) == 0) ? interfaceId : -1;
	}

	// Handle incoming call
	@Override
	public void call(int ifxId, int functionIndex, CallContext callContext) {

		// ifxId is never checked, so every interface id reaches these functions.
		switch (functionIndex) {
		case FN_IS_CAMERA_AVAILABLE:
			callContext.setReturnValue(mDeviceHasCamera);
			break;
		case FN_TAKE_PICTURE:
			if (!mDeviceHasCamera) {
				// Event index 1 is the same event onActivityResult uses for errors and cancels, so
				// camera-not-available arrives there too.
				getServices().fireEvent(interfaceId, 1, new Object[]{UIE_PICTURE_CAMERA_NOT_AVAIL});
				break;
			}
			// Activities have to be started from the UI thread; the function index serves as the
			// request code, and that is what onActivityResult switches on.
			mPlayerActivity.runOnUiThread(new Runnable() {
				public void run() {
					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes the photo to the file it is given; without one it may
					// hand back no Uri at all.
					mPhoto = new File(Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_PICTURES), "uie_picture.jpg");
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhoto));
					mPlayerActivity.startActivityForResult(cameraIntent,
							FN_TAKE_PICTURE, uie_Picture.this);
				}
			});
			break;
		case FN_SELECT_PICTURE:
			// Selecting from the gallery is also refused without a camera, and that refusal goes
			// out as event 1 carrying UIE_PICTURE_CAMERA_NOT_AVAIL.
			if (!mDeviceHasCamera) {
				getServices().fireEvent(interfaceId, 1, new Object[]{UIE_PICTURE_CAMERA_NOT_AVAIL});
				break;
			}
			mPlayerActivity.runOnUiThread(new Runnable() {
				public void run() {
					Intent intent = new Intent(
							Intent.ACTION_PICK,
							android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					mPlayerActivity.startActivityForResult(intent,
							FN_SELECT_PICTURE, uie_Picture.this);
				}
			});
			break;
		default:
			callContext.signalUJMLException();
			break;
		}
	}
	
	/**
	 * Camera or gallery activity finished.
	 * Event 0 carries the image path, event 1 carries an error or cancel code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case FN_TAKE_PICTURE:
			// With RESULT_OK the photo is in the file that the camera was given.
			if (resultCode == Activity.RESULT_OK) {
				getServices().fireEvent(interfaceId, 0, new Object[]{mPhoto.getAbsolutePath()});
			} else {
				getServices().fireEvent(interfaceId, 1, new Object[]{UIE_PICTURE_CANCEL});
			}
			break;
		case FN_SELECT_PICTURE:
			if (resultCode == Activity.RESULT_OK) {
				Uri imageUri = data.getData();
				String filePath = getRealPathFromURI(imageUri);
				if (filePath == null) {
					getServices().fireEvent(interfaceId, 1, new Object[]{UIE_PICTURE_ERROR});
					break;
				}
				getServices().fireEvent(interfaceId, 0, new Object[]{filePath});
			} else {
				getServices().fireEvent(interfaceId, 1, new Object[]{UIE_PICTURE_CANCEL});
			}
			break;
		}
	}
	
	/**
	 * Resolves the DATA column of the first row; any failure, such as a missing column or a null
	 * cursor, is logged and gives null.
	 */
	private String getRealPathFromURI(Uri contentUri) {
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = mPlayerActivity.managedQuery(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			// When the query finds no rows, getString fails and the catch returns null.
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} catch (Exception ex) {
			Log.e("uie", "failed to find image file: " + ex.getMessage());
			return null;
		}
	}
}
