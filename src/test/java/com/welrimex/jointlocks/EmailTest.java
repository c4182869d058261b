/*
 * Launches without a store and answers the e-mail prompt that MainActivity opens at start. The
 * tests cover a wrong address, a good one and one the contacts server refuses. Each is checked
 * through the dialog's message, the latest toast, the addresses the server kept, and whether the
 * prompt returns after a restart.
 */
package com.welrimex.jointlocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmailTest {
	static final String PROMPT = "Please confirm your email:";

	@Before
	public void startApp() throws Exception {
		Launch.setUpHost(false);
		Launch.launch();
	}

	static String dialogMessage() {
		// Null when no dialog is showing.
		return Launch.dialog() == null ? null : shadowOf(Launch.dialog()).getMessage().toString();
	}

	@Test
	public void aWrongAddressGetsTheRetryDialog() throws Exception {
		assertEquals(PROMPT, dialogMessage());
		// An empty address gets the retry dialog, and Retry brings back the prompt.
		Launch.act("email ");
		assertEquals("Wrong E-Mail address provided, please try again.", dialogMessage());
		Launch.act("button Retry");
		assertEquals(PROMPT, dialogMessage());
		Launch.act("email not-an-address");
		assertEquals("Wrong E-Mail address provided, please try again.", dialogMessage());
	}

	@Test
	public void aGoodAddressIsKeptAndNotAskedAgain() throws Exception {
		Launch.act("email someone@example.com");
		assertEquals("Your E-Mail was successfully registered. Thank you!", ShadowToast.getTextOfLatestToast());
		assertTrue(Launch.host.contacts.emails.contains("someone@example.com"));
		// Once an address has been accepted, the next launch asks no more.
		Launch.act("restart");
		assertNull(dialogMessage());
	}

	@Test
	public void aRefusedPostShowsTheErrorAndAsksAgain() throws Exception {
		// An app key that differs from the one the app sends makes the server refuse the post.
		Launch.host.contacts.appKey = "another-account";
		Launch.act("email refused@example.com");
		assertEquals("An error ocurred while sending the E-Mail address.", ShadowToast.getTextOfLatestToast());
		Launch.act("restart");
		// A refused address is not kept, so the next launch asks again.
		assertEquals(PROMPT, dialogMessage());
	}
}
