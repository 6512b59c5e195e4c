import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

public class RulesTest
{
  @Test
  public void jsonDecodesNumbersAsFloatAndAcceptsPlainNames() throws Exception
  {
    Map<String, Object> decoded = (Map<String, Object>)JsonEncoder.decode(" {command : \"game\", \"playIndex\":12, \"t\":-1.5e2, \"l\":[true,null]} ");
    assertEquals("game", decoded.get("command"));
    assertEquals(12f, decoded.get("playIndex"));
    assertEquals(-150f, decoded.get("t"));
    assertEquals(Arrays.asList(true, null), decoded.get("l"));
    assertEquals("a\n\"A/", JsonEncoder.decode("\"a\\n\\\"\\u0041\\/\""));
    assertNull(JsonEncoder.decode("  "));
  }

  @Test
  public void jsonRefusesWhatIsNotOneValue() throws Exception
  {
    for (String text : new String[] { "{} x", "{\"a\":1", "[1 2]", "\"open", "tru", "{\"a\" 1}", "\"\\q\"" }) {
      assertThrows(Exception.class, () -> JsonEncoder.decode(text), text);
    }
  }

  @Test
  public void jsonEncodesEscapesAndRefusesOtherTypes() throws Exception
  {
    assertEquals("[1,\"a\\\"b\\\\\\n\\u0001\",true,null,2.5]", JsonEncoder.encode(Arrays.asList(1, "a\"b\\\n\u0001", true, null, 2.5f)));
    assertEquals("{\"k\":[]}", JsonEncoder.encode(Map.of("k", List.of())));
    assertThrows(Exception.class, () -> JsonEncoder.encode(1L));
  }

  private static Config config(String duplicateNameTreatment, String hashKeyLine) throws Exception
  {
    Path file = Files.createTempFile("lobby", ".properties");
    Files.writeString(file, "host=localhost\nport=1\nduplicateNameTreatment=" + duplicateNameTreatment + "\n" + hashKeyLine
      + "extraKeyLength=6\nrecordResultsCommandArguments=[\"record\", \"--all\"]\ncheckSendPingInterval=1\nnoReceiveSendPingTime=2\nmaxWaitPongTime=3\n");
    System.setProperty("config", file.toString());
    return new Config();
  }

  @Test
  public void configParsesTreatmentsKeyAndCommand() throws Exception
  {
    assertEquals(Config.DUPLICATENAMETREATMENT_DISCONNECTOLD, config("disconnectOld", "").duplicateNameTreatment);
    assertEquals(Config.DUPLICATENAMETREATMENT_DISCONNECTNEW, config("disconnectNew", "").duplicateNameTreatment);
    Config config = config("anything", "hashKey=s3cret\n");
    assertEquals(Config.DUPLICATENAMETREATMENT_SHOWALL, config.duplicateNameTreatment);
    assertEquals("s3cret", config.hashKey);
    assertEquals("", config("showAll", "").hashKey);
    assertEquals(6, config.extraKeyLength);
    assertEquals(Arrays.asList("record", "--all"), config.recordResultsCommandArguments);
    assertEquals(3, config.maxWaitPongTime);
  }
}
