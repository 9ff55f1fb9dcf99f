/*
 * Drives the overlay's community screens end to end under Robolectric. Each test seeds accounts,
 * posts and follow lists in the server's test stores, opens OmplayActivity through the game's
 * Community button, then clicks views found by resource name. It waits for asynchronous loads with
 * waitFor and moves time forward with Screen.pass. Helpers look up views in the fragment on top of
 * content_frame before falling back to the activity, and read post cards from the items_container
 * RecyclerView. closeScreens tears the activity down after each test so its screens do not carry
 * into the next one.
 */
package obverix.omlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.CancellationSignal;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;


import java.util.ArrayList;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import obverix.longdan.LDProtocols;
import obverix.longdan.exception.LongdanException;
import obverix.longdan.exception.LongdanNetworkException;
import obverix.longdan.LDProtocols.LDPost;
import obverix.longdan.LDProtocols.LDPostContainer;
import obverix.omlet.overlaybar.ui.activity.OmplayActivity;
import obverix.omlet.overlaybar.ui.activity.SigninActivity;
import obverix.omlet.overlaybar.ui.fragment.AddFollowUserFragment;
import obverix.omlet.overlaybar.ui.fragment.LatestFragment;
import obverix.omlet.overlaybar.ui.fragment.ProfileFragment;
import obverix.omlet.overlaybar.ui.fragment.ScreenshotDetailsFragment;
import obverix.omlet.overlaybar.ui.fragment.VideosByTagFragment;
import obverix.omlet.overlaybar.ui.view.video.VideoViewGroup;
import obverix.omlib.api.OmletApiManager;
import obverix.omlib.interfaces.BlobUploadListener;
import obverix.util.ResUtil;
import standin.Screen;
import standin.server.Accounts;
import standin.server.Posts;
import standin.server.StandinServer;
import standin.server.Walls;

/** C2-C11: the community screens the example game opens, on the stand-in server. */
public class CommunityTest extends OverlayTestBase {
    /**
     * Kept so the After hook and the camera test can drive the lifecycle; null until openCommunity
     * runs.
     */
    private ActivityController<OmplayActivity> screens;
    private OmplayActivity omplay;

    @After
    public void closeScreens() {
        // Tests that never open the community leave screens null, and the isDestroyed check skips
        // an activity whose lifecycle has already ended.
        if (screens != null && !omplay.isDestroyed()) {
            screens.pause().stop().destroy();
        }
    }

    /** The game's Community button, then the screens it opens. */
    private OmplayActivity openCommunity() {
        // The button clicked is the second child of the first view in the game's content frame, so
        // a change to the game's layout breaks this lookup.
        View game = startGame().get().findViewById(android.R.id.content);
        ((ViewGroup) ((ViewGroup) game).getChildAt(0)).getChildAt(1).performClick();
        // nextActivity is the intent the game started; setup takes the activity through create,
        // start and resume.
        screens = Robolectric.buildActivity(OmplayActivity.class, nextActivity()).setup();
        omplay = screens.get();
        return omplay;
    }

    /** Signs in on the sign-in page (as SigninTest does) and gives back the new account's id. */
    private String signIn(String email) throws Exception {
        // Assumes no one is signed in yet, so button0 starts SigninActivity.
        click("button0");
        waitFor("the sign-in screen", () -> shadowOf(omplay).peekNextStartedActivity() != null);
        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class, shadowOf(omplay).getNextStartedActivity()).setup().get();
        signInOnThePage(signin, email);
        // The sign-in page finishes itself on success, so isFinishing marks the end of the flow.
        waitFor("signed in", signin::isFinishing);
        // Read through the bound service, which holds the account id once sign-in has completed.
        return OmletApiManager.getInstance().getConnectedService().auth().getAccount();
    }

    /** A post of another account, as the server keeps it (newest first). */
    private static LDPostContainer post(Accounts.Account poster, boolean video, String title, String... tags) throws Exception {
        LDPost p = video ? new LDProtocols.LDVideoPost() : new LDProtocols.LDScreenShotPost();
        p.PostId = new LDProtocols.LDPostId();
        p.PostId.Poster = poster.id;
        // Adding Posts.ALL.size() keeps the ids distinct even for posts that share a title.
        p.PostId.PostId = (title + Posts.ALL.size()).getBytes();
        p.PostId.PostType = video ? LDPost.PostTypeValues.VALUE_Video : LDPost.PostTypeValues.VALUE_ScreenShot;
        p.Title = title;
        // One minute in the past plus one millisecond per stored post, so each later post is newer
        // and sorts first.
        p.CreationDate = System.currentTimeMillis() - 60000 + Posts.ALL.size();
        p.PosterName = poster.name;
        p.OmletId = poster.identities.get(0);
        p.PostTags = new ArrayList<>();
        for (String t : tags) {
            LDProtocols.LDPostTag tag = new LDProtocols.LDPostTag();
            // A tag containing a dot, such as a package name, is a Game tag; any other tag is a
            // plain String tag.
            tag.TagType = t.contains(".") ? "Game" : "String";
            tag.Tag = t;
            p.PostTags.add(tag);
        }
        String link = "longdan://" + StandinServer.BASE_URL.substring(7) + "/"
                + Base64.getUrlEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(title.getBytes()));
        String url = StandinServer.BASE_URL + "/p/" + title.hashCode();
        LDPostContainer c = new LDPostContainer();
        if (video) {
            LDProtocols.LDVideoPost v = (LDProtocols.LDVideoPost) p;
            v.Description = "about " + title;
            v.BlobLinkString = link;
            v.ThumbnailBlobLinkString = link;
            v.LinkUrl = url;
            // A single M3U8 entry whose one #EXTINF:75 line gives the clip a 75-second duration.
            v.M3u8s = new ArrayList<>(Arrays.asList(new LDProtocols.LDM3U8Info()));
            v.M3u8s.get(0).Duration = new ArrayList<>(Arrays.asList("#EXTINF:75,"));
            v.Width = 640;
            v.Height = 360;
            c.VideoPost = v;
        } else {
            LDProtocols.LDScreenShotPost s = (LDProtocols.LDScreenShotPost) p;
            s.Description = "about " + title;
            s.BlobLinkString = link;
            s.LinkUrl = url;
            c.ScreenShotPost = s;
        }
        // Inserted at the front to keep the list newest first.
        Posts.ALL.add(0, c);
        return c;
    }

    /** Stores media on the server through the client's own blob upload; gives back its link. */
    private static String upload(byte[] bytes, String mime) throws Exception {
        File file = File.createTempFile("media", null);
        Files.write(file.toPath(), bytes);
        String[] link = new String[1];
        // The upload blocks, so it runs off the test thread; an exception is stored as text so the
        // assertion below shows it as its message.
        new Thread(() -> {
            try {
                link[0] = OmletApiManager.getInstance().getConnectedService().blobs()
                        .uploadBlobWithProgress(file, new BlobUploadListener() {
                            public void onPartUploaded(float progress) {}

                            public void onPermanentFailure(LongdanException e) {}

                            // Returning false declines retries, so a network error ends the upload
                            // instead of repeating it.
                            public boolean onRetryableError(LongdanNetworkException e) {
                                return false;
                            }
                        }, mime, new CancellationSignal()).blobLinkString;
            } catch (Exception e) {
                link[0] = e.toString();
            }
        }).start();
        // Polls until the thread has written either the link or the error text.
        waitFor("the upload", () -> link[0] != null);
        assertTrue(link[0], link[0].startsWith("longdan:"));
        return link[0];
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 64x48 bitmap is enough to produce a real PNG for uploading and saving.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private String game() {
        return app.getPackageName();
    }

    /** The screen on top of the content frame. */
    private Fragment shown() {
        // Null while no fragment has been added to content_frame.
        return omplay.getFragmentManager().findFragmentById(ResUtil.getId(omplay, "content_frame"));
    }

    /** A view of the screen on top, else of the activity (the tabs). */
    private View find(String id) {
        int res = ResUtil.getId(omplay, id);
        // Tabs and other activity-level views are outside the fragment, so a miss there falls back
        // to the whole activity.
        View v = shown() == null || shown().getView() == null ? null : shown().getView().findViewById(res);
        return v != null ? v : omplay.findViewById(res);
    }

    /** A view of the card at this place of the shown list (1 is the first post). */
    private View card(int position, String id) {
        RecyclerView list = (RecyclerView) find("items_container");
        // Waits because the list binds view holders only after its adapter has loaded and laid
        // out.
        waitFor("card " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(ResUtil.getId(omplay, id));
    }

    private String header(String id) {
        // Position 0 is the list's header row, which holds the profile counts and names.
        return ((TextView) card(0, id)).getText().toString();
    }

    private static LDPost stored(LDPostContainer c) {
        return c.VideoPost != null ? c.VideoPost : c.ScreenShotPost;
    }

    private void click(String id) {
        find(id).performClick();
        Screen.pass(100);
    }

    private String text(String id) {
        return ((TextView) find(id)).getText().toString();
    }

    /** The posts the shown list holds (its header and footer aside). */
    private RecyclerView.Adapter<?> shownList() {
        return ((RecyclerView) find("items_container")).getAdapter();
    }

    private void waitForPosts(int count) {
        // The adapter counts a header and a footer besides the posts, hence count + 2; for
        // example, 40 posts give 42 items.
        waitFor(count + " posts", () -> shownList() != null && shownList().getItemCount() == count + 2);
    }

    private void waitForPage(int page, int posts) {
        waitForPosts(posts);
        waitFor("page " + page, () -> text("text_page_number").equals("" + page));
    }

    @Test
    public void latestWallPagesBackAndNextAndOffersTheTagMenu() throws Exception {
        Accounts.Account mia = Walls.newAccount("Mia");
        // 41 posts of this game plus one of another game: page 1 shows 40, page 2 shows the
        // remaining one, and the other game's post never appears.
        for (int i = 0; i < 41; i++) {
            post(mia, i % 2 == 0, "clip " + i, game());
        }
        post(mia, true, "other game", "com.other.game");
        openCommunity();
        waitForPage(1, 40);
        // No back button on the first page; no next button on the last page, as checked below.
        assertEquals(View.INVISIBLE, find("image_button_back").getVisibility());
        click("image_button_next");
        waitForPage(2, 1);
        assertEquals(View.INVISIBLE, find("image_button_next").getVisibility());
        click("image_button_back");
        waitForPage(1, 40);
        assertEquals(View.VISIBLE, find("image_button_next").getVisibility());
        click("filter");
        ListView menu = (ListView) find("filter_listview");
        assertEquals("Funny", ((LDProtocols.LDPostTag) menu.getItemAtPosition(1)).Tag);
    }

    @Test
    public void videosByTagFromTheMenu() throws Exception {
        Accounts.Account mia = Walls.newAccount("Mia");
        post(mia, true, "funny one", game(), "Funny");
        post(mia, true, "epic one", game(), "Epic");
        // A screenshot of another game with the same tag must stay out, so the filtered list holds
        // only one post.
        post(mia, false, "funny elsewhere", "com.other.game", "Funny");
        openCommunity();
        waitForPosts(2);
        click("filter");
        ListView menu = (ListView) find("filter_listview");
        // Picks menu position 1, which the previous test shows is the Funny tag.
        menu.performItemClick(null, 1, 0);
        Screen.pass(100);
        assertTrue(shown() instanceof VideosByTagFragment);
        waitForPosts(1);
        // Card 1 is the first post, because card 0 is the header.
        assertEquals("funny one", ((TextView) card(1, "title")).getText().toString());
        assertTrue(text("title").endsWith("Funny"));
    }

    @Test
    public void cardActionsAskForSignInThenLikeShareOpenTheProfileAndTheDetails() throws Exception {
        Accounts.Account mia = Walls.newAccount("Mia");
        LDPost shot = stored(post(mia, false, "the view", game()));
        LDPost clip = stored(post(mia, true, "the jump", game()));
        openCommunity();
        waitForPosts(2);
        // Card 1 is the video, posted last and so newest; liking while signed out must show a
        // toast and open the sign-in page.
        card(1, "like").performClick();
        waitFor("the sign-in screen", () -> shadowOf(omplay).peekNextStartedActivity() != null);
        assertEquals("Please sign in first.", toast());
        assertEquals(SigninActivity.class.getName(), shadowOf(omplay).getNextStartedActivity().getComponent().getClassName());
        signIn("me@example.com");

        card(1, "like").performClick();
        waitFor("the like", () -> clip.Likes == 1 && "1".equals(((TextView) card(1, "like_count")).getText().toString()));
        card(1, "like").performClick();
        waitFor("the unlike", () -> clip.Likes == 0 && "0".equals(((TextView) card(1, "like_count")).getText().toString()));
        // Two taps in a row starting from zero are expected to end at one like, not to toggle back
        // to zero.
        card(1, "like").performClick();
        card(1, "like").performClick();
        waitFor("one like for a double tap", () -> clip.Likes == 1 && "1".equals(((TextView) card(1, "like_count")).getText().toString()));

        // Card 2 is the screenshot; sharing it sends its LinkUrl as the text extra.
        card(2, "share").performClick();
        waitFor("the share", () -> shadowOf(omplay).peekNextStartedActivity() != null);
        Intent share = shadowOf(omplay).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(((LDProtocols.LDScreenShotPost) shot).LinkUrl, share.getStringExtra(Intent.EXTRA_TEXT));

        card(1, "profile_icon").performClick();
        Screen.pass(100);
        assertTrue(shown() instanceof ProfileFragment);
        assertEquals(mia.id, shown().getArguments().getString("extraUserAccount"));
        // The profile header fills in only after the lookup returns, hence the wait after the
        // fragment is shown.
        waitFor("mia's profile looked up", () -> "mia".equals(header("user_omlet_id")));
        omplay.onBackPressed();
        Screen.pass(100);

        card(2, "screenshot").performClick();
        Screen.pass(100);
        assertTrue(shown() instanceof ScreenshotDetailsFragment);
        // Opening the details counts one view on the stored post.
        waitFor("the view counted", () -> shot.Views == 1);
    }

    @Test
    public void followingFeedShowsFollowedPostsOnceAndOffersFindingUsersWhenEmpty() throws Exception {
        Accounts.Account mia = Walls.newAccount("Mia");
        post(mia, true, "mia's clip", game());
        post(mia, false, "mia's shot", "com.other.game");
        openCommunity();
        String me = signIn("me@example.com");
        // button3 opens the following feed; with no followed accounts it shows the empty view,
        // whose hint opens AddFollowUserFragment.
        click("button3");
        waitFor("the empty feed", () -> find("empty_following").getVisibility() == View.VISIBLE);
        click("text_hint");
        assertTrue(shown() instanceof AddFollowUserFragment);

        // The follow is added after the empty view, so reopening the tab must load the feed again;
        // both posts show even though one is of another game.
        Walls.followed(me).add(mia.id);
        click("button3");
        waitForPosts(2);
        // Switching to another tab and back loads the feed again; the count after a pause checks
        // it still holds 2 posts, 4 items with header and footer, and no duplicates.
        click("button1");
        click("button3");
        waitForPosts(2);
        Screen.pass(500);
        assertEquals(4, shownList().getItemCount());
    }

    @Test
    public void ownProfileShowsUploadsFollowRowsRenamesAndTakesANewPhoto() throws Exception {
        Accounts.Account mia = Walls.newAccount("Mia");
        openCommunity();
        String me = signIn("me@example.com");
        Accounts.Account self = Accounts.get(me);
        // Seeded after sign-in because the account only exists once signIn returns.
        post(self, true, "my clip", game());
        Walls.followed(me).add(mia.id);
        click("button4");
        waitForPosts(1);
        waitFor("the counts", () -> header("upload_count").equals("1") && header("follow_count").equals("1"));
        // Switches the profile list to the follow rows, which start at position 1 below the
        // header.
        card(0, "user_profile_follow").performClick();
        assertEquals("Mia", ((TextView) card(1, "name")).getText().toString());
        card(1, "followed").performClick();
        waitFor("the unfollow", () -> Walls.followed(me).isEmpty() && header("follow_count").equals("0"));
        card(1, "add_follow").performClick();
        waitFor("the follow", () -> Walls.followed(me).contains(mia.id) && header("follow_count").equals("1"));

        EditText name = (EditText) card(0, "user_profile_name");
        name.setText("Captain");
        // The editor's Done action commits the rename to the server.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("the new name", () -> "Captain".equals(self.name));

        // A camera activity with an IMAGE_CAPTURE filter is registered so the capture intent
        // resolves and the profile starts it for a result.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        card(0, "cam_view_group").performClick();
        Intent asked = shadowOf(omplay).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
        // The result is delivered while the activity is stopped, then the activity is restarted,
        // as happens when the camera app returns.
        screens.pause().stop();
        // The picture travels as a Bitmap in the data extra, as IMAGE_CAPTURE returns a thumbnail
        // when no output Uri is given.
        shadowOf(omplay).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
        screens.start().resume();
        waitFor("the new picture", () -> self.pictureLink != null);
    }

    @Test
    public void anotherUsersProfileShowsUploadsAndFollowsAndUnfollows() throws Exception {
        Accounts.Account mia = Walls.newAccount("Mia");
        post(mia, true, "mia's clip", game());
        post(mia, false, "mia's shot", "com.other.game");
        openCommunity();
        String me = signIn("me@example.com");
        // The wall shows only one post because the shot belongs to another game; the profile then
        // lists both.
        waitForPosts(1);
        card(1, "profile_icon").performClick();
        Screen.pass(100);
        waitForPosts(2);
        waitFor("the name", () -> text("title").equals("Mia's profile"));
        card(0, "add_follow_btn").performClick();
        waitFor("the follow", () -> Walls.followed(me).contains(mia.id) && card(0, "cancel_follow_btn").getVisibility() == View.VISIBLE);
        card(0, "cancel_follow_btn").performClick();
        waitFor("the unfollow", () -> Walls.followed(me).isEmpty() && card(0, "add_follow_btn").getVisibility() == View.VISIBLE);
    }

    @Test
    public void addAFollowedUserShowsTheOwnIdFindsAnIdAndOpensThatProfile() throws Exception {
        Accounts.Account mia = Walls.newAccount("Mia");
        openCommunity();
        String me = signIn("me@example.com");
        // Gives the signed-in account a second identity, captain's, which the own-id label is
        // expected to end with.
        Accounts.get(me).identities.add(Walls.newAccount("captain").identities.get(0));
        click("button3");
        click("add_follow_user_btn");
        assertTrue(shown() instanceof AddFollowUserFragment);
        waitFor("the own id", () -> text("my_id_text").endsWith("captain"));
        EditText search = (EditText) find("search_text");
        search.setText(mia.id);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search result is checked with no wait, so the lookup must have finished by the time
        // onEditorAction returns.
        assertEquals(View.VISIBLE, find("search_result").getVisibility());
        assertTrue(text("user_profile_name").endsWith(mia.id));
        click("user_profile_image");
        assertTrue(shown() instanceof ProfileFragment);
        waitFor("mia's profile", () -> text("title").equals("Mia's profile"));
    }

    @Test
    public void notificationsTabShowsTheSampleList() throws Exception {
        openCommunity();
        signIn("me@example.com");
        // The tab bar shows seven unread items once signed in, matching the sample list; opening
        // the tab hides the count.
        assertEquals("7", text("noti_count"));
        click("button5");
        assertEquals(View.GONE, find("noti_count").getVisibility());
        ListView list = (ListView) find("notification_listview");
        assertEquals(7, list.getAdapter().getCount());
        // Rows come back recycled as the list scrolls; each keeps the layout of its kind (row 4 is a system notice).
        for (int dy : new int[] {60, 60, 60, 60, 60, 60, -60, -60, -60, -60, -60, -60}) {
            list.scrollListBy(dy);
            Screen.pass(20);
            for (int i = 0; i < list.getChildCount(); i++) {
                // The absolute row is the first visible position plus the child index, because
                // children are reused as the list scrolls.
                int row = list.getFirstVisiblePosition() + i;
                // Only row 4 carries the text_mail_omlet view; of the other rows, only row 5 hides
                // its thumbnail.
                assertEquals("row " + row, row == 4, list.getChildAt(i).findViewById(ResUtil.getId(omplay, "text_mail_omlet")) != null);
                if (row != 4) {
                    assertEquals("row " + row, row == 5 ? View.GONE : View.VISIBLE,
                            list.getChildAt(i).findViewById(ResUtil.getId(omplay, "image_view_thumbnail")).getVisibility());
                }
                if (row == 3) {
                    // Row 3 names three senders, then the and-other string followed by 1 for the
                    // remaining one.
                    assertTrue(((TextView) list.getChildAt(i).findViewById(ResUtil.getId(omplay, "message"))).getText().toString()
                            .startsWith("Pepper, Thor, Hulk " + omplay.getString(ResUtil.getString(omplay, "omp_notificationItemAdapter_and_other")) + 1));
                }
            }
        }
    }

    @Test
    public void screenshotDetailsLikeShareFollowAndSaveToTheDevice() throws Exception {
        Accounts.Account mia = Walls.newAccount("Mia");
        LDProtocols.LDScreenShotPost shot = (LDProtocols.LDScreenShotPost) stored(post(mia, false, "the view", game(), "Epic"));
        openCommunity();
        String me = signIn("me@example.com");
        card(1, "screenshot").performClick();
        Screen.pass(100);
        // Waiting for the follow button makes sure the details have loaded before the clicks.
        waitFor("the follow button", () -> find("view_group_add_follow").getVisibility() == View.VISIBLE);
        click("like");
        waitFor("the like", () -> shot.Likes == 1 && text("text_view_like_count").equals("1"));
        click("share");
        waitFor("the share", () -> shadowOf(omplay).peekNextStartedActivity() != null);
        assertEquals(shot.LinkUrl, shadowOf(omplay).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Two taps on more open the menu and close it again.
        click("more");
        click("more");
        assertEquals(View.GONE, find("more_background").getVisibility());
        click("view_group_add_follow");
        waitFor("the follow", () -> Walls.followed(me).contains(mia.id));
        omplay.onBackPressed();
        Screen.pass(100);

        // A screenshot of the signed-in account whose blob link is replaced by a real uploaded
        // PNG, so saving has data to write.
        LDProtocols.LDScreenShotPost mine = (LDProtocols.LDScreenShotPost) stored(post(Accounts.get(me), false, "my view", game()));
        mine.BlobLinkString = upload(png(), "image/png");
        click("button4");
        card(1, "screenshot").performClick();
        Screen.pass(100);
        click("more");
        click("view_group_save_post");
        assertEquals(View.GONE, find("more_background").getVisibility());
        // The saved file name joins the title, the poster's name and the creation date.
        File saved = new File(Environment.getExternalStorageDirectory(), "omplay/screenshots/my view-me-" + mine.CreationDate + ".png");
        waitFor("the saved picture", saved::isFile);
    }

    /** The zoom button the player's controller adds (the one button of its window without an id). */
    private static View zoomButton(View v) {
        // A depth-first walk that returns the first clickable ImageButton without an id.
        if (v instanceof ImageButton && v.getId() == View.NO_ID && v.hasOnClickListeners()) {
            return v;
        }
        // The loop condition also ends the walk at leaf views, which are not ViewGroups.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = zoomButton(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void videoDetailsPlayLikeShareFollowTagsMenusSaveAndFullScreen() throws Exception {
        // Every media source reports a 5000 ms duration with no preparation delay, so the player
        // can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        Accounts.Account mia = Walls.newAccount("Mia");
        LDProtocols.LDVideoPost clip = (LDProtocols.LDVideoPost) stored(post(mia, true, "the jump", game(), "Epic"));
        openCommunity();
        String me = signIn("me@example.com");
        card(1, "video").performClick();
        Screen.pass(100);
        waitFor("the follow button", () -> find("view_group_add_follow").getVisibility() == View.VISIBLE);
        click("like");
        waitFor("the like", () -> clip.Likes == 1 && text("text_view_like_count").equals("1"));
        click("share");
        waitFor("the share", () -> shadowOf(omplay).peekNextStartedActivity() != null);
        assertEquals(clip.LinkUrl, shadowOf(omplay).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        click("view_group_add_follow");
        waitFor("the follow", () -> Walls.followed(me).contains(mia.id));
        ViewGroup tags = (ViewGroup) find("tag_flowlayout");
        assertEquals(1, tags.getChildCount());
        // The post's single tag chip opens that tag's list, which holds only this post.
        tags.getChildAt(0).performClick();
        Screen.pass(100);
        assertTrue(shown() instanceof VideosByTagFragment);
        waitForPosts(1);
        omplay.onBackPressed();
        Screen.pass(100);
        click("more");
        click("more");
        assertEquals(View.GONE, find("more_background").getVisibility());
        click("more");
        click("view_group_report_post");
        // Picks the first report reason and confirms; the report then returns to the latest wall.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.pass(100);
        assertTrue(shown() instanceof LatestFragment);

        // The bytes need not be a real video, because the saved file is checked by length only.
        byte[] movie = "a recorded run".getBytes();
        LDProtocols.LDVideoPost mine = (LDProtocols.LDVideoPost) stored(post(Accounts.get(me), true, "my run", game()));
        mine.BlobLinkString = upload(movie, "video/mp4");
        click("button4");
        card(1, "video").performClick();
        Screen.pass(100);
        VideoViewGroup player = (VideoViewGroup) find("video_view_group");
        // The texture view is created asynchronously, so the test waits for it before handing it a
        // surface.
        waitFor("the player", () -> player.getTextureView() != null);
        // The system hands the view its surface once it is drawn.
        player.getTextureView().getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        waitFor("playing", player::isPlaying);
        click("more");
        click("view_group_save_post");
        File saved = new File(Environment.getExternalStorageDirectory(), "omplay/videos/my run-me-" + mine.CreationDate + ".mp4");
        waitFor("the saved video", () -> saved.isFile() && saved.length() == movie.length);
        player.start();
        View zoom = null;
        // The controller lives in its own window, so the activity's decor view is skipped and the
        // first zoom button found in any other window is kept.
        for (View w : Screen.windows()) {
            zoom = zoom != null ? zoom : w instanceof ViewGroup && w != omplay.getWindow().getDecorView() ? zoomButton(w) : null;
        }
        zoom.performClick();
        Screen.pass(100);
        // Full screen hides the top bar, and the second tap brings it back.
        assertEquals(View.GONE, find("relative_layout_top_bar").getVisibility());
        zoom.performClick();
        Screen.pass(100);
        assertEquals(View.VISIBLE, find("relative_layout_top_bar").getVisibility());
    }
}
