/*
 * Tests profile editing, sharing, saving pictures, class entries and photo pages, plus static
 * helpers that other tests also use. relogin replays a cold-start login with the saved token.
 * memberWithPost seeds a company, a colleague and a colleague's picture post on `server`, and
 * callers then relogin so the feed loads them. frag, click, tap, feedRow and tapRow drive the
 * screen, polling with waitFor until a view or fragment appears. Where the app hands work to
 * another screen or the system (picture picker, crop screen, DownloadManager), the test plays that
 * part itself through Robolectric shadows: it fetches the file, sends the broadcast and passes the
 * result back.
 */
package com.callevex.moyu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.callevex.moyu.fragment.home.HomeFragment;
import com.callevex.moyu.fragment.mineinfo.UserMyInfoUpFragment;
import com.luck.picture.lib.PictureSelectorWeChatStyleActivity;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;

import agreement.PhotoItemFragment;
import agreement.PhotoPagerFragment;
import app.comment.ActivityHolder;
import app.comment.CompanyFoundManager;
import app.comment.UserSession;
import app.school.ClassInfoEditFragment;
import app.school.ClassInfoFragment;
import app.school.MineInfoFragment;
import app.socket.WebSocketManager;
import standin.StandInServer;

public class ProfileJobTest extends AppTestBase {
    /**
     * Picture bytes decoded from base64. memberWithPost stores them as the post's picture object,
     * and the save test expects the downloaded file to equal them byte for byte.
     */
    static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", Base64.DEFAULT);

    /** Logs in again with the saved token, as a cold start does. */
    static IslandActivity relogin() {
        WebSocketManager.getInstance().closeSocket();
        // This flag makes LoginActivity log in from the stored token. IslandActivity is then
        // collected as the next started activity.
        LoginActivity.coldStart = true;
        Robolectric.buildActivity(LoginActivity.class).setup();
        IslandActivity island = launchNext(IslandActivity.class);
        // Callers may read getCurrentUser right after this returns, so the wait covers the user
        // record arriving after the activity starts.
        waitFor("the user record", () -> UserSession.getInstance().getCurrentUser() != null);
        return island;
    }

    /** A new user whom the server knows by a WeChat openid, logged in again. */
    static IslandActivity loginWithWeChat() {
        loginAsGuest();
        // The openid is set only in the server's record, with a nanoTime suffix so each call
        // yields a distinct value. The client sees it only after the login that follows.
        server.users.get(UserSession.getInstance().getCurrentUser().getUid()).openId = "wx-openid-" + System.nanoTime();
        IslandActivity island = relogin();
        waitFor("the WeChat user", () -> UserSession.getInstance().getCurrentUser().getOpenId().length() > 0);
        return island;
    }

    /** A WeChat user (or a guest) who is a member of a company where a colleague posted text with one picture. */
    static StandInServer.Post memberWithPost(String text, boolean weChat) {
        loginAsGuest();
        long uid = UserSession.getInstance().getCurrentUser().getUid();
        // An empty openid leaves the user a guest; a non-empty one makes a WeChat user.
        server.users.get(uid).openId = weChat ? "wx-openid-" + uid : "";
        StandInServer.Company company = server.addCompany("摸鱼科技");
        StandInServer.User colleague = server.addUser("同事");
        // Both users join the company so the colleague's post lands in this user's company feed.
        server.join(colleague.uid, company.id);
        server.join(uid, company.id);
        // The picture object is named after the uid. The post's picture URL points at that name
        // under /knowlegeimage/ on the server, so the feed downloads PNG.
        server.objects.put("pic" + uid + ".png", PNG);
        return server.addPost(colleague.uid, text, "", server.base() + "/knowlegeimage/pic" + uid + ".png", false);
    }

    static View feedRow(IslandActivity island, String text) {
        RecyclerView list = ((HomeFragment) island.getSupportFragmentManager().findFragmentById(R.id.fragment_home)).recyclerView;
        View[] row = new View[1];
        waitFor("the row " + text, () -> {
            // Only rows currently laid out are searched, and nothing is scrolled. If several rows
            // match, the last one wins.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView msg = list.getChildAt(i).findViewById(R.id.txt_msg);
                if (msg != null && msg.getText().toString().equals(text)) row[0] = list.getChildAt(i);
            }
            return row[0] != null;
        });
        return row[0];
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T frag(IslandActivity island, String tag) {
        // The fragment is waited for by tag and then cast unchecked to the caller's type. A wrong
        // type fails with ClassCastException where the result is assigned.
        waitFor(tag, () -> island.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (T) island.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static void click(View root, int id) {
        tap(root.findViewById(id));
    }

    static void tap(View view) {
        view.performClick();
        // The condition is already true. The wait follows every tap, as after each page change in
        // the swipe test, so the click is followed by one waitFor pass.
        waitFor("the tap", () -> true);
    }

    static UserMyInfoUpFragment profile(IslandActivity island) {
        // The profile fragment is the one in the fragment_user container; the cast throws if
        // another fragment sits there.
        return (UserMyInfoUpFragment) island.getSupportFragmentManager().findFragmentById(R.id.fragment_user);
    }

    /** Taps the row of a RecyclerView that shows the text. */
    static void tapRow(RecyclerView list, String text) {
        // The city, year and class pickers all label rows with txt_city. When no laid-out row
        // matches, the list scrolls 300 px and the check runs again, so a row far down is reached
        // over several passes.
        waitFor("the row " + text, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = list.getChildAt(i).findViewById(R.id.txt_city);
                if (t != null && t.getText().toString().equals(text)) {
                    // The TextView itself is clicked, not its row.
                    t.performClick();
                    return true;
                }
            }
            list.scrollBy(0, 300);
            return false;
        });
    }

    @Test
    public void sharingAPostToWeChatCountsItOnTheServerAndTheInviteGoesToQq() {
        StandInServer.Post post = memberWithPost("分享我", true);
        IslandActivity island = relogin();
        click(feedRow(island, "分享我"), R.id.imgShare);
        Fragment popup = frag(island, "popup_share_frag");
        click(popup.getView(), R.id.layout_wechat);
        // The share count on the server's post record goes to 1 only after the WeChat share
        // reports back.
        waitFor("the share count", () -> post.shares == 1);
        assertNull(island.getSupportFragmentManager().findFragmentByTag("popup_share_frag"));

        // the company invite from the header: QQ answers cancelled here and the sheet closes
        waitFor("the company", () -> CompanyFoundManager.getInstance().getCompanyInfo().id == post.companyId);
        RecyclerView list = ((HomeFragment) island.getSupportFragmentManager().findFragmentById(R.id.fragment_home)).recyclerView;
        click(list.getChildAt(0), R.id.layout_finish);
        click(frag(island, "popup_share_frag").getView(), R.id.layout_qq);
        assertNull(island.getSupportFragmentManager().findFragmentByTag("popup_share_frag"));
    }

    @Test
    public void savingAFeedPictureDownloadsItIntoTheGallery() throws IOException {
        UserSession.getInstance().downloadReceiver = null;   // as in a new process: an earlier test's activity held it
        memberWithPost("看图", true);
        IslandActivity island = relogin();
        View row = feedRow(island, "看图");
        tap(((ViewGroup) row.findViewById(R.id.found_images_layout)).getChildAt(0));
        Fragment photo = frag(island, "photo_frag");
        click(photo.getView(), R.id.imageView73);
        // Robolectric numbers downloads from 0, an id no real DownloadManager hands out (the app's "no download" value).
        DownloadManager manager = island.getSystemService(DownloadManager.class);
        // This request takes the first download id, so the app's own save below gets a nonzero
        // one.
        manager.enqueue(new DownloadManager.Request(Uri.parse(server.base() + "/update.apk")));
        click(photo.getView(), R.id.textView2);

        // Robolectric's DownloadManager only records the request: fetch it and announce it as the system would.
        long id = UserSession.getInstance().saveImageDownloadId;
        ShadowDownloadManager dm = shadowOf(manager);
        DownloadManager.Request request = dm.getRequest(id);
        File target = new File(shadowOf(request).getDestination().getPath());
        // The file is fetched from the server at the request's URL and written to the request's
        // destination, as the system download would do.
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream(); OutputStream out = new FileOutputStream(target)) {
            in.transferTo(out);
        }
        // The completion broadcast carries the same id. The receiver registered by the app then
        // files the picture and shows the success toast.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        waitFor("the toast", () -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(PNG, Files.readAllBytes(target.toPath()));
        // The first insert through the content resolver goes to the external images collection, so
        // the picture appears in the gallery.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(island.getContentResolver()).getInsertStatements().get(0).getUri());
    }

    @Test
    public void editingTheProfileStoresNameSignSexAndTheUploadedAvatar() throws IOException {
        IslandActivity island = loginWithWeChat();
        StandInServer.User stored = server.users.get(UserSession.getInstance().getCurrentUser().getUid());
        UserMyInfoUpFragment me = profile(island);
        tap(me.usernameView);
        MineInfoFragment mine = frag(island, "mine_frag");
        mine.nameInput.setText("摸鱼王");
        mine.introInput.setText("今天也在摸鱼");
        click(mine.getView(), R.id.layout_sex);
        Fragment sex = frag(island, "modify_sex_frag");
        click(sex.getView(), R.id.layout_girl);
        // textView8 confirms the girl choice. The editor then shows the matching label in
        // textView50, and the server stores sex 2 once saved.
        click(sex.getView(), R.id.textView8);
        assertEquals("女", ((TextView) mine.getView().findViewById(R.id.textView50)).getText().toString());

        // The gallery's picture goes through the crop screen, whose done hands the square back to the gallery.
        pictureOnDevice();
        PictureSelectorWeChatStyleActivity gallery = pickPicture(mine.avatarView);
        UCropActivity crop = launchNext(UCropActivity.class);
        // The crop menu item finishes the crop activity with a result, which is then handed back
        // to the gallery as the system would on return.
        shadowOf(crop).clickMenuItem(com.luck.picture.lib.R.id.menu_crop);
        waitFor("the cropped picture", crop::isFinishing);
        shadowOf(gallery).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        waitFor("the new faceurl", () -> stored.imgurl.startsWith(server.base() + "/knowlegeimage/face_"));
        // The object key is the part of the stored URL after the last slash. The face_ prefix
        // shows a new object was uploaded for the avatar.
        byte[] face = server.objects.get(stored.imgurl.substring(stored.imgurl.lastIndexOf('/') + 1));
        Bitmap square = BitmapFactory.decodeByteArray(face, 0, face.length);
        assertEquals(square.getWidth(), square.getHeight());

        // imageView21 saves the editor. Name, sign and sex reach the server only on this save; the
        // avatar was uploaded on its own above.
        click(mine.getView(), R.id.imageView21);
        waitFor("the stored profile", () -> "摸鱼王".equals(stored.nickname));
        assertEquals(2, stored.sex);
        assertEquals("今天也在摸鱼", stored.signDesc);
        waitFor("the name on the profile", () -> me.usernameView.getText().toString().equals("摸鱼王"));
    }

    /** A picture as the picker returns it: cropped and compressed into a local file (none when bytes is null). */
    static LocalMedia picked(byte[] bytes) throws IOException {
        // The nanoTime suffix gives each call its own file in the cache dir. With null bytes,
        // nothing is written, so the path names a file that does not exist.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked" + System.nanoTime() + ".png");
        if (bytes != null) Files.write(file.toPath(), bytes);
        LocalMedia media = new LocalMedia();
        media.setPath(file.getPath());
        // Path and compress path point at the same file, so the result is the same whichever one
        // the app reads.
        media.setCompressPath(file.getPath());
        return media;
    }

    @Test
    public void classInfoOpensFromTheProfileAndANewEntryWithAPickedCityIsStored() {
        IslandActivity island = loginAsGuest();
        StandInServer.User stored = server.users.get(UserSession.getInstance().getCurrentUser().getUid());
        // One entry is seeded before the list opens, so the list shows it and the new entry is
        // appended at index 1.
        stored.classInfos.add(classInfo("北京市", "实验小学"));
        click(profile(island).getView(), R.id.layout_class);
        ClassInfoFragment list = frag(island, "class_info_frag");
        RecyclerView rows = list.getView().findViewById(R.id.recycler_class);
        waitFor("the stored entry", () -> rows.getChildCount() == 1);
        // The row shows city and school joined by one space.
        assertEquals("北京市 实验小学", ((TextView) rows.getChildAt(0).findViewById(R.id.txt_class_info)).getText().toString());

        // textView16 opens a blank editor for a new entry. The city picker needs a province tap,
        // then a city tap, and closes by itself.
        click(list.getView(), R.id.textView16);
        ClassInfoEditFragment edit = frag(island, "class_info_edit_frag");
        tap(edit.cityView);
        RecyclerView cities = frag(island, "city_select_frag").getView().findViewById(R.id.recycler_content);
        tapRow(cities, "河北省");
        tapRow(cities, "石家庄市");
        waitFor("the picker to close", () -> island.getSupportFragmentManager().findFragmentByTag("city_select_frag") == null);
        assertEquals("石家庄市", edit.cityView.getText().toString());
        // layout_gray is hidden again once the picker has closed.
        assertEquals(View.INVISIBLE, edit.getView().findViewById(R.id.layout_gray).getVisibility());
        edit.schoolEdit.setText("第一中学");
        click(edit.getView(), R.id.layout_finish);

        waitFor("the stored class", () -> stored.classInfos.size() == 2);
        assertEquals("石家庄市", stored.classInfos.get(1).city);
        assertEquals("第一中学", stored.classInfos.get(1).school);
        waitFor("the new row", () -> rows.getChildCount() == 2);
    }

    static StandInServer.ClassInfo classInfo(String city, String school) {
        StandInServer.ClassInfo ci = new StandInServer.ClassInfo();
        // The id falls in 0 to 999999. Type 3 is only the starting value that the edit test
        // expects to change to 2.
        ci.id = System.nanoTime() % 1000000;
        ci.city = city;
        ci.school = school;
        ci.type = 3;
        return ci;
    }

    @Test
    public void editedClassSendsTypeYearAndNumberAsStoredAndShown() {
        IslandActivity island = loginAsGuest();
        StandInServer.User stored = server.users.get(UserSession.getInstance().getCurrentUser().getUid());
        StandInServer.ClassInfo ci = classInfo("北京市", "实验中学");
        stored.classInfos.add(ci);
        click(profile(island).getView(), R.id.layout_class);
        RecyclerView rows = frag(island, "class_info_frag").getView().findViewById(R.id.recycler_class);
        waitFor("the stored entry", () -> rows.getChildCount() == 1);
        tap(rows.getChildAt(0));
        ClassInfoEditFragment edit = frag(island, "class_info_edit_frag");
        // Ticking gaozhongBox changes the entry's type from 3 to 2. Year and class are picked from
        // lists that share the enter_school_frag tag.
        tap(edit.gaozhongBox);
        tap(edit.gradeView);
        tapRow(frag(island, "enter_school_frag").getView().findViewById(R.id.recycler_content), "2015");
        tap(edit.classView);
        tapRow(frag(island, "enter_school_frag").getView().findViewById(R.id.recycler_content), "3");
        click(edit.getView(), R.id.layout_finish);

        waitFor("the stored change", () -> ci.type == 2);
        // Still one entry means the edit replaced the existing one instead of adding another.
        assertEquals(1, stored.classInfos.size());
        // The picked "2015" and "3" are stored with the unit suffixes 级 and 班. The row appends
        // them to city and school: "北京市 实验中学2015级3班".
        assertEquals("2015级", ci.enterYear);
        assertEquals("3班", ci.classNumber);
        waitFor("the row", () -> ((TextView) rows.getChildAt(0).findViewById(R.id.txt_class_info)).getText().toString().equals("北京市 实验中学2015级3班"));
    }

    @Test
    public void aFailedAvatarUploadKeepsTheEditorAndTheStoredFace() throws IOException {
        IslandActivity island = loginWithWeChat();
        StandInServer.User stored = server.users.get(UserSession.getInstance().getCurrentUser().getUid());
        tap(profile(island).usernameView);
        MineInfoFragment mine = frag(island, "mine_frag");
        openPicker(mine.avatarView);
        // The listener receives a picked picture whose file was never written, so the upload
        // fails.
        PictureSelectionConfig.listener.onResult(Collections.singletonList(picked(null)));
        waitFor("the failure toast", () -> "图片上传失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(mine.isAdded());
        // The editor stays open and the stored face URL keeps its earlier empty value.
        assertEquals("", stored.imgurl);
    }

    @Test
    public void aGuestGetsTheLoginHintInsteadOfTheEditorOrTheShareSheet() {
        // Passing false leaves the member a guest, since memberWithPost gives a guest an empty
        // openid.
        memberWithPost("游客看", false);
        IslandActivity island = relogin();
        tap(profile(island).usernameView);
        assertNotNull(island.getSupportFragmentManager().findFragmentByTag("pop_hint_two_frag"));
        assertNull(island.getSupportFragmentManager().findFragmentByTag("mine_frag"));
        // The hint is popped so the feed row can be tapped next. The share button then shows the
        // same hint instead of the share sheet.
        island.getSupportFragmentManager().popBackStackImmediate();
        click(feedRow(island, "游客看"), R.id.imgShare);
        assertNotNull(island.getSupportFragmentManager().findFragmentByTag("pop_hint_two_frag"));
        assertNull(island.getSupportFragmentManager().findFragmentByTag("popup_share_frag"));
    }

    /** A user's info that lacks a key is not cached, and the messages after it are still handled. */
    @Test
    public void aUserInfoLackingAKeyIsSkipped() {
        loginAsGuest();
        long me = UserSession.getInstance().getCurrentUser().getUid();
        // This message lacks one of the keys the client needs. The nickname change pushed right
        // after it must still be applied, which shows the socket handler moved past the bad
        // message.
        server.push(me, "getuserinfo", "{\"uid\":5,\"sex\":1,\"nickname\":\"n\",\"focused\":false,\"can_chat_private\":true}");
        server.push(me, "modifynickname", "{\"nickname\":\"next\"}");
        waitFor("the next message", () -> "next".equals(UserSession.getInstance().getCurrentUser().getNickname()));
    }

    /** The photo page of a colleague's post with the given number of pictures, opened at the first. */
    static PhotoPagerFragment photos(IslandActivity[] island, int count) {
        StandInServer.Post post = memberWithPost("多图", true);
        // The single picture URL is repeated count times, joined by "|", so the post shows count
        // pictures of the same object.
        post.ossImgUrl = String.join("|", Collections.nCopies(count, post.ossImgUrl));
        UserSession.getInstance().downloadReceiver = null;   // as in savingAFeedPictureDownloadsItIntoTheGallery
        // The activity is passed back through the one-element array, because the method returns
        // the photo pager fragment.
        island[0] = relogin();
        tap(((ViewGroup) feedRow(island[0], "多图").findViewById(R.id.found_images_layout)).getChildAt(0));
        return frag(island[0], "photo_frag");
    }

    @Test
    public void aLongPressOnAPhotoIsTakenOnTheUiThread() {
        ImageView image = photos(new IslandActivity[1], 1).fragments[0].imageView;
        Thread[] on = new Thread[1];
        // The listener records the calling thread and returns true. The assignment is never null,
        // so the long click counts as handled.
        image.setOnLongClickListener(v -> (on[0] = Thread.currentThread()) != null);
        // Only ACTION_DOWN is sent, with no ACTION_UP. The press is held, so the long click fires
        // after its timeout.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        waitFor("the long click", () -> on[0] != null);
        assertEquals(Looper.getMainLooper().getThread(), on[0]);
    }

    @Test
    public void aPhotoPageSwipedFarAwayAndBackIsANewPage() {
        PhotoPagerFragment photo = photos(new IslandActivity[1], 9);
        PhotoItemFragment first = photo.fragments[0];
        for (int i = 1; i < 9; i++) {                                       // far enough that the first page is removed
            // Changing pages without smooth scrolling makes each page current in turn; the empty
            // wait after each one lets it settle.
            photo.viewPager.setCurrentItem(i, false);
            waitFor("the page", () -> true);
        }
        photo.viewPager.setCurrentItem(0, false);
        waitFor("the first page", () -> photo.fragments[0].isResumed());
        // The first page is rebuilt as a new PhotoItemFragment instance instead of the one that
        // was removed.
        assertNotSame(first, photo.fragments[0]);
    }

    @Test
    public void aPhotoPageComesBackWithItsPictureWhenTheActivityIsRecreated() {
        IslandActivity[] island = new IslandActivity[1];
        String url = photos(island, 1).fragments[0].url;
        island[0].recreate();                                               // as on a rotation
        // ActivityHolder tracks the current activity, so it changes once the recreated activity is
        // up.
        waitFor("the new activity", () -> ActivityHolder.getInstance().getActivity() != island[0]);
        Fragment photo = ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("photo_frag");
        // The restored photo fragment's first child page has the same url, so the picture's
        // address survives recreation.
        assertEquals(url, ((PhotoItemFragment) photo.getChildFragmentManager().getFragments().get(0)).url);
    }
}
