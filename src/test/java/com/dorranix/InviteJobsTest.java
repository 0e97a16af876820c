/*
 * Robolectric tests for the invite page opened from the candy list. Contacts stands in for the
 * phone's contacts provider with two fixed people. openInvite starts the main screen as a
 * registered user and clicks its title-bar button to reach the invite page. pick clicks one row of
 * a list and then lets pending work run. The tests check the contact search and SMS invite, a
 * social share toast, the QR code dialog, the denied-permission toast, and that the WeChat
 * callback activity resolves from the manifest and finishes.
 */
package com.dorranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorranix.util.SystemSetting;
import com.dorranix.wxapi.WXEntryActivity;

/** Inviting friends from the candy list, and the WeChat share callback. */
@RunWith(RobolectricTestRunner.class)
public class InviteJobsTest extends AppTestBase {

	/** The phone's contacts (the host's provider): one number a row. */
	public static class Contacts extends ContentProvider {
		/**
		 * Each row holds contact id, display name and number; query copies them into whichever of
		 * those columns the projection names.
		 */
		static final String[][] PEOPLE = { { "1", "张三", "13900000001" }, { "2", "李四", "13900000002" } };

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The columns come from the projection, so it must not be null; selection, args and
			// order are ignored, and every query returns both people in array order.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (String[] person : PEOPLE) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					// Any other column gets null. Example: projection {NUMBER, DISPLAY_NAME}
					// yields rows {"13900000001", "张三"} and {"13900000002", "李四"}.
					row[i] = projection[i].equals(Phone.CONTACT_ID) ? person[0]
							: projection[i].equals(Phone.DISPLAY_NAME) ? person[1]
									: projection[i].equals(Phone.NUMBER) ? person[2] : null;
				}
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		/**
		 * The write methods change nothing, so the two people stay the same across tests.
		 */
		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The candy list's title-bar button opens the invite page. */
	private ActivityInventFriends openInvite(String userId) {
		ActivityMainNew main = startAs(userId);
		main.findViewById(R.id.btRight).performClick();
		return openForResult(main, ActivityInventFriends.class);
	}

	private static void pick(ListView list, int position) {
		// The adapter builds a fresh row view because performItemClick needs one; the position
		// doubles as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	@Test
	public void inviteFriendsByContactsShareAndQrCode() throws Exception {
		// Registered before the invite page opens, so its contacts list reads these two people.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		String id = register("13800000091", "123456", "小明", "");
		ActivityInventFriends invite = openInvite(id);
		// The expected share link is the user's id appended to the share URL; both the SMS text
		// and the QR code must carry it.
		String link = SystemSetting.BASE_SHARE_URL + "?u=" + id;
		ListView share = (ListView) invite.findViewById(R.id.lvShare);
		// Seven share targets: row 0 is contacts, row 2 a social app, row 6 the QR code.
		assertEquals(7, share.getAdapter().getCount());

		// contacts: search, then the SMS composer with the invite text
		pick(share, 0);
		assertEquals(View.VISIBLE, invite.findViewById(R.id.llContact).getVisibility());
		ListView contacts = (ListView) invite.findViewById(R.id.lvcontacts);
		assertEquals(2, contacts.getAdapter().getCount());
		((EditText) invite.findViewById(R.id.etContact)).setText("李");
		// Typing "李" filters out 张三 and leaves only 李四.
		assertEquals(1, contacts.getAdapter().getCount());
		View row = contacts.getAdapter().getView(0, null, contacts);
		assertEquals("李四", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
		row.findViewById(R.id.tvInvent).performClick();
		Intent sms = shadowOf(invite).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		// The SMS goes to the number of the filtered row, not the first contact.
		assertEquals("smsto:13900000002", sms.getDataString());
		assertEquals("hi，亲爱的，来7块糖一边玩好玩的任务一遍赚糖块吧。下载地址：" + link, sms.getStringExtra("sms_body"));

		// back from the contacts returns to the list
		invite.findViewById(R.id.btLeft).performClick();
		assertEquals(View.GONE, invite.findViewById(R.id.llContact).getVisibility());
		assertFalse(invite.isFinishing());

		// a social app, then the QR code
		pick(share, 2);
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		pick(share, 6);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(link, qrCode());
	}

	@Test
	public void contactsNeedThePermission() throws Exception {
		// Emptying the requested permissions makes the contacts row fail: the toast shows and the
		// contacts panel stays hidden.
		shadowOf(app().getPackageManager())
				.getInternalMutablePackageInfo("com.dorranix").requestedPermissions = new String[0];
		ActivityInventFriends invite = openInvite(register("13800000092", "123456", "小明", ""));
		pick((ListView) invite.findViewById(R.id.lvShare), 0);
		assertEquals("未能获取通讯录权限", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, invite.findViewById(R.id.llContact).getVisibility());
	}

	@Test
	public void weChatShareCallbackFromItsManifestEntry() {
		Intent intent = new Intent().setClassName("com.dorranix", "com.dorranix.wxapi.WXEntryActivity");
		// A non-null resolve shows the manifest declares the activity under this exact class name.
		assertNotNull(app().getPackageManager().resolveActivity(intent, 0));
		WXEntryActivity callback = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
		assertTrue(callback.isFinishing());
	}
}
