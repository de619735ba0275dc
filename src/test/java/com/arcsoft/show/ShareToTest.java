/*
 * Robolectric tests of the compose-and-post screen. open() writes a 120 by 120 JPEG cover into the
 * cache directory, starts ShareTo with a network tag (plus the photo id and nickname for the vote
 * case), then binds that tag and idles until Share reports it bound. Posts go to the stub
 * SnsService, whose last text and the success toast show what was sent. TestPictures.idleUntil
 * carries each wait for binding and posting.
 */
package com.arcsoft.show;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.arcsoft.show.sns.Share;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.sns.SnsService;

@RunWith(RobolectricTestRunner.class)
public class ShareToTest {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Opens ShareTo as ShareActivity does, or with the vote screen's extras, with tag bound first. */
	private static ShareTo open(String tag, boolean fromVote) throws Exception {
		// The cover file is overwritten on every call, so each screen reads a fresh JPEG at
		// quality 90.
		File cover = new File(RuntimeEnvironment.getApplication().getCacheDir(), "share_temp.jpg");
		try (FileOutputStream out = new FileOutputStream(cover)) {
			Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareTo.class);
		intent.putExtra("tag", tag);
		intent.putExtra("coverpath", cover.getPath());
		if (fromVote) {
			intent.putExtra("is_from_vote", true);
			intent.putExtra("from_activity", true);
			intent.putExtra("photo_id", 12345);
			intent.putExtra("nickname", "Mia");
		}
		ShareTo a = Robolectric.buildActivity(ShareTo.class, intent).setup().get();
		// Binding runs after setup with the activity passed as both context and listener, and
		// idleUntil waits until Share reports the tag bound.
		Share.getInstance(a.getApplicationContext()).snsBind(a, tag, a);
		TestPictures.idleUntil(() -> Share.getInstance(a.getApplicationContext()).isSnsBind(tag));
		return a;
	}

	@Test
	public void postsTextAndPictureToEachPickedNetwork() throws Exception {
		ShareTo a = open("sina", false);
		// The default text is save_share_content3 followed by a tab, and the cover shows as a
		// thumbnail.
		assertEquals(a.getString(R.string.save_share_content3) + "\t", text(a, R.id.shareto_edit));
		assertNotNull(((ImageView) a.findViewById(R.id.shareto_thumb)).getDrawable());
		// An unbound network is bound first, then picked.
		a.findViewById(R.id.shareto_tencent_btn).performClick();
		TestPictures.idleUntil(() -> a.findViewById(R.id.shareto_tencent_check).getVisibility() == View.VISIBLE);
		((EditText) a.findViewById(R.id.shareto_edit)).setText("My new look ");
		// Send posts to both checked networks; the toast holds one success line per network,
		// joined by a newline.
		a.findViewById(R.id.share_to_send_btn).performClick();
		String done = a.getString(R.string.sns_sina) + a.getString(R.string.shareto_success) + "\n"
				+ a.getString(R.string.sns_tencent) + a.getString(R.string.shareto_success);
		TestPictures.idleUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()));
		// The trailing space typed above is trimmed before posting.
		assertEquals("My new look", SnsService.getLastText());
	}

	@Test
	public void textIsCutAtTheLimitAndTheVoteTextCarriesThePhoto() throws Exception {
		ShareTo share = open("qzone", false);
		EditText edit = (EditText) share.findViewById(R.id.shareto_edit);
		// 150 x characters are typed; the field keeps only 140 and the counter reads 140/140.
		edit.setText(new String(new char[150]).replace('\0', 'x'));
		assertEquals(140, edit.length());
		assertEquals("140/140", text(share, R.id.shareto_text_count));

		ShareTo vote = open("sina", true);
		String suffix = vote.getString(R.string.vote_download_add) + 12345;
		// On send the vote suffix, vote_download_add plus the id 12345, is appended, so the limit
		// for the typed text shrinks by the suffix length.
		int max = 140 - suffix.length();
		String start = String.format(vote.getString(R.string.vote_content), "Mia") + " ";
		assertEquals(start, text(vote, R.id.shareto_edit));
		assertEquals(start.length() + "/" + max, text(vote, R.id.shareto_text_count));
		assertEquals(vote.getString(R.string.vote_title), text(vote, R.id.title));
		vote.findViewById(R.id.share_to_send_btn).performClick();
		// The posted text is the starting text plus the suffix, trimmed.
		TestPictures.idleUntil(() -> (start + suffix).trim().equals(SnsService.getLastText()));
	}

	@Test
	public void onlyTheCheckedNetworksArePosted() throws Exception {
		ShareTo a = open("qzone", false);
		// Binding sina checks it, so both networks start out checked.
		Share.getInstance(a.getApplicationContext()).snsBind(a, "sina", a);
		TestPictures.idleUntil(() -> a.findViewById(R.id.shareto_sina_check).getVisibility() == View.VISIBLE);
		a.findViewById(R.id.shareto_sina_btn).performClick();
		a.findViewById(R.id.shareto_qzone_btn).performClick();
		// Clicking a checked network unchecks it, so after these two clicks neither network is
		// checked.
		assertEquals(View.GONE, a.findViewById(R.id.shareto_qzone_check).getVisibility());
		// Dialogs are reset first, so a null latest dialog proves send opened none while nothing
		// was checked.
		ShadowDialog.reset();
		a.findViewById(R.id.share_to_send_btn).performClick();
		assertNull(ShadowDialog.getLatestDialog());

		a.findViewById(R.id.shareto_qzone_btn).performClick();
		a.findViewById(R.id.share_to_send_btn).performClick();
		// After qzone is checked again, only qzone is posted, giving a single success line.
		String done = a.getString(R.string.sns_qzone) + a.getString(R.string.shareto_success);
		TestPictures.idleUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()));
	}
}
