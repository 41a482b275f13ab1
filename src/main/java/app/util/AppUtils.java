/*
 * Gathers static helpers that other code calls from several threads, plus shared values that other
 * code fills in. ActivityUtil.init sets appContext and the version fields, and the login reply
 * sets the update and pay values through the setters. showToast and dp2px with a null context
 * therefore need init to have run. Many helpers are second names for one implementation (toast,
 * showMessage, dpToPx, formatTimeAgo, parsePictures and others), so changing the main method
 * changes every alias. The codec passes text through unchanged, except decodeBytes, which turns a
 * base64 frame back into UTF-8 text.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.callevex.moyu.viewgroup.FoundImagesLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.comment.ActivityHolder;
import app.comment.ContainerActivity;
import app.comment.ImageUploadManager;
import app.comment.UserSession;
import app.model.SegmentInfo;
import app.model.UserInfo;

/**
 * App-wide static helpers: protocol codec, toasts, keyboard, units, time text, image loading and
 * the values the login reply and ActivityUtil.init fill in.
 */
public class AppUtils {
    // Set by ActivityUtil.init
    public static Context appContext;
    public static long startTime;
    public static int versionCode;
    public static String versionName = "";
    public static String appName = "";
    public static String appVersion = "";
    public static String apkFileName = "update.apk";

    public static int activityCount = 0;
    public static long foregroundTime;
    public static boolean flagEnabled = false;

    // 更新信息 (login reply)
    public static boolean hasUpdate = false;
    public static boolean forceUpdate = false;
    public static boolean updateOpen = false;
    public static String updateUrl = "";
    public static String updateNote = "";

    // 支付开关 (login reply; only stored)
    public static boolean payOpen = false;
    public static boolean payOpenPackage = false;
    public static String payCost = "";
    public static int driftProbability = 0;

    /**
     * One value is shared by every caller of canClick, so a click on one button also blocks a
     * click on another within the interval.
     */
    private static long lastClickTime = 0;
    private static final long CLICK_INTERVAL = 500;


    // ---------------------------------------------------------------- codec
    // msgsign.encode is 0: the payload travels as plain text.

    public static String encode(String data) {
        return data;
    }

    public static String encodeData(String data) {
        return data;
    }

    public static String decode(String data) {
        return data;
    }

    /**
     * A whole binary frame, given as base64: the UTF-8 bytes of the envelope JSON.
     */
    public static String decodeBytes(String base64) {
        // Base64.DEFAULT accepts line breaks in the input. Malformed base64 throws
        // IllegalArgumentException, which is not caught here.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        // Decoding as UTF-8 keeps Chinese text in the envelope intact. Invalid byte sequences
        // become replacement characters rather than an exception.
        return new String(bytes, StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- login reply values

    public static void setUpdateInfo(boolean isUpdate, String url, boolean updateOpen, String desc) {
        // Only stores the values; forceUpdate is set separately through setUpdateForceOpen.
        hasUpdate = isUpdate;
        updateUrl = url;
        AppUtils.updateOpen = updateOpen;
        updateNote = desc;
    }

    public static void setUpdateForceOpen(boolean open) {
        forceUpdate = open;
    }

    public static void setPayOpen(boolean open) {
        payOpen = open;
    }

    public static void setPayOpenPackage(boolean open) {
        payOpenPackage = open;
    }

    public static void setPayCost(String cost) {
        payCost = cost;
    }

    public static void setDriftProbability(int probability) {
        driftProbability = probability;
    }

    // ---------------------------------------------------------------- toasts
    // Callers run on socket and HTTP threads, so the toast is posted to the main looper.

    public static void showToast(String text, boolean isLong) {
        // Before ActivityUtil.init sets appContext, the toast is dropped silently.
        if (appContext == null) {
            return;
        }
        // Toast needs a Looper thread, so the call is posted to the main looper. The text is shown
        // when the main thread runs the post, not at once.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(appContext, text, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
    }

    public static void toast(String text, boolean isLong) {
        showToast(text, isLong);
    }

    public static void showMessage(String text, boolean isLong) {
        showToast(text, isLong);
    }

    // 封号/公告文本
    public static void showNotice(String text, boolean isLong) {
        // The isLong argument is ignored, and a notice uses the long duration.
        showToast(text, true);
    }

    public static void showErrorToast(String text, boolean isLong) {
        showToast(text, isLong);
    }

    public static void showSuccessToast(String text, boolean isLong) {
        showToast(text, isLong);
    }

    // ---------------------------------------------------------------- keyboard

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideSoftInput(View view) {
        hideKeyboard(view);
    }

    public static void showKeyboard(EditText editText) {
        // Focusability is set first because requestFocus has no effect on a view that cannot take
        // focus.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        // Posted so it also works while the view is being attached.
        editText.post(() -> {
            InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    public static void showSoftInput(EditText editText) {
        showKeyboard(editText);
    }

    // ---------------------------------------------------------------- units

    public static int dp2px(Context context, int dp) {
        // A null context falls back to appContext, so callers may pass null once init has run.
        Context c = context != null ? context : appContext;
        float density = c.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest value instead of truncating. Example: 3
        // dp at density 1.5 → 4.5 + 0.5 = 5.0 → 5; 10 dp at density 2.625 → 26.75 → 26.
        return (int) (dp * density + 0.5f);
    }

    public static int dpToPx(Context context, int dp) {
        return dp2px(context, dp);
    }

    public static float getDefaultRadius(Context context, int dp) {
        Context c = context != null ? context : appContext;
        // Uses the same scaling as dp2px but keeps an unrounded float, e.g. 3 dp at density 1.5 →
        // 4.5.
        return dp * c.getResources().getDisplayMetrics().density;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getViewWidth(View view) {
        // Measuring with UNSPECIFIED lets the view report the size it wants, with no parent limit.
        // This runs a measure pass and overwrites the view's last measured size.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        return view.getMeasuredWidth();
    }

    public static int getViewHeight(View view) {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        return view.getMeasuredHeight();
    }

    // ---------------------------------------------------------------- time

    /**
     * ms in milliseconds, pattern as SimpleDateFormat.
     */
    public static String formatTime(long ms, String pattern) {
        // A new SimpleDateFormat is made on each call because SimpleDateFormat instances are not
        // thread-safe.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        return format.format(new Date(ms));
    }

    public static String formatDate(long ms, String pattern) {
        return formatTime(ms, pattern);
    }

    /**
     * secs in seconds; relative text such as 刚刚, 5分钟前, 3小时前, 2天前, then the date.
     */
    public static String formatTime(long secs) {
        long now = System.currentTimeMillis() / 1000;
        // secs is in seconds, so now is divided down to seconds before subtracting. A time in the
        // future gives a negative diff and shows as 刚刚.
        long diff = now - secs;
        if (diff < 60) {
            return "刚刚";
        }
        if (diff < 60 * 60) {
            // Whole minutes, rounded down: diff 150 → 2分钟前, diff 3599 → 59分钟前, and from 3600 the
            // hours branch applies.
            return diff / 60 + "分钟前";
        }
        if (diff < 24 * 60 * 60) {
            return diff / (60 * 60) + "小时前";
        }
        if (diff < 7 * 24 * 60 * 60) {
            // Example: diff 200000 → 200000 / 86400 = 2 → 2天前. From 604800 (7 days) on, a date is
            // shown instead.
            return diff / (24 * 60 * 60) + "天前";
        }
        // Compares the years as text in the default time zone. A date in the current year leaves
        // the year out.
        if (formatTime(secs * 1000, "yyyy").equals(formatTime(now * 1000, "yyyy"))) {
            return formatTime(secs * 1000, "MM月dd日");
        }
        return formatTime(secs * 1000, "yyyy年MM月dd日");
    }

    public static String formatTimeAgo(long secs) {
        return formatTime(secs);
    }

    /**
     * secs in seconds; the day comes first and is separated from the month by a space, e.g. "05 3月".
     */
    public static String formatDateTime(long secs) {
        return formatTime(secs * 1000, "dd M月");
    }

    public static Long toLongObject(long value) {
        return Long.valueOf(value);
    }

    // ---------------------------------------------------------------- images

    public static void loadImage(String url, ImageView imageView) {
        // Glide.with(imageView) ties the request to the view, so a new load into the same view
        // replaces the earlier one.
        Glide.with(imageView).load(url).into(imageView);
    }

    public static void loadAvatar(String url, ImageView imageView) {
        Glide.with(imageView).load(url).circleCrop().into(imageView);
    }

    /**
     * Opens the one-image viewer.
     */
    public static void previewImage(String url) {
        // Uses whichever activity ActivityHolder currently holds; with none, the call does
        // nothing.
        ContainerActivity activity = ActivityHolder.getInstance().getActivity();
        if (activity == null) {
            return;
        }
        List<String> urls = new ArrayList<>();
        urls.add(url);
        activity.showPhoto(new ImageUploadManager.UploadBatch(0, urls, true));
    }

    public static void showImagePreview(String url) {
        previewImage(url);
    }

    public static void openProfile(String url) {
        previewImage(url);
    }

    /**
     * An image list is entries joined with '|'. An entry is "url" or "url,width,height"; width
     * and height default to 1.
     */
    public static List<SegmentInfo> parseSegments(String imageList) {
        List<SegmentInfo> list = new ArrayList<>();
        // null or "" gives an empty list rather than null.
        if (imageList == null || imageList.length() == 0) {
            return list;
        }
        // The bar is escaped because split takes a regular expression, and a bare | would match
        // the empty string and split between every character.
        String[] entries = imageList.split("\\|");
        for (String entry : entries) {
            // Empty entries, as in "a||b", are skipped. split already drops trailing empty
            // entries.
            if (entry.length() == 0) {
                continue;
            }
            String url = entry;
            int width = 1;
            int height = 1;
            String[] parts = entry.split(",");
            // Only exactly three comma parts are read as url, width and height. Any other count
            // keeps the whole entry as the url, with size 1×1.
            if (parts.length == 3) {
                try {
                    width = Integer.parseInt(parts[1].trim());
                    height = Integer.parseInt(parts[2].trim());
                    // url is taken only after both numbers parse, so a bad number keeps the whole
                    // entry as the url. Example: "a.jpg,640,480" → a.jpg at 640×480; "a.jpg,x,480"
                    // → url "a.jpg,x,480" at 1×1.
                    url = parts[0];
                } catch (NumberFormatException e) {
                    width = 1;
                    height = 1;
                }
                // A zero or negative size falls back to 1×1 but keeps the split url, e.g.
                // "a.jpg,0,480" → a.jpg at 1×1.
                if (width <= 0 || height <= 0) {
                    width = 1;
                    height = 1;
                }
            }
            // The index is the current list size, so skipped empty entries leave no gaps: "a||b"
            // gives indexes 0 and 1.
            list.add(new SegmentInfo(list.size(), url, width, height));
        }
        return list;
    }

    public static List<SegmentInfo> parsePictures(String imageList) {
        return parseSegments(imageList);
    }

    /**
     * Returns whether there is at least one image.
     */
    public static boolean loadFoundImages(String imageList, FoundImagesLayout layout) {
        List<SegmentInfo> list = parseSegments(imageList);
        layout.setImageUrls(list);
        // The layout is given the list even when it is empty; the result only reports whether the
        // list had entries.
        return list.size() > 0;
    }

    public static boolean bindImages(String imageList, FoundImagesLayout layout) {
        return loadFoundImages(imageList, layout);
    }

    public static boolean loadOptionalImage(String imageList, FoundImagesLayout layout) {
        return loadFoundImages(imageList, layout);
    }

    // ---------------------------------------------------------------- misc

    /**
     * Double-tap guard: false for a second click within CLICK_INTERVAL ms.
     */
    public static boolean canClick() {
        long now = System.currentTimeMillis();
        // Example: clicks at 1000, 1300 and 1600 ms are allowed, blocked (300 < 500) and allowed
        // (600 ms after the last allowed click).
        if (now - lastClickTime < CLICK_INTERVAL) {
            return false;
        }
        // Updated only for allowed clicks, so the interval counts from the last accepted click,
        // not from the last tap.
        lastClickTime = now;
        return true;
    }

    /**
     * True when a user is signed in and is not a guest.
     */
    public static boolean isLoggedIn() {
        UserInfo user = UserSession.getInstance().getCurrentUser();
        // A guest session counts as not logged in.
        return user != null && !user.isGuest();
    }

    public static void onMoreClick() {
    }

    public static void openFile(Context context, String path) {
        File file = new File(path);
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
        if (mimeType == null) {
            mimeType = "*/*";
        }
        viewFile(context, file, mimeType);
    }

    public static void installApk(Context context, String path) {
        viewFile(context, new File(path), "application/vnd.android.package-archive");
    }

    // Authority <package>.fileprovider, declared in the manifest
    private static void viewFile(Context context, File file, String mimeType) {
        // A content URI from FileProvider is used instead of a file URI, which newer Android
        // versions refuse to hand to other apps. The authority must match the provider in the
        // manifest.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        // The read grant lets the receiving app open the content URI. NEW_TASK is needed because
        // context may not be an Activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // If no app handles the type (ActivityNotFoundException), or the start fails in any
            // other way, a short toast is shown instead of a crash.
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            showToast("无法打开文件", false);
        }
    }
}
