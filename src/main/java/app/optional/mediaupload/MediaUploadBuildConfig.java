/*
 * Holds fixed build constants for the media upload module: debugging off, a release build of the
 * i18n flavor, and its application id and version identifiers.
 */
package app.optional.mediaupload;

public final class MediaUploadBuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bytedance.ttgame.module.mediaupload";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "i18n";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "2.9.0-alpha2";
  public static final String LIBRARY_VERSION_NAME = "2.9.0-alpha2";
}
