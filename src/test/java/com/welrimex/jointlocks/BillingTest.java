/*
 * Launches MainActivity through Launch, with or without the store installed, taps the second
 * lesson's cell, and checks the toast and the text that cell then renders.
 */
package com.welrimex.jointlocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * This is how Launch.texts renders the second cell while it is locked and has no price: the
	 * lock image, then the title.
	 */
	static final String LOCKED = " (lock_image) Lesson 2: Wrist locks";

	@Test
	public void withoutAStoreABuyIsNotReady() throws Exception {
		Launch.setUpHost(false);
		Launch.launch();
		Launch.tap(2);
		// With no store bound, the buy request is reported as NotReady, and the cell stays locked.
		assertEquals("Lesson 2: Wrist locks: purchase NotReady", ShadowToast.getTextOfLatestToast());
		assertEquals(LOCKED, Launch.texts(Launch.cell(2)));
	}

	@Test
	public void lockedLessonsShowTheStorePricesOnceFetched() throws Exception {
		Launch.setUpHost(true);
		MainActivity main = Launch.launch();
		// Prices appear only once the fetch has completed, so the test waits for the flag before
		// reading the cells.
		assertTrue(Launch.await(() -> main.mProductsInfoFetched));
		assertEquals(LOCKED + " $2.99", Launch.texts(Launch.cell(2)));
		assertEquals(" (lock_image) Lesson 3: Arm locks $3.99", Launch.texts(Launch.cell(3)));
	}

	@Test
	public void aPurchaseThatFailsTheSignatureCheckIsRefusedAndNotRestored() throws Exception {
		Launch.setUpHost(true);
		Launch.launch();
		Launch.store.payNextPurchase();
		Launch.tap(2);
		// The payment is refused as Failed, and the lesson stays locked.
		assertEquals("Lesson 2: Wrist locks: purchase Failed", ShadowToast.getTextOfLatestToast());
		assertTrue(Launch.texts(Launch.cell(2)).startsWith(LOCKED));

		// The store now lists it as owned; the next start's restore leaves it out.
		assertEquals("[lesson_2]", Launch.store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").toString());
		Launch.act("restart");
		assertTrue(Launch.texts(Launch.cell(2)).startsWith(LOCKED));
	}

	@Test
	public void aCancelledPurchaseChangesNothingAndTheNextTapBuysAgain() throws Exception {
		Launch.setUpHost(true);
		MainActivity main = Launch.launch();
		Launch.tap(2);
		IntentSenderRequest first = shadowOf(main).getLastIntentSenderRequest();
		// A cancelled purchase shows no toast and leaves the cell locked.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(Launch.texts(Launch.cell(2)).startsWith(LOCKED));

		Launch.tap(2);
		// A different intent-sender request shows that the second tap opened a new purchase
		// screen, so the cancelled flow had ended.
		assertNotSame(first, shadowOf(main).getLastIntentSenderRequest());
	}
}
