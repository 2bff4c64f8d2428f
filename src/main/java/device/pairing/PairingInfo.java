/*
 * Defines an immutable three-field protobuf message (a key identifier string, a reader identifier
 * string and a pairing state enum number), along with its mutable builder and its parser. Bytes
 * come in through the static parseFrom methods, which hand them to PARSER. PARSER runs the private
 * parsing constructor, which reads tags into the fields and keeps any it does not recognize.
 * writeTo and getSerializedSize turn the fields back into bytes, skipping any field left at its
 * default. Values are set on PairingInfoBuilder and frozen by build or buildPartial. Both classes
 * share the descriptor and accessor table held in PairingProto.
 */
package device.pairing;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * After construction an instance changes only through the lazy String/ByteString caching and the
 * memoized size and hash. Equality and hashing cover the three fields plus any retained unknown
 * fields.
 */
public final class PairingInfo extends
    GeneratedMessageV3 implements
    MessageOrBuilder {
private static final long serialVersionUID = 0L;
  // Use PairingInfo.newBuilder() to construct.
  private PairingInfo(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Sets every field to its proto3 default. DEFAULT_INSTANCE and the parsing constructor both
   * start here, so a field absent from the input reads as the empty string or 0.
   */
  private PairingInfo() {
    keyId_ = "";
    readerId_ = "";
    pairingState_ = 0;
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      GeneratedMessageV3.UnusedPrivateParameter unused) {
    return new PairingInfo();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }

  // Reads the fields by wire tag until the end of the input.
  private PairingInfo(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        int tag = input.readTag();
        switch (tag) {
          // readTag returns 0 at the end of the input, which ends the loop.
          case 0:
            done = true;
            break;
          // A tag is the field number shifted left three bits plus the wire type. Here 10 = (1 <<
          // 3) | 2 is the length-delimited keyId, 18 = (2 << 3) | 2 is readerId, and 24 = (3 << 3)
          // | 0 is the varint pairingState. A repeated tag overwrites the earlier value.
          case 10: {
            keyId_ = input.readStringRequireUtf8();
            break;
          }
          case 18: {
            readerId_ = input.readStringRequireUtf8();
            break;
          }
          case 24: {
            // readEnum keeps the raw number, even one that PairingState lacks, so the value
            // survives a round trip.
            pairingState_ = input.readEnum();
            break;
          }
          default: {
            // Unrecognized tags are copied into unknownFields. A false return means an end-group
            // tag, which also stops parsing.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the partly filled message so callers such as the builder's mergeFrom can recover
      // whatever was read before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (UninitializedMessageException e) {
      throw e.asInvalidProtocolBufferException().setUnfinishedMessage(this);
    } catch (IOException e) {
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and failure alike, so the unfinished message attached to an exception also
      // carries the unknown fields seen so far.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return PairingProto.internal_static_PairingInfo_descriptor;
  }

  @Override
  protected GeneratedMessageV3.FieldAccessorTable
      internalGetFieldAccessorTable() {
    return PairingProto.internal_static_PairingInfo_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            PairingInfo.class, PairingInfoBuilder.class);
  }

  public static final int KEYID_FIELD_NUMBER = 1;
  /**
   * Holds either a String or a UTF-8 ByteString. Each getter converts on demand and stores the
   * converted form back, so a later call of the same kind skips the conversion. volatile makes the
   * swapped reference visible across threads, and both forms hold the same text.
   */
  private volatile Object keyId_;
  /**
   * @return The keyId.
   */
  public String getKeyId() {
    // Example: if keyId_ holds the ByteString of "abc", the first call decodes it, replaces the
    // field with "abc" and returns it. Later calls return that String directly.
    Object ref = keyId_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
          (ByteString) ref;
      String s = bs.toStringUtf8();
      keyId_ = s;
      return s;
    }
  }
  /**
   * @return The bytes for keyId.
   */
  public ByteString
      getKeyIdBytes() {
    // Does the reverse of getKeyId: it encodes the String once and caches the ByteString, so a
    // following getKeyId decodes again.
    Object ref = keyId_;
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8(
              (String) ref);
      keyId_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int READERID_FIELD_NUMBER = 2;
  /**
   * Uses the same String-or-ByteString caching scheme as keyId_.
   */
  private volatile Object readerId_;
  /**
   * @return The readerId.
   */
  public String getReaderId() {
    Object ref = readerId_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
          (ByteString) ref;
      String s = bs.toStringUtf8();
      readerId_ = s;
      return s;
    }
  }
  /**
   * @return The bytes for readerId.
   */
  public ByteString
      getReaderIdBytes() {
    Object ref = readerId_;
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8(
              (String) ref);
      readerId_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int PAIRINGSTATE_FIELD_NUMBER = 3;
  /**
   * Stored as the raw wire number rather than as the enum, so numbers unknown to PairingState are
   * preserved.
   */
  private int pairingState_;
  /**
   * @return The enum numeric value on the wire for pairingState.
   */
  public int getPairingStateValue() {
    return pairingState_;
  }
  /**
   * @return The pairingState.
   */
  public PairingState getPairingState() {
    @SuppressWarnings("deprecation")
    PairingState result = PairingState.valueOf(pairingState_);
    // A number with no PairingState constant makes valueOf yield null. That case is reported as
    // UNRECOGNIZED, while getPairingStateValue still returns the number.
    return result == null ? PairingState.UNRECOGNIZED : result;
  }

  /**
   * -1 means not yet checked and 1 means true. The message has no required fields, so the check
   * always ends at 1.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) {
      return true;
    }
    if (isInitialized == 0) {
      return false;
    }

    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // A field equal to its default (empty string, or a state equal to NOT_PAIRED's number) is left
    // off the wire, and parsing restores it from the constructor defaults.
    if (!isStringEmpty(keyId_)) {
      GeneratedMessageV3.writeString(output, 1, keyId_);
    }
    if (!isStringEmpty(readerId_)) {
      GeneratedMessageV3.writeString(output, 2, readerId_);
    }
    if (pairingState_ != PairingState.NOT_PAIRED.getNumber()) {
      output.writeEnum(3, pairingState_);
    }
    // Unknown fields kept from parsing are written after the known ones, so fields this class does
    // not know survive a parse and rewrite.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize stays -1 until the first call. The conditions below must match writeTo exactly,
    // because the size has to equal the bytes written. Example: keyId "abc" alone costs 1 tag byte
    // + 1 length byte + 3 bytes = 5.
    int size = memoizedSize;
    if (size != -1) {
      return size;
    }

    size = 0;
    if (!isStringEmpty(keyId_)) {
      size += GeneratedMessageV3.computeStringSize(1, keyId_);
    }
    if (!isStringEmpty(readerId_)) {
      size += GeneratedMessageV3.computeStringSize(2, readerId_);
    }
    if (pairingState_ != PairingState.NOT_PAIRED.getNumber()) {
      size += CodedOutputStream
        .computeEnumSize(3, pairingState_);
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof PairingInfo)) {
      // Messages of other types are handed to the superclass comparison.
      return super.equals(obj);
    }
    PairingInfo other = (PairingInfo) obj;

    // Comparing through the getters makes a String-held value and a ByteString-held value with the
    // same text equal.
    if (!getKeyId()
        .equals(other.getKeyId())) return false;
    if (!getReaderId()
        .equals(other.getReaderId())) return false;
    if (pairingState_ != other.pairingState_) return false;
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Returns the memoized value once computed. Mixing in the descriptor and each field number
    // before each value makes equal content in different fields or types less likely to collide.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + KEYID_FIELD_NUMBER;
    hash = (53 * hash) + getKeyId().hashCode();
    hash = (37 * hash) + READERID_FIELD_NUMBER;
    hash = (53 * hash) + getReaderId().hashCode();
    hash = (37 * hash) + PAIRINGSTATE_FIELD_NUMBER;
    hash = (53 * hash) + pairingState_;
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every parseFrom variant delegates to PARSER. The InputStream and CodedInputStream ones go
   * through parseWithIOException, so plain read failures surface as IOException.
   */
  public static PairingInfo parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static PairingInfo parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static PairingInfo parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static PairingInfo parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static PairingInfo parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static PairingInfo parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static PairingInfo parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static PairingInfo parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix, then exactly that many bytes, so several messages can sit back
   * to back in one stream.
   */
  public static PairingInfo parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
  }
  public static PairingInfo parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static PairingInfo parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static PairingInfo parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public PairingInfoBuilder newBuilderForType() { return newBuilder(); }
  public static PairingInfoBuilder newBuilder() {
    // Builders start from DEFAULT_INSTANCE, which toBuilder turns into a fresh builder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static PairingInfoBuilder newBuilder(PairingInfo prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public PairingInfoBuilder toBuilder() {
    // The default instance has nothing to copy, so the merge is skipped for it.
    return this == DEFAULT_INSTANCE
        ? new PairingInfoBuilder() : new PairingInfoBuilder().mergeFrom(this);
  }

  @Override
  protected PairingInfoBuilder newBuilderForType(
      GeneratedMessageV3.BuilderParent parent) {
    PairingInfoBuilder builder = new PairingInfoBuilder(parent);
    return builder;
  }
  /**
   * Mutable counterpart holding the same three fields. Setters return this for chaining and call
   * onChanged, so a parent builder, if any, is told of the edit.
   */
  public static final class PairingInfoBuilder extends
      GeneratedMessageV3.Builder<
        PairingInfoBuilder> implements
      MessageOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return PairingProto.internal_static_PairingInfo_descriptor;
    }

    @Override
    protected GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return PairingProto.internal_static_PairingInfo_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              PairingInfo.class, PairingInfoBuilder.class);
    }

    private PairingInfoBuilder() {
      maybeForceBuilderInitialization();
    }

    private PairingInfoBuilder(
        GeneratedMessageV3.BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (GeneratedMessageV3
              .alwaysUseFieldBuilders) {
      }
    }
    /**
     * After the superclass clears its own state, restores the same defaults as the message
     * constructor.
     */
    @Override
    public PairingInfoBuilder clear() {
      super.clear();
      keyId_ = "";

      readerId_ = "";

      pairingState_ = 0;

      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return PairingProto.internal_static_PairingInfo_descriptor;
    }

    @Override
    public PairingInfo getDefaultInstanceForType() {
      return PairingInfo.getDefaultInstance();
    }

    @Override
    public PairingInfo build() {
      // isInitialized always returns true for this message, so build never throws here and yields
      // what buildPartial yields.
      PairingInfo result = buildPartial();
      if (!result.isInitialized()) {
        throw AbstractMessage.Builder.newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public PairingInfo buildPartial() {
      // Copies the field references as they are, String or ByteString. Both are immutable, so
      // later setter calls on this builder do not reach the built message.
      PairingInfo result = new PairingInfo(this);
      result.keyId_ = keyId_;
      result.readerId_ = readerId_;
      result.pairingState_ = pairingState_;
      onBuilt();
      return result;
    }

    @Override
    public PairingInfoBuilder clone() {
      return super.clone();
    }
    @Override
    public PairingInfoBuilder setField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.setField(field, value);
    }
    @Override
    public PairingInfoBuilder clearField(
        Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @Override
    public PairingInfoBuilder clearOneof(
        Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @Override
    public PairingInfoBuilder setRepeatedField(
        Descriptors.FieldDescriptor field,
        int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @Override
    public PairingInfoBuilder addRepeatedField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.addRepeatedField(field, value);
    }
    @Override
    public final PairingInfoBuilder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.setUnknownFields(unknownFields);
    }
    @Override
    public final PairingInfoBuilder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }
    @Override
    public PairingInfoBuilder mergeFrom(Message other) {
      // A PairingInfo takes the typed path below. Any other Message goes to the superclass's
      // descriptor-driven merge.
      if (other instanceof PairingInfo) {
        return mergeFrom((PairingInfo)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public PairingInfoBuilder mergeFrom(PairingInfo other) {
      // Only fields holding a non-default value in other overwrite this builder, so a merge can
      // never clear a field. Example: a builder with keyId "a" keeps "a" when merged with keyId
      // "", but takes "b" from keyId "b".
      if (other == PairingInfo.getDefaultInstance()) return this;
      if (!other.getKeyId().isEmpty()) {
        keyId_ = other.keyId_;
        onChanged();
      }
      if (!other.getReaderId().isEmpty()) {
        readerId_ = other.readerId_;
        onChanged();
      }
      if (other.pairingState_ != 0) {
        setPairingStateValue(other.getPairingStateValue());
      }
      // Unknown fields are merged into the existing ones, not replaced.
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      return true;
    }

    @Override
    public PairingInfoBuilder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // On a parse failure, the finally block still merges the partly read message before the
      // IOException propagates. The builder therefore keeps everything decoded up to the error.
      PairingInfo parsedMessage = null;
      try {
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        parsedMessage = (PairingInfo) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }

    /**
     * Uses the same String-or-ByteString caching as the message's field, but is not volatile.
     */
    private Object keyId_ = "";
    /**
     * @return The keyId.
     */
    public String getKeyId() {
      Object ref = keyId_;
      if (!(ref instanceof String)) {
        ByteString bs =
            (ByteString) ref;
        String s = bs.toStringUtf8();
        keyId_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * @return The bytes for keyId.
     */
    public ByteString
        getKeyIdBytes() {
      Object ref = keyId_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        keyId_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * @param value The keyId to set.
     * @return This builder for chaining.
     */
    public PairingInfoBuilder setKeyId(
        String value) {
      // Null is rejected up front. The empty string is accepted and acts like clearing the field,
      // since writeTo skips it.
      if (value == null) {
    throw new NullPointerException();
  }
  
      keyId_ = value;
      onChanged();
      return this;
    }
    /**
     * @return This builder for chaining.
     */
    public PairingInfoBuilder clearKeyId() {
      
      // The default instance's keyId is the empty string set by its constructor.
      keyId_ = getDefaultInstance().getKeyId();
      onChanged();
      return this;
    }
    /**
     * @param value The bytes for keyId to set.
     * @return This builder for chaining.
     */
    public PairingInfoBuilder setKeyIdBytes(
        ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  // Throws unless the bytes are valid UTF-8, so that getKeyId can later decode them. The bytes are
  // stored as given.
  checkByteStringIsUtf8(value);
      
      keyId_ = value;
      onChanged();
      return this;
    }

    private Object readerId_ = "";
    /**
     * @return The readerId.
     */
    public String getReaderId() {
      Object ref = readerId_;
      if (!(ref instanceof String)) {
        ByteString bs =
            (ByteString) ref;
        String s = bs.toStringUtf8();
        readerId_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * @return The bytes for readerId.
     */
    public ByteString
        getReaderIdBytes() {
      Object ref = readerId_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        readerId_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * @param value The readerId to set.
     * @return This builder for chaining.
     */
    public PairingInfoBuilder setReaderId(
        String value) {
      if (value == null) {
    throw new NullPointerException();
  }
  
      readerId_ = value;
      onChanged();
      return this;
    }
    /**
     * @return This builder for chaining.
     */
    public PairingInfoBuilder clearReaderId() {
      
      // Resets to the default instance's empty readerId.
      readerId_ = getDefaultInstance().getReaderId();
      onChanged();
      return this;
    }
    /**
     * @param value The bytes for readerId to set.
     * @return This builder for chaining.
     */
    public PairingInfoBuilder setReaderIdBytes(
        ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  // Rejects bytes that are not valid UTF-8, as setKeyIdBytes does.
  checkByteStringIsUtf8(value);
      
      readerId_ = value;
      onChanged();
      return this;
    }

    /**
     * Raw enum number: 0 by default and after clearPairingState.
     */
    private int pairingState_ = 0;
    /**
     * @return The enum numeric value on the wire for pairingState.
     */
    public int getPairingStateValue() {
      return pairingState_;
    }
    /**
     * @param value The enum numeric value on the wire for pairingState to set.
     * @return This builder for chaining.
     */
    public PairingInfoBuilder setPairingStateValue(int value) {
      // Accepts any int, including numbers PairingState lacks. Such a value is still written out,
      // and getPairingState reports it as UNRECOGNIZED.
      pairingState_ = value;
      onChanged();
      return this;
    }
    /**
     * @return The pairingState.
     */
    public PairingState getPairingState() {
      @SuppressWarnings("deprecation")
      PairingState result = PairingState.valueOf(pairingState_);
      return result == null ? PairingState.UNRECOGNIZED : result;
    }
    /**
     * @param value The pairingState to set.
     * @return This builder for chaining.
     */
    public PairingInfoBuilder setPairingState(PairingState value) {
      if (value == null) {
    throw new NullPointerException();
  }
  
      // Stores the constant's wire number, keeping the field in the same raw form that parsing
      // produces.
      pairingState_ = value.getNumber();
      onChanged();
      return this;
    }

    /**
     * @return This builder for chaining.
     */
    public PairingInfoBuilder clearPairingState() {
      
      pairingState_ = 0;
      onChanged();
      return this;
    }
  }

  /**
   * Shared all-default message, created once when the class loads. newBuilder, toBuilder,
   * mergeFrom and the clear methods compare against it or read from it.
   */
  private static final PairingInfo DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new PairingInfo();
  }

  public static PairingInfo getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Builds each message through the private parsing constructor. parsePartialFrom skips the
   * initialization check, which for this message always passes anyway.
   */
  private static final Parser<PairingInfo>
      PARSER = new AbstractParser<PairingInfo>() {
    @Override
    public PairingInfo parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return new PairingInfo(input, extensionRegistry);
    }
  };

  public static Parser<PairingInfo> parser() {
    return PARSER;
  }

  @Override
  public Parser<PairingInfo> getParserForType() {
    return PARSER;
  }

  @Override
  public PairingInfo getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
