/*
 * Rewrites the leading digits of phone numbers across the device's contacts. The Apply button's
 * listener requires the backup checkbox and a non-empty search prefix, disables the inputs, and
 * calls startScan. startScan runs on a new thread: it walks every contact, reads each phone row,
 * and for numbers that, with spaces and dashes removed, start with the prefix, calls updateContact
 * with the replacement. Progress, per-number results and the final status are posted back through
 * mHandler1 to the UI thread, which re-enables the inputs once the scan ends. The LANG extra from
 * the launching intent switches labels and messages to Portuguese.
 */
package brinezo.digits.replacer;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class DigitsReplaceActivity extends Activity {
	static SharedPreferences settings;
	static SharedPreferences.Editor editor;

	private String LANG;
	private TextView TXT1=null;
	private TextView TXT2=null;
	private TextView TXT3=null;
	private TextView TXT4=null;
	private TextView STATUS1=null;
	private TextView HELP1=null;
	private EditText EDIT1=null;
	private EditText EDIT2=null;
	private EditText EDIT3=null;
	private Button BUT1=null;
	private CheckBox CHK1=null;
	private ProgressBar PBAR1=null;
	private ContentResolver cr;
	private Cursor cur;
	private Handler mHandler1;
	/**
	 * Count of contacts visited so far and the total from the contacts cursor; the posted UI
	 * runnables read these fields when they run on the main thread, not when they were posted.
	 */
	private int cnt_contacts=0;
	private int cnt_max_contacts=0;

	// Replaces the given phone number of the named contact with the new one; false when it fails
	private boolean updateContact(String p_name,String p_oldnumber,String p_newnumber) {
		ContentResolver cr = getContentResolver();
		// The selection pins a data row by display name, phone MIME type and the exact stored
		// number, so the old number must be passed as stored, spaces and dashes included; the same
		// selection and arguments are reused for the update.
		String where = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " = ? AND " + 
				ContactsContract.CommonDataKinds.Phone.MIMETYPE + " = ? AND " + 
				ContactsContract.CommonDataKinds.Phone.NUMBER + " = ? ";
		String[] params = new String[] {
				p_name,
				ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, 
				p_oldnumber };

		Cursor idCur = cr.query(ContactsContract.Data.CONTENT_URI, null, where, params ,null);
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// Only a non-null cursor adds the update; the cursor serves just as this check and is
		// closed before the batch runs.
		if (idCur != null) {            
			ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
					.withSelection(where, params)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, p_newnumber) 
					.build());	
			idCur.close();
		}
		// Failures are printed and returned, so the scan goes on with the next number.
		try {           
			cr.applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (RemoteException e) { 
			e.printStackTrace();
			return false;
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			return false;
		}
		// True means one operation was built and the batch applied without an exception; it does
		// not reflect how many rows changed, and an empty batch yields false.
		return !ops.isEmpty();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		TXT1=(TextView) findViewById(R.id.textView1);
		TXT2=(TextView) findViewById(R.id.textView2);
		TXT3=(TextView) findViewById(R.id.textView3);
		TXT4=(TextView) findViewById(R.id.textView4);
		STATUS1=(TextView)findViewById(R.id.status1);
		HELP1=(TextView)findViewById(R.id.help1);
		EDIT1=(EditText) findViewById(R.id.edit1);
		EDIT2=(EditText) findViewById(R.id.edit2);
		EDIT3=(EditText) findViewById(R.id.edit3);
		BUT1=(Button) findViewById(R.id.button1);
		CHK1=(CheckBox) findViewById(R.id.checkBox1);
		PBAR1=(ProgressBar)findViewById(R.id.progressBar1);
		HELP1.setVisibility(View.INVISIBLE);

		// Created on the UI thread, so runnables posted to it from the worker threads run there
		// and may touch the views.
		mHandler1 = new Handler();
		Intent intent = getIntent();
		// StartScreen sends ENGLISH or PORTUGUESE; only PORTUGUESE replaces the layout's default
		// texts.
		LANG = intent.getStringExtra("LANG");    
		if (LANG.equals("PORTUGUESE")==true) {
			TXT1.setText("Percorre toda a sua lista de contatos e faz a substituição dos primeiros digitos de acordo com o critério de busca.");
			TXT2.setText("Procura por telefones que se iniciam com:");
			TXT3.setText("Substituir dígitos por:");
			TXT4.setText("Confirmo que já fiz um backup da minha agenda telefônica, uma vez que estou ciente que esta operação é irreversível.");
			BUT1.setText("Aplicar");			
		}
		EDIT1.requestFocus();    
		BUT1.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {	
				if (CHK1.isChecked()==false) {
					STATUS1.setText("*** first you must agree with this term. ***");
					if (LANG.equals("PORTUGUESE")==true) {
						STATUS1.setText("*** Primeiro, voce deve concordar com o termo. ***");				
					}					
				} else {
					// Hides the keyboard so the results log in EDIT3 is visible; the log is
					// cleared for each run.
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(BUT1.getWindowToken(), 0);
					EDIT3.setText("");
					if (EDIT1.getText().toString().trim().equals("")==true) {
						STATUS1.setText("*** the first field cannot be empty ***");	
						if (LANG.equals("PORTUGUESE")==true) {
							STATUS1.setText("*** O primeiro campo não pode ficar em branco ***");				
						}
					} else {

						// The status turns red while the scan runs, and the inputs stay locked so
						// the prefix and replacement cannot change until the last posted runnable
						// re-enables them.
						STATUS1.setTextColor(Color.parseColor("#FF0000"));
						BUT1.setEnabled(false);
						EDIT1.setEnabled(false);
						EDIT2.setEnabled(false);

						startScan();

					}
				}
			}});
	}	

	public void onHelpClick(View view) {
		Intent StartIntent = new Intent(getApplicationContext(), StartScreen.class);
		startActivity(StartIntent);
	}

	/**
	 * Steps PBAR1 from 0 to 100 on its own thread, one step per 50 ms, about five seconds in all,
	 * posting each value to the UI thread; it resets and shares cnt_contacts with the scan.
	 */
	public void startProgress() {	   
		Runnable runnable = new Runnable() {	           
			public void run() {
				cnt_contacts=0;	     
				while (cnt_contacts <= 100) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {	 
						e.printStackTrace();
					}     	   
					mHandler1.post(new Runnable() {	      
						public void run() {
							PBAR1.setProgress(cnt_contacts);
						}
					});	      	      
					cnt_contacts++;
				}	           
			}        
		};      

		new Thread(runnable).start();	    
	}	 


	// Walks all contacts on a background thread and rewrites the matching number prefixes
	public void startScan() {

		Runnable runnable = new Runnable() {	           
			public void run() {


				cr = getContentResolver();	     
				cur = cr.query(ContactsContract.Contacts.CONTENT_URI,null, null, null, null);
				// Prefix and replacement are read once, trimmed, before any contact is visited.
				String mpref = EDIT1.getText().toString().trim();
				String mpost = EDIT2.getText().toString().trim();
				int tot_updates=0;

				// With no contacts the loop is skipped and only the no-matches and done messages
				// are posted.
				if (cur.getCount()>0) {
					cnt_contacts=0;	
					cnt_max_contacts = cur.getCount();
					// The bar's maximum is the contact count, so each visited contact advances it
					// by one.
					PBAR1.setMax(cnt_max_contacts);	
					PBAR1.setProgress(cnt_contacts);
					while (cur.moveToNext()) {
						cnt_contacts++;

						mHandler1.post(new Runnable() {	      
							public void run() {
								PBAR1.setProgress(cnt_contacts);	      
								STATUS1.setText("Applying: " + (cnt_contacts) + "/" + cnt_max_contacts);
								if (LANG.equals("PORTUGUESE")==true) {
									STATUS1.setText("Aplicando: " + (cnt_contacts) + "/" + cnt_max_contacts);
								}									     
							}
						});	      	      


						String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
						final String namef = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

						// HAS_PHONE_NUMBER is parsed as an int; zero skips the phone query for
						// this contact.
						int hasPhone = Integer.parseInt(cur.getString(cur.getColumnIndex( ContactsContract.Contacts.HAS_PHONE_NUMBER)));			 
						if (hasPhone > 0) {				 
							Cursor pCur = cr.query(
									ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
									null, 
									ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", 
									new String[]{id}, null);
							while (pCur.moveToNext()) {						 
								String phone =  pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
								// Matching ignores spaces and dashes: with prefix 011 and
								// replacement 021, the stored number 011 9876-5432 becomes
								// 01198765432, matches, and is rewritten as 02198765432 without
								// separators.
								String phone2 = phone.replace(" ","").replace("-","");
								if (phone2.startsWith(mpref)==true) {
									// Counts matches rather than successful updates, so a failed
									// update still suppresses the no-matches message.
									tot_updates++;
									// The unstripped number is kept because updateContact selects
									// the row by the exact stored value.
									final String oNumber = phone;
									final String nNumber = mpost + phone2.substring(mpref.length(),phone2.length());

									// The update runs synchronously on this worker thread; only
									// the log line is posted to the UI.
									final String result = updateContact(namef,oNumber,nNumber) ? "  ...OK\n" : "  ...FAILED\n";

									mHandler1.post(new Runnable() {	      
										public void run() {
											EDIT3.append(" "+namef + ": " + oNumber + " >> " + nNumber+result);			      	      
										}
									});	      	      
								}
							}					 
							pCur.close();				 
						}   		 
					}
				}
				cur.close();
				if (tot_updates==0) {
					mHandler1.post(new Runnable() {	      
						public void run() {
							if (LANG.equals("PORTUGUESE")==true) {
								EDIT3.append("\n Nenhum resultado encontrado. \n");							
							} else {
								EDIT3.append("\n no matches found. \n");
							}

						}
					});
				}
				// Posted after all progress and log runnables, so the green Done status and
				// re-enabled inputs appear after the results.
				mHandler1.post(new Runnable() {	      
					public void run() {
						STATUS1.setTextColor(Color.parseColor("#00FF00"));						
						STATUS1.setText("Done.");
						if (LANG.equals("PORTUGUESE")==true) {
							STATUS1.setText("Finalizado.");						
						}						
						BUT1.setEnabled(true);
						EDIT1.setEnabled(true);
						EDIT2.setEnabled(true);
					}
				});




			}        
		};      
		new Thread(runnable).start(); 	
	}    
}
