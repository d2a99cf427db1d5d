/*
 * Static helpers that turn strings, JSON, bitmaps, primitives and streams into byte arrays, and
 * attach them to a RequestInfo as its body along with a matching Content-Type header. Each
 * AbsRequest overload forwards to the RequestInfo overload through getRequestInfo(), and the
 * shorter overloads fill in PNG format and quality 100. Other helpers add an Accept-Encoding
 * header or copy a stream in 4096-byte chunks.
 */
package com.arellomobile.android.anlibsupport.network;

import android.graphics.Bitmap;

import com.arellomobile.android.anlibsupport.logger.SysLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestUtils {
  private final static int DEFAULT_BUFFER_SIZE = 4096;

  public static void apply(final RequestInfo requestInfo, final MultipartBuilder builder) {
    builder.apply(requestInfo);
  }

  public static void apply(final AbsRequest<?> request, final MultipartBuilder builder) {
    builder.apply(request);
  }

  public static byte[] convert(final String string) {
    // getBytes() uses the platform default charset, which is UTF-8 on Android and matches the
    // charset named in the header.
    return string.getBytes();
  }

  public static void apply(final RequestInfo requestInfo, final String string) {
    requestInfo.addHeader("Content-Type", "text/plain; charset=utf-8");
    requestInfo.setData(convert(string));
  }

  public static void apply(final AbsRequest<?> request, final String string) {
    apply(request.getRequestInfo(), string);
  }

  public static byte[] convert(final JSONObject json) {
    return json.toString().getBytes();
  }

  public static void apply(final RequestInfo requestInfo, final JSONObject json) {
    requestInfo.addHeader("Content-Type", "application/json; charset=utf-8");
    requestInfo.setData(convert(json));
  }

  public static void apply(final AbsRequest<?> request, final JSONObject json) {
    apply(request.getRequestInfo(), json);
  }

  public static byte[] convert(final JSONArray json) {
    return json.toString().getBytes();
  }

  public static void apply(final RequestInfo requestInfo, final JSONArray json) {
    requestInfo.addHeader("Content-Type", "application/json; charset=utf-8");
    requestInfo.setData(convert(json));
  }

  public static void apply(final AbsRequest<?> request, final JSONArray json) {
    apply(request.getRequestInfo(), json);
  }

  public static byte[] convert(final Bitmap image, final Bitmap.CompressFormat format, final int quality) {
    ByteArrayOutputStream bos = null;

    try {
      bos = new ByteArrayOutputStream();
      // Quality runs from 0 to 100; PNG is lossless and ignores it.
      image.compress(format, quality, bos);

      return bos.toByteArray();
    } finally {
      // Closing a ByteArrayOutputStream has no effect, so the ignored IOException cannot change
      // the result.
      if (bos != null) {
        try {
          bos.close();
        } catch (final IOException e) {
        }
      }
    }
  }

  public static byte[] convert(final Bitmap image, final Bitmap.CompressFormat format) {
    return convert(image, format, 100);
  }

  public static byte[] convert(final Bitmap image) {
    return convert(image, Bitmap.CompressFormat.PNG, 100);
  }


  public static void apply(final RequestInfo requestInfo, final Bitmap image, final Bitmap.CompressFormat format, final int quality) {
    // Formats other than JPEG, PNG and WEBP give a null content type, after an error is logged.
    final String contentType = contentTypeForImage(format);

    requestInfo.addHeader("Content-Type", contentType);
    requestInfo.setData(convert(image, format, quality));
  }

  public static void apply(final AbsRequest<?> request, final Bitmap image, final Bitmap.CompressFormat format,
                           final int quality) {
    apply(request.getRequestInfo(), image, format, quality);
  }

  public static void apply(final RequestInfo requestInfo, final Bitmap image, final Bitmap.CompressFormat format) {
    apply(requestInfo, image, format, 100);
  }

  public static void apply(final AbsRequest<?> request, final Bitmap image, final Bitmap.CompressFormat format) {
    apply(request.getRequestInfo(), image, format);
  }

  public static void apply(final RequestInfo requestInfo, final Bitmap image) {
    apply(requestInfo, image, Bitmap.CompressFormat.PNG, 100);
  }

  public static void apply(final AbsRequest<?> request, final Bitmap image) {
    apply(request.getRequestInfo(), image);
  }

  private static String contentTypeForImage(final Bitmap.CompressFormat format) {
    final String contentType;
    switch (format) {
      case JPEG:
        contentType = "image/jpeg; charset=utf-8";
        break;
      case PNG:
        contentType = "image/png; charset=utf-8";
        break;
      case WEBP:
        contentType = "image/webp; charset=utf-8";
        break;
      default:
        contentType = null;
        SysLog.ef("Network", "Unknown image compress format: " + format.name());
        break;
    }
    return contentType;
  }

  public static void acceptEncoding(final AbsRequest<?> request, final String enconding) {
    acceptEncoding(request.getRequestInfo(), enconding);
  }

  public static void acceptEncoding(final RequestInfo requestInfo, final String enconding) {
    // The encoding goes into the header as given, for example "gzip".
    requestInfo.addHeader("Accept-Encoding", enconding);
  }

  public static void acceptGzip(final RequestInfo requestInfo) {
    acceptEncoding(requestInfo, "gzip");
  }

  public static void acceptGzip(final AbsRequest<?> request) {
    acceptEncoding(request, "gzip");
  }

  public static byte[] convert(long data) {
    final byte[] b = new byte[8];
    // Fills from the last index, lowest byte first, giving big-endian order: 0x0102 becomes
    // {0,0,0,0,0,0,1,2}. The shift keeps the sign, so -1 gives eight 0xFF bytes.
    for (int i = 7; i >= 0; --i) {
      b[i] = (byte) (data & 0xFF);
      data >>= 8;
    }
    return b;
  }

  public static byte[] convert(final int data) {
    // Big-endian as well; each cast keeps the low 8 bits of its shift, so 258 becomes {0,0,1,2}.
    return new byte[]{(byte) (data >> 24), (byte) (data >> 16), (byte) (data >> 8), (byte) data};
  }

  public static byte[] convert(final boolean data) {
    // One byte: 1 for true, 0 for false.
    return new byte[]{(byte) (data ? 1 : 0)};
  }

  /**
   * Reads to the end of the stream without closing it; the whole content is held in memory.
   */
  public static byte[] convert(final InputStream inputStream) throws IOException {
    final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    copy(inputStream, buf);
    return buf.toByteArray();
  }

  public static int copy(final InputStream input, final OutputStream output) throws IOException {
    long count = copyLarge(input, output);
    // Counts above Integer.MAX_VALUE, such as a 3 GB stream, give -1 even though every byte was
    // copied.
    if (count > Integer.MAX_VALUE) {
      return -1;
    }
    return (int) count;
  }

  public static long copyLarge(final InputStream input, final OutputStream output) throws IOException {
    byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
    long count = 0;
    int n;
    // The count adds whatever each read returns, so short reads are counted correctly: a
    // 10000-byte stream read in full chunks gives 4096, 4096 and 1808. Neither stream is closed or
    // flushed.
    while (-1 != (n = input.read(buffer))) {
      output.write(buffer, 0, n);
      count += n;
    }
    return count;
  }
}
