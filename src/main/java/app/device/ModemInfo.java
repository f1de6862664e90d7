/*
 * Decodes a fixed 144-byte modem status record into a ModemInfo. fromBytes wraps an array and
 * hands it to fromBuffer. fromBuffer walks the ModemInfoField constants in declaration order,
 * copies each field's bytes, runs that field's decoder and passes the result to the matching
 * private setter. Padding and reserved bytes are read and dropped so that later fields keep their
 * offsets. Only the coverage level, connection quality and timestamp have public getters, and
 * ConnectionQuality turns the one-byte signal code into a message id.
 */
package app.device;

import codec.ByteCodec;
import util.Converter;
import app.messages.SelfTestMessages;
import java.io.Serializable;
import java.net.URI;
import java.nio.ByteBuffer;

public class ModemInfo implements Serializable {

  private String imei = "";
  private String imsi = "";
  private String iccid = "";
  private int operator;
  private int cellId;
  private int band;
  private int ecl;
  private URI ipAddr = URI.create("");
  private String modeRevision = "";
  /**
   * Starts as NO_CONNECTION, but fromBuffer always overwrites it, with null when the decoded value
   * is null, so getConnectionQuality can return null.
   */
  private ConnectionQuality signalStrength = ConnectionQuality.NO_CONNECTION;
  /**
   * rsrp, rsrq and rssi stay null until fromBuffer sets them; a null decode is stored as an empty
   * string instead.
   */
  private String rsrp;
  private String rsrq;
  private String rssi;
  private long timestampMillis;

  /**
   * Sum of all field sizes, 144 bytes; fromBuffer needs at least this many bytes remaining.
   */
  public static final int SIZE = ModemInfoField.totalSize();

  /**
   * A null array never reaches fromBuffer's null check, because ByteBuffer.wrap throws
   * NullPointerException first.
   */
  public static ModemInfo fromBytes(byte[] bytes) {
    return ModemInfo.fromBuffer(ByteBuffer.wrap(bytes));
  }

  /**
   * Reads exactly SIZE bytes from the buffer's current position and leaves the position 144 bytes
   * further on, so records packed back to back can be read by repeated calls. ByteBuffer.get
   * throws BufferUnderflowException if a field needs more bytes than remain.
   */
  public static ModemInfo fromBuffer(ByteBuffer buffer) {
    if (buffer == null) {
      return null;
    }

    ModemInfo modemInfo = new ModemInfo();
    for (ModemInfoField field : ModemInfoField.values()) {
      // Only the sizes fix each field's offset; for example operator starts at 60, after 4 + 16 +
      // 16 + 21 + 3 bytes.
      byte[] fieldBytes = new byte[field.getSize()];
      buffer.get(fieldBytes);
      Serializable decodedPayload = null;
      // Padding and reserved fields have no decoder, so their payload stays null and no switch
      // case handles them.
      if (field.decoder != null) {
        decodedPayload = (Serializable) field.decoder.convert(fieldBytes);
      }

      switch (field) {
        case unixtime:
          // convert from Unix Seconds to Java Millisecond quantities
          long millis = 0;
          if (decodedPayload != null) {
            // The long cast comes before the multiplication, so 3,000,000 seconds gives
            // 3,000,000,000 ms without passing int's limit of 2,147,483,647.
            millis = 1000 * (long) (Integer) decodedPayload;
          }
          modemInfo.setTimestampMillis(millis);
          break;
        case imei:
          // String fields store whatever decodeString returns, null included, in place of the
          // empty-string defaults.
          modemInfo.setImei((String) decodedPayload);
          break;
        case imsi:
          modemInfo.setImsi((String) decodedPayload);
          break;
        case iccid:
          modemInfo.setIccid((String) decodedPayload);
          break;
        case operator:
          // For the integer fields a null decode falls back to 0.
          modemInfo.setOperator(decodedPayload != null ? (Integer) decodedPayload : 0);
          break;
        case cellId:
          modemInfo.setCellId(decodedPayload != null ? (Integer) decodedPayload : 0);
          break;
        case band:
          modemInfo.setBand(decodedPayload != null ? (Integer) decodedPayload : 0);
          break;
        case ecl:
          modemInfo.setEcl(decodedPayload != null ? (Integer) decodedPayload : 0);
          break;
        case ipAddr:
          // On a null decode, or on a string that URI.create rejects, ipAddr keeps its initial
          // empty URI; the exception is printed, not rethrown, so the following fields are still
          // read.
          if (decodedPayload != null) {
            try {
              modemInfo.setIpAddr(URI.create((String) decodedPayload));
            } catch (NullPointerException | IllegalArgumentException exception) {
              exception.printStackTrace();
            }
          }
          break;
        case modeRevision:
          modemInfo.setModeRevision((String) decodedPayload);
          break;
        // fromCode maps any code it does not list, such as 100, to NO_CONNECTION.
        case signalStrength:
          modemInfo.setSignalStrength(
              decodedPayload != null ? ConnectionQuality.fromCode((Integer) decodedPayload)
                  : null);
          break;
        case rsrp:
          modemInfo.setRsrp(decodedPayload != null ? (String) decodedPayload : "");
          break;
        case rsrq:
          modemInfo.setRsrq(decodedPayload != null ? (String) decodedPayload : "");
          break;
        case rssi:
          modemInfo.setRssi(decodedPayload != null ? (String) decodedPayload : "");
          break;
      }
    }

    return modemInfo;
  }

  private void setBand(int band) {
    this.band = band;
  }

  private void setCellId(int cellId) {
    this.cellId = cellId;
  }

  private void setEcl(int ecl) {
    this.ecl = ecl;
  }

  private void setIccid(String iccid) {
    this.iccid = iccid;
  }

  private void setImei(String imei) {
    this.imei = imei;
  }

  private void setImsi(String imsi) {
    this.imsi = imsi;
  }

  private void setIpAddr(URI ipAddr) {
    this.ipAddr = ipAddr;
  }

  private void setModeRevision(String modeRevision) {
    this.modeRevision = modeRevision;
  }

  private void setOperator(int operator) {
    this.operator = operator;
  }

  private void setRsrp(String rsrp) {
    this.rsrp = rsrp;
  }

  private void setRsrq(String rsrq) {
    this.rsrq = rsrq;
  }

  private void setRssi(String rssi) {
    this.rssi = rssi;
  }

  private void setSignalStrength(ConnectionQuality signalStrength) {
    this.signalStrength = signalStrength;
  }

  private void setTimestampMillis(long timestampMillis) {
    this.timestampMillis = timestampMillis;
  }

  public int getEcl() {
    return ecl;
  }

  public ConnectionQuality getConnectionQuality() {
    return signalStrength;
  }

  public long getTimestampMillis() {
    return timestampMillis;
  }

  /**
   * Declaration order is the byte order of the record: inserting, removing or resizing a constant
   * shifts every later field and changes SIZE.
   */
  private enum ModemInfoField {

    unixtime(4, (given) -> {
      byte[] buffer = (byte[]) given;
      return ByteCodec.decodeInt(buffer);
    }),
    imei(16, (given) -> {
      byte[] buffer = (byte[]) given;
      return ByteCodec.decodeString(buffer);
    }),
    imsi(16, (given) -> {
      byte[] buffer = (byte[]) given;
      return ByteCodec.decodeString(buffer);
    }),
    iccid(21, (given) -> {
      byte[] buffer = (byte[]) given;
      return ByteCodec.decodeString(buffer);
    }),
    /**
     * Three bytes after the 21-byte iccid move the offset from 57 to 60, a multiple of four, where
     * operator begins.
     */
    padding1(3, null),
    operator(4, (given) -> {
      byte[] buffer = (byte[]) given;
      return ByteCodec.decodeInt(buffer);
    }),
    cellId(4, (given) -> {
      byte[] buffer = (byte[]) given;
      return ByteCodec.decodeInt(buffer);
    }),
    band(1, (given) -> {
      byte[] buffer = (byte[]) given;
      return ByteCodec.decodeInt(buffer);
    }),
    ecl(1, (given) -> {
      byte[] buffer = (byte[]) given;
      return ByteCodec.decodeInt(buffer);
    }),
    ipAddr(16, (given) -> {
      byte[] buffer = (byte[]) given;
      return ByteCodec.decodeString(buffer);
    }),
    modeRevision(16, (given) -> {
      byte[] buffer = (byte[]) given;
      return ByteCodec.decodeString(buffer);
    }),
    signalStrength(1, (given) -> {
      byte[] buffer = (byte[]) given;
      return ByteCodec.decodeInt(buffer);
    }),
    /**
     * One byte after signalStrength at offset 102 puts rsrp at 104.
     */
    padding2(1, null),
    /**
     * The three signal readings are 2-byte values that decodeShortAsString turns into strings.
     */
    rsrp(2, (given) -> {
      byte[] buffer = (byte[]) given;
      return ByteCodec.decodeShortAsString(buffer);
    }),
    rsrq(2, (given) -> {
      byte[] buffer = (byte[]) given;
      return ByteCodec.decodeShortAsString(buffer);
    }),
    rssi(2, (given) -> {
      byte[] buffer = (byte[]) given;
      return ByteCodec.decodeShortAsString(buffer);
    }),
    padding3(2, null),
    /**
     * The trailing 32 bytes count toward SIZE and are consumed without being decoded.
     */
    reservedBytes(32, null);

    private final int size;
    private final Converter decoder;

    ModemInfoField(int size, Converter decoder) {
      this.size = size;
      this.decoder = decoder;
    }

    /**
     * Sums the sizes on every call; SIZE keeps the result once the class is initialized.
     */
    public static int totalSize() {
      int total = 0;
      for (ModemInfoField field : ModemInfoField.values()) {
        total += field.getSize();
      }
      return total;
    }

    public int getSize() {
      return size;
    }
  }

  /**
   * Maps the one-byte signal code either to a level (codes 0 to 3) or to a no-connection reason
   * (codes 240 to 248 and 255), each carrying a message id from SelfTestMessages.
   */
  public enum ConnectionQuality {
    NO_CONNECTION(SelfTestMessages.signalNoConnection, 0),
    WEAK(SelfTestMessages.signalWeak, 1),
    MEDIUM(SelfTestMessages.signalMedium, 2),
    STRONG(SelfTestMessages.signalStrong, 3),
    NO_CON_SIM_CARD(SelfTestMessages.signalNoConSimCard, 240),
    NO_CON_REGDENIED(SelfTestMessages.signalNoConRegDenied, 241),
    NO_CON_TIMEOUT(SelfTestMessages.signalNoConTimeout, 242),
    NO_CON_BATTERY(SelfTestMessages.signalNoConBattery, 243),
    NO_CON_ABORT(SelfTestMessages.signalNoConAbort, 244),
    NO_CON_BOOT(SelfTestMessages.signalNoConBoot, 245),
    NO_CON_IMEI(SelfTestMessages.signalNoConImei, 246),
    NO_CON_NORESPONSE(SelfTestMessages.signalNoConNoResponse, 247),
    NO_CON_MAX_RETRIES(SelfTestMessages.signalNoConMaxRetries, 248),
    NO_CON_UNDEFINED(SelfTestMessages.signalNoConUndefined, 255);

    final int messageId;
    final int code;

    ConnectionQuality(int messageId, int code) {
      this.messageId = messageId;
      this.code = code;
    }

    /**
     * Linear scan over values(); a code with no match, such as 4 or 250, returns NO_CONNECTION,
     * not NO_CON_UNDEFINED.
     */
    public static ConnectionQuality fromCode(int code) {
      for (ConnectionQuality quality : ConnectionQuality.values()) {
        if (quality.code == code) {
          return quality;
        }
      }
      return NO_CONNECTION;
    }
  }
}
