/*
 * Tests a WebSocket server end to end through TestClient, which connects, completes the handshake,
 * keeps the raw response text, and writes and reads frames. Each test opens its own client in
 * try-with-resources so the connection closes afterward.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.EOFException;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

public class TransportTest
{
  @Test
  public void handshakeAnswersWithAcceptValue() throws Exception
  {
    try (TestClient client = new TestClient()) {
      assertTrue(client.handshakeResponse.startsWith("HTTP/1.1 101 Switching Protocols\r\n"));
      // the answer RFC 6455 gives for its sample key
      assertTrue(client.handshakeResponse.contains("\r\nSec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"));
    }
  }

  @Test
  public void pingIsAnsweredWithPong() throws Exception
  {
    try (TestClient client = new TestClient()) {
      // 0x89 sets the FIN bit (0x80) with opcode 0x9, a single unfragmented ping; the pong must
      // echo its payload.
      client.write(TestClient.frameBytes(0x89, "hello".getBytes(StandardCharsets.UTF_8)));
      Object[] frame = client.readFrame();
      // The cast makes the expected value an int, so it boxes to Integer like the opcode readFrame
      // returns.
      assertEquals((int)Frame.OPCODE_PONG, frame[0]);
      assertEquals("hello", new String((byte[])frame[1], StandardCharsets.UTF_8));
    }
  }

  @Test
  public void idleClientIsPingedThenDropped() throws Exception
  {
    Config config = TestClient.server().config;
    try (TestClient client = new TestClient()) {
      long start = System.currentTimeMillis();
      assertEquals((int)Frame.OPCODE_PING, client.readFrame()[0]);
      // The 100 ms slack absorbs timer granularity; the ping must not arrive much before
      // noReceiveSendPingTime.
      assertTrue(System.currentTimeMillis() - start >= config.noReceiveSendPingTime - 100);
      assertThrows(EOFException.class, client::readFrame);
      // The drop comes only after both the ping delay and the pong wait have passed since start.
      assertTrue(System.currentTimeMillis() - start >= config.noReceiveSendPingTime + config.maxWaitPongTime - 100);
    }
  }

  @Test
  public void closeIsAnsweredAndConnectionDropped() throws Exception
  {
    try (TestClient client = new TestClient()) {
      // 0x88 is a final close frame with an empty payload.
      client.write(TestClient.frameBytes(0x88, new byte[0]));
      assertEquals((int)Frame.OPCODE_CLOSE, client.readFrame()[0]);
      assertThrows(EOFException.class, client::readFrame);
    }
  }
}
