package obverix.omlet.overlaybar.ui.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import obverix.omlib.model.OmletModel;
import obverix.util.ResUtil;

/**
 * 
 * This class is a wrapper around Picasso to load images from various sources and set them
 * into the UI. It wraps the Picasso calls necessary to avoid ugliness spread around
 * the app.
 * 
 * It runs the picasso requests on the UI thread, so the context passed in has to be an Activity.
 * 
 */
public class BitmapLoader {

	private static final String TAG = "BitmapLoader";

	/** Keeps download targets reachable until Picasso delivers a result. */
	private static final Set<Target> sPendingTargets = Collections.synchronizedSet(new HashSet<Target>());
	
    /**
     * Picasso transform keys used for lazy loading images. These keys are sometimes used to access
     * (and clear) the memory of Picasso.
     */
    public static final String PICASSO_CIRCLE_TRANSFORM_KEY = "com.example.android.opengl.PicassoCircleTransform";
    /**
     * Both keys are part of Picasso's memory cache key for the transformed image. The top-round
     * transform appends its radius to this key.
     */
    public static final String PICASSO_TOP_ROUND_TRANSFORM_KEY = "com.example.android.opengl.PicassoTopRoundTransform";

	/**
	 * Chooses the transformation and bitmap config in uiPicassoSet. BITMAP_SQUARE is handled by
	 * the final else branch there.
	 */
	public static enum BitmapStyle {
		/** The graphic is just converted to RGB565 format */
		BITMAP_SQUARE,
		/** The graphic is made circular. */
		BITMAP_CIRCLE,
		/** 
		 * The graphic is made round on top only
		 * and the view is set to visible once the image has loaded
		 */
		BITMAP_TOP_ROUND_VIDEO,
		/**
		 * Similar to BITMAP_TOP_ROUND_VIDEO with a greater rounding factor
		 */
		BITMAP_TOP_ROUND_SCREENSHOT
	}

	/**
	 * Describes one load: a URI or a resource id, plus an optional placeholder. When both a URI
	 * and a resource are set, createRequestWithFile uses the URI.
	 */
	public static class LoaderImageSet {

		/** To load a local image via URI */
		public LoaderImageSet(Uri uri) {

			this.setMemberDefaults();
			mUri = uri;
		}

		/**
		 * To load a resource from the android app resource folder as made from
		 * the resource menu.
		 */
		public LoaderImageSet(int resource) {

			this.setMemberDefaults();
			mResource = resource;
		}
		
		/**
		 * To load a local image via URI and use a resource for the placeholder
		 * 
		 */
		public LoaderImageSet(Uri uri, int placeholderResource) {

			this.setMemberDefaults();
			this.mUri = uri;
			this.mPlaceholderResource = placeholderResource;
		}

		/**
		 * Zero means "none" for both ids, because Android never assigns 0 as a resource id.
		 * createRequestWithFile depends on this.
		 */
		private void setMemberDefaults() {
			// Init defaults so they're not interpreted as valid input
			mUri = null;
			mResource = 0;
			mPlaceholderResource = 0;
		}

		Uri mUri;
		int mResource;
		int mPlaceholderResource;
		
		/**
		 * Never returns null. Any non-zero id counts, and nothing checks that the resource exists.
		 */
		public Boolean hasValidPlaceholder() {
			
			// Placeholder is #0 of no placeholder is set
			if (mPlaceholderResource != 0) {
				return true;
			}
			else {
				return false;
			}
		} 
	}

	/**
	 * Downloads the profile picture bitmap from OMLib and sets the image view to display it.
	 * 
	 * @param hash				blob hash of the profile picture
	 * @param mProfilePictureImageView	image view to load the picture
	 * @param context			context to load the picture into
	 * @param cancelSignal		currently unused
	 */
	public static void loadProfile(byte[] hash, ImageView mProfilePictureImageView, Context context, CancellationSignal cancelSignal) {

		Uri uri = null;

		// Without a context or a hash the view is left as it is and keeps its previous image.
		if (context == null) {
			return;
		}

		if (hash != null) {
			uri = OmletModel.Blobs.uriForBlob(context, hash);
		}
		else {
			return;
		}

		uiSetBitmap(uri, mProfilePictureImageView, context, BitmapLoader.BitmapStyle.BITMAP_CIRCLE);
		return;
	}
	
	/**
	 * Sets a selected image to as the profile picture for a selected view
	 * 
	 * @param resource_id
	 * @param mProfilePictureImageView
	 * @param context
	 * @param cancelSignal
	 */
	public static void loadProfile(int resource_id, ImageView mProfilePictureImageView, Context context, CancellationSignal cancelSignal) {
		if (context == null) {
			return;
		}
		uiSetBitmap(resource_id, mProfilePictureImageView, context, BitmapLoader.BitmapStyle.BITMAP_CIRCLE);
	}
	
	/**
	 * Downloads the profile picture bitmap from OMLib and sets the image view to display it.
	 * 
	 * @param uriString			uriString of the bitmap
	 * @param mProfilePictureImageView	image view to load the picture
	 * @param context			context to load the picture into
	 * @param cancelSignal		currently unused
	 */
	public static void loadProfile(String uriString, ImageView mProfilePictureImageView, Context context, CancellationSignal cancelSignal) {
		// Takes the same path as loadBitmap with circle cropping. A null context or link returns
		// without loading.
		loadBitmap(uriString, mProfilePictureImageView, context, BitmapLoader.BitmapStyle.BITMAP_CIRCLE, cancelSignal);
	}
	
	/**
	 * Downloads the profile picture bitmap from OMLib and sets the image view to display it.
	 * 
	 * @param uriString			uriString of the bitmap
	 * @param resource_placeholder Namely, a placeholder to load into the view while the picture downloads. 
	 * @param mProfilePictureImageView	image view to load the picture
	 * @param context			context to load the picture into
	 * @param cancelSignal		currently unused
	 */
	public static void loadProfile(String uriString, int resource_placeholder, ImageView mProfilePictureImageView, Context context, CancellationSignal cancelSignal) {
		
		// The placeholder resource shows in the view until the blob arrives.
		Uri uri = OmletModel.Blobs.uriForBlobLink(context, uriString);
		LoaderImageSet imageSet =  new LoaderImageSet(uri, resource_placeholder);
		uiSetBitmap(imageSet, mProfilePictureImageView, 
				    context, BitmapLoader.BitmapStyle.BITMAP_CIRCLE);
	}
	
	/**
	 * @see {@link #loadBitmap(String, ImageView, Context, BitmapLoader.BitmapStyle, CancellationSignal)}
	 */
	public static void loadBitmap(String uriString, ImageView mBitmapImageView, Context context, CancellationSignal cancelSignal) {
		loadBitmap(uriString, mBitmapImageView, context, BitmapLoader.BitmapStyle.BITMAP_SQUARE, cancelSignal);
	}
	
	/**
	 * Downloads the bitmap from OMLib and sets the image view to display it.
	 * 
	 * @param uriString			uriString of the bitmap
	 * @param mMainImageView	image view to load the picture
	 * @param context			context to load the picture into
	 * @param bitmapStyle		style of bitmap specfied in {@link BitmapStyle}
	 * @param cancelSignal		currently unused
	 */
	public static void loadBitmap(String uriString, ImageView mMainImageView, Context context, BitmapStyle bitmapStyle, CancellationSignal cancelSignal) {
		
		Uri uri = null;

		if (context == null) {
			return;
		}

		if (uriString != null ) {
			uri = OmletModel.Blobs.uriForBlobLink(context, uriString);
		}
		else {
			// Nothing to load without a blob link
			return;
		}
		
		uiSetBitmap(uri, mMainImageView, context, bitmapStyle);
		return;
	}
	
	/**
	 * Saves the blob at uriString as a JPEG named imageName under omplay/screenshots on external
	 * storage. An existing file with that name is overwritten.
	 */
	public static void downloadBitmapAndSaveToDevice(String uriString, final String imageName, final Activity activity) {
		if (activity == null) {
			return;
		}
		
        final String savedFileName = Environment.getExternalStorageDirectory().getPath() + "/omplay/screenshots/";
        
        try {
        	
        	File savedFileFolder = new File(savedFileName);
        	if (!savedFileFolder.exists()) {
                savedFileFolder.mkdirs();
        	}
        	
        	// imageName is appended to the folder path as given, so it has to carry its own
        	// extension.
        	final File file = new File(savedFileName + imageName);
        	
			final Target downloadTarget = new Target() {
	            // Picasso calls Target methods on the main thread, so the toasts here can be shown
	            // directly.
	            @Override
	            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
	            	sPendingTargets.remove(this);
	            	FileOutputStream out = null;
	            	try {
	                    out = new FileOutputStream(file);
	                    // Quality is 85 of 100. The file is always JPEG, whatever the source
	                    // format.
	                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
	                    out.close();
	    				Toast.makeText(activity, activity.getString(ResUtil.getString(activity, "omp_bitmapLoader_saved_successfully")), Toast.LENGTH_SHORT).show();
	            	} catch (Exception e) {
	            		Log.e(TAG, "Error ", e);
	    				Toast.makeText(activity, activity.getString(ResUtil.getString(activity, "omp_bitmapLoader_problem_saving_screenshot")), Toast.LENGTH_SHORT).show();
	            	} finally {
	            		if (out != null) {
	            			try { out.close(); } catch (Exception ignored) {}
	            		}
	            	}
	            }

	            @Override
	            public void onBitmapFailed(Drawable errorDrawable) {
	            	sPendingTargets.remove(this);
	            }

	            @Override
	            public void onPrepareLoad(Drawable placeHolderDrawable) {
	            }
	        };

	        Uri uri = OmletModel.Blobs.uriForBlobLink(activity, uriString);
	        // The load is asynchronous, so this method returns before the file is written. The
	        // outer catch only covers setup failures.
	        sPendingTargets.add(downloadTarget);
	        Picasso.with(activity).load(uri).into(downloadTarget);
	        return;
        } catch (Exception e) {
    		Log.e(TAG, "Error ", e);
			Toast.makeText(activity, activity.getString(ResUtil.getString(activity, "omp_bitmapLoader_problem_saving_screenshot")), Toast.LENGTH_SHORT).show();
        }
        return;
	}
	
	private static void uiSetBitmap(Uri uri, ImageView view, Context context, BitmapStyle bitmapStyle) {
		LoaderImageSet imageSet = new LoaderImageSet(uri);
		uiSetBitmap(imageSet, view, context, bitmapStyle);
	}

	private static void uiSetBitmap(int resourceId, ImageView view, Context context, BitmapStyle bitmapStyle) {

		LoaderImageSet imageSet = new LoaderImageSet(resourceId);
		uiSetBitmap(imageSet, view, context, bitmapStyle);
	}
	
	/**
	 * Needs an Activity, because the cast below throws ClassCastException for any other Context.
	 * Building the request and calling into() both run on the UI thread, as Picasso requires.
	 */
	private static void uiSetBitmap(final LoaderImageSet imageSet, final ImageView view, final Context context, final BitmapStyle bitmapStyle) {
		
		if (context == null) {
			return;
		}
		
		final Activity mainThread = (Activity)context;
		mainThread.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				RequestCreator picassoRequest = createRequestWithFile(imageSet, context);
				uiPicassoSet(picassoRequest, view, bitmapStyle, context);
			}
		});
	}

	/**
	 * A URI takes precedence over a resource id. A non-zero placeholder is attached in either
	 * case. Returns null when neither a URI nor a resource is set.
	 */
	private static RequestCreator createRequestWithFile(LoaderImageSet inputLoaderImageSet, Context context) {

		// If file field has a file and the placeholder was not set or set wrong
		if (inputLoaderImageSet.mUri != null && !inputLoaderImageSet.hasValidPlaceholder()) {

			return Picasso.with(context).load(inputLoaderImageSet.mUri);
		}
		// If file field has a file and the placeholder was set properly
		else if (inputLoaderImageSet.mUri != null  && inputLoaderImageSet.hasValidPlaceholder()) {

			return Picasso.
				   with(context).
				   load(inputLoaderImageSet.mUri).
				   placeholder(inputLoaderImageSet.mPlaceholderResource);
		}
		// If resource field has a file and the placeholder was not set or set wrong
		else if (inputLoaderImageSet.mResource != 0 && !inputLoaderImageSet.hasValidPlaceholder()) {

			return Picasso.with(context).load(inputLoaderImageSet.mResource);
		}
		// If resource field has a file and the placeholder was set properly
		else if (inputLoaderImageSet.mResource != 0 && inputLoaderImageSet.hasValidPlaceholder()) {

			return Picasso.
				   with(context).
				   load(inputLoaderImageSet.mResource).
				   placeholder(inputLoaderImageSet.mPlaceholderResource);
		}
		else {
			return null;
		}
	}

	/**
	 * fit() waits until the view is measured and resizes to it before the custom transforms run,
	 * so they work on view-sized bitmaps.
	 */
	private static void uiPicassoSet(RequestCreator picassoRequest, ImageView uiImage, BitmapStyle bitmapStyle, Context context) {
		// If the style is circle
		if (bitmapStyle == BitmapStyle.BITMAP_CIRCLE) {
			picassoRequest.transform(new PicassoCircleTransform()).
						   fit().
						   into(uiImage);
		} 
		// If the style is [top round corners, video]
		else if (bitmapStyle == BitmapStyle.BITMAP_TOP_ROUND_VIDEO) {
			// The radius is in dip and is converted per device, e.g. 7 dip is 14 px at density
			// 2.0.
			picassoRequest.transform(new PicassoTopRoundTransform(context, 7)).
						   fit().
						   into(uiImage, new Callback() {

							    @Override
							    public void onSuccess() {
							        // Callers may keep the view hidden until here. On error the
							        // view keeps its current visibility.
							        uiImage.setVisibility(View.VISIBLE);
							    }

							    @Override
							    public void onError() {}
						   });
		} 
		// If the style is [top round corners, screenshot]
		else if (bitmapStyle == BitmapStyle.BITMAP_TOP_ROUND_SCREENSHOT) {
			// Twice the video radius: 14 dip, or 28 px at density 2.0.
			picassoRequest.transform(new PicassoTopRoundTransform(context, 14)).
						   fit().
						   into(uiImage, new Callback() {

							    @Override
							    public void onSuccess() {
							        uiImage.setVisibility(View.VISIBLE);
							    }

							    @Override
							    public void onError() {}
						   });
		}
		// If the style is square or it's anything else
		else {
			// RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha. For example, a 500x500
			// image takes 500 KB instead of 1 MB.
			picassoRequest.config(Bitmap.Config.RGB_565).
						   fit().
						   into(uiImage);
		}
	}
	
	private static class PicassoCircleTransform implements Transformation {

		public PicassoCircleTransform() {}

	    @Override
	    public Bitmap transform(Bitmap source) {
	        return UIHelper.getCircleBitmap(source);
	    }

	    @Override
	    public String key() {
	        return PICASSO_CIRCLE_TRANSFORM_KEY;
	    }
	}
	
	/**
	 * The radius is converted from dip to pixels with the stored context each time transform runs.
	 */
	private static class PicassoTopRoundTransform implements Transformation {

		Context mContext;
		/**
		 * The only constructor overwrites this default of 7.
		 */
		int mRoundDip = 7;

		public PicassoTopRoundTransform(Context context, int roundDip) {
			this.mContext = context;
			this.mRoundDip = roundDip;
		}

		@Override
		public Bitmap transform(Bitmap source) {
			return UIHelper.getRoundedTopCornerBitmap(source, UIHelper.convertDiptoPix(mContext, mRoundDip));
		}

		@Override
		public String key() {
			return PICASSO_TOP_ROUND_TRANSFORM_KEY + mRoundDip;
		}
	}
}
