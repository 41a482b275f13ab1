/*
 * Hosts overlay screens in one container view and ties the lifetime of every instance to a shared
 * counter and a "finish" broadcast. Each show method builds a fragment, passes its arguments in a
 * Bundle under a fixed key, and adds it to the view whose id is held in containerId under a fixed
 * tag. Each of them also puts the transaction on the back stack, so Back removes the overlay and
 * reveals what lay beneath. onCreate and onDestroy keep AppUtils.activityCount in step with live
 * instances, and the last instance to finish through the broadcast records usage time and exits
 * the process. onLoginData and redirectToLogin act on server messages routed by
 * ResponseDispatcher.
 */
package app.comment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.found.comment.ApproveClockInFragment;
import app.found.comment.ApproveFragment;
import app.found.comment.CommentFragment;
import app.found.comment.CompanyEditFragment;
import app.found.comment.CompanyFragment;
import app.found.comment.CompanyMoreFragment;
import app.found.comment.FindFragment;
import app.found.comment.MsgCommentFragment;
import app.found.comment.PopupSubCommentFragment;
import app.found.comment.PopupSubCommentNoticeFragment;
import app.found.comment.PublishFragment;
import app.found.comment.TopicFragment;
import app.popup.HintOnePopup;
import app.popup.HintTwoPopup;
import app.popup.SharePopup;
import app.school.CitySelectFragment;
import app.school.ClassInfoEditFragment;
import app.school.ClassInfoFragment;
import app.school.EnterSchoolFragment;
import app.school.FeedbackFragment;
import app.school.MineInfoFragment;
import app.school.ModifySexFragment;
import app.school.MyFoundFragment;
import app.socket.WebSocketManager;
import app.login.LoginInitHelper;
import app.ui.settings.AboutAppFragment;
import app.ui.settings.AccountManagerFragment;
import app.ui.settings.SetupFragment;

import agreement.LoseNetFragment;
import agreement.PhotoPagerFragment;
import agreement.PrivacyFragment;
import agreement.UserAgreementFragment;
import agreement.WaitForDataFragment;

import app.util.AppUtils;
import app.model.Comment;
import app.model.UserInfo;

import com.tencent.connect.common.Constants;

import com.callevex.moyu.IslandActivity;
import com.callevex.moyu.LoginActivity;
import com.callevex.moyu.bean.FoundData;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ContainerActivity extends AppCompatActivity {
    /**
     * Id of the view that every show method adds its fragment into. It stays 0 until
     * setContainerId is called, and showLoseNet returns early while it is 0.
     */
    public int containerId = 0;
    /**
     * Used only as the log tag in onDestroy; empty unless a subclass sets it.
     */
    public String tag = "";
    /**
     * Static, so one value is shared by all instances. onPause sets it and onResume clears it to
     * 0, so a nonzero value means no instance has resumed since the last pause.
     */
    public static long lastPauseTime = 0;
    /**
     * Equals 301; onRequestPermissionsResult matches this code.
     */
    private static final int REQ_PERMISSION = 0x12d;

    /**
     * Serializable so that showShare can put it into a Bundle with putSerializable under
     * "share_dt" for SharePopup to read.
     */
    public static class ShareData implements Serializable {
        public String title;
        public long id;
        public String summary;
        public String imageUrl;
        public ShareData(String title, long id, String summary, String imageUrl) {
            this.title = title;
            this.id = id;
            this.summary = summary;
            this.imageUrl = imageUrl;
        }
    }

    /**
     * Called from onActivityResult for request code 302; it does nothing in this class.
     */
    public void onPhotoSelected() {

    }
    /**
     * Like the hooks that follow it, this has an empty body here, so calling it on an instance
     * that does not override it has no effect.
     */
    public void onHitLoveChanged(long foundId, long hitLoveId) {

    }
    public void onClearCache() {

    }
    public void onStartLoad() {

    }
    public void onStopLoad() {

    }
    public void onResumeLoad() {

    }
    public void onLoadFinished() {

    }
    public void onShowContent() {

    }
    public void onHideContent() {

    }
    public void onEmptyResult() {

    }
    public void onRefreshRequest() {

    }
    public void onRetryRequest() {

    }
    public void onFoundLoaded(List<FoundData> list) {

    }
    public void onFoundRefreshed(boolean has_more, List<FoundData> list) {

    }
    public void onFoundMore(List<FoundData> list) {

    }

    public void onResultMessage(String head, String name) {
    }

    /**
     * Hooks called by fragments and managers; they do nothing in this class either. IslandActivity
     * overrides the ones that touch its tabs and fragments.
     */
    public void switchTab(int index) {
    }
    public void onApproveClosed() {
    }
    public void onClassInfoEditClosed() {
    }
    public void detachMineInfo() {
    }
    public void onClearClick() {
    }
    public void showHelp() {
    }
    public void refreshProInfo() {
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions,
                                           int[] grants) {
        // An interrupted request delivers empty arrays
        if (request == REQ_PERMISSION && grants.length > 0) {
            int grantResult = grants[0];
        }
        // Every request code, matched or not, is passed on to super.
        super.onRequestPermissionsResult(request, permissions, grants);
    }

    /**
     * Set only by finishReceiver. While it is false, onDestroy still owes the decrement of
     * AppUtils.activityCount for this instance.
     */
    public boolean finishCounted = false;
    /**
     * Registered in onCreate for the action "finish". sendFinishBroadcast sends that action
     * through the application context, so every registered instance receives it, the sender
     * included.
     */
    public BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("finish".equals(intent.getAction())) {
                Log.e("#########", "I am " + getLocalClassName() + ",now finishing myself...");
                finish();
                // Counted here once, so onDestroy does not count this instance again.
                finishCounted = true;
                AppUtils.activityCount--;
                // The last finishing activity records the usage time and ends the process
                if (AppUtils.activityCount == 0) {
                    // Milliseconds since AppUtils.startTime. For example, a start of 1,000,000 and
                    // a current time of 1,600,000 give 600,000 ms, which is ten minutes.
                    long use_time = System.currentTimeMillis() - AppUtils.startTime;
                    UserSession.getInstance().setUseTime(use_time);
                    // System.exit does not return, so it ends the process from inside the receiver
                    // of the last counted instance.
                    System.exit(0);
                }
            }
        }
    };

    /**
     * Each call raises activityCount and registers the receiver. Call it once per instance,
     * because the instance is counted down and unregistered only once.
     */
    public void registerFinishReceiver() {
        // The counter is raised before the receiver is registered, and onDestroy or the receiver
        // lowers it exactly once for this instance.
        AppUtils.activityCount++;
        IntentFilter filter = new IntentFilter();
        filter.addAction("finish");
        registerReceiver(finishReceiver, filter);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Registering here means that any instance created after a broadcast has been sent is not
        // affected by that broadcast.
        registerFinishReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(tag, "onDestroy: ");
        // For example, with two instances counted, pressing Back on one runs this branch and
        // lowers the count to 1. An instance already finished by the broadcast skips it.
        if (!finishCounted) {
            AppUtils.activityCount--;
        }
        // Pairs with the registration in onCreate, so a receiver is never left registered after
        // its activity is destroyed.
        unregisterReceiver(finishReceiver);
    }

    /**
     * Call this before any show method so that fragments are added to the right view.
     */
    public void setContainerId(int id) {
        containerId = id;
    }


    public long sessionStart = 0;


    @Override
    public void onPause() {
        // The time is recorded before super runs, so it marks the moment this pause began.
        lastPauseTime = System.currentTimeMillis();
        super.onPause();
    }

    // Finishes all activities after more than five minutes in the background
    public void checkSessionTimeout() {
        // A value of 0 means there is no pending pause, either because onResume cleared it or
        // because this method already fired, so nothing is checked.
        if (lastPauseTime > 0) {
            long now = System.currentTimeMillis();
            // 5 × 60 × 1000 = 300,000 ms.
            long mtime = 5 * 60 * 1000;
            // For example, a pause at 1,000,000 checked at 1,400,000 gives 400,000, which is more
            // than 300,000, so all activities are finished.
            if (now - lastPauseTime > mtime) {
                // The value is cleared before broadcasting, so a second call before the next pause
                // sends nothing.
                lastPauseTime = 0;
                sendFinishBroadcast();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A resume of any instance clears the shared pause time, so checkSessionTimeout does
        // nothing until the next pause.
        lastPauseTime = 0;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request codes 302 and REQUEST_LOGIN get handling here. Every code, handled or not, still
        // reaches super.
        switch (requestCode) {
            case 302:
                // The subclass override receives no request data; it has to read its result
                // elsewhere.
                onPhotoSelected();
                break;
            case Constants.REQUEST_LOGIN:
                // REQUEST_LOGIN comes from the Tencent SDK Constants class, and the full result is
                // handed on to QqShareHelper.
                QqShareHelper.getInstance().onActivityResult(requestCode, resultCode, data);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Puts HintOnePopup over the current content. add, rather than replace, keeps the views
     * beneath it, and Back pops this one transaction.
     */
    public void showHintOne(int type) {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        Fragment frag = new HintOnePopup();
        Bundle bundle = new Bundle();
        // The int is autoboxed to an Integer and stored as a Serializable under "type".
        bundle.putSerializable("type", type);
        frag.setArguments(bundle);
        trans.add(containerId, frag, "popup_hint_one");
        trans.addToBackStack(null);
        trans.commit();
    }


    public void showShare(ShareData sdt) {
        // An empty open id (a guest) blocks sharing: hint type 0 is shown instead and no share
        // popup is created.
        if (UserSession.getInstance().getCurrentUser().getOpenId().length() == 0) {
            showHintTwo(0);
            return;
        }
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putSerializable("share_dt", sdt);
        Fragment frag = new SharePopup();
        frag.setArguments(bundle);
        trans.add(containerId, frag, "popup_share_frag");
        trans.addToBackStack(null);
        trans.commit();
    }

    /**
     * Also shown by showShare with type 0 when a guest tries to share.
     */
    public void showHintTwo(int type) {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        Fragment frag = new HintTwoPopup();
        Bundle bundle = new Bundle();
        bundle.putSerializable("type", type);
        frag.setArguments(bundle);
        trans.add(containerId, frag, "pop_hint_two_frag");
        trans.addToBackStack(null);
        trans.commit();
    }

    /**
     * Does nothing when no waiting fragment is attached, because dismissWaitFragment checks for
     * the tag first.
     */
    public void hideWaitData() {
        dismissWaitFragment();
    }

    /**
     * Nothing checks for an existing waiting fragment, so two calls add two fragments, each with
     * its own back-stack entry and both under the same tag.
     */
    public void showWaitData() {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        Fragment frag = new WaitForDataFragment();
        trans.add(containerId, frag, "wait_for_data_frag");
        trans.addToBackStack(null);
        trans.commit();
    }

    public void showAboutApp() {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        Fragment frag = new AboutAppFragment();
        trans.add(containerId, frag, "about_app_frag");
        trans.addToBackStack(null);
        trans.commit();
    }

    public void showTopic(String topic) {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        Fragment frag = new TopicFragment();
        Bundle bundle = new Bundle();
        // TopicFragment reads the topic string back under the key "topic".
        bundle.putSerializable("topic", topic);
        frag.setArguments(bundle);
        // TRANSIT_FRAGMENT_OPEN is the value that LoadingFragment.onCreateAnimation turns into a sideways
        // slide. The show methods that skip this call pass no such value.
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        trans.add(containerId, frag, "topic_frag");
        trans.addToBackStack(null);
        trans.commit();
    }


    public void showAccountManager() {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        Fragment frag = new AccountManagerFragment();
        trans.add(containerId, frag, "account_manager_frag");
        trans.addToBackStack(null);
        trans.commit();
    }

    public void showClassInfo() {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        Fragment frag = new ClassInfoFragment();
        trans.add(containerId, frag, "class_info_frag");
        trans.addToBackStack(null);
        trans.commit();
    }

    /**
     * The class info travels as a Serializable under "class_info" for ClassInfoEditFragment.
     */
    public void showClassInfoEdit(UserInfo.ClassInfo info) {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        Fragment frag = new ClassInfoEditFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("class_info", info);
        frag.setArguments(bundle);
        trans.add(containerId, frag, "class_info_edit_frag");
        trans.addToBackStack(null);
        trans.commit();
    }

    public void showMine() {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        Fragment frag = new MineInfoFragment();
        trans.add(containerId, frag, "mine_frag");
        trans.addToBackStack(null);
        trans.commit();
    }

    public void showCitySelect() {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        // The transition applies to the whole transaction when it is committed, so setting it
        // before the add has the same effect as setting it after.
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        Fragment frag = new CitySelectFragment();
        trans.add(containerId, frag, "city_select_frag");
        trans.addToBackStack(null);
        trans.commit();
    }


    public void showModifySex() {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        Fragment frag = new ModifySexFragment();
        trans.add(containerId, frag, "modify_sex_frag");
        trans.addToBackStack(null);
        trans.commit();
    }


    public void showSetup() {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        Fragment frag = new SetupFragment();
        trans.add(containerId, frag, "setup_frag");
        trans.addToBackStack(null);
        trans.commit();
    }

    public void showFeedback() {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        Fragment frag = new FeedbackFragment();
        trans.add(containerId, frag, "feedback_frag");
        trans.addToBackStack(null);
        trans.commit();
    }

    /**
     * The arguments go under "data", and the open transition gives the sideways slide.
     */
    public void showCompanyEdit(ApproveClockInFragment.CompanyArgs info) {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        Fragment frag = new CompanyEditFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", info);
        frag.setArguments(bundle);
        trans.add(containerId, frag, "popup_company_edit");
        trans.addToBackStack(null);
        trans.commit();
    }

    /**
     * type is boxed and stored under "type", which is the same key the hint popups use.
     */
    public void showEnterSchool(int type) {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        Fragment frag = new EnterSchoolFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("type", type);
        frag.setArguments(bundle);
        trans.add(containerId, frag, "enter_school_frag");
        trans.addToBackStack(null);
        trans.commit();
    }

    /**
     * PublishFragment receives no arguments; it opens with the slide transition.
     */
    public void showPublish() {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        Fragment frag = new PublishFragment();
        trans.add(containerId, frag, "publish_frag");
        trans.addToBackStack(null);
        trans.commit();
    }

    public void showPrivacy() {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        Fragment frag = new PrivacyFragment();
        trans.add(containerId, frag, "privacy_frag");
        trans.addToBackStack(null);
        trans.commit();
    }

    /**
     * The comment record is passed as a Serializable under "cmt_record".
     */
    public void showSubComment(Comment comment) {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        Fragment frag = new PopupSubCommentFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("cmt_record", comment);
        frag.setArguments(bundle);
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        trans.add(containerId, frag, "popup_sub_comment_frag");
        trans.addToBackStack(null);
        trans.commit();
    }

    /**
     * The long id is boxed to a Long under "noticeCmtId".
     */
    public void showSubCommentNotice(long noticeCommentId) {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        Fragment frag = new PopupSubCommentNoticeFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("noticeCmtId", noticeCommentId);
        frag.setArguments(bundle);
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        trans.add(containerId, frag, "popup_sub_comment_notice_frag");
        trans.addToBackStack(null);
        trans.commit();
    }

    /**
     * The company id is boxed to a Long under "company_id".
     */
    public void showCompany(long companyId) {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        Fragment frag = new CompanyFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("company_id", companyId);
        frag.setArguments(bundle);
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        trans.add(containerId, frag, "company_frag");
        trans.addToBackStack(null);
        trans.commit();
    }

    public void showCompanyMore() {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        Fragment frag = new CompanyMoreFragment();
        trans.add(containerId, frag, "company_more_frag");
        trans.addToBackStack(null);
        trans.commit();
    }

    /**
     * The tag "found_find_frag" identifies this screen for lookups by tag.
     */
    public void showFind() {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        Fragment frag = new FindFragment();
        trans.add(containerId, frag, "found_find_frag");
        trans.addToBackStack(null);
        trans.commit();
    }

    /**
     * This is an implicit broadcast through the application context. It reaches the finishReceiver
     * of each registered instance, including this one, and each of them finishes.
     */
    public void sendFinishBroadcast() {
        Intent intent = new Intent("finish");
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * data must be a JSON object. Malformed data, or a user lacking a key, never reaches
     * setCurrentUser, so the current user stays unchanged.
     */
    public void onLoginData(String data) {
        try {
            JSONObject obj = new JSONObject(data);
            // A null result means the data did not describe a usable user, and the method then
            // returns before anything changes.
            UserInfo user = UserSession.getInstance().parseUser(false, obj);
            if (user == null) {
                return;
            }
            UserInfo previous = UserSession.getInstance().getCurrentUser();
            UserSession.getInstance().setCurrentUser(user);
            // Another user: the stored feed is the previous user's, and a main screen still open
            // is built again for this one. A reconnect of the same user keeps its pages.
            if (previous != null && previous.getUid() != user.getUid()) {
                DatabaseManager.getInstance().deleteAllFoundData();
                if (this instanceof IslandActivity) {
                    // Only an IslandActivity instance is rebuilt; other subclasses keep their
                    // current state.
                    recreate();
                }
            }
            // These three steps run after every successfully parsed login, whether or not the user
            // changed.
            IslandActivity.start();
            QqShareHelper.getInstance().initTencent();
            // Login setup runs against the activity held by ActivityHolder, not necessarily this
            // instance.
            LoginInitHelper.getInstance().init(ActivityHolder.getInstance().getActivity());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    public void dismissWaitFragment() {
        // Looks the fragment up by the tag that showWaitData uses, and does nothing when it is
        // absent.
        Fragment frag = getSupportFragmentManager().findFragmentByTag("wait_for_data_frag");
        if (frag != null) {
            WaitForDataFragment wait = (WaitForDataFragment)frag;
            wait.popBackStack();
        }
    }

    /**
     * Starts login from the activity held by AppContext, which need not be this one, closes that
     * activity as logout does, and then closes the socket.
     */
    public void redirectToLogin() {
        final Activity activity = ActivityHolder.getInstance().getActivity();
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
        activity.finish();
        // The socket is closed only after the login screen has been started and the held activity
        // has been asked to finish.
        WebSocketManager.getInstance().closeSocket();
    }

    /**
     * showPhoto reads this from the held activity so that the photo pager is added to that
     * activity's own container.
     */
    public int getContainerId() {
        return containerId;
    }

    public void showLoseNet(int type) {
        // With no container set, there is nowhere to add the fragment, so the call is ignored.
        if (containerId == 0) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        Fragment frag = (LoseNetFragment) fm.findFragmentByTag("lose_net_frag");
        // If a lose-net fragment is already attached, further calls add nothing, so repeated
        // network losses show only one.
        if (frag != null) {
            return;
        }
        FragmentTransaction trans = fm.beginTransaction();
        frag = new LoseNetFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("type", type);
        frag.setArguments(bundle);
        trans.add(containerId, frag, "lose_net_frag");
        trans.addToBackStack(null);
        trans.commit();
    }

    /**
     * When a fragment with the lose-net tag exists, this pops the most recent back-stack entry.
     * When none exists, it does nothing.
     */
    public void removeLoseNetFragment() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment frag = fm.findFragmentByTag("lose_net_frag");
        if (frag == null) {
            return;
        }
        LoseNetFragment fragment = (LoseNetFragment)frag;
        fm.popBackStack();
    }

    public void showComment(long id, long timestamp) {
        // The id and the timestamp travel together as one CommentManager.LongPair under
        // "basedata".
        CommentManager.LongPair pair = new CommentManager.LongPair(id, timestamp);
        Bundle bundle = new Bundle();
        bundle.putSerializable("basedata", pair);
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        Fragment frag = new CommentFragment();
        frag.setArguments(bundle);
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        trans.add(containerId, frag, "comment_frag");
        trans.addToBackStack(null);
        trans.commit();
    }

    /**
     * Works on the activity held by AppContext and its container, not on this instance, and uses
     * TRANSIT_FRAGMENT_FADE rather than TRANSIT_FRAGMENT_OPEN.
     */
    public void showPhoto(ImageUploadManager.UploadBatch batch) {
        final ContainerActivity activity = ActivityHolder.getInstance().getActivity();
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();
        Fragment frag = new PhotoPagerFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("list", batch);
        frag.setArguments(bundle);
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // The container id is read from the same held activity whose fragment manager runs the
        // transaction.
        trans.add(activity.getContainerId(), frag, "photo_frag");
        trans.addToBackStack(null);
        trans.commit();
    }

    /**
     * The type is stored under "type" for ApproveClockInFragment.
     */
    public void showApproveClockIn(int type) {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        Fragment frag = new ApproveClockInFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("type", type);
        frag.setArguments(bundle);
        trans.add(containerId, frag, "approve_clock_in_frag");
        trans.addToBackStack(null);
        trans.commit();
    }

    /**
     * ApproveFragment gets no arguments and opens with the slide transition.
     */
    public void showApprove() {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        Fragment frag = new ApproveFragment();
        trans.add(containerId, frag, "approve_frag");
        trans.addToBackStack(null);
        trans.commit();
    }

    /**
     * The screen is a MsgCommentFragment, tagged "notice_frag".
     */
    public void showNotice() {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        Fragment frag = new MsgCommentFragment();
        trans.add(containerId, frag, "notice_frag");
        trans.addToBackStack(null);
        trans.commit();
    }

    /**
     * Opens the list built by MyFoundFragment, with the slide transition.
     */
    public void showMyFound() {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        Fragment frag = new MyFoundFragment();
        trans.add(containerId, frag, "my_found_frag");
        trans.addToBackStack(null);
        trans.commit();
    }

    /**
     * Added without a transition, so LoadingFragment-style subclasses fall back to its no-movement
     * animation.
     */
    public void showUserAgree() {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        Fragment frag = new UserAgreementFragment();
        trans.add(containerId, frag, "user_agree_frag");
        trans.addToBackStack(null);
        trans.commit();
    }

}
