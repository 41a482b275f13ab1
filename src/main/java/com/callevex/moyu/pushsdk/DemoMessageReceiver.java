/*
 * Receives callbacks from the Xiaomi MiPush SDK and records the latest command results and message
 * details in public fields of this receiver instance. A successful register command is the only
 * case that persists anything. In that case the registration id goes to PushStore and the
 * registered flag is set to 1, whether it arrives through onReceiveRegisterResult or
 * onCommandResult. A command counts as successful only when its result code is 0.
 */
package com.callevex.moyu.pushsdk;

import android.content.Context;
import android.text.TextUtils;

import app.push.PushStore;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class DemoMessageReceiver extends PushMessageReceiver {

    public long mResultCode = -1;
    public String mReason;
    public String mCommand;
    public String mMessage;
    public String mRegId;
    public String mAlias;
    public String mTopic;
    public String mUserAccount;
    public String mStartTime;
    public String mEndTime;

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // A missing or short argument list gives null arguments rather than an exception. So a
        // successful register with no arguments passes null to saveRegId.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);

        // Same handling as the register branch of onCommandResult, so a registration result seen
        // by either callback is persisted.
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;

                PushStore.getInstance().saveRegId(mRegId);
                PushStore.getInstance().setRegistered(1);
            }
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {

        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);

        // Dispatches on the exact command string. A command that matches no branch, or any
        // non-zero result code, changes nothing.
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;

                PushStore.getInstance().saveRegId(mRegId);
                PushStore.getInstance().setRegistered(1);
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }

        } else if ("unset-alias".equals(command)) {
            // The unset and unsubscribe branches store the argument just as the set and subscribe
            // ones do. The fields therefore hold the last alias or topic acted on, not the one
            // currently active.
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }

        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0L) {
                // The first argument becomes the start time and the second the end time. Either is
                // null when the argument list is shorter.
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        }

    }

    // 用户接收到通知栏消息的时候执行
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        // The content is stored even when topic, alias and user account are all empty.
        mMessage = message.getContent();

        // Only one of topic, alias or user account is recorded, in that priority. For example, a
        // message with both a topic and an alias updates mTopic only.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }

    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {

        mMessage = message.getContent();

        // Same topic, alias, user account priority as for arrived notifications.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }
    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {

        mMessage = message.getContent();

        // Same priority as the notification callbacks, so only the first non-empty target is
        // recorded.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }
    }
}
