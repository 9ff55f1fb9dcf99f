package obverix.omlet.overlaybar.ui.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

import obverix.longdan.LDProtocols;
import obverix.omlet.overlaybar.util.RecorderConfigUtil;
import obverix.util.ResUtil;

/**
 * Static helpers for bitmap shaping, unit conversion, time formatting, post sorting and dialogs.
 */
public final class UIHelper {

    /**
     * Crops a bitmap to a circle shape
     * And recycles the input bitmap.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {

        // The output is always ARGB_8888 so the area outside the oval can be transparent. A
        // non-square source gives an ellipse, not a circle.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        final int color = 0xffff0000;
        final Paint paint = new Paint();

        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        // The oval is only a mask. Its red is never visible; only its full alpha matters for
        // SRC_IN below.
        canvas.drawOval(rectF, paint);

        // SRC_IN keeps source pixels only where the mask was drawn, so everything outside it stays
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        // The input is recycled, so callers must not touch it afterwards. Picasso's Transformation
        // contract expects this when a new bitmap is returned.
        bitmap.recycle();

        return output;
    }
    
    /**
     * Get a bitmap with rounded corners only at top left and rop right
     * @param bitmap		source bitmap to round
     * @param pixels		pixels for the rounding
     * @return				a new bitmap rounded at top corners (does not do bottom two atm)
     */
    public static Bitmap getRoundedTopCornerBitmap(Bitmap bitmap, int pixels) {
    	
    	Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    	final Canvas canvas = new Canvas(output);
    	
    	final int color = 0xffff0000;
    	final Paint paint = new Paint();
    	    	
    	final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    	final RectF rectF = new RectF(rect);
    	
    	final float roundPx = pixels;
    	
    	// Filling the bottom half square leaves only the top two corners rounded. For a 200x60
    	// source this rect spans y 30 to 60.
    	final Rect bottomRect = new Rect(0, bitmap.getHeight()/2, bitmap.getWidth(), bitmap.getHeight());
    	
    	paint.setAntiAlias(true);
    	canvas.drawARGB(0, 0, 0, 0);
    	paint.setColor(color);
    	
    	canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
    	canvas.drawRect(bottomRect, paint);
    	
    	paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    	canvas.drawBitmap(bitmap, rect, rect, paint);
    	
    	// The source is recycled here as well.
    	bitmap.recycle();
    	
    	return output;
    }
	    
	/**
	 * Convenience function for converting dp to pixels
	 * @param dp			DIP value to convert to pixels
	 */
	public static int convertDiptoPix(Context context, int dp) {
		Resources r = context.getResources();
		// Truncates toward zero: 7 dp at density 1.5 is 10.5, returned as 10.
		float px = dp * r.getDisplayMetrics().density;
		
		return (int)px;
	}
	
	/**
	 * Convenience function for converting pixels to DIP
	 * @param pix			pixel value to convert to DIP
	 */
	public static int convertPixtoDip(Context context, int pix) {
		Resources r = context.getResources();
		// Also truncates: 25 px at density 2.0 gives 12.
		float dp = pix / r.getDisplayMetrics().density;
		
		return (int)dp;
	}
	
	/**
	 * Width and height pair.
	 */
	public static class Size {
	    public final int width;
	    public final int height;

	    public Size(int width, int height) {
	        this.width = width;
	        this.height = height;
	    }
	}

	/**
	 * Scales an element to fit inside the given bounds, keeping its aspect ratio
	 * @param boundW		width to scale the item
	 * @param boundH		height to scale the item
	 * @param eleW			element width
	 * @param eleH 			element height
	 * @return				Size containing the scaled width and height
	 */
	public static Size calculateScaledSize(int boundW, int boundH, int eleW, int eleH) {
		
	    // Dividing both sides by the larger ratio makes the element fit both bounds. For bounds
	    // 100x100 and an element 200x50, khr is 0.5 and kwr is 2, so the result is 100x25. Smaller
	    // elements are scaled up the same way.
	    float khr = (float)eleH / (float)boundH;
	    float kwr = (float)eleW / (float)boundW;

	    if (khr > kwr) {
	        eleH = (int) Math.ceil(eleH / khr);
	        eleW = (int) Math.ceil(eleW / khr);
	    } else {
	        eleH = (int) Math.ceil(eleH / kwr);
	        eleW = (int) Math.ceil(eleW / kwr);
	    }
	    
	    return new Size(eleW, eleH);
	}
	
	/**
	 * Formats the time into seconds and minutes as formateed like this 4:00
	 * @param videoTime		millisecond time
	 * @return				formatted string of seconds and minutes
	 */
	public static String formatVideoTime(long videoTime) {
	
		// Minutes never roll over into hours: 3,725,000 ms gives "62:05".
		return String.format("%02d:%02d", (videoTime / 1000) / 60, (videoTime / 1000) % 60);
	}
	
	/**
     * Format millisecond time into display time
     *
     * @param time 	Time in milliseconds
     * @return		Time as string
     */
    public static String formatVideoTimeToTenthOfSecond(long time) {
    	
    	// Tenths are truncated, not rounded: 65,432 ms gives "01:05.4".
    	return String.format("%02d:%02d.%1d", 
    						 (time / 1000) / 60, 
    						 (time / 1000) % 60, 
    						 (time % 1000) / 100);
    }
    
    /**
     * Formats a millisecond duration as localized minutes and, if any, seconds
     * @param context
     * @param time		Time in milliseconds
     * @return			Time as string
     */
    public static String formatTimeToMinutesSecondsString(Context context, long time) {
    	// Minutes always appear, even 0. Seconds appear only when non-zero. For example, 90,000 ms
    	// gives 1 and 30, each followed by its plural word from omp_minutes or omp_seconds.
    	int minutes = (int)(time / 1000 / 60);
    	int seconds = (int)(time / 1000 % 60);
    	
    	String timeString = Long.toString(minutes)
    			+ " " 
    			+ context.getResources().getQuantityString(ResUtil.getPlurals(context, "omp_minutes"), minutes);
    	
    	if (seconds > 0) {
        	timeString +=  " " 
        				   + Long.toString(seconds)
        				   + " "
        				   + context.getResources().getQuantityString(ResUtil.getPlurals(context, "omp_seconds"), seconds);
    	}
    	
    	return timeString;
    }
    
    /**
     * Formats a timestamp as a description relative to now
     *
     * @param timeStamp 	Time in milliseconds
     * @return				Time as string
     */
    public static String formatTimestampPretty(long timeStamp) {
        // 0 is treated as "no timestamp".
        if (timeStamp == 0) {
            return "N/A";
        }
        
        long now = (Calendar.getInstance()).getTimeInMillis();
        long timeDifferenceInMillis = now - timeStamp;
        
        // Integer division counts whole elapsed 24-hour periods, not calendar days. So 30 hours
        // ago counts as 1 and gives "yesterday", whatever the clock date.
        int daysDifference = (int)(timeDifferenceInMillis/86400000);
        int hoursDifference = (int)(timeDifferenceInMillis/3600000);
        int secondsDifference = (int)(timeDifferenceInMillis/1000);
        
        // Checked first, so anything 4 or more days old prints as a fixed M/d/y date.
        if (daysDifference >= 4) {
        	final Date date = new Date(timeStamp);
        	SimpleDateFormat simpleDate = new SimpleDateFormat("M/d/y");
            return simpleDate.format(date);
        }
        else if (hoursDifference < -1) {
            return "the future";
        }
        else if (daysDifference == 0){
            if (secondsDifference < 60) {
                return "just now";
            }
            else if (secondsDifference < 60*2) {
                return "1 min ago";
            }
            else if (secondsDifference < 60*60) {
                return ((int)(Math.floor((double)secondsDifference/(double)60))) + " min ago";
            }
            else if (secondsDifference < 60*60*2) {
                return "1 hour ago";
            }
            else if (secondsDifference < 60*60*24) {
                return ((int)(Math.floor((double)secondsDifference/(double)(60*60)))) + " hours ago";
            }
        }
        
        // Reached only for 1 to 3 days.
        if (daysDifference == 1) {
            return "yesterday";
        }
    	else if (daysDifference < 4){
            return daysDifference + " days ago";
        }

        return null;
    }
    
    /**
     * Comparator to sort by descending creation date.
     */
    public static Comparator<LDProtocols.LDPostContainer> LDPostCreationDateComparator 
        = new Comparator<LDProtocols.LDPostContainer>() {
    	
        // Uses the first non-null of the video, screenshot and message posts. An empty container
        // counts as 0 and sorts after any post with a positive date.
        private long getCreationDate(LDProtocols.LDPostContainer post) {
        	if (post.VideoPost != null) {
        		return post.VideoPost.CreationDate;
        	} 
        	else if (post.ScreenShotPost != null) {
        		return post.ScreenShotPost.CreationDate;
        	} 
        	else if (post.MessagePost != null) {
            	return post.MessagePost.CreationDate;
            }
        	return 0;
        }
        
		@Override
		public int compare(LDProtocols.LDPostContainer post1, LDProtocols.LDPostContainer post2) {
			
			long date1 = getCreationDate(post1);
			long date2 = getCreationDate(post2);
			
			// The reversed comparison puts newest first. Comparing explicitly, not by subtraction,
			// keeps large longs from overflowing the int result.
			if (date1 < date2) {
				return 1;
			} else if (date1 > date2) {
				return -1;
			} else {
				return 0;
			}
		}
    };

    /**
     * Comparator to sort by descending score.
     */
    public static Comparator<LDProtocols.LDPostContainer> LDPostScoreComparator 
        = new Comparator<LDProtocols.LDPostContainer>() {
    	
        // Takes the first post whose Score is non-null, in the same order as the date comparator.
        // Otherwise the score is 0.
        private double getScore(LDProtocols.LDPostContainer post) {
        	
        	if (post.VideoPost != null && post.VideoPost.Score != null) {
        		return post.VideoPost.Score;
        	} 
        	else if (post.ScreenShotPost != null && post.ScreenShotPost.Score != null) {
        		return post.ScreenShotPost.Score;
        	} 
        	else if (post.MessagePost != null && post.MessagePost.Score != null) {
            	return post.MessagePost.Score;
            }
        	return 0;
        }
        
		@Override
		public int compare(LDProtocols.LDPostContainer post1, LDProtocols.LDPostContainer post2) {
			
			double score1 = getScore(post1);
			double score2 = getScore(post2);
			
			if (score1 < score2) {
				return 1;
			} else if (score1 > score2) {
				return -1;
			} else {
				return 0;
			}
		}
    };

    /**
     * Parses a float from a string
     *
     * @return 	float converted from string or 0 if it isn't a valid number
     */
    public static float convertStringtoFloat(String stringNumber) {

        // Any text that doesn't parse returns 0, which can't be told apart from a parsed "0".
        try {
            float value = Float.parseFloat(stringNumber);
            return value;

        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static AlertDialog.Builder createCommonAlertDialogBuilder(Context context) {
        // Framework dialog theme resource id
        return new AlertDialog.Builder(new ContextThemeWrapper(context,
                16973939));
    }

    public static AlertDialog createToUploadViewTooLongDialog(Context context, DialogInterface.OnClickListener okOnClickListener) {

        // The limit text fills the single placeholder in the localized message format string.
        long videoLengthLimitMillis = RecorderConfigUtil.getVideoMaxLengthMs(context);
        String timeString = formatTimeToMinutesSecondsString(context, videoLengthLimitMillis);

        AlertDialog.Builder builder = createCommonAlertDialogBuilder(context);

        builder.setTitle(ResUtil.getString(context, "omp_videoPreviewFragment_dialog_video_upload_limit_title"));
        
        builder.setMessage(
            String.format(
            	context.getString(ResUtil.getString(context, "omp_videoPreviewFragment_dialog_video_upload_limit_message")), 
            	timeString
			)
		);

        builder.setPositiveButton(
            ResUtil.getString(context, "omp_videoPreviewFragment_dialog_video_upload_limit_positive"), 
            okOnClickListener
        );

        return builder.create();
    }
    
    /**
     * Removes the alpha component of the foreground color spans of
     * spanned text, so colored text isn't drawn transparent.
     * 
     * @param text			CharSequence to apply fix to
     * @return				Repaired CharSequence. For Android 4.3 and greater this is a SpannableString
     * 						For all other versions of Android this is the source text parameter.
     */
    public static CharSequence fixSpanColor(CharSequence text) {
        // Android Jelly Bean   API 16
        // Android JellyBean    API 17
        // Android JellyBean    API 18
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && text instanceof Spanned) {
	    	if(text instanceof Spanned) {
	    		// The copy carries the original spans, so the caller's text is not modified.
	    		SpannableString newSpanned = new SpannableString(text);
	    		
	    		ForegroundColorSpan[] colorSpans = newSpanned.getSpans(0, 
	    				   											   newSpanned.length(), 
	    				   											   ForegroundColorSpan.class);
	    		
	    		// getSpans returns an array, so spans can be replaced and removed inside this
	    		// loop. Only alpha changes, e.g. 0x80ff0000 becomes 0xffff0000. Start, end and
	    		// flags are kept.
	    		for (ForegroundColorSpan colorSpan : colorSpans){
	    			final ForegroundColorSpan newSpan = new ForegroundColorSpan(
	    					(colorSpan.getForegroundColor() | 0xff000000));
	    			newSpanned.setSpan(
	    					newSpan, 
							newSpanned.getSpanStart(colorSpan), 
							newSpanned.getSpanEnd(colorSpan),
							newSpanned.getSpanFlags(colorSpan));
	    			newSpanned.removeSpan(colorSpan);
	    		}
	    		return newSpanned;
	    	}
    	}
    	
    	return text;
	}
    
    public static void CopyShareLink(Context contex, String text) {
  	  Toast.makeText(
  			  contex, 
  			  contex.getString(ResUtil.getString(contex, "omp_updateCompleteActivity_copy_share_link")), 
  			  Toast.LENGTH_SHORT).
  			  show();
  	  // Before API 11 only the text clipboard exists. Later versions use ClipData with a localized
  	  // label. The toast is shown before the copy whatever the outcome.
  	  if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB){
  	      android.text.ClipboardManager clipboard =
  	    	      (android.text.ClipboardManager) 
  	    	      contex.getSystemService(Context.CLIPBOARD_SERVICE);
  	    	clipboard.setText(text);
  	  } else {
  	    	android.content.ClipboardManager clipboard = 
  	    	       (android.content.ClipboardManager) 
  	    	       contex.getSystemService(Context.CLIPBOARD_SERVICE); 
  	    	android.content.ClipData clip = 
  	    	       android.content.ClipData.newPlainText(
  	    	    		   contex.getString(ResUtil.getString(contex, "omp_updateCompleteActivity_copied_text")), 
  	    	    		   text);
  	    	clipboard.setPrimaryClip(clip);
  	  }
    }
}
