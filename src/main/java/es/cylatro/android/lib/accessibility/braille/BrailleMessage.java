package es.cylatro.android.lib.accessibility.braille;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class containing the data for braille messages.
 * It is responsible of holding and sending the parameters from service interface method to
 * the listener (callback), in a similar way to the AccessibilityEvent.
 */
public class BrailleMessage implements Parcelable {
	
	// --- Message types (action values)

	/**
	 * BrailleMessage.MSG_SETBRAILLESTARTPOSITION - Message type setting the braille start position.
	 */
	public static final int MSG_SETBRAILLESTARTPOSITION = 0;

	/**
	 * BrailleMessage.MSG_APPENDTEXT - Message type indicating the contents should be added to the existing text in display.
	 */
	public static final int MSG_APPENDTEXT = 1;

	/**
	 * BrailleMessage.MSG_SHOWTEXT - Message type indicating the contents should be shown now in display.
	 */
	public static final int MSG_SHOWTEXT = 2;

	/**
	 * BrailleMessage.MSG_ADDTEXTTOSPEECHHISTORY - Indicates the process has to add the text to the history list.
	 */
	public static final int MSG_ADDTEXTTOSPEECHHISTORY = 3;

	/**
	 * BrailleMessage.MSG_SHOWROLE - Message type indicating the contents should be shown now in display.
	 * Involves a role text.
	 */
	public static final int MSG_SHOWROLE = 4;

	/**
	 * BrailleMessage.MSG_APPENDROLE - Message type indicating the contents should be added to the existing text in display.
	 * Involves a role text.
	 */
	public static final int MSG_APPENDROLE = 5;

	/**
	 * BrailleMessage.MSG_SHOWTRANSIENT - Message type indicating the contents should be shown now in display.
	 * Involves transient text.
	 */
	public static final int MSG_SHOWTRANSIENT = 6;

	/**
	 * BrailleMessage.MSG_SHOWTRANSIENTROLE - Message type indicating the contents should be shown now in display.
	 * Involves transient text & role.
	 */
	public static final int MSG_SHOWTRANSIENTROLE = 7;

	/**
	 * BrailleMessage.MSG_RENDER - Message type indicating the assembled contents should be shown
	 * in the braille display.
	 */
	public static final int MSG_RENDER = 8;
	
	/**
	 * BrailleMessage.MSG_STARTFLASHING - Message type indicating flashing should start.
	 */
	public static final int MSG_STARTFLASHING = 9;
	
	/**
	 * BrailleMessage.MSG_STOPFLASHING - Message type indicating flashing should stop.
	 */
	public static final int MSG_STOPFLASHING = 10;
	
	/**
	 * BrailleMessage.MSG_TERMINATE - Message type indicating the process should finish.
	 */
	public static final int MSG_TERMINATE = 11;

	/**
	 * mAction defaults to 0, which equals MSG_SETBRAILLESTARTPOSITION, so a default-built message
	 * carries that action unless it is set.
	 */
	public int		 	mAction = 0;
	/**
	 * The text may be null. writeString and readString carry null across as null.
	 */
	public String		mText = null;
	public int		 	mRecordType = 0;
	public int			mId = -1;
	public int			mRoleType = 0;
	public int			mRoleState = 0;
	/**
	 * Position, selection and item fields default to -1, and the parcel passes -1 through
	 * unchanged.
	 */
	public int			mCursorPosition = -1;
	public int			mOutputPositionType = 0;
	public int          mSelectionStart = -1;
	public int          mSelectionEnd = -1;
	public int			mItemIndex = -1;
	public int			mItemCount = -1;
	public int			mItemLevel = -1;
	
	/**
	 * Public constructor for the BrailleMessage Parcelable.
	 */
	public BrailleMessage() {
	}

	/**
	 * Public constructor for the BrailleMessage Parcelable Object.
	 * @param in Parcel containing the data.
	 */
	public BrailleMessage(Parcel in) {
		// Every field is overwritten from the parcel, so the field defaults never apply to
		// messages built here.
		readFromParcel(in);
	}

	/**
	 * Method used to write the object contents to a Parcel.
	 * Used to transfer the object contents in an IPC.
	 * @param dest Parcel to contain the data.
	 * @param flags Flags indicating some options to write.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Twelve ints and one string are written in a fixed order with no tags. readFromParcel
		// must mirror this order exactly; adding a field means adding it at the same place in both
		// methods.
		dest.writeInt(mAction);
		dest.writeString(mText);
		dest.writeInt(mRecordType);
		dest.writeInt(mId);
		dest.writeInt(mRoleType);
		dest.writeInt(mRoleState);
		dest.writeInt(mCursorPosition);
		dest.writeInt(mOutputPositionType);
		dest.writeInt(mSelectionStart);
		dest.writeInt(mSelectionEnd);
		dest.writeInt(mItemIndex);
		dest.writeInt(mItemCount);
		dest.writeInt(mItemLevel);
	};

	/**
	 * Method used to fill the object contents from a Parcel.
	 * Used to retrieve the object contents in an IPC.
	 * @param src Parcel to read the data.
	 */
	public void readFromParcel(Parcel src) {
		mAction = src.readInt();
		mText = src.readString();
		mRecordType = src.readInt();
		mId = src.readInt();
		mRoleType = src.readInt();
		mRoleState = src.readInt();
		mCursorPosition = src.readInt();
		mOutputPositionType = src.readInt();
		mSelectionStart = src.readInt();
		mSelectionEnd = src.readInt();
		mItemIndex = src.readInt();
		mItemCount = src.readInt();
		mItemLevel = src.readInt();
	};

	/**
	 * Parcelable method to be overriden by the Parcelables derivative classes.
	 * Used to specify if any kind of Parcelable interface is included in the
	 * class contents.
	 * @return Integer with flags indicating the kind of Parcelable's included. 0 used
	 * for none.
	 */
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	/**
	 * CREATOR field is needed to generate the array and the arraylist of this kind of Parcelable.
	 */
	public static final Creator<BrailleMessage> CREATOR = new  Creator<BrailleMessage>()
	{
		public BrailleMessage createFromParcel(Parcel in) {
			return new BrailleMessage(in);
		}

		public BrailleMessage[] newArray(int size) {
			// The returned array holds size null entries.
			return new BrailleMessage[size];
		}
	};
}
