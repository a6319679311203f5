/*
 * Builds the brand list's rows, each with a name label and a speaker button. Tapping the button
 * plays "<sound name>.ogg" from the app's assets, using the sound-name entry at the same position
 * as the brand. One MediaPlayer is shared by all rows. Each tap starts its clip on a new thread
 * while holding the player's lock, and releasePlayer() frees the player under the same lock.
 */
package net.norvator.www.bns;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

class CListViewAdapter extends ArrayAdapter<String> 
{
	private final Context context;
	private LayoutInflater L_Inflater;
	/**
	 * The single player shared by every row; it is used as its own lock so that clip starts and
	 * the release never overlap.
	 */
	private final MediaPlayer mpx	 = new MediaPlayer();
	private final String[] items;
    private String[] L_SoundFilePath = null;
	private Bitmap  Iv_SpeakerIcon;
	
	public CListViewAdapter(Context P_context,int textViewResourceId,String[] P_DicStrAry,String[] P_soundFileName) 
	{		
		super(P_context, textViewResourceId, P_DicStrAry);
		context     = P_context;
		L_Inflater  = LayoutInflater.from(P_context);
		items       = P_DicStrAry;
		L_SoundFilePath = P_soundFileName;
		Iv_SpeakerIcon  = getLocalBitmap(P_context,R.drawable.talk_icon);
	}
	
	
    /**
     * inSampleSize 1 decodes at full size; a value of 2 would halve each dimension.
     */
    public BitmapFactory.Options getBitmapOptions(int scale)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inSampleSize = scale;

        return options;
    }
    
    /**
     * Decodes a raw resource stream with full-size options and closes the stream afterwards; a
     * failed close is only printed.
     */
    public Bitmap getLocalBitmap(Context con, int resourceId)
    {
        InputStream inputStream = con.getResources().openRawResource(resourceId);
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, getBitmapOptions(1));
        try
        {
            inputStream.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return bitmap;
    }
    
    /**
     * Frees the shared player; the activity calls this when it is destroyed.
     */
    public void releasePlayer()
    {
        // Waits for any clip that is starting to let go of the lock before releasing, so release
        // does not interleave with reset/prepare/start.
        synchronized (mpx)
        {
            mpx.release();
        }
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder L_ViewHolder;//建立ViewHolder
		Log.d("CallGetView","GetView");
		// Inflates a row and caches its views in a ViewHolder tag only when there is no recycled
		// view, so findViewById runs once per row view.
		if(convertView==null)
		{
			L_ViewHolder = new ViewHolder();//建立ViewHolder
			Log.d("View == null","GetView");
			convertView    = L_Inflater.inflate(R.layout.listviewrow, null);//將物件xml畫面傳進來
        
			L_ViewHolder.text  = convertView.findViewById(R.id.label);
			L_ViewHolder.icon  = convertView.findViewById(R.id.iconBtn);
		  
			convertView.setTag(L_ViewHolder);
		}else
		{
			L_ViewHolder = (ViewHolder)convertView.getTag();
			Log.d("WithNoViewHolder","GetView");
		}
		// Recycled views may have shown another position, so the text and the click listener are
		// both set again on every call.
		L_ViewHolder.text.setText(items[position]);
		// Captured as final for the listener; for a sound name "x" the asset opened is "x.ogg".
		final String musicFileName=L_SoundFilePath[position]+".ogg";
		
		L_ViewHolder.icon.setOnClickListener(new View.OnClickListener()  
		{
			
		     @Override
		     public void onClick(View v) 
		     {
		    	  // Starts a new thread on each tap, so prepare(), which blocks, runs off the UI
		    	  // thread.
		    	  new Thread(new Runnable()
		    	    {
		    	        @Override
		    	        public void run()
		    	        {
		    	        try 
		    	        {			    	        		
		    	        	AssetManager manager=context.getAssets();
		    	        	try 
		    	        	{
		    	        		AssetFileDescriptor descriptor=manager.openFd(musicFileName);
		    	        		long start = descriptor.getStartOffset();
		    	        		// The asset sits inside the APK file, so offset plus length select
		    	        		// its bytes.
		    	        		long length = descriptor.getLength();
		    	        		
		    	        		// Taps run on their own threads, so each one holds the player until
		    	        		// its clip has started.
		    	        		synchronized (mpx)
		    	        		{
		    	        			try
		    	        			{
		    	        				// reset() returns the player to idle, as a previous clip
		    	        				// may still be loaded or playing, and setDataSource needs
		    	        				// the idle state.
		    	        				mpx.reset();
		    	        				mpx.setDataSource(descriptor.getFileDescriptor(),start, length);
		    	        			} finally
		    	        			{
		    	        				// Closes the descriptor in finally, so it is closed even
		    	        				// if setDataSource throws, and before prepare runs.
		    	        				descriptor.close();
		    	        			}
		    	        			mpx.prepare();
		    	        			mpx.start();
		    	        		}
		    	        		
		    	        	} catch (IOException e)
		    	    		{
		    	        		// I/O, illegal-argument and illegal-state failures are only
		    	        		// printed, so a failed tap plays nothing and leaves the list
		    	        		// working.
		    	        		e.printStackTrace();
		    	    		}			
		    	          } catch (IllegalArgumentException e) 
		    	            {
		    	              e.printStackTrace();
		    	            } catch (IllegalStateException e) {
		    	              e.printStackTrace();
		    	            }
		    	         }
		    	    }).start();  
		     }
		});

	return convertView;
	}
	
	static class ViewHolder 
	{
		TextView text;
		ImageButton icon;
	}
}
