/*
 * Drives edit mode on the hub's boards and on the albums screen under Robolectric. Each test syncs
 * two photos and waits for them on the board. It turns on edit mode through the options menu,
 * selects items by tapping them, and presses action-mode buttons found by their text. Results are
 * checked in the views and by asking the shared backend for the user's labels or images. The
 * static helpers keep no state, and those that read lists lay them out first. Share steps install
 * a mail app first so the send intent has a target.
 */
package com.brivelin.ui;

import static com.brivelin.ui.HubTestSupport.day;
import static com.brivelin.ui.HubTestSupport.syncPhotos;
import static com.brivelin.ui.HubTestSupport.texts;
import static com.brivelin.ui.HubTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.TextView;

import com.brivelin.base.BriveLinCentral;
import com.brivelin.lib.R;
import com.brivelin.sync.SyncTestSupport;
import com.brivelin.model.Item;
import com.brivelin.ui.widget.HeaderListView;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Edit mode on a board and the albums screen: selecting photos, adding them to a new album,
 * deleting and sharing them; the albums list, its board, sharing and deleting albums.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardEditTest {

	/**
	 * Starts the shared backend once for all tests of this class.
	 */
	@BeforeClass
	public static void startBackend() {
		SyncTestSupport.backend();
	}

	/** Taps an entry of the action bar's options menu. */
	static void clickOption(ActionActivity hub, int id) {
		// Builds a fresh menu for each tap. The activity fills it as it would for the options
		// panel, and the item with the given id is handed to onMenuItemSelected, as a tap on it
		// would be.
		RoboMenu menu = new RoboMenu(hub);
		hub.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		hub.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
	}

	/** Taps the button of the action mode's bar that shows the given text. */
	static void clickAction(ActionActivity hub, String title) {
		// Idles before the search so the bar built by the previous step exists, and idles again
		// after the click so its effects have run.
		shadowOf(Looper.getMainLooper()).idle();
		View button = find(hub.getWindow().getDecorView(), title);
		// On failure, the message lists every text on the screen.
		assertNotNull("no action " + title + " in " + texts(hub.getWindow().getDecorView()), button);
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A depth-first search for the first TextView whose whole text equals the given one, returning
	 * null when there is none.
	 */
	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void selectedPhotosGoToANewAlbum() throws Exception {
		final ActionActivity hub = HubTestSupport.logIn("Ed").get();
		List<Item> photos = syncPhotos(hub, day(2015, Calendar.APRIL, 2), day(2015, Calendar.APRIL, 3));

		final HeaderListView list = (HeaderListView) hub.findViewById(R.id.board_listview);
		waitForGrid(list, 2);

		clickOption(hub, R.id.menu_board_edit);
		clickAction(hub, "Add to album");
		// With nothing selected, "Add to album" shows a dialog that says so.
		assertTrue(texts(dialogView()).contains("No photos selected"));
		ShadowDialog.getLatestDialog().dismiss();

		// In edit mode, tapping the first photo selects it, so its check background reports itself
		// as selected.
		assertTrue(tapPhoto(list, 2).isSelected());
		clickAction(hub, "Add to album");
		// The album picker is found by the fragment tag "album". Typing a name and pressing add
		// creates the album, which then shows in the dialog's list.
		final AlbumAddDialogFragment dialog = (AlbumAddDialogFragment) hub.getSupportFragmentManager().findFragmentByTag("album");
		((TextView) dialog.getView().findViewById(R.id.albums_search_edittext)).setText("Trip");
		dialog.getView().findViewById(R.id.albums_button_add).performClick();
		waitFor("the new album in the dialog", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return texts(dialog.getView()).contains("Trip");
			}
		});
		// Save puts the selected photo into the album. The backend's first label must then be
		// "Trip" with one item.
		dialog.getView().findViewById(R.id.albums_add_button_save).performClick();
		waitFor("the photo in the album on the backend", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				JsonObject label = HubTestSupport.userCall("GET", "labels").getAsJsonArray("data").get(0).getAsJsonObject();
				return label.get("label").getAsString().equals("Trip") && label.getAsJsonObject("itemsInfo").get("itemCount").getAsInt() == 1;
			}
		});

		// the albums screen lists it with its count; a tap opens its board
		hub.getSupportFragmentManager().findFragmentById(R.id.menu_frame).getView().findViewById(R.id.menu_item_albums).performClick();
		final GridView albums = (GridView) hub.findViewById(R.id.albums_gridview);
		waitFor("the album in the list", new Callable<Boolean>() {
			public Boolean call() {
				layOut(albums);
				return albums.getChildCount() == 1 && texts(albums.getChildAt(0)).equals(Arrays.asList("Trip", "1"));
			}
		});
		// An item click outside edit mode opens the album's board, with the album name as
		// extra_name.
		albums.performItemClick(albums.getChildAt(0), 0, albums.getAdapter().getItemId(0));
		Intent board = shadowOf(hub).getNextStartedActivity();
		assertEquals(AlbumsBoardActivity.class.getName(), board.getComponent().getClassName());
		assertEquals("Trip", board.getStringExtra("extra_name"));

		// in edit mode a selected album is shared as a link to it, or deleted
		mailAppInstalled(hub);
		// Each album action begins with edit mode and a tap on the album.
		clickOption(hub, R.id.menu_board_edit);
		albums.performItemClick(albums.getChildAt(0), 0, albums.getAdapter().getItemId(0));
		clickAction(hub, "Share");
		waitFor("the share chooser", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(hub).peekNextStartedActivity() != null;
			}
		});
		// The chooser wraps the send intent in EXTRA_INTENT. Its text ends with the album id, an
		// underscore and the owner's user id.
		Intent send = shadowOf(hub).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		long labelId = albums.getAdapter().getItemId(0);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/album/" + labelId + "_" + BriveLinCentral.getData().user.userId));

		clickOption(hub, R.id.menu_board_edit);
		albums.performItemClick(albums.getChildAt(0), 0, labelId);
		clickAction(hub, "Delete");
		// The album delete dialog uses the tag "delete_album", and the photo delete dialog uses
		// "delete".
		DialogFragment delete = (DialogFragment) hub.getSupportFragmentManager().findFragmentByTag("delete_album");
		assertEquals("Delete this album?", ((TextView) delete.getView().findViewById(R.id.delete_header_title_textview)).getText().toString());
		delete.getView().findViewById(R.id.delete_button_delete).performClick();
		// Waits until the backend has no labels left and the laid-out grid has no children.
		waitFor("no album left, on the backend and in the list", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				layOut(albums);
				return HubTestSupport.userCall("GET", "labels").getAsJsonArray("data").size() == 0 && albums.getChildCount() == 0;
			}
		});
	}

	/**
	 * The same fixed 480 by 4000 layout, so adapter views create their children before they are
	 * read.
	 */
	static void layOut(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 4000);
	}

	@Test
	public void selectedPhotosAreDeletedOrShared() throws Exception {
		final ActionActivity hub = HubTestSupport.logIn("Del").get();
		List<Item> photos = syncPhotos(hub, day(2015, Calendar.APRIL, 2), day(2015, Calendar.APRIL, 3));
		final HeaderListView list = (HeaderListView) hub.findViewById(R.id.board_listview);
		waitForGrid(list, 2);

		clickOption(hub, R.id.menu_board_edit);
		tapPhoto(list, 2);
		clickAction(hub, "Delete");
		DialogFragment dialog = (DialogFragment) hub.getSupportFragmentManager().findFragmentByTag("delete");
		assertEquals("Delete this photo?", ((TextView) dialog.getView().findViewById(R.id.delete_header_title_textview)).getText().toString());
		dialog.getView().findViewById(R.id.delete_button_delete).performClick();
		// After one of the two photos is deleted, the backend's images list must hold one item,
		// and then the board's grid must hold one cell.
		waitFor("one photo left on the backend", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return HubTestSupport.userCall("GET", "images").getAsJsonObject("data").getAsJsonArray("items").size() == 1;
			}
		});
		waitForGrid(list, 1);

		mailAppInstalled(hub);
		clickOption(hub, R.id.menu_board_edit);
		tapPhoto(list, 1);
		clickAction(hub, "Share");
		waitFor("the share chooser", new Callable<Boolean>() {
			public Boolean call() {
				Intent next = shadowOf(hub).peekNextStartedActivity();
				return next != null && Intent.ACTION_CHOOSER.equals(next.getAction());
			}
		});
		Intent send = shadowOf(hub).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// the link names the shared album, then its owner
		JsonObject shared = HubTestSupport.userCall("GET", "labels").getAsJsonArray("data").get(0).getAsJsonObject();
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).endsWith(
				"/album/" + shared.get("labelId").getAsLong() + "_" + BriveLinCentral.getData().user.userId));
	}

	/** Lays the board out and waits until its first row's grid holds the photos. */
	static GridView waitForGrid(final HeaderListView list, final int photos) throws Exception {
		// Checks only the first row's grid. Both tests sync photos of early April 2015, so all of
		// them sit in that row.
		waitFor(photos + " photos on the board", new Callable<Boolean>() {
			public Boolean call() {
				layOut(list);
				return list.getChildCount() > 0
						&& ((GridView) list.getChildAt(0).findViewById(R.id.board_cellview)).getChildCount() == photos;
			}
		});
		return (GridView) list.getChildAt(0).findViewById(R.id.board_cellview);
	}

	/** A mail app on the phone that takes what is shared. */
	static void mailAppInstalled(Activity activity) {
		// One resolver entry answers ACTION_SEND for both types that the shares use.
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "com.google.android.gm";
		mail.activityInfo.name = "com.google.android.gm.ComposeActivity";
		for (String type : new String[] { "image/jpeg", "image/text" }) {
			shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType(type), mail);
		}
	}

	/** Taps the first photo of the board's first row; returns its selection mark. */
	static View tapPhoto(HeaderListView list, int photos) throws Exception {
		// Waits until the grid holds exactly the given number of cells, then taps the image of the
		// first cell.
		View cell = waitForGrid(list, photos).getChildAt(0);
		cell.findViewById(R.id.item_board_cell_body_imageview).performClick();
		// The check background is the cell's selection mark, and its selected state shows whether
		// the tap selected the photo.
		return cell.findViewById(R.id.item_board_cell_body_check_background);
	}

	/** The content of the dialog shown last. */
	static View dialogView() {
		// Used for plain dialogs, such as the "No photos selected" notice.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}
}
