package com.sydezo.yoxin.mobile.start;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;

import static org.robolectric.util.reflector.Reflector.reflector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The parts of a device that Robolectric's own shadows leave out, for the start and the tests. */
public final class Device {
  private Device() {
  }

  /** Robolectric's getBitmap returns a blank 100x100 bitmap; this runs the platform's own (stream + BitmapFactory). */
  @Implements(MediaStore.Images.Media.class)
  public static class PlatformGetBitmap {
    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
      return reflector(Media.class).getBitmap(resolver, uri);
    }

    @ForType(MediaStore.Images.Media.class)
    interface Media {
      @Static
      @Direct
      Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException;
    }
  }

  /** A recorder whose camera and microphone fill the output file at the encoding bit rate while it records. */
  @Implements(MediaRecorder.class)
  public static class RecordingMediaRecorder extends ShadowMediaRecorder {
    private long startedAt;

    @Implementation
    @Override
    protected void start() {
      super.start();
      startedAt = SystemClock.elapsedRealtime();
    }

    @Implementation
    @Override
    protected void stop() {
      super.stop();
      try {
        Files.write(new File(getOutputPath()).toPath(),
            new byte[(int) ((SystemClock.elapsedRealtime() - startedAt) * (getVideoEncodingBitRate() / 8) / 1000)]);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }
}
