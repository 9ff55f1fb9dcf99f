/*
 * Carries an app's display and callback data plus an optional JSONObject across a Parcel.
 * writeToParcel puts a version int first, then each field through writeValue, and the constructor
 * reads them back in the same order. The JSON travels as its string form and is parsed again on
 * read.
 */
package obverix.osm;

import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFormatException;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Rdl implements Parcelable {
	/**
	 * An instance field, not static; it is only written as the first int of the parcel.
	 */
	public final int VERSION = 9;
	public String appName;
	public String noun;
	public String displayTitle;
	public String displayText;
	public String displayCaption;
	public Uri displayThumbnailUri;
	public Uri webCallback;
	public Uri callback;
	public JSONObject json;

	public Rdl() {}

	public Rdl(Parcel in) {
		// Parcel format version, currently unused
		in.readInt();
		// readValue reads a type tag before each value, so null fields written with writeValue
		// come back as null.
		appName = (String)in.readValue(null);
		noun = (String)in.readValue(null);
		displayTitle = (String)in.readValue(null);
		displayText = (String)in.readValue(null);
		// The thumbnail URI sits before the caption here and in writeToParcel; the two orders must
		// stay the same.
		displayThumbnailUri = (Uri)in.readValue(Uri.class.getClassLoader());
		displayCaption = (String)in.readValue(null);
		callback = (Uri)in.readValue(Uri.class.getClassLoader());
		webCallback = (Uri)in.readValue(Uri.class.getClassLoader());
		
		String jsonData = (String)in.readValue(null);
		if (jsonData != null) {
			try {
				json = new JSONObject(jsonData);
			} catch (JSONException e) {
				// Malformed JSON text fails the whole read instead of leaving json null.
				throw new ParcelFormatException("Couldn't read json");
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(VERSION);
		out.writeValue(appName);
		out.writeValue(noun);
		out.writeValue(displayTitle);
		out.writeValue(displayText);
		out.writeValue(displayThumbnailUri);
		out.writeValue(displayCaption);
		out.writeValue(callback);
		out.writeValue(webCallback);

		// A null json is written as a null value, so the reader gets null and skips parsing.
		if (json == null) {
			out.writeValue(null);
		} else {
			out.writeValue(json.toString());
		}
	}

	public static final Parcelable.Creator<Rdl> CREATOR
	= new Parcelable.Creator<Rdl>() {
		public Rdl createFromParcel(Parcel in) {
			return new Rdl(in);
		}

		public Rdl[] newArray(int size) {
			return new Rdl[size];
		}
	};

}
