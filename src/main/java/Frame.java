import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Frame
{
  public ByteBuffer byteBuffer;  
  public boolean masked;
  public int payloadLength;

  public static final byte OPCODE_CONTINUATION = 0;
  public static final byte OPCODE_TEXT = 1;
  public static final byte OPCODE_BINARY = 2;
  public static final byte OPCODE_CLOSE = 8;
  public static final byte OPCODE_PING = 9;
  public static final byte OPCODE_PONG = 10;

  private static ByteBuffer byteBufferToSend = null;

  // constructor
  private Frame(ByteBuffer byteBuffer, boolean masked, int payloadLength)
  {
    this.byteBuffer = byteBuffer;
    this.masked = masked;
    this.payloadLength = payloadLength;
  }

  // is last fragment
  public boolean getIsFinal()
  {
    return (byteBuffer.get(byteBuffer.position()) & 0x80) == 0x80;
  }

  // opcodes
  public boolean getIsPing()
  {
    return (byteBuffer.get(byteBuffer.position()) & 0x0F) == Frame.OPCODE_PING;
  }

  public boolean getIsPong()
  {
    return (byteBuffer.get(byteBuffer.position()) & 0x0F) == Frame.OPCODE_PONG;
  }

  public boolean getIsClose()
  {
    return (byteBuffer.get(byteBuffer.position()) & 0x0F) == Frame.OPCODE_CLOSE;
  }

  // get payload as string
  public String getPayloadAsString()
  {
    // get byte array
    byte[] bytes = this.byteBuffer.array();

    // limit
    int limit = this.byteBuffer.limit();

    // if masked, decode
    if (this.masked) {
      for (int i = 0; i < this.payloadLength; i++) {
        bytes[limit - this.payloadLength + i] ^= bytes[limit - this.payloadLength - 4 + (i%4)];
      }
      // not necessary to set byteBuffer.position(), since this was the last operation on the ByteBuffer anyway
    }
    // return String
    try {
      return new String(bytes, limit - this.payloadLength, this.payloadLength, "utf-8");
    } catch (Exception e) {
      return null;
    }
  }

  // getByteBufferToSend
  public static ByteBuffer getByteBufferToSend(int size)
  {
    // create buffer if need be
    if ((Frame.byteBufferToSend == null) || (Frame.byteBufferToSend.capacity() < size)) {
      Frame.byteBufferToSend = ByteBuffer.allocate(size);

    // re-use buffer
    } else {
      Frame.byteBufferToSend.clear();
    }
    return Frame.byteBufferToSend;
  }

  // read one frame from header
  public static Frame readFrame(ByteBuffer inputByteBuffer)
  {
    int payloadLength;

    // first two bytes
    int start = inputByteBuffer.position();
    if (inputByteBuffer.remaining() < 2) {
      return null;
    }
    short head = inputByteBuffer.getShort();
    payloadLength = head & 127;
    if (payloadLength == 126) {
      // next two bytes
      if (inputByteBuffer.remaining() < 2) {
        return null;
      }
      payloadLength = inputByteBuffer.getShort() & 0xFFFF;
    } else if (payloadLength == 127) {
      // next eight bytes
      if (inputByteBuffer.remaining() < 8) {
        return null;
      }

      // bad luck, for now we handle only 4 bytes
      payloadLength = (int)inputByteBuffer.getLong();
    }

    // masked (optional four bytes)
    boolean masked = ((head & 128) == 128);

    // total length payload
    int totalLength = payloadLength;
    if (masked) {
      // to keep track of how many bytes to count extra
      totalLength += 4;
    }
    
    // more bytes?
    if (inputByteBuffer.remaining() < totalLength) {
      return null;
    }

    // update inputByteBuffer
    inputByteBuffer.position(inputByteBuffer.position() + totalLength);

    // limit of this frame
    ByteBuffer frameByteBuffer = ByteBuffer.wrap(inputByteBuffer.array(), start, inputByteBuffer.position() - start);

    // return frame object
    return new Frame(frameByteBuffer, masked, payloadLength);
  }

  // readFrames
  public static List<Frame> readFrames(ByteBuffer inputByteBuffer)
  {
    // read first frame
    Frame firstFrame = Frame.readFrame(inputByteBuffer);
    if (firstFrame == null) {
      return null;

    // single final frame
    } else if (firstFrame.getIsFinal()) {
      return new ArrayList<Frame>(Arrays.asList(firstFrame));
    }

    // more frames needed, if any
    List<Frame> frames = new ArrayList<Frame>();
    frames.add(firstFrame);
    for(;;) {
      // read frame
      Frame frame = Frame.readFrame(inputByteBuffer);
      if (frame == null) {
        return null;
      }

      // add
      frames.add(frame);

      // out?
      if (frame.getIsFinal()) {
        break;
      }
    }
    return frames;
  }

  // getFramesPayloadAsString
  public static String getFramesPayloadAsString(List<Frame> frames)
  {

    String str = null;

    // most common case: one frame
    if (frames.size() == 1) {
      str = frames.get(0).getPayloadAsString();

    // more than one frame flattened in one byte array
    } else {
      // get length
      int len = 0;
      for(Frame frame:frames) {
        len += frame.payloadLength;
      }
      
      // get bytes
      byte[] bytes = new byte[len];
      int j = 0;
      for(Frame frame:frames) {
        // get bytes array and decode
        byte[] frameBytes = frame.byteBuffer.array();
        int limit = frame.byteBuffer.limit();
        for (int i = 0; i < frame.payloadLength; i++) {
          bytes[j++] = (byte)(frameBytes[limit - frame.payloadLength + i] ^ frameBytes[limit - frame.payloadLength - 4 + (i%4)]);
        }
        // not necessary to set byteBuffer.position(), since this was the last operation on the ByteBuffer anyway, for each frame ...
      }

      // return String
      try {
        LobbyWebSocketServer.lobbyWebSocketServer.writeLog("fragmented frame!");
        LobbyWebSocketServer.lobbyWebSocketServer.writeLog(new String(bytes, "utf-8"));
        str = new String(bytes, "utf-8");
      } catch (Exception e) {
        return null;
      }
    }

    return str;
  }

  // createPongFrame
  public static Frame createPongFrame(Frame pingFrame)
  {
    // same payload, unmasked, since a server never masks its frames
    ByteBuffer byteBuffer = Frame.getByteBufferToSend(2 + pingFrame.payloadLength);
    byteBuffer.put((byte)0x8A);
    byteBuffer.put((byte)pingFrame.payloadLength);
    byte[] bytes = pingFrame.byteBuffer.array();
    int limit = pingFrame.byteBuffer.limit();
    for (int i = 0; i < pingFrame.payloadLength; i++) {
      byteBuffer.put(pingFrame.masked ? (byte)(bytes[limit - pingFrame.payloadLength + i] ^ bytes[limit - pingFrame.payloadLength - 4 + (i%4)]) : bytes[limit - pingFrame.payloadLength + i]);
    }
    byteBuffer.flip();
    return new Frame(byteBuffer, false, pingFrame.payloadLength);
  }

  // createPingFrame
  public static Frame createPingFrame()
  {
    ByteBuffer byteBuffer = Frame.getByteBufferToSend(2);
    byteBuffer.put((byte)0x89);
    byteBuffer.put((byte)0x00);
    byteBuffer.flip();
    return new Frame(byteBuffer, false, 0);
  }

  // createCloseFrame
  public static Frame createCloseFrame()
  {
    ByteBuffer byteBuffer = Frame.getByteBufferToSend(2);
    byteBuffer.put((byte)0x88);
    byteBuffer.put((byte)0x00);
    byteBuffer.flip();
    return new Frame(byteBuffer, false, 0);
  }

  // create text frame to send to client
  public static Frame createTextFrame(String str)
  {
    // get Bytes of String
    byte[] bytes;
    try {
      bytes = str.getBytes("utf-8");
    } catch (Exception e) {
      bytes = null;
    }

    // create ByteBuffer of proper length
    ByteBuffer byteBuffer;
    if (bytes.length <= 125) {
      byteBuffer = Frame.getByteBufferToSend(2 + bytes.length);
    } else if (bytes.length <= 65535) {
      byteBuffer = Frame.getByteBufferToSend(4 + bytes.length);
    } else {
      byteBuffer = Frame.getByteBufferToSend(10 + bytes.length);
    }

    // add header
    byteBuffer.put((byte)0x81);
    if (bytes.length <= 125) {
      byteBuffer.put((byte)bytes.length);
    } else if (bytes.length <= 65535) {
      byteBuffer.put((byte)126);
      byteBuffer.putShort((short)bytes.length);
    } else {
      byteBuffer.put((byte)127);
      byteBuffer.putLong(bytes.length);
    }
    
    // add bytes
    byteBuffer.put(bytes);

    // flip byteBuffer
    byteBuffer.flip();

    // return Frame object
    return new Frame(byteBuffer, false, bytes.length);
  }
}
