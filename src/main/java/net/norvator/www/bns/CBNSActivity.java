/*
 * Shows a searchable list of brand names and lets the user email suggestions. initializtion()
 * loads one string array that feeds both the autocomplete box and the CListViewAdapter list, so a
 * match's index in the array is also its row in the list. The search button either scrolls to the
 * matching row or offers to email the unknown word. SendEmail() is shared by that offer and by the
 * About dialog. onCreate must call initializtion() before any listener runs, and onDestroy
 * releases the adapter's player.
 */
package net.norvator.www.bns;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

public class CBNSActivity extends Activity  
{
	Button   Iv_BtnGo 			  = null;
	AutoCompleteTextView Iv_AutotextView = null;
	ListView Iv_ListView 		  = null;
	String[] Iv_BrandNameList     = null;

	/**
	 * Holds the activity for the dialogs built inside anonymous listeners, where `this` would mean
	 * the listener, not the activity.
	 */
	CBNSActivity temThisObj 	 		  = this;
	/**
	 * Kept as a field so the "Yes" listener can still read the typed word after the text box has
	 * been cleared.
	 */
	String L_keyword                      = null; 
	
	/**
	 * Used as the neutral button of the About dialog; it sends a fixed suggestion text from
	 * resources rather than a typed word.
	 */
	DialogInterface.OnClickListener sendClickListener = new DialogInterface.OnClickListener()
	{			
		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			SendEmail(getResources().getString(R.string.mysuggwillbe));
		}
	};
	
	/********************************************************************
	 * 進行搜尋與加入字串檢查
	 *******************************************************************/
	View.OnClickListener IV_BtnSearchListener  = new View.OnClickListener() 
	{				
		@Override
		public void onClick(View v) 
		{
			// Empty input does nothing; otherwise the word is compared with the whole list and the
			// box is cleared whether or not it matched.
			L_keyword = Iv_AutotextView.getEditableText().toString();
			if(L_keyword.length()>0)
			{
				Boolean L_wordNotFound         = true;
				
				// Linear scan with a case-insensitive exact match, so partial words never match;
				// with the list {"Alpha","Beta"}, typing "beta" selects row 1.
				for(int i=0; i<Iv_BrandNameList.length; i++)
				{
					if(L_keyword.equalsIgnoreCase(Iv_BrandNameList[i]))
					{
						// Works because the list rows come from the same array in the same order,
						// so index i is also row i.
						Iv_ListView.setSelection(i);
						L_wordNotFound = false;
						Iv_AutotextView.setText("");
						break;
					}
								
				}
				if(L_wordNotFound==true)
				{
					// Runs only when no entry matched, and asks whether to email the word as a
					// suggestion; "No" just closes the dialog.
					AlertDialog.Builder L_altD = new AlertDialog.Builder(temThisObj);
					L_altD.setTitle("OOPS...");
					L_altD.setMessage(getResources().getString(R.string.Toast_NoSuchWord));
					DialogInterface.OnClickListener lsten = new DialogInterface.OnClickListener()
					{							
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							// Sends the kept keyword after a fixed prefix, so the mail body names
							// the missing brand.
							SendEmail("請加上品牌是："+L_keyword);
						}
					};
					L_altD.setPositiveButton(getResources().getString(R.string.Yes), lsten);
					L_altD.setNegativeButton(getResources().getString(R.string.No), null);
					L_altD.show();
				}
				
				
				// Also clears the box after a miss; the keyword survives in L_keyword.
				Iv_AutotextView.setText("");
				
			}
		}
	};
	
	/**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Must come before initializtion(), whose findViewById calls need this layout.
        setContentView(R.layout.main);
        
        maxVol();
		
	    initializtion();	    
	}
    
    /**
     * Casts the list adapter to CListViewAdapter, which holds only because initializtion()
     * installed that adapter.
     */
    @Override
    protected void onDestroy()
    {
        ((CListViewAdapter) Iv_ListView.getAdapter()).releasePlayer();
        super.onDestroy();
    }
    
    /*---------------------------------------------------
     * maxVol(): If the volume is little than 80%, set it to 90% only.
     *---------------------------------------------------*/
    private void maxVol()
    {
    	AudioManager L_AudioManager  = ((AudioManager)getSystemService(Context.AUDIO_SERVICE));
        int  L_maxVol     = L_AudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int  L_curVol     = L_AudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        
        // The cast to double avoids integer division, which would give 0. With max 15 and current
        // 10, 0.667 < 0.8, so the volume is set to (int)13.5 = 13.
        if(L_curVol/(double)L_maxVol<0.8)
            L_AudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (L_maxVol*0.9),0);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) 
    {
    	// Item ids 1, 2 and 3 here must match the cases in onOptionsItemSelected.
    	MenuItem creepDiply     = menu.add(Menu.NONE, 1,1,this.getResources().getString(R.string.AboutThisPorgram));
        creepDiply.setIcon(R.drawable.creep);
        
    	MenuItem ExitProgram     = menu.add(Menu.NONE, 2,2,this.getResources().getString(R.string.CloseProgram));
    	ExitProgram.setIcon(R.drawable.creepreturn);
    	
    	MenuItem creditListProgram     = menu.add(Menu.NONE, 3,3,this.getResources().getString(R.string.CreditList));
    	creditListProgram.setIcon(R.drawable.creepcreditlist);
    	
    	return super.onCreateOptionsMenu(menu);
	}
    
    @Override 
	public boolean onOptionsItemSelected(MenuItem item) 
    { 
		
    	switch (item.getItemId()) 
		{ 	
		case 1: 
			//About Page 
			AlertDialog.Builder builder = new AlertDialog.Builder(temThisObj); 
		    String L_strTitle = this.getResources().getString(R.string.AboutThisPorgram) + " : " + this.getResources().getString(R.string.app_name) ; 
		    builder.setTitle(L_strTitle); 
		    builder.setMessage(R.string.AboutInfo); 
		    builder.setPositiveButton(R.string.Confirm,null); 
		    builder.setNeutralButton(R.string.GiveSug,sendClickListener);
		    builder.show();
		  break; 
		  
		// Closes the activity, which leads to onDestroy and the player release.
		case 2: 
			this.finish();
		  break; 
		  
		  
		case 3: 
			//Credit List Page 
			AlertDialog.Builder builder_a = new AlertDialog.Builder(temThisObj); 
		    String L_strTitle_a = this.getResources().getString(R.string.CreditList); 
		    builder_a.setTitle(L_strTitle_a); 
		    builder_a.setMessage(R.string.creditlisttable); 
		    builder_a.setPositiveButton(R.string.Confirm,null); 
		    builder_a.show();
		  break; 		 
		}
		// Every selection, handled or not, is still passed on to the superclass.
		return super.onOptionsItemSelected(item); 
    }
    
    /*---------------------------------------------------
     * initializtion(): 畫面物件初始化
     *---------------------------------------------------*/
    private void initializtion()
	{
		Iv_AutotextView      = findViewById(R.id.autocomplete);
		Iv_AutotextView.setSingleLine();
		// A threshold of 1 shows suggestions after the first typed character.
		Iv_AutotextView.setThreshold(1);
		// Loaded before both adapters are built, because both of them take this array.
		Iv_BrandNameList = getResources().getStringArray(R.array.dictionary);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.listitem,Iv_BrandNameList);
		Iv_AutotextView.setAdapter(adapter);		
		Iv_AutotextView.setHint(getResources().getString(R.string.PlzEnrBrandName));
		
		Iv_ListView          = findViewById(R.id.b_listview);
		// Paired by index with the brand list; the adapter reads entry [position] for each row, so
		// this array must be at least as long.
		String[] L_SoundFilePath = getResources().getStringArray(R.array.soundfilename);
		CListViewAdapter lAdap = new CListViewAdapter(this,R.layout.listviewrow,Iv_BrandNameList,L_SoundFilePath);
		Iv_ListView.setAdapter(lAdap);
		
		Iv_BtnGo             = findViewById(R.id.btn_search);  
		Iv_BtnGo.setOnClickListener(this.IV_BtnSearchListener);	
		
	}

    public void SendEmail(String keyWord)
    {
    	// create the Intent
    	Intent l_intent = new Intent(android.content.Intent.ACTION_SEND);
    	// set the type
    	l_intent.setType("text/plain");
    	// add the recipient and the subject line
    	String[] l_reciever = new String[] {"suggestions@brandnames.example"};    			
    	String l_subject = "Brand Name add words";
    	l_intent.putExtra( android.content.Intent.EXTRA_EMAIL, l_reciever);
    	l_intent.putExtra( android.content.Intent.EXTRA_SUBJECT, l_subject);
    	// add the body text
    	l_intent.putExtra( android.content.Intent.EXTRA_TEXT, keyWord );	  	    			        
        	    			    	      
        PackageManager manager = getPackageManager();
        List<ResolveInfo> list =
                manager.queryIntentActivities(l_intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Checks that some app can handle the send intent, since starting a chooser with no
        // handler is useless; without one the user only sees a long toast.
        if(list.size()>0)
        {//要能夠處理這個 intent 的 application 存在 
        	startActivity(Intent.createChooser(l_intent, getResources().getString(R.string.ChooseAppToSendEmail))); 
        	Toast.makeText(this, getResources().getString(R.string.FinishSeindingOutEMails), Toast.LENGTH_SHORT).show();	    			        	
        } 
        else
   	 	{//無預設的軟體可以存取 mail 寄出
   	 			Toast.makeText(this, getResources().getString(R.string.EmailNotSetUp), Toast.LENGTH_LONG).show();
   	 	}
    }
}
