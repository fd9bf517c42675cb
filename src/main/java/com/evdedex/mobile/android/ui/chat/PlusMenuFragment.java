package com.evdedex.mobile.android.ui.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import androidx.fragment.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.service.ServiceHelper;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.chat.LocalizedStringsHandler;
import com.evdedex.mobile.android.ui.PxDpConverter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Manages the visitor's plus alert dialogs
 *
 */
public  class PlusMenuFragment extends DialogFragment{

	private PxDpConverter pxDp;

	private final String DIALOG_STATE = "dialog_state_name";

	StateHandler.ChatLifeCycle chatAlertState = null;

	/**
	 * Resolved once when the class loads, as the LPMobile folder under the shared Pictures
	 * directory; camera photos are written here.
	 */
	public final static String publicStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/LPMobile";

	public PlusMenuFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getActivity() != null) {
			pxDp = new PxDpConverter(this.getActivity());
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Restores the variant saved in onSaveInstanceState, so a recreated fragment rebuilds
			// the same dialog even after the lifecycle has been reset to IN_CHAT.
			chatAlertState = (StateHandler.ChatLifeCycle) savedInstanceState.getSerializable(DIALOG_STATE);
		}

		// Fall back to the current lifecycle state when none was saved
		if (chatAlertState == null) {
			chatAlertState = StateHandler.getChatLifecycle();
		}

		// Set again here because onCreate skips it when no activity is attached yet;
		// showPhotoSharingAlert needs it.
		pxDp = new PxDpConverter(this.getActivity());
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		Dialog ret = null;

		// Only these two states build a dialog; any other state leaves ret null.
		if (chatAlertState == StateHandler.ChatLifeCycle.SHOW_PLUS_MENU) {
			ret = buildPlusAlert(builder);
		} else if (chatAlertState == StateHandler.ChatLifeCycle.SHOW_PHOTO_ALERT) {
			if (LPMobileLog.isDebug()) {
				LPMobileLog.d("<START CHAT ALERT DIALOG> Handle photo sharing alert");
			}

			// Make sure there is a thumbnail to show
			final Bitmap bitmap = ((ChatMainActivity) this.getActivity()).getChatManager().getLastThumbnailToShare();

			if (bitmap != null) {
				ret = showPhotoSharingAlert(builder, bitmap);
			} else {
				// Fail to retrieved the photo result
				if (LPMobileLog.isDebug()) {
					LPMobileLog.d("<ChatAlertFragment.onCreateDialog> Failed to retrieved the photo for sharing, from path: "
							+ ((ChatMainActivity) this.getActivity()).getChatManager().getCurrentPhotoPath());
				}

				String failMsg = LocalizedStringsHandler.getStringMsg("PhotoSharing.AttachFailedAlert");
				UIHelper.showValidationErrorMsg(this.getActivity(), failMsg, "photo_sharing", Toast.LENGTH_LONG);

				// reset state machine since the alert is already closed
				StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.IN_CHAT);
				// With no dialog built, showing is turned off so the fragment does not try to show
				// a null dialog.
				super.setShowsDialog(false);
			}
		}

		if (ret != null) {
			// Reset the lifecycle state whenever the dialog is dismissed
			ret.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// reset state machine since the alert is already closed
					StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.IN_CHAT);
				}
			});
		}
		// May be null; see the setShowsDialog call above.
		return ret;
	}

	private Dialog buildPlusAlert(AlertDialog.Builder builder) {
		// Set the dialog list
		CharSequence[] items = { LocalizedStringsHandler.getStringMsg("PhotoSharing.PlusMenuButtonTakePhoto"),
				LocalizedStringsHandler.getStringMsg("PhotoSharing.PlusMenuButtonUploadPhoto")};

		// Handler OnClick event
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Indexes into items: 0 is take photo, 1 is upload photo.
				if (which == 0) {
					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE );
					// Ensure that there's a camera activity to handle the intent
					if (cameraIntent.resolveActivity(getActivity().getApplicationContext().getPackageManager()) != null) {
						// Create the File where the photo should go
						File photoFile = null;
						try {
							// On IOException photoFile stays null and the camera is not started.
							photoFile = createImageFile();
						} catch (IOException ex) {
							// Error occurred while creating the File
							if (LPMobileLog.isDebug()) {
								LPMobileLog.d("<PlusMenuFragment.buildPlusAlert> Failed to create the photo file: " + ex.getMessage());
							}
							UIHelper.showValidationErrorMsg(getActivity(), LocalizedStringsHandler.getStringMsg("PhotoSharing.AttachFailedAlert"), "photo_sharing", Toast.LENGTH_LONG);
						}

						// Continue only if the File was successfully created
						if (photoFile != null) {
							// The camera app writes the full image to this file; createImageFile
							// has already stored its path in the chat manager.
							cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
							// Started from the activity, so the result goes to the activity's
							// onActivityResult with request code 1; the gallery below uses 2.
							getActivity().startActivityForResult(cameraIntent, 1);

							// Mark that the user is leaving to a helper app
							StateHandler.setMoveToHelperApp(true);
						}
					}
				} else if (which == 1) {
					Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					getActivity().startActivityForResult(galleryIntent, 2);

					// Mark that the user is leaving to a helper app
					StateHandler.setMoveToHelperApp(true);
				}


				// Runs for every tap, including when no camera app exists or the file could not be
				// created.
				StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.IN_CHAT);
			}
		});

		// Handles back button click
		// In this case we also want to reset the lifecycle
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// reset state machine since the alert is already closed
				StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.IN_CHAT);
			}
		});

		return builder.create();
	}

	private Dialog showPhotoSharingAlert(AlertDialog.Builder builder, final Bitmap bitmap) {
		if (LPMobileLog.isDebug()) {
			LPMobileLog.d("<ChatAlertFragment.showPhotoSharingAlert> Show alert for sending photo sharing");
		}

		// Show photo sharing alert
		String confirmationBody = LocalizedStringsHandler.getStringMsg("PhotoSharing.AttachConfirmationBody");

		String send = LocalizedStringsHandler.getStringMsg("PhotoSharing.AttachConfirmationSend");
		String cancel = LocalizedStringsHandler.getStringMsg("PhotoSharing.AttachConfirmationDontSend");

		TextView confuguration = new TextView(this.getActivity());
		confuguration.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		confuguration.setText(confirmationBody);
		confuguration.setGravity(Gravity.CENTER);
		// Padding in dp, in the order left, top, right, bottom.
		pxDp.setPaddingDp(confuguration, 25f, 20f, 25f, 20f);

		ImageView photo = new ImageView(this.getActivity());
		photo.setImageBitmap(bitmap);
		pxDp.setPaddingDp(photo, 10f, 10f, 10f, 25f);

		LinearLayout alertText = new LinearLayout(this.getActivity());
		alertText.setOrientation(LinearLayout.VERTICAL);
		alertText.addView(confuguration);
		alertText.addView(photo);
		builder.setView(alertText);

		// Handler send button click
		builder.setPositiveButton(send, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (LPMobileLog.isDebug()) {
					LPMobileLog.d("<ChatAlertFragment.showPhotoSharingAlert> Send photo sharing");
				}

				((ChatMainActivity)getActivity()).chatWindowManager.sendVisitorPhoto(bitmap);
			}
		});

		// Handles cancel button
		builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
			// Declining clears the stored path and removes the public photo folder; back-button
			// cancel below does the same.
			public void onClick(DialogInterface dialog, int id) {
				// No sharing of photos
				((ChatMainActivity) getActivity()).getChatManager().setCurrentPhotoPath("");

				// Delete the public photo folder
				ServiceHelper.deleteExternalStoragePublicFolder();
			}
		});

		// Handles back button click
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// No sharing of photos
				((ChatMainActivity) getActivity()).getChatManager().setCurrentPhotoPath("");

				// Delete the public photo folder
				ServiceHelper.deleteExternalStoragePublicFolder();
			}
		});

		// The state is reset while building, so only the saved DIALOG_STATE can bring this variant
		// back after recreation.
		StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.IN_CHAT);

		return builder.create();
	}

	final File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = new File(publicStorageDir);
		// The mkdirs result is ignored; if the folder is still missing, createTempFile throws
		// IOException to the caller.
		if(!storageDir.exists()) {
			// Create public storage dir - from camera
			storageDir.mkdirs();
		}
		File image = File.createTempFile(
				imageFileName,  /* prefix */
				".jpg",         /* suffix */
				storageDir      /* directory */
		);

		((ChatMainActivity) this.getActivity()).getChatManager().setCurrentPhotoPath(image.getAbsolutePath());

		if(LPMobileLog.isDebug()) {
			LPMobileLog.d("<PlusMenuFragment.createImageFile> Current Photo Path: " + image.getAbsolutePath());
		}
		return image;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);

		// The dialog's own cancel listener is replaced by the fragment, so handle the photo alert here
		if (chatAlertState == StateHandler.ChatLifeCycle.SHOW_PHOTO_ALERT && getActivity() != null) {
			// No sharing of photos
			((ChatMainActivity) getActivity()).getChatManager().setCurrentPhotoPath("");

			// Delete the public photo folder
			ServiceHelper.deleteExternalStoragePublicFolder();
		}

		// Reset the lifecycle state
		StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.IN_CHAT);
	}

	@Override
	public void onDestroyView() {
		if (LPMobileLog.isDebug()) {
			LPMobileLog.d("<PlusMenuFragment.onDestroyView> Destroy alert dialog for chat state: " + chatAlertState);
		}

		// Keep the dialog of a retained instance from being dismissed
		if (getDialog() != null && getRetainInstance ()) {
			getDialog().setDismissMessage(null);
		}

		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreateDialog under the same key.
		outState.putSerializable(DIALOG_STATE, chatAlertState);
	}
}
