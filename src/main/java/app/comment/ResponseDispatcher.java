/*
 * Routes each server message to its handler according to the message's head. A message is a JSON
 * object with "head", "data" and "errcode", and data is passed through AppUtils.decode before any
 * use. A nonzero errcode shows the decoded data as a message and closes the waiting overlay on the
 * activity held by ActivityHolder, and nothing is dispatched. Unknown heads fall through the
 * switch and are ignored. A malformed message or a missing key is only logged.
 */
package app.comment;

import app.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseDispatcher {
    /**
     * A single instance is created eagerly when the class loads, and getInstance returns it.
     */
    public static final ResponseDispatcher INSTANCE = new ResponseDispatcher();
    public static ResponseDispatcher getInstance() {
        return INSTANCE;
    }

    public void dispatch(String message) {
        try {
            JSONObject obj = new JSONObject(message);
            // All three keys are read before errcode is checked, so an error message also needs a
            // head and data; any missing key throws and is caught below.
            String head = obj.getString("head");
            String data = AppUtils.decode(obj.getString("data"));
            int errcode = obj.getInt("errcode");
            // A code of 0 means success. For example, errcode 3 shows the decoded data and returns
            // without dispatching on head.
            if (errcode != 0) {
                AppUtils.showMessage(data, false);
                final ContainerActivity activity = ActivityHolder.getInstance().getActivity();
                // The wait overlay is dismissed so that an error does not leave the screen
                // waiting.
                activity.dismissWaitFragment();
                return;
            }
            switch (head) {
                case "loginhall":
                    // Login data goes to whichever activity ActivityHolder holds, which then
                    // updates the session and starts the main screen.
                    ActivityHolder.getInstance().getActivity().onLoginData(data);
                    break;
                case "forceclose":
                    // A forced close sends the held activity back to the login screen.
                    ActivityHolder.getInstance().getActivity().redirectToLogin();
                    break;
                case "paywechat":
                    WeChatHelper.getInstance().sendPayRequest(data);
                    break;
                case "paysucceed":
                    UserSession.getInstance().handleProUpdate(data);
                    break;
                case "payalipay":
                    PayManager.getInstance().startPay(data);
                    break;
                case "getgoshopmarket":
                    UserSession.getInstance().handleEnableFlag(data);
                    break;
                case "deleteaccount":
                    // Deleting the account logs the session out; the decoded data is not used.
                    UserSession.getInstance().logout();
                    break;
                case "modifynickname":
                    UserSession.getInstance().handleNicknameUpdate(data);
                    break;
                case "updatefaceurl":
                    UserSession.getInstance().handleAvatarUpdate(data);
                    break;
                case "getuserinfo":
                    UserSession.getInstance().handleUserInfo(data);
                    break;
                case "bindwechat":
                    UserSession.getInstance().handleWechatLogin(data);
                    break;
                case "bindqq":
                    UserSession.getInstance().handleLoginResult(data);
                    break;
                case "modifysex":
                    UserSession.getInstance().handleSexUpdate(data);
                    break;
                case "update_class_info":
                    UserSession.getInstance().handleClassInfoUpdate(data);
                    break;
                case "get_class_info":
                    UserSession.getInstance().handleClassInfoList(data);
                    break;
                case "feedback":
                    // Only a success notice is shown; the data is not passed on.
                    UserSession.getInstance().showSendSuccess();
                    break;
                case "get_approve_info":
                    CompanyFoundManager.getInstance().handleApproveInfoUpdate(data);
                    break;
                case "company_approve":
                    CompanyFoundManager.getInstance().handleApproveInfo(data);
                    break;
                case "company_approve_withdraw":
                    // Withdrawing approval and quitting a company reset manager state without
                    // reading the data.
                    CompanyFoundManager.getInstance().resetApprove();
                    break;
                case "get_company_user":
                    CompanyFoundManager.getInstance().handleUserList(data);
                    break;
                case "company_quit":
                    CompanyFoundManager.getInstance().clearCompanyState();
                    break;
                case "find_company":
                    CompanyFoundManager.getInstance().onCompanyListLoaded(data);
                    break;
                case "find_company_old":
                    CompanyFoundManager.getInstance().onCompanyListLoadedMore(data);
                    break;
                case "find_content":
                // Both find-content heads share one handler, so new and older results are treated
                // alike.
                case "find_content_old":
                    CompanyFoundManager.getInstance().onContentFound(data);
                    break;
                case "get_company_content":
                    CompanyFoundManager.getInstance().handleFoundList(data);
                    break;
                case "get_new_company_content":
                    CompanyFoundManager.getInstance().handleNewContent(data);
                    break;
                case "get_old_company_content":
                    CompanyFoundManager.getInstance().appendOldContent(data);
                    break;
                case "publish":
                    CompanyFoundManager.getInstance().notifyPublishFrag(data);
                    break;
                case "get_found_comment":
                    CommentManager.getInstance().handleCommentsRefresh(data);
                    break;
                case "comment":
                    CommentManager.getInstance().onCommentSent(data);
                    break;
                case "update_found_data_cmt":
                    CompanyFoundManager.getInstance().handleFoundCounts(data);
                    break;
                case "getsubcommentless":
                    CommentManager.getInstance().handleCommentReplies(data);
                    break;
                case "getsubcommentmore":
                    CommentManager.getInstance().handleSubCommentReplies(data);
                    break;
                case "get_user_found":
                    CompanyFoundManager.getInstance().handleMyFoundList(data);
                    break;
                case "find_topic":
                    //列出话题发现
                    CompanyFoundManager.getInstance().onTopicsFound(data);
                    break;
                case "find_topic_old":
                    //历史话题发现
                    CompanyFoundManager.getInstance().onTopicsFoundOld(data);
                    break;
                case "hitlove":
                    // Creating and cancelling a like are handled by separate BottleLoveManager
                    // methods.
                    BottleLoveManager.getInstance().onHitLoveCreated(data);
                    break;
                case "cancelhitlove":
                    BottleLoveManager.getInstance().onCancelHitLoveResult(data);
                    break;
                case "get_notice_record":
                    CommentManager.getInstance().handleNoticeRecords(data);
                    break;
                case "notifycomment":
                    CommentManager.getInstance().handleNoticeEntered(data);
                    break;
                case "getbottlecommentnoticev3":
                    CommentManager.getInstance().handleCommentResponse(data);
                    break;
                case "check_unread":
                    UserSession.getInstance().handleFoundSettings(data);
                    break;
                case "get_notice_record_new":
                    CommentManager.getInstance().handleNewNotices(data);
                    break;
                case "get_notice_record_old":
                    CommentManager.getInstance().handleOldNotices(data);
                    break;
                case "getbottleoldcommentv3":
                    CommentManager.getInstance().handleCommentList(data);
                    break;
                case "getbottlelove":
                    BottleLoveManager.getInstance().handleBottleLove(data);
                    break;
                case "get_found_in_comment":
                    CompanyFoundManager.getInstance().handleFoundDetail(data);
                    break;
                case "set_found_system_open":
                    CompanyFoundManager.getInstance().handleFoundSystemOpen(data);
                    break;
                case "del_my_found":
                    CompanyFoundManager.getInstance().handleFoundDeleted(data);
                    break;
            }

        } catch (JSONException ex) {
            // Only a stack trace is printed; the caller sees no error, and the message is dropped.
            ex.printStackTrace();
        }
    }
}
