package es.cylatro.android.lib.accessibility.braille;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Class that contains the data of the keypresses of Braille devices.</p>
 * <p>
 * It is representing several key kinds (braille dots, modifier keys, etc) and additional
 * data:</p>
 * <ul>
 * <li><b>mCursorRouting</b> - List of cursor routing keys pressed.</li>
 * <li><b>mOperationType</b> - Preset operation for the braille key (one of the OPERATION_* values).</li>
 * <li><b>mSuggestedCommand</b> - Command suggested by the device.</li>
 * </ul>
 */
public class BrailleKeys implements Parcelable {

    // --- operation type
	/**
	 * Operation value: Engine Command
	 */
    public static final int OPERATION_ENGINECOMMAND = 0;

    // --- Braille Dots Bitmask values
	/**
	 * Braille dots value: braille dot 1
	 */
	public static final int kKeyDot1         = 0x0001;
	/**
	 * Braille dots value: braille dot 2
	 */
    public static final int kKeyDot2         = 0x0002;
	/**
	 * Braille dots value: braille dot 3
	 */
    public static final int kKeyDot3         = 0x0004;
	/**
	 * Braille dots value: braille dot 4
	 */
    public static final int kKeyDot4         = 0x0008;
	/**
	 * Braille dots value: braille dot 5
	 */
    public static final int kKeyDot5         = 0x0010;
	/**
	 * Braille dots value: braille dot 6
	 */
    public static final int kKeyDot6         = 0x0020;
	/**
	 * Braille dots value: braille dot 7
	 */
    public static final int kKeyDot7         = 0x0040;
	/**
	 * Braille dots value: braille dot 8
	 */
    public static final int kKeyDot8         = 0x0080;

    // --- Modifiers Bitmask values
	/**
	 * Modifier key value: control left
	 */
    public static final int kKeyModifierControlLeft  = 0x0001;
	/**
	 * Modifier key value: control right
	 */
    public static final int kKeyModifierControlRight = 0x0002;
	/**
	 * Modifier key value: alt left
	 */
    public static final int kKeyModifierAltLeft      = 0x0004;
	/**
	 * Modifier key value: alt right
	 */
    public static final int kKeyModifierAltRight     = 0x0008;
	/**
	 * Modifier key value: shift left
	 */
    public static final int kKeyModifierShiftLeft    = 0x0010;
	/**
	 * Modifier key value: shift right
	 */
    public static final int kKeyModifierShiftRight   = 0x0020;


    // --- Common Braille Keys Bitmask values
	/**
	 * Common keys value: Enter
	 */
    public static final long kKeyCommonEnter      = 0x00000001;
	/**
	 * Common keys value: Escape
	 */
    public static final long kKeyCommonEscape     = 0x00000002;
	/**
	 * Common keys value: Space left
	 */
    public static final long kKeyCommonSpaceLeft  = 0x00000004;
	/**
	 * Common keys value: Space right
	 */
    public static final long kKeyCommonSpaceRight = 0x00000008;
	/**
	 * Common keys value: BackSpace
	 */
    public static final long kKeyCommonBackspace  = 0x00000010;
	/**
	 * Common keys value: Delete
	 */
    public static final long kKeyCommonDelete     = 0x00000020;
	/**
	 * Common keys value: arrow up
	 */
    public static final long kKeyCommonArrowUp    = 0x00000040;
	/**
	 * Common keys value: arrow down
	 */
    public static final long kKeyCommonArrowDown  = 0x00000080;
	/**
	 * Common keys value: arrow left
	 */
    public static final long kKeyCommonArrowLeft  = 0x00000100;
	/**
	 * Common keys value: arrow right
	 */
    public static final long kKeyCommonArrowRight = 0x00000200;
	/**
	 * Common keys value: Pan left
	 */
    public static final long kKeyCommonPanLeft    = 0x00000400;
	/**
	 * Common keys value: Pan right
	 */
    public static final long kKeyCommonPanRight   = 0x00000800;
	/**
	 * Common keys value: Page Up
	 */
    public static final long kKeyCommonPageUp     = 0x00001000;
	/**
	 * Common keys value: Page Down
	 */
    public static final long kKeyCommonPageDown   = 0x00002000;
	/**
	 * Common keys value: Home
	 */
    public static final long kKeyCommonHome       = 0x00004000;
	/**
	 * Common keys value: End
	 */
    public static final long kKeyCommonEnd        = 0x00008000;
	/**
	 * Common keys value: Tab
	 */
    public static final long kKeyCommonTab        = 0x00010000;

    // --- Custom Braille Keys Bitmask values
	/**
	 * Custom keys value: custom value 1
	 */
    public static final int kKeyCustom1  = 0x0001;
	/**
	 * Custom keys value: custom value 2
	 */
    public static final int kKeyCustom2  = 0x0002;
	/**
	 * Custom keys value: custom value 3
	 */
    public static final int kKeyCustom3  = 0x0004;
	/**
	 * Custom keys value: custom value 4
	 */
    public static final int kKeyCustom4  = 0x0008;
	/**
	 * Custom keys value: custom value 5
	 */
    public static final int kKeyCustom5  = 0x0010;
	/**
	 * Custom keys value: custom value 6
	 */
    public static final int kKeyCustom6  = 0x0020;
	/**
	 * Custom keys value: custom value 7
	 */
    public static final int kKeyCustom7  = 0x0040;
	/**
	 * Custom keys value: custom value 8
	 */
    public static final int kKeyCustom8  = 0x0080;
	/**
	 * Custom keys value: custom value 9
	 */
    public static final int kKeyCustom9  = 0x0100;
	/**
	 * Custom keys value: custom value 10
	 */
    public static final int kKeyCustom10 = 0x0200;
	/**
	 * Custom keys value: custom value 11
	 */
    public static final int kKeyCustom11 = 0x0400;
	/**
	 * Custom keys value: custom value 12
	 */
    public static final int kKeyCustom12 = 0x0800;
	/**
	 * Custom keys value: custom value 13
	 */
    public static final int kKeyCustom13 = 0x1000;
	/**
	 * Custom keys value: custom value 14
	 */
    public static final int kKeyCustom14 = 0x2000;
	/**
	 * Custom keys value: custom value 15
	 */
    public static final int kKeyCustom15 = 0x4000;
	/**
	 * Custom keys value: custom value 16
	 */
    public static final int kKeyCustom16 = 0x8000;

	/**
	 * Operation value: key press
	 */
    public static final int OPERATION_KEYPRESS      = 1;
	/**
	 * Operation value: character keys
	 */
    public static final int OPERATION_CHARACTER     = 2;
	/**
	 * Operation value: cursor routing keys
	 */
    public static final int OPERATION_CURSORROUTING = 3;

	/**
	 * Default operation is OPERATION_ENGINECOMMAND (0). The mask fields below are read separately,
	 * because dot, modifier and custom constants reuse the same bit values (kKeyDot1,
	 * kKeyModifierControlLeft and kKeyCustom1 are all 0x0001). A mask means something only in its
	 * own field.
	 */
	private int mOperationType = OPERATION_ENGINECOMMAND;

	/**
	 * Dots are ORed into one mask. For example, dots 1, 2 and 5 give 0x0001 | 0x0002 | 0x0010 =
	 * 0x0013. A value of 0 means no dot is pressed.
	 */
	private int mActiveDots = 0x0000;
	private int mActiveModifiers = 0x0000;
	/**
	 * Common keys are held in a long, although the highest constant so far is 0x00010000. The
	 * parcel format writes and reads this field as a long, so changing its type changes the wire
	 * layout.
	 */
	private long mActiveCommons = 0x00000;
	private int mActiveCustoms = 0x0000;

	/**
	 * Every constructor replaces this null, so the list is never null after construction.
	 */
	private List<Integer> mCursorRouting = null;

	private int mSuggestedCommand = 0;

	/**
	 * Constructor
	 */
	public BrailleKeys() {
		mCursorRouting = new ArrayList<Integer>();
	}

	/**
	 * Constructor
	 *
	 * @param operationType Braille operation type: character keyboard, dots, cursor routing, ...
	 * @param activeDots Active braille dots
	 * @param activeModifiers Active modifier keys pressed
	 * @param activeCommons Common keys pressed
	 * @param activeCustoms Custom keys pressed
	 * @param cursorRouting List of cursor routing keys pressed
	 * @param suggestedCommand Suggested command
	 */
	public BrailleKeys(int operationType, int activeDots, int activeModifiers, long activeCommons, int activeCustoms, 
			List<Integer> cursorRouting, int suggestedCommand) {
		mOperationType = operationType;
		mActiveDots = activeDots;
		mActiveModifiers = activeModifiers;
		mActiveCommons = activeCommons;
		mActiveCustoms = activeCustoms;
		// A null list becomes an empty one. A non-null list is kept by reference, not copied, so
		// later changes on either side are seen by both.
		if (null == cursorRouting)
			mCursorRouting = new ArrayList<Integer>();
		else
			mCursorRouting = cursorRouting;
		mSuggestedCommand = suggestedCommand;
	}
	
	/**
	 * Constructor used to initialise the class from a Parcel.
	 * 
	 * @param source Parcel containing the data.
	 */
	public BrailleKeys(Parcel source) {
		// this() must run first. readFromParcel appends into the existing list and needs it to be
		// non-null.
		this();
		readFromParcel(source);
	}
	
	/**
	 * Get the operation type value.
	 *
	 * @return Braille operation type: character keyboard, dots, cursor routing, ...
	 */
	public int getOperationType() { return mOperationType; }
	/**
	 * Set the operation type value.
	 *
	 * @param mOperationType Braille operation type: character keyboard, dots, cursor routing, ...
	 */
	public void setOperationType(int mOperationType) { this.mOperationType = mOperationType; }

	/**
	 * Get Active dots value.
	 *
	 * @return Bitmask with the Braille dots pressed.
	 */
	public int getActiveDots() { return mActiveDots; }
	/**
	 * Set Active dots value.
	 *
	 * @param dots Bitmask with the Braille dots pressed.
	 */
	public void setActiveDots(int dots) { mActiveDots = dots; }

	/**
	 * Get Active modifiers keys.
	 *
	 * @return Bitmask with the modifier keys pressed.
	 */
	public int getActiveModifiers() { return mActiveModifiers; }
	/**
	 * Set Active modifier keys.
	 *
	 * @param modifiers Bitmask with the modifiers pressed.
	 */
	public void setActiveModifiers(int modifiers) { mActiveModifiers = modifiers; }

	/**
	 * Get Active common keys.
	 *
	 * @return Bitmask with the common keys pressed.
	 */
	public long getActiveCommons() { return mActiveCommons; }
	/**
	 * Set Active common keys.
	 *
	 * @param commons Bitmask with the common keys pressed.
	 */
	public void setActiveCommons(long commons) { mActiveCommons = commons; }

	/**
	 * Get Active custom keys.
	 *
	 * @return Bitmask with the custom keys pressed.
	 */
	public int getActiveCustoms() { return mActiveCustoms; }
	/**
	 * Set Active custom keys.
	 *
	 * @param customs Bitmask with the custom keys pressed.
	 */
	public void setActiveCustoms(int customs) { mActiveCustoms = customs; }

	/**
	 * Get the suggested command.
	 *
	 * @return Suggested command
	 */
	public int getSuggestedCommand() { return mSuggestedCommand; }
	/**
	 * Set the suggested command.
	 *
	 * @param command Suggested command
	 */
	public void setSuggestedCommand(int command) { mSuggestedCommand = command; }

	/**
	 * Get the list of cursor routing keys pressed.
	 *
	 * @return Integer List with the cursor routing keys pressed.
	 */
	public List<Integer> getCursorRouting() { return mCursorRouting; }

	/**
	 * Add one cursor routing key.
	 *
	 * @param CRKey Cursor routing key for adding.
	 */
	public void addCursorRoutingKey(int CRKey) {
		// When the constructor was given a list that does not support add, the keys are moved to
		// a list of this object's own, which takes the new key.
		try {
			mCursorRouting.add(CRKey);
		} catch (Exception e) {
			mCursorRouting = new ArrayList<Integer>(mCursorRouting);
			mCursorRouting.add(CRKey);
		}
	}
	
	/**
	 * Method used to write the object contents to a Parcel.
	 * Used to transfer the object contents in an IPC.
	 * 
	 * @param dest Parcel to contain the data.
	 * @param flags Flags indicating some options to write.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields are written with no names or tags. readFromParcel must read them in exactly this
		// order and with the same types, or every later field is misread.
		dest.writeInt(mOperationType);
		dest.writeInt(mActiveDots);
		dest.writeInt(mActiveModifiers);
		dest.writeLong(mActiveCommons);
		dest.writeInt(mActiveCustoms);
		// The list size is written before its elements, so readList knows how many entries follow.
		dest.writeList(mCursorRouting);
		dest.writeInt(mSuggestedCommand);
	};

	/**
	 * Method used to fill the object contents from a Parcel.
	 * Used to retrieve the object contents in an IPC.
	 * 
	 * @param src Parcel to read the data.
	 */
	public void readFromParcel(Parcel src) {
		mOperationType = src.readInt();
		mActiveDots = src.readInt();
		mActiveModifiers = src.readInt();
		mActiveCommons = src.readLong();
		mActiveCustoms = src.readInt();
		// readList appends to the current list rather than replacing it. Entries already present
		// before the call are kept ahead of the parcel's entries. The Integer class loader is
		// passed to resolve the boxed element type.
		src.readList(mCursorRouting, Integer.class.getClassLoader());
		mSuggestedCommand = src.readInt();
	};

	/**
	 * Parcelable method to be overriden by the Parcelables derivative classes.
	 * Used to specify if any kind of Parcelable interface is included in the
	 * class contents.
	 * 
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
	public static final Parcelable.Creator<BrailleKeys> CREATOR = new  Parcelable.Creator<BrailleKeys>()
    		{
    public BrailleKeys createFromParcel(Parcel in) {
        // Unparcelling always goes through the Parcel constructor, which starts from an empty
        // routing list.
        return new BrailleKeys(in);
    }
    public BrailleKeys[] newArray(int size) {
        // The returned array holds size null entries, to be filled by the caller.
        return new BrailleKeys[size];
    }
};
}
