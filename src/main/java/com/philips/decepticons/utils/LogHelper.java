/*
 * Wraps a logger so that messages chosen by message key are logged only in verbose mode, resolving
 * each key through Messages. It also draws a text progress bar on a dedicated progress logger.
 * Static helpers write raw text to the fixed COMMAND and PARAMS loggers regardless of verbosity.
 */
package com.philips.decepticons.utils;

import com.philips.decepticons.config.Configuration;
import com.philips.humans.utils.Messages;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogHelper {

  private static final Logger COMMAND_LOGGER = LoggerFactory.getLogger("COMMAND");
  private static final Logger PARAMS_LOGGER = LoggerFactory.getLogger("PARAMS");
  private static final Logger PROGRESS_LOGGER = LoggerFactory.getLogger("com.philips.datamask.Progress");

  private final Logger logger;
  private final Configuration configuration;

  public LogHelper(Configuration configuration, Logger logger) {
    this.configuration = configuration;
    this.logger = logger;
  }

  public void verboseInfoMsgFmt(String messageKey, Object... args) {
    if (this.configuration.isVerbose()) {
      logger.info(Messages.getMessageFmt(messageKey, args));
    }
  }

  public void verboseInfoMsg(String messageKey) {
    if (this.configuration.isVerbose()) {
      logger.info(Messages.getMessage(messageKey));
    }
  }

  public void verboseWarningMsgFmt(String messageKey, Object... args) {
    if (this.configuration.isVerbose()) {
      logger.warn(Messages.getMessageFmt(messageKey, args));
    }
  }

  public void verboseWarningMsg(String messageKey) {
    if (this.configuration.isVerbose()) {
      logger.warn(Messages.getMessage(messageKey));
    }
  }

  /**
   * Returns true whenever the current percentage is a positive multiple of the configured print
   * step. It logs the bar only if the previous call returned false, so callers pass the last
   * result back in to avoid printing the same line twice.
   */
  public boolean verboseProgress(boolean lastProgressMatched, int totalCount, int currentCount, String messageKey) {
    if (this.configuration.isVerbose() && totalCount > 0) {
      // For currentCount 50 of totalCount 200 this truncates to 25. With a print step of 5 that
      // matches and draws 5 '=' then 15 spaces: [=====               ] 25%.
      int progress = (int) ((double) currentCount / totalCount * 100);
      if (progress > 0 && progress % this.configuration.getProgressPrint() == 0) {
        if (!lastProgressMatched) {
          int reps = progress / 5;
          PROGRESS_LOGGER.info(
              Messages.getMessageFmt(messageKey, "[" + repeat("=", reps) + repeat(" ", 20 - reps) + "] " + progress + '%'));
        }
        return true;
      }
    }
    return false;
  }

  public static void logParams(String params) {
    PARAMS_LOGGER.info(params);
  }

  public static void logCommand(String command) {
    COMMAND_LOGGER.info(command);
  }

  public static void logCommand(String command, Object... values) {
    COMMAND_LOGGER.info(command, values);
  }

  /**
   * Zero or negative repetitions give an empty string.
   */
  public static String repeat(String str, int repetitions) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < repetitions; i++) {
      sb.append(str);
    }
    return sb.toString();
  }
}
