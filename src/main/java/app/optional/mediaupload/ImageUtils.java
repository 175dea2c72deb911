/*
 * Static helpers that inspect a local image before upload: format from leading bytes, size in KB,
 * existence, aspect ratio and MIME type. readFileHeader turns the first three bytes into uppercase
 * hex, and getImageExtension matches that text against MAGIC_EXTENSIONS ignoring case. The header
 * holds six hex digits while keys hold four to twenty, so a match is a prefix in either direction,
 * not equality.
 */
package app.optional.mediaupload;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

public class ImageUtils {

  /**
   * 直接读取文件的头部，然后利用map集合匹对扩展名
   */
  private static HashMap<String, String> MAGIC_EXTENSIONS = new HashMap<String, String>();

  /**
   * 初始化集合的键值对，键就是各种扩展名的文件头
   */
  static {
    MAGIC_EXTENSIONS.put("ffd8ffe000104a464946", "jpg");
    MAGIC_EXTENSIONS.put("89504e470d0a1a0a0000", "png");
    MAGIC_EXTENSIONS.put("52494646", "webp");
    MAGIC_EXTENSIONS.put("49492a00227105008037", "tif");
    MAGIC_EXTENSIONS.put("424d228c010000000000", "bmp");
    MAGIC_EXTENSIONS.put("424d8240090000000000", "bmp");
    MAGIC_EXTENSIONS.put("424d8e1b030000000000", "bmp");
    // Every key starting with 424d maps to bmp, so whichever of them HashMap iteration reaches
    // first, the answer is the same.
    MAGIC_EXTENSIONS.put("424d", "bmp");
  }

  /**
   * 读取文件前3个字节获得后缀
   *
   * @param filePath 文件的绝对路径
   * @return 文件的后缀名称
   */
  public static String getImageExtension(String filePath) {
    String extension = "";
    String fileHead = readFileHeader(filePath);
    // 先全部转小写，统一比对
    for (String magic : MAGIC_EXTENSIONS.keySet()) {
      // An empty header, for example after a read error, matches no entry.
      if (!fileHead.isEmpty() && (magic.toLowerCase().startsWith(fileHead.toLowerCase()) || fileHead.toLowerCase().startsWith(magic.toLowerCase()))) {
        extension = MAGIC_EXTENSIONS.get(magic);
        break;
      }
    }
    return TextUtils.isEmpty(extension) ? "" : extension;
  }

  /**
   * 读取文件的头部，作为文件扩展名的键
   */
  public static String readFileHeader(String filePath) {
    FileInputStream is = null;
    // Stays empty when the file cannot be opened or read, which getImageExtension treats as no
    // match.
    String value = "";
    try {
      is = new FileInputStream(filePath);
      // If the file holds fewer than three bytes, the unread slots stay 0 and appear as 00 in the
      // hex.
      byte[] headers = new byte[3];
      is.read(headers, 0, headers.length);
      value = bytesToHex(headers);
    } catch (Exception e) {
    } finally {
      if (null != is) {
        try {
          is.close();
        } catch (IOException e) {
        }
      }
    }
    return value;
  }

  private static String bytesToHex(byte[] src) {
    StringBuilder stringBuilder = new StringBuilder();
    if (src == null || src.length <= 0) {
      return null;
    }
    for (int i = 0; i < src.length; i++) {
      // Masking turns the signed byte into 0 to 255, e.g. -1 becomes 255 and then FF; a value
      // below 16 such as 8 is padded to 08.
      int v = src[i] & 0xFF;
      String hv = Integer.toHexString(v).toUpperCase();
      if (hv.length() < 2) {
        stringBuilder.append(0);
      }
      stringBuilder.append(hv);
    }
    return stringBuilder.toString();
  }

  /**
   * 获取文件大小
   *
   * @param file 文件
   * @return 文件大小（KB）
   */
  public static long getFileSizeKb(File file) throws IOException {
    try (FileInputStream stream = new FileInputStream(file)) {
      // Integer division truncates, so a 1023-byte file reports 0 KB.
      return stream.getChannel().size() / 1024;
    }
  }

  /**
   * 判断文件是否存在
   *
   * @param filePath 文件路径
   * @return 是否存在
   */
  public static boolean fileExists(String filePath) {
    try {
      File file = new File(filePath);
      if (file.exists()) {
        return true;
      }
    } catch (Exception e) {
      return false;
    }
    return false;
  }

  /**
   * 获取纵横比
   *
   * @param imagePath 图片路径
   * @return 纵横比
   */
  public static double getImageAspectRatio(String imagePath) {
    BitmapFactory.Options options = new BitmapFactory.Options();

    // Only the bounds are read, so no pixels are allocated.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(imagePath, options);

    int width = options.outHeight;
    int height = options.outWidth;
    // A zero side yields Double.MAX_VALUE; otherwise the larger side is divided by the smaller, so
    // 1080 by 1920 gives about 1.78 whichever variable holds which side.
    if (width == 0 || height == 0) {
      return Double.MAX_VALUE;
    } else if (width >= height) {
      return width * 1.0 / height;
    } else {
      return height * 1.0 / width;
    }
  }


  /**
   * 获取图片的Mime Type
   *
   * @param context  上下文
   * @param imageUri 图片的uri
   * @return 图片的格式
   */
  public static String getMimeType(Context context, Uri imageUri) {
    String mimeType = "image/*";
    if (imageUri == null) {
      return mimeType;
    }
    String scheme = imageUri.getScheme();
    if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
      ContentResolver cr = context.getContentResolver();
      mimeType = cr.getType(imageUri);
    } else {
      String fileExtension = MimeTypeMap.getFileExtensionFromUrl(imageUri.toString());
      mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
          fileExtension.toLowerCase());
    }
    return mimeType;
  }
}
