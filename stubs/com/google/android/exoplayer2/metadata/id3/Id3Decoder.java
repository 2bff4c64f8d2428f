// Stand-in for ExoPlayer 2's metadata.id3.Id3Decoder, written for this project: decodes the text
// and picture frames of ID3v2.3/2.4 tags, which is all the callers read.
package com.google.android.exoplayer2.metadata.id3;

import com.google.android.exoplayer2.metadata.Metadata;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Id3Decoder {
  /** Length of an ID3v2 tag header. */
  public static final int ID3_HEADER_LENGTH = 10;

  private Id3Decoder() {}

  /** Size of the tag body that follows {@code header}, or -1 if it is no ID3v2 header. */
  public static int tagBodySize(byte[] header) {
    if (header.length < ID3_HEADER_LENGTH || header[0] != 'I' || header[1] != 'D'
        || header[2] != '3') {
      return -1;
    }
    return synchsafe(header, 6);
  }

  /** Decodes the frames of a tag; null if it holds none this decoder knows. */
  public static Metadata decode(byte[] header, byte[] body) {
    int version = header[3];
    if (version != 3 && version != 4) {
      return null;
    }
    int pos = 0;
    if ((header[5] & 0x40) != 0 && body.length >= 4) { // extended header
      pos = version == 4 ? synchsafe(body, 0) : 4 + int32(body, 0);
    }
    List<Metadata.Entry> entries = new ArrayList<>();
    while (pos + 10 <= body.length && body[pos] != 0) {
      String id = new String(body, pos, 4, StandardCharsets.ISO_8859_1);
      int size = version == 4 ? synchsafe(body, pos + 4) : int32(body, pos + 4);
      int start = pos + 10;
      if (size <= 0 || start + size > body.length) {
        break;
      }
      if (id.startsWith("T") && !id.equals("TXXX")) {
        entries.add(new TextInformationFrame(id, text(body, start + 1, start + size, body[start])));
      } else if (id.equals("APIC")) {
        int encoding = body[start];
        int mimeEnd = indexOfZero(body, start + 1, start + size, 0);
        String mime = new String(body, start + 1, mimeEnd - start - 1, StandardCharsets.ISO_8859_1);
        int descriptionEnd = indexOfZero(body, mimeEnd + 2, start + size, encoding);
        int dataStart = Math.min(descriptionEnd + terminatorLength(encoding), start + size);
        byte[] data = new byte[start + size - dataStart];
        System.arraycopy(body, dataStart, data, 0, data.length);
        entries.add(new ApicFrame(mime, data));
      }
      pos = start + size;
    }
    return entries.isEmpty() ? null : new Metadata(entries);
  }

  private static String text(byte[] data, int from, int to, int encoding) {
    int end = indexOfZero(data, from, to, encoding);
    return new String(data, from, Math.max(0, end - from), charset(encoding));
  }

  private static Charset charset(int encoding) {
    switch (encoding) {
      case 1: return StandardCharsets.UTF_16;
      case 2: return StandardCharsets.UTF_16BE;
      case 3: return StandardCharsets.UTF_8;
      default: return StandardCharsets.ISO_8859_1;
    }
  }

  private static int terminatorLength(int encoding) {
    return encoding == 1 || encoding == 2 ? 2 : 1;
  }

  /** Index of the string terminator for {@code encoding} in [from, to), or {@code to}. */
  private static int indexOfZero(byte[] data, int from, int to, int encoding) {
    int step = terminatorLength(encoding);
    for (int i = from; i + step <= to; i += step) {
      if (data[i] == 0 && (step == 1 || data[i + 1] == 0)) {
        return i;
      }
    }
    return to;
  }

  private static int synchsafe(byte[] b, int at) {
    return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7
        | (b[at + 3] & 0x7f);
  }

  private static int int32(byte[] b, int at) {
    return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8
        | (b[at + 3] & 0xff);
  }
}
