/*
 * Routes a bridged uploadImage call to the media upload service and reports the outcome through an
 * IResultCallback. The path argument is parsed as a Uri and resolved by UriPathResolver to a local
 * path, which is sent as file_path with need_review set to "false". Service success and failure
 * become maps for onSuccess or onFailed, while a missing activity, a missing service or an unknown
 * method name is reported at once with a code and message.
 */
package app.optional.mediaupload;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.bytedance.ttgame.framework.module.spi.ModuleManager;
import com.bytedance.ttgame.module.mediaupload.api.ErrorResponse;
import com.bytedance.ttgame.module.mediaupload.api.IMediaUploadService;
import com.bytedance.ttgame.module.mediaupload.api.UploadImageResult;
import com.bytedance.ttgame.module.mediaupload.api.UploadImgCallback;
import com.bytedance.ttgame.sdk.module.bridge.IResultCallback;

import app.main.ModuleInitializer;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UploadImageModule extends ModuleInitializer {
    @NotNull
    @Override
    public String getName() {
        return "UploadImageModule";
    }

    @Override
    public void handleMethod(@NotNull String method, @NotNull HashMap arguments, @NotNull IResultCallback callback) {
        switch (method) {
            case "uploadImage":
                // The activity is checked before anything else because path resolution and the
                // upload call both use it.
                if (getCurrentActivity() != null) {
                    IMediaUploadService mediaUploadService = ModuleManager.INSTANCE.getService(IMediaUploadService.class);
                    // Reported with the same -9999 code as a missing activity, told apart only by
                    // the message.
                    if (mediaUploadService == null) {
                        HashMap<String, Object> error = new HashMap<>();
                        error.put("code", -9999);
                        error.put("message", "mediaUploadService is null");
                        callback.onFailed(error);
                        return;
                    }

                    Map<String, String> params = new HashMap<>();
                    params.put("need_review", "false");

                    // The value is read with toString, so the argument may be any object whose
                    // text parses as a Uri.
                    String rawPath = arguments.get("path").toString();
                    Uri uri = Uri.parse(rawPath);
                    String path = UriPathResolver.INSTANCE.resolvePath(getCurrentActivity(), uri);
                    params.put("file_path", path);
                    mediaUploadService.uploadGameImage(getCurrentActivity(), params, new UploadImgCallback() {
                        @Override
                        public void onUploadSuccess(@NotNull UploadImageResult uploadImageResult, @Nullable String extra) {
                            HashMap<String, Object> result = new HashMap<>();
                            // Success map keys: code, path, url, uri and message, taken from the
                            // upload result.
                            result.put("code", uploadImageResult.getCode());
                            result.put("path", uploadImageResult.getImagePath());
                            result.put("url", uploadImageResult.getImageUrl());
                            result.put("uri", uploadImageResult.getStoreUri());
                            result.put("message", uploadImageResult.getMessage());
                            callback.onSuccess(result);
                        }

                        // Progress updates are dropped; the caller hears only the final result.
                        @Override
                        public void onUploading(long progress, @Nullable String extra) {
                        }

                        @Override
                        public void onUploadFailed(@NotNull ErrorResponse errorResponse, @Nullable String extra) {
                            // Failures carry only the service's code and message.
                            HashMap<String, Object> result = new HashMap<>();
                            result.put("code", errorResponse.getCode());
                            result.put("message", errorResponse.getMessage());
                            callback.onFailed(result);
                        }
                    });
                } else {
                    HashMap<String, Object> result = new HashMap<>();
                    result.put("code", -9999);
                    result.put("message", "activity is null");
                    callback.onFailed(result);
                }

                break;
            // Any other method name fails with -10001.
            default:
                HashMap<String, Object> result = new HashMap<>();
                result.put("code", -10001);
                result.put("message", "method not exist");
                callback.onFailed(result);
                break;
        }
    }

    /**
     * Returns false, so this module claims no activity result.
     */
    @Override
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
