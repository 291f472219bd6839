package brinezo.digits.replacer;

import android.provider.ContactsContract;

import contacts.ContactsProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Starts the app in Robolectric, its host here: the launcher StartScreen, over the contacts stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		Robolectric.buildActivity(StartScreen.class).setup();
		System.out.println("StartScreen is up; its toast: " + ShadowToast.getTextOfLatestToast());
	}
}
