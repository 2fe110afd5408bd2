/*
 * Scans the device's main logcat buffer for error-level entries and forwards those whose tag
 * starts with InBlue or TEE to remote logging. Lines that match a known rule become TimedException
 * records. getInstance builds the single instance and its ordered rule list. startRecording sets
 * the cut-off date and clears the list, readLogcat fills it, and findRecordedError looks records
 * up by category.
 */
package com.obvobex.sdk;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class LogcatReader  {
  private static LogcatReader instance;
  private final ArrayList<LogcatErrorRule> rules = new ArrayList<>();
  /**
   * Captures four groups: the month-day and time stamp, the one-letter level, the tag before the
   * first colon, and the message; the two numeric fields between stamp and level are matched but
   * not kept.
   */
  private final Pattern logLinePattern = Pattern.compile(
          "^ *(\\d\\d-\\d\\d +\\d\\d:\\d\\d:\\d\\d[.]\\d+) +\\d+ +\\d+ +([A-Z]) +([^:]+) *: *(.+)$");
  private final Pattern productTagPattern = Pattern.compile("^(InBlue|TEE).*");

  private LogcatReader() {}

  /**
   * Passed as the -s argument, this keeps only entries at error level or above, from every tag.
   */
  private String logcatFilter() {
    MIBLog.logEnter("MIBLogcatReader");
    return "*:E";
  }

  /**
   * Order matters because findRule returns the first rule whose pattern occurs anywhere in the raw
   * line. The monitoring and subscribe connection texts also contain the installation-manager text
   * "error: Failed to connect", so they must stay ahead of it. The first argument is the name and
   * the second the category, so several names share one category.
   */
  private void initRules()
  {
    MIBLog.logEnter("MIBLogcatReader");

    // The bracketed parentheses match literal ( and ) characters; the tag argument does not
    // restrict matching and only shows in toString.
    instance.rules.add( // failed to connect
            new LogcatErrorRule(MIBError.Name.TA_PROVIDE_MONITORING_CONNECTION_ERROR
                    , MIBError.Name.INBLUE_NETWORK_CNX_ERROR
                    , "InBlue.Service"
                    , "provideMonitoringData[(][)] error: Failed to connect to"));

    rules.add( // Timeout
            new LogcatErrorRule(MIBError.Name.TA_SUBSCRIBE_AVAILABLE_TIMEOUT
                    , MIBError.Name.INBLUE_NETWORK_CNX_ERROR
                    , "InBlue.Credentials"
                    , "subscribeToTaOperationAvailable error: timeout"));

    rules.add( // Subscribe connection error
            new LogcatErrorRule(MIBError.Name.TA_SUBSCRIBE_AVAILABLE_CONNECTION_ERROR
                    , MIBError.Name.INBLUE_NETWORK_CNX_ERROR
                    , "InBlue.Credentials"
                    , "subscribeToTaOperationAvailable error: Failed to connect to"));

    rules.add( // Ack deployment
            new LogcatErrorRule(MIBError.Name.TA_ACK_DEPLOYMENT_CONNECTION_ERROR
                    , MIBError.Name.INBLUE_NETWORK_CNX_ERROR
                    , "InBlue.Credentials"
                    , "acknowledgeTaDeployment: onError[(][)]Failed to connect to"));

    rules.add( // TeeError 5001
            new LogcatErrorRule(MIBError.Name.TA_INSTALLATION_5001_ERROR
                    , MIBError.Name.INBLUE_NETWORK_CNX_ERROR
                    , "InBlue.TeeManager"
                    , "Error during TA installation: 5001"));

    rules.add( // TeeError 5003
            new LogcatErrorRule(MIBError.Name.TA_INSTALLATION_5003_ERROR
                    , MIBError.Name.INBLUE_NETWORK_CNX_ERROR
                    , "InBlue.TeeManager"
                    , "Error during TA installation: 5003"));

    rules.add( //  Debugger detected
            new LogcatErrorRule(MIBError.Name.DEBUGGER_DETECTED
                    , MIBError.Name.DEBUGGER_DETECTED
                    , "InBlue.Service"
                    , "Please remove the debugger"));

    rules.add( //  Wrong app signature
            new LogcatErrorRule(MIBError.Name.WRONG_APP_SIGNATURE
                    , MIBError.Name.WRONG_APP_SIGNATURE
                    , "TEE.APP"
                    , "Wrong app signature"));
    rules.add( // GTO network error
            new LogcatErrorRule(MIBError.Name.TA_GTO_PROVIDER_NETWORK_ERROR
                    , MIBError.Name.INBLUE_NETWORK_CNX_ERROR
                    , "InBlue.InstallationManager"
                    , "error: Failed to connect"));

    rules.add( // TA Corrupted: provider error 7
            new LogcatErrorRule(MIBError.Name.TA_GTO_PROVIDER_ERROR_7
                    , MIBError.Name.TA_CORRUPTED
                    , "user\u00a0init\u00a0failed"
                    , "numero7"));

    rules.add( // TA Corrupted: no hostname
            new LogcatErrorRule(MIBError.Name.TA_GTO_PROVIDER_ERROR_NO_HOSTNAME
                    , MIBError.Name.TA_CORRUPTED
                    , "InBlue.InstallationManager"
                    , "provideGtoData[(][)] error:"));

    rules.add( //  Installation error 5004: server error
            new LogcatErrorRule(MIBError.Name.TA_INSTALLATION_5004_ERROR
                    , MIBError.Name.INBLUE_SERVER_ERROR
                    , "InBlue.TeeManager"
                    , "Error during TA installation: 5004"));

    rules.add( //  Installation error 5006
            new LogcatErrorRule(MIBError.Name.TA_INSTALLATION_5006_ERROR
                    , MIBError.Name.TA_CORRUPTED
                    , "InBlue.TeeManager"
                    , "Error during TA installation: 5006"));
   }

  /**
   * Rules are added once, when the instance is first created; parseError and LogLine.parse read
   * the line pattern through this static instance.
   */
  public static synchronized LogcatReader getInstance() {
    if(instance == null){
      instance = new LogcatReader();
      instance.initRules();
    }
    return instance;
  }

  void readLogcat() {
    MIBLog.logEnter("MIBLogcatReader");
    MIBLog.logDebug("MIBLogcatReader", "Start logcat parsing");
    BufferedReader bufferedReader = null;

    // The command becomes "logcat -d -b main  -s *:E"; -d dumps the buffer and exits, so the read
    // loop ends once the dump is consumed.
    String logcatFilters = logcatFilter();
    String command = "logcat -d -b " + "main" + " ";
    if (logcatFilters != null) command = command + " -s " + logcatFilters;
    MIBLog.logDebug("MIBLogcatReader", "logcat command: " + command);

    String errorType;
    try {
      Process process = Runtime.getRuntime().exec(command);
      bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      String line;
      while( (line = bufferedReader.readLine()) != null) {
        Log.d("MIBLogcatReader", "line: " + line);

        LogLine l = LogLine.parse(line);
        if (l != null) {
          MIBLog.logDebug("MIBLogcatReader", String.format("date: %s, level: %s, tag: %s, text: %s", l.date.toString(), l.level, l.tag, l.text));
        }
        // Only error-level lines with an InBlue or TEE tag are forwarded, but every line is still
        // checked against the rules.
        if (l != null && l.level == MIBLog.Level.ERROR && productTagPattern.matcher(l.tag).matches()) {
          RemoteLogForwarder.logToRemote(MIBManager.getInstance().getContext(), l.level, l.tag, l.text, null);
        }

        // Lines matched by no rule, or not in the expected format, are skipped; any exception ends
        // the whole scan and is logged below.
        LogcatErrorRule rule = findRule(line);
        if (rule == null) continue;
        errorType = rule.toString();
        MIBLog.logDebug("MIBLogcatReader", "errorType: " + errorType);

        TimedException error = parseError(rule, line);
        if (error == null) continue;
        MIBLog.logDebug("MIBLogcatReader", "error: " + error.toString());

        recordError(error);
      }
    }
    catch (Exception e) {
      MIBLog.logErrorThrowable("MIBLogcatReader", "Fail to start logcat reader", e);
    } finally {
      if (bufferedReader != null) {
        try {
          bufferedReader.close();
        }
        catch (IOException e) {
          MIBLog.logErrorThrowable("MIBLogcatReader", "Fail to close bufferedReader", e);
        }
      }
    }
  }

  private ArrayList<TimedException> errors;
  private boolean recording;
  private Date startDate;

  /**
   * Returns false and keeps the current list when already recording; otherwise it takes
   * MIBManager's init date as cut-off and drops earlier records.
   */
  boolean startRecording() {
    MIBLog.logEnter("MIBLogcatReader");
    MIBLog.logDebug("MIBLogcatReader", "Start recording log cat");
    if (recording) {
      MIBLog.logDebug("MIBLogcatReader", "Start record already running => ignore");
      return false;
    }
    startDate = MIBManager.getInstance().getInitDate();
    Log.d("MIBLogcatReader", "Start date: " + startDate);
    errors = new ArrayList<>();
    recording = true;
    return true;
  }

  /**
   * The list survives stopping, so findRecordedError still sees errors found while recording.
   */
  void stopRecording() {
    MIBLog.logEnter("MIBLogcatReader");
    if (!recording) return;
    MIBLog.logDebug("MIBLogcatReader", "Stop recording log cat");
    recording = false;
    startDate = null;
  }

  private void recordError(TimedException error) {
    MIBLog.logEnter("MIBLogcatReader");
    if (!recording) return;
    // Keeps only errors dated at or after startDate; an error with a null date makes compareTo
    // throw, which aborts the scan.
    if (startDate.compareTo(error.getDate()) <= 0) {
      MIBLog.logDebug("MIBLogcatReader", "Date is ok, add it to error list");
      errors.add(error);
    }
    else {
      MIBLog.logDebug("MIBLogcatReader", "Date not ok, don't add it to error list");
    }
  }

  private LogcatErrorRule findRule(String line) {
    MIBLog.logEnter("MIBLogcatReader");
    for (LogcatErrorRule rule : rules) {
      if (rule.getPattern().matcher(line).find()) {
        return rule;
      }
    }
    return null;
  }

  /**
   * Uses the rule's category and name, the line's tag as the exception message and its parsed
   * stamp as the date; returns null when the line does not fit the format.
   */
  static TimedException parseError(LogcatErrorRule rule, String line) {
    MIBLog.logEnter("MIBLogcatReader");
    Matcher m = instance.logLinePattern.matcher(line);
    if (!m.matches()) {
      MIBLog.logError("MIBLogcatReader", "log line doesn't match");
      return null;
    }

    Date date = parseDate(m.group(1), m);
    String tag = m.group(3);
    TimedException error = new TimedException(rule.getCategory(), rule.getName(), tag, date);
    return error;
  }

  static class LogcatErrorRule {
    private MIBError.Name category;
    private MIBError.Name name;
    private String tag;
    private Pattern pattern;

    /**
     * Takes the name before the category; if the regex fails to compile, the pattern stays null.
     */
    LogcatErrorRule(MIBError.Name name_
        , MIBError.Name category_
        , String tag_
        , String regex)
    {
      name = name_;
      category = category_;
      tag = tag_;
      try {
        pattern = Pattern.compile(regex);
      }
      catch (Exception ex) {
        MIBLog.logErrorThrowable("MIBLogcatReader", "Failed to compile regex: '" + regex + "'", ex);
      }
    }

    MIBError.Name getCategory() { return category; }

    MIBError.Name getName() { return name; }

    Pattern getPattern() { return pattern; }

    @Override
    public String toString() {
      return "{ name = "
              + name.name()
              + ", category = "
              + category.name()
              + ", tag = "
              + tag
              + " }";
    }
  }

  /**
   * Matches on category, not name, so asking for INBLUE_NETWORK_CNX_ERROR returns the first
   * recorded error from any rule in that category; returns null before the first startRecording.
   */
  TimedException findRecordedError(MIBError.Name name) {
    MIBLog.logEnter("MIBLogcatReader");
    if (errors == null) return null;
    for (TimedException error : errors) {
      if (error.getCategory() == name) return error;
    }
    return null;
  }

  /**
   * Logcat stamps carry no year, so "10-01 09:50:05.165" becomes 1 October at 09:50:05.165 of the
   * current year; an unparsable stamp gives null.
   */
  private static Date parseDate(String s, Matcher m) {
    try {
      Date d = MIBHelpers.stringAsDate(m.group(1), "MM-dd HH:mm:ss.S");
      d.setYear(new Date().getYear());
      return d;
    }
    catch (ParseException e) {
      MIBLog.logErrorThrowable("MIBLogcatReader", String.format("cannot parse date '%s'", s), e);
    }
    return null;
  }

  private static class LogLine {
    Date date;
    MIBLog.Level level;
    String tag;
    String text;

    /*
     * Parse line following this format: 10-01 09:50:05.165 10687 15576 E libc: Access denied finding property
     * */
    static LogLine parse(String line) {
      LogLine l = new LogLine();
      try {
        Matcher m = instance.logLinePattern.matcher(line);
        if (!m.matches()) throw new Exception("Log line doesn't match: '" + line + "'");

        l.date = parseDate(m.group(1), m);
        l.level = MIBLog.levelFromCode(m.group(2));
        l.tag = m.group(3);
        l.text = m.group(4);
        return l;
      }
      catch (Exception e) {
        MIBLog.logError("MIBLogcatReader", e.getMessage());
        return null;
      }
    }
  }
}
