/*
 * Reads the tool's version and build values from a classpath properties resource on each call and
 * returns them in an immutable holder. A missing resource and a failed read both end in an
 * ExecutionException with the same formatted message; the second keeps the IOException as its
 * cause.
 */
package com.philips.decepticons.utils;

import com.philips.humans.utils.Messages;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Version and build time of the tool, read from the resource that the build fills.
 */
public final class ToolInfo {

  private static final String RESOURCE = "/toolinfo.properties";

  private final String version;
  private final String build;

  private ToolInfo(String version, String build) {
    this.version = version;
    this.build = build;
  }

  public static ToolInfo getToolInfo() throws ExecutionException {
    try (InputStream stream = ToolInfo.class.getResourceAsStream(RESOURCE)) {
      // getResourceAsStream returns null instead of throwing when the resource is absent, so this
      // check is the only place that case is reported.
      if (stream == null) {
        throw new ExecutionException(Messages.getMessageFmt("load.error.loadInfo", RESOURCE));
      }
      Properties properties = new Properties();
      properties.load(stream);
      return new ToolInfo(properties.getProperty("version"), properties.getProperty("build"));
    } catch (IOException e) {
      throw new ExecutionException(Messages.getMessageFmt("load.error.loadInfo", RESOURCE), e);
    }
  }

  public String getVersion() {
    return version;
  }

  public String getBuild() {
    return build;
  }
}
