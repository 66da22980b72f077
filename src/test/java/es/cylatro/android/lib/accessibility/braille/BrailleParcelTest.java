/*
 * Writes braille messages and key events into an Android Parcel and reads them back through their
 * CREATOR objects, checking that every field survives the round trip. The message test also puts
 * two messages in one parcel, so reads must follow the order of writes. It shows that a default
 * message's null text and -1 defaults come back unchanged.
 */
package es.cylatro.android.lib.accessibility.braille;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Parcel;

/**
 * The parcel round trips that every braille call between client and server crosses.
 */
@RunWith(RobolectricTestRunner.class)
public class BrailleParcelTest {

	@Test
	public void messageKeepsEveryFieldAndANullText() {
		BrailleMessage msg = new BrailleMessage();
		msg.mAction = BrailleMessage.MSG_SHOWROLE;
		msg.mText = "Send";
		msg.mRoleType = 3;
		msg.mRoleState = 4;
		msg.mCursorPosition = 2;
		msg.mSelectionStart = 1;
		msg.mSelectionEnd = 3;
		msg.mItemIndex = 5;
		msg.mItemCount = 9;
		Parcel p = Parcel.obtain();
		msg.writeToParcel(p, 0);
		// A second, untouched message is written after the first in the same parcel; it is read
		// back second.
		new BrailleMessage().writeToParcel(p, 0);
		// Rewinds so reading starts at the first written message.
		p.setDataPosition(0);
		BrailleMessage back = BrailleMessage.CREATOR.createFromParcel(p);
		BrailleMessage empty = BrailleMessage.CREATOR.createFromParcel(p);
		p.recycle();
		assertEquals("Send", back.mText);
		// The first value shows MSG_SHOWROLE is 4; the rest follow the setters in order: role 3,
		// state 4, cursor 2, selection 1 to 3, item 5 of 9.
		assertEquals(Arrays.asList(4, 3, 4, 2, 1, 3, 5, 9),
				Arrays.asList(back.mAction, back.mRoleType, back.mRoleState, back.mCursorPosition,
						back.mSelectionStart, back.mSelectionEnd, back.mItemIndex, back.mItemCount));
		// A null text must come back null, not empty, and the unset position fields keep -1.
		assertNull(empty.mText);
		assertEquals(-1, empty.mCursorPosition);
		assertEquals(-1, empty.mItemLevel);
	}

	@Test
	public void keysKeepMasksRoutingAndCommand() {
		ArrayList<Integer> routing = new ArrayList<Integer>(Arrays.asList(7, 12));
		BrailleKeys keys = new BrailleKeys(BrailleKeys.OPERATION_CURSORROUTING,
				BrailleKeys.kKeyDot1 | BrailleKeys.kKeyDot5, BrailleKeys.kKeyModifierShiftLeft,
				BrailleKeys.kKeyCommonTab | BrailleKeys.kKeyCommonEnter, BrailleKeys.kKeyCustom16, routing, 68);
		Parcel p = Parcel.obtain();
		keys.writeToParcel(p, 0);
		p.setDataPosition(0);
		BrailleKeys back = BrailleKeys.CREATOR.createFromParcel(p);
		p.recycle();
		assertEquals(BrailleKeys.OPERATION_CURSORROUTING, back.getOperationType());
		// The OR of the two dot flags must come back as the mask 0x0011.
		assertEquals(0x0011, back.getActiveDots());
		assertEquals(BrailleKeys.kKeyModifierShiftLeft, back.getActiveModifiers());
		// Common keys travel as a long; Tab with Enter expects 0x00010001.
		assertEquals(0x00010001L, back.getActiveCommons());
		// kKeyCustom16 alone expects 0x8000.
		assertEquals(0x8000, back.getActiveCustoms());
		assertEquals(Arrays.asList(7, 12), back.getCursorRouting());
		assertEquals(68, back.getSuggestedCommand());
	}
}
