/*
 * Receives content shared from other apps and forwards it to the app's MainActivity. onCreate
 * chooses a message type from the MIME type and builds an intent with action "sysShareToSendMsg".
 * A single share adds either the text or one copied file; a multiple share adds the list of copied
 * files. Each file is copied into the external cache directory, and the forwarded model points at
 * that copy. The activity finishes right after starting MainActivity.
 */
package com.sydezo.uya.capacitor.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.sydezo.uya.capacitor.common.model.PickFileInfoModel;
import com.sydezo.uya.capacitor.common.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class SysShareToSendMsgActivity extends Activity {

    private static final String tag = SysShareToSendMsgActivity.class.toString();

    /**
     * Only the last path segment is kept, so "a/b/c.jpg" becomes "<cache>/c.jpg". String.valueOf
     * turns a null name into "null", and two files with the same name map to the same path.
     */
    private String getCacheTargetPath(String fileName) {
        String name = new File(String.valueOf(fileName)).getName();
        return getExternalCacheDir().getAbsolutePath() + "/" + name;
    }

    private void handleSendIntent(Intent intent, String type, Intent sendMsgIntent) {
        // Plain text goes under "sendText"; any other type is read as a single file from
        // EXTRA_STREAM.
        if ("text/plain".equals(type)) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT); // 获取文本

            sendMsgIntent.putExtra("sendText", text);
        } else {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM); // 获取uri
            // With no stream, MainActivity is still started, but only with the message type.
            if (uri == null) {
                return;
            }

            Log.d(tag, "shareFile " + uri.toString());
            PickFileInfoModel pickFileInfoModel = FileUtils.getFileInfo(this, uri);

            String targetPath = getCacheTargetPath(pickFileInfoModel.getFileName());
            try {
                FileUtils.copyFile(this, pickFileInfoModel.getPath(),
                        targetPath);
                pickFileInfoModel.setPath(targetPath);


                ArrayList<PickFileInfoModel> list = new ArrayList<>();
                list.add(pickFileInfoModel);
                sendMsgIntent.putParcelableArrayListExtra("sendFiles",
                        list);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void handleSendMultipleIntent(Intent intent, String type, Intent sendMsgIntent) {
        // A multiple share of plain text forwards no content; only file streams are handled.
        if (!"text/plain".equals(type)) {
            ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM); // 获取多个uri
            if (imageUris == null) {
                return;
            }

            ArrayList<PickFileInfoModel> list = new ArrayList<>();

            for (Uri uri : imageUris) {
                Log.d(tag, "shareFile " + uri.toString());
                PickFileInfoModel pickFileInfoModel = FileUtils.getFileInfo(this, uri);

                String targetPath = getCacheTargetPath(pickFileInfoModel.getFileName());
                try {
                    FileUtils.copyFile(this, pickFileInfoModel.getPath(),
                            targetPath);
                    pickFileInfoModel.setPath(targetPath);

                    list.add(pickFileInfoModel);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The list is added even when empty, for example when every copy failed.
            sendMsgIntent.putParcelableArrayListExtra("sendFiles",
                    list);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(tag, "onCreate");

        // 获取分享的内容
        Intent sysIntent = getIntent();

        String action = sysIntent.getAction();
        String type = sysIntent.getType();

        // Both action and type are needed to route the share; if either is missing, the activity
        // closes without opening MainActivity.
        if (action == null || type == null) {
            finish();
            return;
        }

        // 创建一个用于跳转的Intent
        Intent sendMsgIntent = new Intent();

        // The target is named by class string within this package, so MainActivity must sit
        // directly under the app's package name.
        sendMsgIntent.setClassName(getPackageName(), getPackageName() + ".MainActivity");

        // 默认为文件
        int msgType = 5;

        if ("text/plain".equals(type)) {
            // 文本
            msgType = 1;
        } else {
            if (type.startsWith("image")) {
                // 图片
                msgType = 2;
            }
        }

        sendMsgIntent.putExtra("messageType", msgType); // 消息类型
        sendMsgIntent.setAction("sysShareToSendMsg");

        // NEW_TASK plus SINGLE_TOP: if MainActivity is already on top, it receives this intent
        // through onNewIntent instead of a new instance being created.
        sendMsgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendMsgIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // 添加 FLAG_ACTIVITY_SINGLE_TOP 标志

        // Any other action still starts MainActivity, carrying only the message type.
        if (Intent.ACTION_SEND.equals(action) ) {
            handleSendIntent(sysIntent, type, sendMsgIntent);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            handleSendMultipleIntent(sysIntent, type, sendMsgIntent);
        }

        // 启动目标页面
        startActivity(sendMsgIntent);

        // 结束当前页面
        finish();

    }
}
