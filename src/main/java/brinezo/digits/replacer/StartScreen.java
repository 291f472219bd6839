/*
 * Entry screen that picks the language: each of its two buttons opens DigitsReplaceActivity with
 * the LANG extra set to ENGLISH or PORTUGUESE, which that activity reads to choose its texts and
 * messages.
 */
package brinezo.digits.replacer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class StartScreen extends Activity {
	
	private Button BUT1=null;
	private Button BUT2=null;
	public void onCreate(Bundle savedInstanceState) {
        // The toast appears each time this screen is created, including when it is reopened from
        // the replace screen's help handler.
        Toast.makeText(this, "released by (XX)releaser@ releases.example", Toast.LENGTH_LONG).show();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start);
    		    
        BUT1=(Button) findViewById(R.id.button1);
        BUT2=(Button) findViewById(R.id.button2);
        BUT1.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {	
				Intent RepIntent = new Intent(getApplicationContext(), DigitsReplaceActivity.class);
				// Any value other than PORTUGUESE leaves the replace screen with its layout's
				// default texts.
				RepIntent.putExtra("LANG", "ENGLISH");
				startActivity(RepIntent);
				
		}});
        
        BUT2.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {	
				Intent RepIntent = new Intent(getApplicationContext(), DigitsReplaceActivity.class);	
				RepIntent.putExtra("LANG", "PORTUGUESE");       
				startActivity(RepIntent);
			
	}});
        
        
	}
}
