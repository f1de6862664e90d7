/*
 * Decodes a fixed 64-byte upload statistics record into an UploadStats in the same way ModemInfo
 * decodes its record: fields are read in StatsField order, decoded and stored through private
 * setters. The two-byte status becomes a StatusCode through StatusCode.fromCode, and only the
 * status and the time have getters.
 */
package app.device;

import codec.ByteCodec;
import util.Converter;
import java.io.Serializable;
import java.nio.ByteBuffer;

public class UploadStats implements Serializable {

  private long unixtime;
  private StatusCode status;
  private long sessionId;
  private long duration;
  private long byteCount;
  private long numPktsToSend;
  private long numPktsSend;
  private long numPktsLost;

  /**
   * 4 + 2 + 2 bytes, six 4-byte counters and 32 reserved bytes add up to 64.
   */
  public static final int SIZE = StatsField.totalSize();

  public static UploadStats fromBytes(byte[] bytes) {
    return UploadStats.fromBuffer(ByteBuffer.wrap(bytes));
  }

  /**
   * Consumes SIZE bytes from the current position, and ByteBuffer.get throws
   * BufferUnderflowException if fewer remain. A null array passed to fromBytes throws in
   * ByteBuffer.wrap instead of returning null.
   */
  public static UploadStats fromBuffer(ByteBuffer statsBuffer) {
    if (statsBuffer == null) {
      return null;
    }

    UploadStats uploadStats = new UploadStats();
    for (StatsField field : StatsField.values()) {
      byte[] fieldBytes = new byte[field.getSize()];
      statsBuffer.get(fieldBytes);
      Serializable decodedPayload = null;
      if (field.decoder != null) {
        decodedPayload = (Serializable) field.decoder.convert(fieldBytes);
      }
      switch (field) {
        // The field keeps the name unixtime, but getUnixtime returns milliseconds.
        case unixtime:
          // convert from Unix Seconds to Java Millisecond quantities
          uploadStats.setUnixtime(
              decodedPayload != null ? 1000 * (long) (Integer) decodedPayload : 0);
          break;
        case ul_status:
          // A null decode stores a null status, while an unknown code becomes
          // SWAN2_STATUSCODE_UNDEFINED.
          uploadStats.setStatus(
              decodedPayload != null ? StatusCode.fromCode((Integer) decodedPayload) : null);
          break;
        case sessionId:
          // The Integer widens to long with its sign, so a decoded -1 is stored as -1, not
          // 4294967295.
          uploadStats.setSessionId(decodedPayload != null ? (Integer) decodedPayload : 0);
          break;
        case duration:
          uploadStats.setDuration(decodedPayload != null ? (Integer) decodedPayload : 0);
          break;
        case byteCount:
          uploadStats.setByteCount(decodedPayload != null ? (Integer) decodedPayload : 0);
          break;
        case numPktsToSend:
          uploadStats.setNumPktsToSend(
              decodedPayload != null ? (Integer) decodedPayload : 0);
          break;
        case numPktsSend:
          uploadStats.setNumPktsSend(decodedPayload != null ? (Integer) decodedPayload : 0);
          break;
        case numPktsLost:
          uploadStats.setNumPktsLost(decodedPayload != null ? (Integer) decodedPayload : 0);
          break;
      }
    }

    return uploadStats;
  }

  private void setDuration(long duration) {
    this.duration = duration;
  }

  private void setNumPktsLost(long numPktsLost) {
    this.numPktsLost = numPktsLost;
  }

  private void setNumPktsSend(long numPktsSend) {
    this.numPktsSend = numPktsSend;
  }

  private void setNumPktsToSend(long numPktsToSend) {
    this.numPktsToSend = numPktsToSend;
  }

  private void setSessionId(long sessionId) {
    this.sessionId = sessionId;
  }

  private void setByteCount(long byteCount) {
    this.byteCount = byteCount;
  }

  private void setStatus(StatusCode status) {
    this.status = status;
  }

  private void setUnixtime(long unixtime) {
    this.unixtime = unixtime;
  }

  public StatusCode getStatus() {
    return status;
  }

  public long getUnixtime() {
    return unixtime;
  }

  /**
   * Declaration order is the read order; the 2-byte padding after ul_status puts sessionId at
   * offset 8.
   */
  private enum StatsField {

    unixtime(4, (given) -> {
      byte[] buffer = (byte[]) given;
      return ByteCodec.decodeInt(buffer);
    }),
    ul_status(2, (given) -> {
      byte[] buffer = (byte[]) given;
      return ByteCodec.decodeInt(buffer);
    }),
    padding(2, null),
    sessionId(4, (given) -> {
      byte[] buffer = (byte[]) given;
      return ByteCodec.decodeInt(buffer);
    }),
    duration(4, (given) -> {
      byte[] buffer = (byte[]) given;
      return ByteCodec.decodeInt(buffer);
    }),
    byteCount(4, (given) -> {
      byte[] buffer = (byte[]) given;
      return ByteCodec.decodeInt(buffer);
    }),
    numPktsToSend(4, (given) -> {
      byte[] buffer = (byte[]) given;
      return ByteCodec.decodeInt(buffer);
    }),
    numPktsSend(4, (given) -> {
      byte[] buffer = (byte[]) given;
      return ByteCodec.decodeInt(buffer);
    }),
    numPktsLost(4, (given) -> {
      byte[] buffer = (byte[]) given;
      return ByteCodec.decodeInt(buffer);
    }),
    /**
     * The trailing 32 bytes are read and ignored but still count toward SIZE.
     */
    reserved(32, null);

    private final int size;
    private final Converter decoder;

    StatsField(int size, Converter decoder) {
      this.size = size;
      this.decoder = decoder;
    }

    public static int totalSize() {
      int total = 0;
      for (StatsField field : StatsField.values()) {
        total += field.getSize();
      }
      return total;
    }

    public int getSize() {
      return size;
    }
  }
}
