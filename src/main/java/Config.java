/*
 * Loads a Java properties file, whose path comes from the "config" system property, into public
 * fields. The constructor reads the file, sets host and port, then calls the parse helpers in
 * sequence for duplicate-name mode, hash key data, command arguments and ping timings. A missing
 * or non-numeric integer entry makes Integer.parseInt throw, so construction fails rather than
 * leaving zero values.
 */
import java.io.FileInputStream;
import java.util.List;
import java.util.Properties;

public class Config
{
  public static final int DUPLICATENAMETREATMENT_SHOWALL = 1;
  public static final int DUPLICATENAMETREATMENT_DISCONNECTOLD = 2;
  public static final int DUPLICATENAMETREATMENT_DISCONNECTNEW = 3;

  // loaded in constructor
  public String host;
  public int port;
  public int duplicateNameTreatment;
  public String hashKey;
  public int extraKeyLength;
  public List<String> recordResultsCommandArguments;
  public int checkSendPingInterval;
  public int noReceiveSendPingTime;
  public int maxWaitPongTime;

  /**
  * Constructor
  */
  public Config() throws Exception
  {
    // load config file
    Properties properties = new Properties();
    // Try-with-resources closes the stream even if load throws.
    try (FileInputStream configFileInputStream = new FileInputStream(System.getProperty("config"))) {
      properties.load(configFileInputStream);
    }

    // assign properties to members
    this.host = properties.getProperty("host");
    this.port = Integer.parseInt(properties.getProperty("port"));

    // parse properties
    this.parseDuplicateNameTreatment(properties);
    this.parseHashKeyParameters(properties);
    this.parseRecordResultsCommandArguments(properties);
    this.parsePingParameters(properties);
  }
  
  /**
  * parseDuplicateNameTreatment
  *
  * check if duplicate names should be showed in lobby, 
  * if the new, or the old player is disconnected
  */
  private void parseDuplicateNameTreatment(Properties properties) throws Exception
  {
    // Comparing from the literal side lets an absent entry (null) pass without error; any value
    // other than the two exact, case-sensitive strings, for example "disconnectold", falls through
    // to SHOWALL.
    String propertyValue = properties.getProperty("duplicateNameTreatment");
    if (("disconnectOld").equals(propertyValue)) {
      this.duplicateNameTreatment = DUPLICATENAMETREATMENT_DISCONNECTOLD;
    } else if (("disconnectNew").equals(propertyValue)) {
        this.duplicateNameTreatment = DUPLICATENAMETREATMENT_DISCONNECTNEW;
    } else {
      this.duplicateNameTreatment = DUPLICATENAMETREATMENT_SHOWALL;
    }
  }
  
  /**
  * parseHashKeyParameters
  */
  private void parseHashKeyParameters(Properties properties) throws Exception
  {
    // extract property
    this.hashKey = properties.getProperty("hashKey");
    // An absent hashKey becomes an empty string, so later code sees a non-null value.
    if (this.hashKey == null) {
      this.hashKey = "";
    }
    // Unlike hashKey, extraKeyLength has no default and must be present.
    this.extraKeyLength = Integer.parseInt(properties.getProperty("extraKeyLength"));
  }
  
  /**
  * parseRecordResultsCommandArguments
  */
  private void parseRecordResultsCommandArguments(Properties properties) throws Exception
  {
    // let JsonEncoder.decode do the parse work
    this.recordResultsCommandArguments = (List<String>)JsonEncoder.decode(properties.getProperty("recordResultsCommandArguments"));
  } 
  
  
  /**
  * parsePingParameters
  */
  private void parsePingParameters(Properties properties) throws Exception
  {
    this.checkSendPingInterval = Integer.parseInt(properties.getProperty("checkSendPingInterval"));
    this.noReceiveSendPingTime = Integer.parseInt(properties.getProperty("noReceiveSendPingTime"));
    this.maxWaitPongTime = Integer.parseInt(properties.getProperty("maxWaitPongTime"));
  }
}
