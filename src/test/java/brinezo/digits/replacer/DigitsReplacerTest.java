/*
 * Drives the app's two screens through Robolectric the way a user would. A launcher button opens
 * the replace screen with a LANG extra; the tests then set the checkbox and the two fields and
 * click Apply. The rewrite runs off the main thread, so tests that start it poll through await,
 * which idles the main looper so the worker's posts to the UI can run. The rewrite test seeds
 * contacts through a ContactsProvider registered under ContactsContract.AUTHORITY. It then reads
 * the phone rows back and checks the log, the status text and colour, the progress bar and the
 * managed cursors.
 */
package brinezo.digits.replacer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import contacts.ContactsProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DigitsReplacerTest {

	// Starts the app at its launcher and clicks a language button, as a user does.
	private static DigitsReplaceActivity open(int button, String lang) {
		// setup() runs create, start and resume, so the launcher's click listeners are wired
		// before the click.
		StartScreen start = Robolectric.buildActivity(StartScreen.class).setup().get();
		start.findViewById(button).performClick();
		// Robolectric only records the started activity; the test checks the recorded intent and
		// builds the target from it, so the LANG extra reaches DigitsReplaceActivity through the
		// intent.
		Intent intent = shadowOf(start).getNextStartedActivity();
		assertEquals(DigitsReplaceActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(lang, intent.getStringExtra("LANG"));
		return Robolectric.buildActivity(DigitsReplaceActivity.class, intent).setup().get();
	}

	private static TextView view(Activity activity, int id) {
		return (TextView) activity.findViewById(id);
	}

	private static String text(Activity activity, int id) {
		return view(activity, id).getText().toString();
	}

	/**
	 * The fields are set before the click so the click handler reads them: edit1 holds the prefix
	 * and edit2 the replacement.
	 */
	private static void apply(Activity activity, boolean agree, String prefix, String replacement) {
		((CheckBox) activity.findViewById(R.id.checkBox1)).setChecked(agree);
		view(activity, R.id.edit1).setText(prefix);
		view(activity, R.id.edit2).setText(replacement);
		activity.findViewById(R.id.button1).performClick();
	}

	// Runs the posts of a background thread on the main looper until the condition holds.
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Waits up to 1000 rounds of 10 ms, about ten seconds; each round idles the main looper so
		// Runnables posted by the worker thread get to run.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checking once more here makes a timeout fail in await itself rather than at a later
		// assertion.
		assertTrue(done.getAsBoolean());
	}

	private static void contact(ContentResolver cr, String name, String... phones) {
		ContentValues values = new ContentValues();
		values.put(Contacts.DISPLAY_NAME, name);
		// The provider returns the contact URI with the new row id appended; parseId recovers that
		// id for the phone rows.
		long id = ContentUris.parseId(cr.insert(Contacts.CONTENT_URI, values));
		for (String phone : phones) {
			values = new ContentValues();
			values.put(Data.CONTACT_ID, id);
			// The phone mimetype makes the provider set has_phone_number on the contact, so a
			// contact given no phones, like Carl, keeps 0.
			values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			values.put(Phone.NUMBER, phone);
			cr.insert(Data.CONTENT_URI, values);
		}
	}

	@Test
	public void startShowsToastAndLanguageButtons() {
		StartScreen start = Robolectric.buildActivity(StartScreen.class).setup().get();
		// The toast is shown when the launcher is created; getTextOfLatestToast reads the last one
		// shown.
		assertEquals("released by (XX)releaser@ releases.example", ShadowToast.getTextOfLatestToast());
		assertEquals("English", text(start, R.id.button1));
		assertEquals("Português", text(start, R.id.button2));
	}

	@Test
	public void englishKeepsTheLayoutTexts() {
		DigitsReplaceActivity activity = open(R.id.button1, "ENGLISH");
		assertEquals("Search for phones that start with:", text(activity, R.id.textView2));
		assertEquals("Apply", text(activity, R.id.button1));
	}

	@Test
	public void portugueseSwapsTheTexts() {
		DigitsReplaceActivity activity = open(R.id.button2, "PORTUGUESE");
		assertTrue(text(activity, R.id.textView1).startsWith("Percorre toda a sua lista de contatos"));
		assertEquals("Procura por telefones que se iniciam com:", text(activity, R.id.textView2));
		assertEquals("Substituir dígitos por:", text(activity, R.id.textView3));
		assertTrue(text(activity, R.id.textView4).startsWith("Confirmo que já fiz um backup"));
		assertEquals("Aplicar", text(activity, R.id.button1));
	}

	@Test
	public void applyAsksToAgreeFirst() {
		DigitsReplaceActivity english = open(R.id.button1, "ENGLISH");
		apply(english, false, "011", "11");
		assertEquals("*** first you must agree with this term. ***", text(english, R.id.status1));
		DigitsReplaceActivity portuguese = open(R.id.button2, "PORTUGUESE");
		apply(portuguese, false, "011", "11");
		assertEquals("*** Primeiro, voce deve concordar com o termo. ***", text(portuguese, R.id.status1));
	}

	@Test
	public void applyRefusesABlankPrefixAndClearsTheLog() {
		DigitsReplaceActivity english = open(R.id.button1, "ENGLISH");
		view(english, R.id.edit3).setText("old log");
		// A prefix of only spaces counts as blank, and the log is cleared even though nothing
		// runs, with Apply left enabled.
		apply(english, true, "  ", "11");
		assertEquals("", text(english, R.id.edit3));
		assertEquals("*** the first field cannot be empty ***", text(english, R.id.status1));
		assertTrue(english.findViewById(R.id.button1).isEnabled());
		DigitsReplaceActivity portuguese = open(R.id.button2, "PORTUGUESE");
		apply(portuguese, true, "", "11");
		assertEquals("*** O primeiro campo não pode ficar em branco ***", text(portuguese, R.id.status1));
	}

	@Test
	public void applyRewritesMatchingPrefixes() throws InterruptedException {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		contact(cr, "Ann", "011 555-1234", "011-777");
		contact(cr, "Bob", "(011) 999");
		contact(cr, "Carl");
		DigitsReplaceActivity activity = open(R.id.button1, "ENGLISH");
		// The prefix " 011 " is used trimmed: "011 555-1234" becomes "115551234", with its
		// separators dropped and the leading 011 replaced by 11, while "(011) 999" stays as
		// stored.
		apply(activity, true, " 011 ", "11");
		// The fields are disabled while the worker runs, and Apply being enabled again is the
		// signal that it has finished.
		assertFalse(activity.findViewById(R.id.edit1).isEnabled());
		await(() -> activity.findViewById(R.id.button1).isEnabled());

		List<String> stored = new ArrayList<>();
		// Sorting by Data._ID returns the rows in insertion order, so the list lines up with the
		// seeding order.
		Cursor cursor = cr.query(Data.CONTENT_URI, new String[] { Phone.NUMBER }, null, null, Data._ID);
		while (cursor.moveToNext()) {
			stored.add(cursor.getString(0));
		}
		assertEquals(List.of("115551234", "11777", "(011) 999"), stored);
		assertEquals(" Ann: 011 555-1234 >> 115551234  ...OK\n Ann: 011-777 >> 11777  ...OK\n", text(activity, R.id.edit3));
		assertEquals("Done.", text(activity, R.id.status1));
		// A successful run turns the status text green.
		assertEquals(Color.parseColor("#00FF00"), view(activity, R.id.status1).getCurrentTextColor());
		assertTrue(activity.findViewById(R.id.edit1).isEnabled() && activity.findViewById(R.id.edit2).isEnabled());
		ProgressBar bar = (ProgressBar) activity.findViewById(R.id.progressBar1);
		// Max and progress are both 3, so the bar ends full after the run.
		assertEquals(3, bar.getMax());
		assertEquals(3, bar.getProgress());
		// The activity requeries the cursors it manages when the user comes back to it; a closed one throws.
		for (Cursor managed : shadowOf(activity).getManagedCursors()) {
			assertFalse(managed.isClosed());
		}

		DigitsReplaceActivity portuguese = open(R.id.button2, "PORTUGUESE");
		// An empty replacement is accepted, and since no number starts with 022 the log holds only
		// the no-result message.
		apply(portuguese, true, "022", "");
		await(() -> portuguese.findViewById(R.id.button1).isEnabled());
		assertEquals("\n Nenhum resultado encontrado. \n", text(portuguese, R.id.edit3));
		assertEquals("Finalizado.", text(portuguese, R.id.status1));
	}

	@Test
	public void helpOpensStartScreen() {
		DigitsReplaceActivity activity = open(R.id.button1, "ENGLISH");
		activity.findViewById(R.id.help1).performClick();
		// The help button only records an intent for StartScreen; the test reads the class name
		// from it.
		assertEquals(StartScreen.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void startProgressFillsTheBar() throws InterruptedException {
		DigitsReplaceActivity activity = open(R.id.button1, "ENGLISH");
		ProgressBar bar = (ProgressBar) activity.findViewById(R.id.progressBar1);
		// startProgress is called directly, without Apply, and needs no contacts; the bar fills to
		// 100 on its own thread's schedule.
		activity.startProgress();
		await(() -> bar.getProgress() == 100);
	}
}
