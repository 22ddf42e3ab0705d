/*
 * Resolves an avatar reference into a file path, a file name and an existence flag, all fixed at
 * construction. A reference starting with "/" is used as an absolute path. Any other non-empty
 * reference is treated as a file name inside a per-user avatar folder under the app's files
 * directory.
 */
package com.sydezo.uya.capacitor.uprtc.plugin.model;

import android.content.Context;

import com.sydezo.uya.capacitor.common.utils.FileUtils;

import app.call2.AvatarLoader;

import java.util.Objects;

public class AvatarFile {
    private final String path;
    private final boolean exists;
    private final String fileName;

    /**
     * A null or empty uri gives an empty path and name, with exists false. Existence is checked
     * once here and never refreshed afterwards.
     */
    public AvatarFile(Context context, String uri) {
        String userId = AvatarLoader.userId;
        if (uri == null || uri.isEmpty()) {
            exists = false;
            fileName = "";
            path = "";
        } else {
            if (uri.startsWith("/")) {
                path = uri;
                exists = FileUtils.isFileExist(uri);
                // For "/a/b/x.png" this gives "x.png"; a uri ending in "/" gives an empty name.
                fileName = uri.substring(uri.lastIndexOf("/") + 1);

            } else {
                fileName = uri;
                String fileDir = context.getFilesDir().getAbsolutePath();
                String filePath;
                // This check avoids a double slash. For example, dir "/data/files" and uri "x.png"
                // give "/data/files/" + userId + "/avatar/x.png".
                if (fileDir.endsWith("/")) {
                    filePath = fileDir + userId + "/avatar/" + uri;
                } else {
                    filePath = fileDir + "/" + userId + "/avatar/" + uri;
                }
                path = filePath;
                this.exists = FileUtils.isFileExist(path);
            }
        }
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    /**
     * True only for a null or empty uri, since both other branches always build a non-empty path.
     */
    public boolean isEmpty() {
        return Objects.equals(path, "");
    }

    public boolean isExists() {
        return exists;
    }
}
