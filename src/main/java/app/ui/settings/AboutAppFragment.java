/*
 * Shows the app's name, version, update state and update note, and turns two parts of a text view
 * into links to the user agreement and the privacy policy. Tapping the update text calls
 * checkUpdate, which fetches AppUtils.updateUrl on an OkHttp background thread and passes the
 * response stream to saveDownloadFile. saveDownloadFile writes the body to a file in the app's
 * external downloads folder, posts percentage progress to the same update text on the UI thread,
 * then asks AppUtils to install the file. The update text's label depends on AppUtils.hasUpdate
 * and AppUtils.forceUpdate.
 */
package app.ui.settings;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.comment.ActivityHolder;
import app.util.AppUtils;

import com.callevex.moyu.R;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

//关于我们
public class AboutAppFragment extends Fragment {
    public View rootView;

    public final void checkUpdate(){
        // A new client is built on each tap; enqueue runs the request asynchronously, so the
        // callbacks arrive off the UI thread.
        OkHttpClient client = new OkHttpClient.Builder().build();
        Request.Builder builder = new Request.Builder();
        builder.url(AppUtils.updateUrl);
        builder.get();
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // A network failure is only logged; the update text is left unchanged.
                Log.e("tag","onFailure: "+e.getMessage());
            }
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response)
                    throws IOException {
                // A non-2xx response is closed and dropped without any message on screen.
                if (!response.isSuccessful()) {
                    response.close();
                    return;
                }
                ResponseBody body = response.body();
                InputStream inputStream = body.byteStream();
                // contentLength is -1 when the server sends no length; saveDownloadFile then shows
                // no percentage.
                long contentLength = body.contentLength();

                // The download runs on the OkHttp callback thread, which keeps file writing off
                // the UI thread.
                saveDownloadFile(inputStream,contentLength);
            }
        });
    }

    public final void setupLinks(){
        TextView textView = rootView.findViewById(R.id.textView73);
        // The span offsets below assume this text has at least 11 characters; a shorter text makes
        // setSpan throw.
        String text = textView.getText().toString();

        // 使用SpannableString创建带样式的文本
        SpannableString spannableString = new SpannableString(text);

        // 为不同部分设置不同的样式
// 为用户协议部分设置样式
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                // 添加点击事件处理
                ActivityHolder.getInstance().getActivity().showUserAgree();
            }
        }, 0, 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // Sets the color of characters 0 to 3, the same range as the user agreement link above, to
        // #555555.
        spannableString.setSpan(new UnderlineSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(Color.parseColor("#555555")); // 文字颜色
            }
        }, 0, 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        // 为隐私政策部分设置点击事件
        spannableString.setSpan(new ClickableSpan() {
            // Characters 7 to 10 become a tappable link to the privacy policy.
            @Override
            public void onClick(@NonNull View view) {
                // 添加点击事件处理
                ActivityHolder.getInstance().getActivity().showPrivacy();
            }
        }, 7, 11, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(new UnderlineSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(Color.parseColor("#555555")); // 文字颜色
            }
        }, 7, 11, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        // 设置TextView的移动方法
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // The LinkMovementMethod set just above is what delivers taps to the ClickableSpans; a
        // transparent highlight hides the color flash on the tapped link.
        textView.setHighlightColor(Color.TRANSPARENT);

        // 设置TextView的文本
        textView.setText(spannableString);
    }



    public final void saveDownloadFile(InputStream inputStream, long max) {

        try {
            // The file name comes from AppUtils.apkFileName; an earlier file with the same name is
            // deleted first, so the write starts from an empty file.
            File outputFile=new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),AppUtils.apkFileName);
            if (outputFile.exists()) {
                outputFile.delete();
            }
            FileOutputStream outputStream = new FileOutputStream(outputFile);
            // Reads in 10 KB chunks and posts one progress update per chunk.
            byte[] data = new byte[1024*10];
            int readBytes;
            long progress = 0;
            while ((readBytes = inputStream.read(data)) != -1) {
                outputStream.write(data,0,readBytes);
                progress+=readBytes;
                // A copy is taken because the lambda needs an effectively final value. Example:
                // max 2,000,000 with 500,000 bytes written gives (500,000 × 100) / 2,000,000 =
                // 25%; the multiplication is done in long, so large files do not overflow.
                long finalProgress = progress;
                getActivity().runOnUiThread(()->{
                    TextView txt=rootView.findViewById(R.id.textView37);
                    txt.setText("正在下载"+(max > 0 ? ((int) ((finalProgress*100) /  max))+"%" : ""));
                });
                Log.d("tag","progress"+progress+"max"+max);
            }
            // The streams are closed before the install call, so the file is complete when the
            // installer opens it.
            inputStream.close();
            outputStream.close();
            //启动安装界面
            AppUtils.showToast("下载完成",false);
            AppUtils.installApk(getContext(),outputFile.getAbsolutePath());
        } catch (Exception e) {
            // Any error, including a null context or activity, is printed and the download stops
            // with no message on screen.
            e.printStackTrace();
        }
    }



    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_about_app, container, false);
        View imageView=rootView.findViewById(R.id.imageView21);
        imageView.setOnClickListener(v->{
            getActivity().getSupportFragmentManager().popBackStack();
        });

        TextView versionTxt=rootView.findViewById(R.id.textView59);
        versionTxt.setText(AppUtils.appVersion);

        TextView update=rootView.findViewById(R.id.textView37);
        update.setOnClickListener(v->{
            checkUpdate();
        });

        TextView appName=rootView.findViewById(R.id.textView5);
        appName.setText(AppUtils.appName);

        // Three cases: no update hides the text; an update that is not forced shows "已是最新版本" in
        // grey; a forced update keeps the layout's own text.
        if(AppUtils.hasUpdate&&!AppUtils.forceUpdate){
            update.setText("已是最新版本");
            update.setTextColor(Color.parseColor("#999999"));
        }
        if(!AppUtils.hasUpdate){
            update.setVisibility(View.INVISIBLE);
        }

        TextView updateLabel=rootView.findViewById(R.id.textView41);
        updateLabel.setVisibility(View.INVISIBLE); //默认不显示

        TextView updateNote=rootView.findViewById(R.id.textView49);
        updateNote.setVisibility(View.INVISIBLE);
        // The label and the note stay hidden unless AppUtils.updateNote is non-empty.
        if(AppUtils.updateNote.length()>0){ //有更新说明
            updateLabel.setVisibility(View.VISIBLE);
            updateNote.setVisibility(View.VISIBLE);
            updateNote.setText(AppUtils.updateNote);
        }

        setupLinks(); //设置连接

        return rootView;
    }
}
