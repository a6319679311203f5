/*
 * Tests CBNSActivity under Robolectric. Each test builds a fresh activity through start, drives
 * its word box, Go button, list rows, options menu, dialogs and mail calls, then checks views,
 * dialogs, toasts, started intents and the shadow media player. Most helpers act and then idle the
 * main looper, so work the click posted has run before any assertion. Mail checks must call
 * addMailApp before the action that sends, and mailed then unwraps the chooser that the shadow
 * activity recorded. waitUntil covers results produced off the main thread, such as filtered
 * suggestions and started playback.
 */
package net.norvator.www.bns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CBNSActivityTest
{
    /**
     * Sets the music volume through the uncreated activity's audio service before setup creates
     * it, so any change the activity makes to the volume at startup shows up afterwards.
     */
    private CBNSActivity start(int musicVolume)
    {
        ActivityController<CBNSActivity> controller = Robolectric.buildActivity(CBNSActivity.class);
        ((AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, 0);
        // setup moves the activity through create, start and resume and makes it visible, so list
        // rows already exist as child views when the test begins.
        return controller.setup().get();
    }

    private CBNSActivity start()
    {
        // Every test that does not check volume starts from a music volume of 0.
        return start(0);
    }

    /** Idles the main looper until the condition holds, for work that other threads post to it. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException
    {
        // Polls at most 500 rounds of 10 ms, about five seconds. The sleep lets other threads
        // finish, and idling runs what they posted to the main looper.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Re-checking after the loop makes a timeout fail the test instead of passing silently.
        assertTrue(condition.getAsBoolean());
    }

    private static void search(CBNSActivity activity, String word)
    {
        // The text is set before the click so Go reads the word, and idling afterwards runs the
        // scroll or dialog the click posts.
        activity.Iv_AutotextView.setText(word);
        activity.Iv_BtnGo.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void addMailApp(CBNSActivity activity)
    {
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        // Without a registered activity and a filter for ACTION_SEND with text/plain in the
        // default category, nothing resolves the send intent and SendEmail only shows the
        // EmailNotSetUp toast.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = IntentFilter.create(Intent.ACTION_SEND, "text/plain");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, filter);
    }

    /** The mail that the last started chooser carries. */
    private static Intent mailed(CBNSActivity activity)
    {
        // getNextStartedActivity consumes the recorded intent, so a later call sees only what was
        // started after it. The chooser is checked before the wrapped send intent is unwrapped
        // from EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    private static AlertDialog clickMenu(CBNSActivity activity, int id, int title)
    {
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(id);
        // Checking the title first ties the menu id to the item the test means to click.
        assertEquals(activity.getString(title), item.getTitle().toString());
        shadowOf(activity).clickMenuItem(id);
        // Returns the latest dialog, which may belong to an earlier action if this click opens
        // none.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button)
    {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsEveryBrandWithSpeakerAndHint()
    {
        CBNSActivity activity = start();
        String[] brands = activity.getResources().getStringArray(R.array.dictionary);
        ListAdapter rows = activity.Iv_ListView.getAdapter();
        // One row per dictionary entry, in the same order.
        assertEquals(brands.length, rows.getCount());
        for (int i = 0; i < brands.length; i++)
        {
            // A null convertView makes the adapter build a new row, so label and speaker icon are
            // checked on a real inflated row.
            View row = rows.getView(i, null, activity.Iv_ListView);
            assertEquals(brands[i], ((TextView) row.findViewById(R.id.label)).getText().toString());
            assertNotNull(((ImageButton) row.findViewById(R.id.iconBtn)).getDrawable());
        }
        assertEquals(activity.getString(R.string.PlzEnrBrandName), activity.Iv_AutotextView.getHint().toString());
    }

    @Test
    public void startRaisesMusicVolumeOnlyBelowEightyPercent()
    {
        // The music stream's maximum is 15: 11 is under 80% and goes to 13; 12 is 80% and stays.
        AudioManager audio = (AudioManager) start(11).getSystemService(Context.AUDIO_SERVICE);
        assertEquals(13, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        audio = (AudioManager) start(12).getSystemService(Context.AUDIO_SERVICE);
        assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void oneLetterSuggestsMatchingBrands() throws Exception
    {
        AutoCompleteTextView box = start().Iv_AutotextView;
        box.setText("h");
        ListAdapter suggestions = box.getAdapter();
        // Filtering publishes from another thread, so the test waits. "h" must match exactly two
        // brands, in dictionary order.
        waitUntil(() -> suggestions.getCount() == 2);
        assertEquals("Hermes", suggestions.getItem(0));
        assertEquals("Hyundai", suggestions.getItem(1));
    }

    @Test
    public void goScrollsToBrandInAnyCaseAndEmptyBoxDoesNothing()
    {
        CBNSActivity activity = start();
        ListView list = activity.Iv_ListView;
        int last = activity.Iv_BrandNameList.length - 1;
        // The last brand must start off screen, or scrolling to it could not be observed.
        assertTrue(list.getLastVisiblePosition() < last);

        // An empty word leaves the list at the top and opens no dialog.
        search(activity, "");
        assertEquals(0, list.getFirstVisiblePosition());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Mixed case still finds the last entry, and a successful search clears the box.
        search(activity, "vOLKSWAGEN");
        assertEquals(last, list.getLastVisiblePosition());
        assertEquals("", activity.Iv_AutotextView.getText().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void unknownWordAsksToMailItAndNoJustCloses()
    {
        CBNSActivity activity = start();
        addMailApp(activity);
        search(activity, "Tesla");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("OOPS...", shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.Toast_NoSuchWord), shadowOf(dialog).getMessage().toString());
        // The box is cleared on a miss as well as a hit.
        assertEquals("", activity.Iv_AutotextView.getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The mailed body is the word behind a fixed prefix, unlike SendEmail below, which mails
        // its argument as it stands.
        assertEquals("請加上品牌是：Tesla", mailed(activity).getStringExtra(Intent.EXTRA_TEXT));

        // The earlier chooser was already consumed by mailed, so the null check below sees only
        // what the negative button starts.
        search(activity, "Tesla");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aboutShowsInfoAndGiveSugMailsSuggestion()
    {
        CBNSActivity activity = start();
        addMailApp(activity);
        // Menu ids 1, 2 and 3 are about, close and credits.
        AlertDialog dialog = clickMenu(activity, 1, R.string.AboutThisPorgram);
        assertEquals(activity.getString(R.string.AboutThisPorgram) + " : " + activity.getString(R.string.app_name),
                shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.AboutInfo), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.Confirm), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The neutral button carries the suggestion mail, and the positive button only confirms.
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(activity.getString(R.string.mysuggwillbe), mailed(activity).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void closeFinishesActivity()
    {
        CBNSActivity activity = start();
        // Close opens no dialog, so the returned dialog is ignored.
        clickMenu(activity, 2, R.string.CloseProgram);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void creditsShowCreditList()
    {
        CBNSActivity activity = start();
        AlertDialog dialog = clickMenu(activity, 3, R.string.CreditList);
        assertEquals(activity.getString(R.string.CreditList), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.creditlisttable), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void sendEmailOpensChooserOrSaysMailIsNotSetUp()
    {
        CBNSActivity activity = start();
        // With no mail handler, no activity is started and only the toast shows.
        activity.SendEmail("Tesla");
        assertEquals(activity.getString(R.string.EmailNotSetUp), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        addMailApp(activity);
        activity.SendEmail("Tesla");
        // Once a handler exists, the chooser wraps a send intent whose body is exactly the
        // argument.
        Intent mail = mailed(activity);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"suggestions@brandnames.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Brand Name add words", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Tesla", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(activity.getString(R.string.FinishSeindingOutEMails), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void speakerButtonsPlayTheirRowsSound() throws Exception
    {
        // Each asset descriptor is keyed by its start offset, and the test builds the same key
        // from openFd, so an equal DataSource shows which row's sound was loaded.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // Every clip reports a 1000 ms duration and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // The one-slot array lets the lambda keep the shadow of the most recently created player.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
        CBNSActivity activity = start();
        String[] sounds = activity.getResources().getStringArray(R.array.soundfilename);
        for (int row : new int[] {0, 2})
        {
            // getChildAt indexes visible children, and rows 0 and 2 are on screen right after
            // setup.
            activity.Iv_ListView.getChildAt(row).findViewById(R.id.iconBtn).performClick();
            DataSource asset;
            // The row's sound name plus ".ogg" is the asset path, and try-with-resources closes
            // the descriptor once its offset is read.
            try (AssetFileDescriptor file = activity.getAssets().openFd(sounds[row] + ".ogg"))
            {
                asset = DataSource.toDataSource("asset at " + file.getStartOffset());
            }
            // Passes once the newest player holds this row's asset and has reached STARTED.
            waitUntil(() -> asset.equals(player[0].getDataSource())
                    && player[0].getState() == ShadowMediaPlayer.State.STARTED);
        }
    }
}
